package com.evtarel.headtracker;

import android.os.Bundle;
import android.preference.PreferenceActivity;

/**
 * Channels, background mode and deadzone, kept in the default shared preferences.
 */
public class SettingsActivity extends PreferenceActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.xml.preferences);
    }
}
