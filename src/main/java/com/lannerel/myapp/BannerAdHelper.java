package com.lannerel.myapp;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Ad stand-in: there is no ad network in this build, so the banner area stays empty.
 */
public final class BannerAdHelper {
    private BannerAdHelper() {
    }

    static void showBanner(Activity activity, LinearLayout adLayout) {
        if (adLayout != null)
            adLayout.removeAllViews();
    }

    static void resume() {
    }
}
