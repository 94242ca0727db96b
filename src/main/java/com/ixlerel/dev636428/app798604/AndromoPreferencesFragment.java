package com.ixlerel.dev636428.app798604;

import android.support.v7.preference.PreferenceFragmentCompat;

public class AndromoPreferencesFragment extends PreferenceFragmentCompat {
    @Override
    public final void onCreatePreferences(android.os.Bundle savedInstanceState, String rootKey) {
        // Hands the one_signal_preferences XML resource to the superclass addPreferencesFromResource.
        addPreferencesFromResource(R.xml.one_signal_preferences);
    }
}
