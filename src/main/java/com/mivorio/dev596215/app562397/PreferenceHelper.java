/*
 * Fills a preference fragment from the app's preference XML and then walks its screen, setting
 * each list preference's summary to the entry of its current value. Groups such as categories are
 * entered recursively, so list preferences at any depth are covered, and other preference kinds
 * keep their summaries.
 */
package com.mivorio.dev596215.app562397;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/**
 * Sets up a preference fragment's preferences: each list preference shows its current entry.
 */
public class PreferenceHelper {

  /** Loads the app's preferences into the fragment, then sets them up. */
  public static void bind(PreferenceFragmentCompat fragment) {
    fragment.addPreferencesFromResource(R.xml.podcast_prefs);
    setUp(fragment);
  }

  public static void setUp(PreferenceFragmentCompat fragment) {
    setUp(fragment.getPreferenceScreen());
  }

  private static void setUp(PreferenceGroup group) {
    // With no screen set there are no preferences to walk.
    if (group == null)
      return;
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      if (preference instanceof PreferenceGroup)
        setUp((PreferenceGroup) preference);
      else if (preference instanceof ListPreference)
        preference.setSummary(((ListPreference) preference).getEntry());
    }
  }
}
