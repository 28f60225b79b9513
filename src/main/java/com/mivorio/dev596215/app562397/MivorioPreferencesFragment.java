package com.mivorio.dev596215.app562397;

import android.os.Bundle;
import android.support.v7.preference.PreferenceFragmentCompat;

/**
 * Preference fragment whose preferences are set up by {@link PreferenceHelper}.
 */
public class MivorioPreferencesFragment extends PreferenceFragmentCompat {
	/**
	 * Preference setup lives entirely in PreferenceHelper.bind.
	 */
	@Override
	public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
		PreferenceHelper.bind(this);
	}
}
