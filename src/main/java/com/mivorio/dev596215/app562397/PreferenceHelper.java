package com.mivorio.dev596215.app562397;

import android.support.v7.preference.ListPreference;
import android.support.v7.preference.Preference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.preference.PreferenceGroup;

/**
 * Sets up a preference fragment's preferences: each list preference shows its current entry.
 */
public class PreferenceHelper {

  public static void bind(PreferenceFragmentCompat fragment) {
    bind(fragment.getPreferenceScreen());
  }

  private static void bind(PreferenceGroup group) {
    if (group == null)
      return;
    for (int i = 0; i < group.getPreferenceCount(); i++) {
      Preference preference = group.getPreference(i);
      if (preference instanceof PreferenceGroup)
        bind((PreferenceGroup) preference);
      else if (preference instanceof ListPreference)
        preference.setSummary(((ListPreference) preference).getEntry());
    }
  }
}
