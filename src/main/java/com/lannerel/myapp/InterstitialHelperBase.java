package com.lannerel.myapp;

import android.app.Activity;

/**
 * Stand-in for the base of the ad network interstitial helpers: this app has no ad network, so
 * it holds only the members the helpers override, and no helper ever shows an ad.
 */
public abstract class InterstitialHelperBase {

    /** Name of the ad network behind the helper; "none" when there is none. */
    public String getName() {
        return "none";
    }

    /** One of the AdTypeConstants. */
    protected abstract int getAdType();

    protected abstract boolean isCached();

    protected abstract void preload();

    protected abstract boolean isLoading();

    protected abstract boolean canShowAd(Activity activity);

    protected abstract boolean tryShowAd(Activity activity);
}
