package com.lannerel.myapp;

import android.content.Context;

/**
 * Small lookups shared by the screens.
 */
public final class AppUtils {
    private AppUtils() {
    }

    /**
     * The content index of a screen; every screen of this app shows one playlist, so it is 0.
     */
    static int getDefaultIndex(Context context) {
        return 0;
    }

    /**
     * The name shared when a screen has no track of its own to name: the app's name.
     */
    static String getTrackName(Context context, int contentIndex) {
        return context.getString(R.string.app_name);
    }
}
