package com.lannerel.myapp;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    /**
     * Final and empty, so this fragment does nothing in a() and subclasses cannot override it.
     */
    @Override
    public final void a() {
    }

}
