/*
 * Builds the settings screen by inflating the preference hierarchy from the preferences XML
 * resource when the fragment is created.
 */
package com.lorvilio.whistlenote;

import android.os.Bundle;
import android.preference.PreferenceFragment;

/**
 * Shows the preferences that MainActivity.loadPreferences reads.
 */
public class SettingsFragment extends PreferenceFragment {

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    addPreferencesFromResource(R.xml.preferences);
  }
}
