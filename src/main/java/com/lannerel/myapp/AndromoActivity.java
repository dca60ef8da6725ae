package com.lannerel.myapp;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.Menu;
import android.view.MenuInflater;

/**
 * Base of the app's screens: onCreate inflates the layout and sets up the ads.
 */
public abstract class AndromoActivity extends AppCompatActivity {

    /**
     * Set to load the data again even when it is ready.
     */
    protected boolean needsReload;
    /**
     * Set by screens that hold their return transition until their content is laid out.
     */
    protected boolean shouldPostponeTransition;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        inflateLayout();
        if (shouldShowAds()) {
            setupAds();
        }
    }

    protected abstract void inflateLayout();

    /**
     * Whether the screen's data is loaded. The base screen holds none, so it is never ready.
     */
    protected boolean isReady(Context context) {
        return false;
    }

    protected void loadData() {
    }

    protected boolean shouldShowAds() {
        return false;
    }

    public void setupAds() {
    }

    protected String getActivityType() {
        return "";
    }

    protected String getActivityTitle() {
        return String.valueOf(getTitle());
    }

    public String[] getActivityClasses() {
        return new String[]{getClass().getName()};
    }

    protected void applyColors(int defaultColor, int accentColor) {
    }

    protected void setTitleResource(int resId) {
        setTitle(resId);
    }

    protected boolean createOptionsMenu(MenuInflater inflater, Menu menu) {
        return super.onCreateOptionsMenu(menu);
    }

    /**
     * Ad stand-in: there is no ad network in this build, so no placement may show an ad.
     */
    public static class AdHelper {
        public boolean canShowAd(Activity activity, String placement) {
            return false;
        }
    }
}
