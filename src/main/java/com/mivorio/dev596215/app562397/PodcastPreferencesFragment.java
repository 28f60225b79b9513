/*
 * Shows the podcast preference screen and keeps each list preference's summary set to its chosen
 * entry: onResume refreshes the play mode summary and registers a change listener, and onPause
 * removes it, so summaries update only while the screen is visible.
 */
package com.mivorio.dev596215.app562397;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceManager;

public class PodcastPreferencesFragment extends PreferenceFragmentCompat
    implements SharedPreferences.OnSharedPreferenceChangeListener {

  private ListPreference playModePreference;

  /**
   * Supplies the preferences for this fragment.
   */
  @Override
  public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
    addPreferencesFromResource(R.xml.podcast_prefs);
    PreferenceHelper.setUp(this);
    // Must be found here because onResume uses this field without a null check.
    playModePreference = (ListPreference)findPreference("DEFAULT_PLAY_MODE");
  }

  @Override
  public void onPause() {
    super.onPause();
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null)
      preferences.unregisterOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onResume() {
    super.onResume();
    // Refresh the play mode preference so that it shows the current setting.
    playModePreference.setSummary((CharSequence)playModePreference.getEntry().toString());

    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());
    if (preferences != null)
      preferences.registerOnSharedPreferenceChangeListener(this);
  }

  @Override
  public void onSharedPreferenceChanged(SharedPreferences sharedPref, String key) {
    // findPreference returns null for keys not on this screen, so the instanceof test filters
    // those out as well as non-list preferences.
    Preference aPreference = findPreference(key);
    if (aPreference instanceof ListPreference) {
      ListPreference listPref = (ListPreference) aPreference;
      aPreference.setSummary(listPref.getEntry());
    }
  }
}
