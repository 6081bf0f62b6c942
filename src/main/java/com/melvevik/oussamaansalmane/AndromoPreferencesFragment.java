package com.melvevik.oussamaansalmane;

import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Concrete preference fragment; its only override, a(), has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void a() {
    }
}
