/*
 * Provides an interstitial helper with no ad behind it. It reports the no-ad type and refuses
 * every cache, load or show query.
 */
package com.lannerel.myapp;

import android.app.Activity;

public final class EmptyInterstitialHelper extends InterstitialHelperBase {
    @Override
    protected int getAdType() {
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

    /**
     * Always false, so a show attempt through this helper never displays anything, whatever
     * activity is passed.
     */
    @Override
    protected boolean tryShowAd(Activity activity) {
        return false;
    }
}
