/*
 * Gives the preferences screen its layout and title, and places the preferences fragment in its
 * container.
 */
package com.ixlerel.dev636428.app798604;

import android.os.Bundle;

/**
 * The preferences screen: hosts AndromoPreferencesFragment.
 */
public class PreferencesActivity extends AndromoActivity {

    @Override
    protected void setContentLayout() {
        setContentView(R.layout.preferences_main);
    }

    @Override
    protected String getActivityTitle() {
        return getString(R.string.preferences_title);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The fragment is added only on first creation. After a recreation the fragment manager
        // restores it from saved state, and adding it again would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .replace(R.id.preferences_container, new AndromoPreferencesFragment())
                    .commit();
        }
    }
}
