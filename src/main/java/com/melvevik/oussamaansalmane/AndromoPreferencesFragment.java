package com.melvevik.oussamaansalmane;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Concrete preference fragment; its only override, onCreatePreferences, has an empty body.
 */
public class AndromoPreferencesFragment extends PreferenceFragmentCompat {

    @Override
    public final void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    }
}
