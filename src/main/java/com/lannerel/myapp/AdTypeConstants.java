package com.lannerel.myapp;

/**
 * Stand-in for an ad network's ad type constants: this app has no ad network, so the only type
 * is NO_AD.
 */
public final class AdTypeConstants {

    /** No ad is shown. */
    public static final int NO_AD = 0;

    private AdTypeConstants() {
    }
}
