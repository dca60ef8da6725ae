/*
 * Provides an interstitial helper named "appbrain" that never holds or shows an ad. Every query
 * answers false, and preloading does nothing.
 */
package com.lannerel.myapp;

import android.app.Activity;

public final class AppBrainInterstitialHelper extends InterstitialHelperBase {
    @Override
    public String getName() {
        return "appbrain";
    }

    @Override
    protected int getAdType() {
        // Reports the no-ad type, which agrees with every other method saying nothing is cached,
        // loading or showable.
        return AdTypeConstants.NO_AD;
    }

    @Override
    protected boolean isCached() {
        return false;
    }

    @Override
    protected void preload() {

    }

    @Override
    protected boolean isLoading() {
        return false;
    }

    @Override
    protected boolean canShowAd(Activity activity) {
        return false;
    }

    @Override
    protected boolean tryShowAd(Activity activity) {
        return false;
    }
}
