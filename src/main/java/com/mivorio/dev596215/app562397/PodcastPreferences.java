/*
 * Hosts the podcast settings screen: it fills a content container with PodcastPreferencesFragment,
 * makes the layout's toolbar the action bar with an Up button, and reports creation, start and
 * stop to Analytics, and stop also to AdHelper. The static getDefaultPlayMode reads the play mode
 * that the fragment's list preference stores.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.preference.PreferenceManager;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;

public class PodcastPreferences extends AppCompatActivity {

  protected Toolbar toolbar;

  /**
   * Reads DEFAULT_PLAY_MODE from the default shared preferences, the key the settings fragment's
   * list preference uses; STREAM is returned when nothing is stored, and a stored string that is
   * not a PlayMode name makes valueOf throw IllegalArgumentException.
   */
  public static PlayMode getDefaultPlayMode(Context context) {
    PlayMode defaultPlayMode = PlayMode.STREAM;
    SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
    if (preferences != null) {
      defaultPlayMode = PlayMode.valueOf(preferences.getString(
          "DEFAULT_PLAY_MODE", PlayMode.STREAM.name()));
    }
    return defaultPlayMode;
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    Analytics.onActivityCreate(this);

    setContentView(R.layout.podcast_preferences_layout);
    getSupportFragmentManager()
        .beginTransaction()
        .replace(R.id.podcast_pref_content, new PodcastPreferencesFragment())
        .commit();

    // The toolbar must become the support action bar before getSupportActionBar is read below;
    // with no toolbar in the layout, the calls below act on whatever action bar the theme
    // supplies, if any.
    if ((toolbar = (Toolbar) findViewById(R.id.toolbar)) != null) {
      setSupportActionBar(toolbar);
    }
    ActionBar actionBar = getSupportActionBar();
    if (actionBar != null) {
      actionBar.show();
      actionBar.setDisplayShowCustomEnabled(false);
      actionBar.setDisplayShowTitleEnabled(true);
      actionBar.setDisplayHomeAsUpEnabled(true);
      actionBar.setHomeButtonEnabled(true);
      actionBar.setTitle(R.string.options_menu_preferences);
    }
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) {
    switch (item.getItemId()) {
      case android.R.id.home:
        // The Up button was pressed; close this screen.
        finish();
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  protected void onResume() {
    super.onResume();
  }

  @Override
  protected void onStart() {
    super.onStart();
    Analytics.onActivityStart(this, "Podcast Settings");
  }

  @Override
  protected void onStop() {
    super.onStop();
    AdHelper.onActivityStop(this);

    Analytics.onActivityStop(this);

  }
}
