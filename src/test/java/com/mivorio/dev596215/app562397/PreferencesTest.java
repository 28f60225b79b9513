/*
 * Robolectric checks of the settings screen and small helpers. The play-mode preference is tested
 * as PodcastPreferences and a MivorioPreferencesFragment show it, and changing it is shown to
 * change what getDefaultPlayMode returns. FormatUtils is checked for sizes scaled to a total and
 * for durations, and ParcelMaps for a map and a null written and read back through one Parcel.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import android.os.Parcel;
import android.support.v7.preference.ListPreference;
import android.support.v7.preference.PreferenceFragmentCompat;
import android.support.v7.widget.Toolbar;
import java.util.HashMap;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class PreferencesTest {

  @Test
  public void choosingAPlayModeIsWhatTheScreensThenRead() {
    PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    // With no stored value the default mode is STREAM.
    assertEquals(PlayMode.STREAM, PodcastPreferences.getDefaultPlayMode(screen));
    assertEquals("Settings", ((Toolbar) screen.findViewById(R.id.toolbar)).getTitle().toString());

    PreferenceFragmentCompat fragment = (PreferenceFragmentCompat)
        screen.getSupportFragmentManager().findFragmentById(R.id.podcast_pref_content);
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Stream", playMode.getSummary().toString());

    // setValue stores the choice, getDefaultPlayMode reads it back, and the summary follows the
    // new value.
    playMode.setValue(PlayMode.DOWNLOAD.name());
    assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
    assertEquals("Download", playMode.getSummary().toString());
  }

  @Test
  public void mivorioPreferencesFragmentShowsTheAppsPreferences() {
    PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    PreferenceFragmentCompat fragment = new MivorioPreferencesFragment();
    // commitNow creates the fragment and inflates its preferences before findPreference is called.
    screen.getSupportFragmentManager().beginTransaction().replace(R.id.podcast_pref_content, fragment).commitNow();
    ListPreference playMode = (ListPreference) fragment.findPreference("DEFAULT_PLAY_MODE");
    assertEquals("Default play mode", playMode.getTitle().toString());
    assertEquals("Stream", playMode.getSummary().toString());
    playMode.setValue(PlayMode.DOWNLOAD.name());
    assertEquals(PlayMode.DOWNLOAD, PodcastPreferences.getDefaultPlayMode(screen));
  }

  @Test
  public void sizesAreScaledToTheUnitOfTheTotal() {
    String of = RuntimeEnvironment.getApplication().getString(R.string.downloading_x_of_y_bytesize);
    // 512L << 20 is 512 MB and 3L << 30 is 3 GB, so the current size is shown as 0.5 in the
    // total's unit.
    assertEquals("Downloading 0.5 of 3.0 GB",
        FormatUtils.formatSizeWithTotal(RuntimeEnvironment.getApplication(), 512L << 20, 3L << 30, of));
    // A null context with a total of 0 gives the fixed text asserted, with the total shown as
    // unknown.
    assertEquals("0 of <unknown> bytes", FormatUtils.formatSizeWithTotal(null, 1, 0, of));
    // 2048 bytes becomes 2.0 KB.
    assertEquals("Downloading 2.0 KB", FormatUtils.formatSize(RuntimeEnvironment.getApplication(), 2048,
        RuntimeEnvironment.getApplication().getString(R.string.downloading_x_bytesize)));
    // 3725 seconds is 1 h, 2 min and 5 s.
    assertEquals("1:02:05", FormatUtils.formatDuration(3725));
  }

  @Test
  public void parcelableMapsSurviveAParcel() {
    Map<String, Bundle> map = new HashMap<>();
    Bundle value = new Bundle();
    value.putInt("n", 7);
    map.put("a", value);
    Parcel parcel = Parcel.obtain();
    ParcelMaps.writeParcelableMap(map, parcel);
    // A null map is written after the real one, to check how it reads back.
    ParcelMaps.writeParcelableMap(null, parcel);
    // The position is rewound so both maps are read in the order they were written.
    parcel.setDataPosition(0);
    assertEquals(7, ParcelMaps.readParcelableMap(parcel, Bundle.class).get("a").getInt("n"));
    // The null written second comes back as an empty map, not null.
    assertTrue(ParcelMaps.readParcelableMap(parcel, Bundle.class).isEmpty());
    // recycle returns the parcel to its pool.
    parcel.recycle();
  }
}
