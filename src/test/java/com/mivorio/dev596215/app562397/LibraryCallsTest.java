/*
 * Checks the screens against platform and library calls: permission and info dialogs, the
 * toolbar's progress view, Glide's configuration and the preferences action bar. Before each test,
 * AsyncTask work is made to run inline, and started AudioService and AudioCacheService instances
 * are registered as the bind targets for their START intents, so a screen can bind to them while
 * it is set up. Each test builds its own activity and drives it through its callbacks.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.ActionBar;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.Toolbar;
import android.view.MenuItem;
import android.widget.ProgressBar;
import android.widget.TextView;
import com.bumptech.glide.Glide;
import com.bumptech.glide.load.DecodeFormat;
import java.lang.reflect.Field;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;

@RunWith(RobolectricTestRunner.class)
public class LibraryCallsTest {

  @Before
  public void bindServices() {
    // AsyncTask background work runs at once on the calling thread, so its results are present as
    // soon as the call returns.
    ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
    Application app = RuntimeEnvironment.getApplication();
    Intent start = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, app, AudioService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(start,
        new ComponentName(app, AudioService.class), Robolectric.setupService(AudioService.class).onBind(start));
    Intent cache = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START", null, app, AudioCacheService.class);
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(cache,
        new ComponentName(app, AudioCacheService.class), Robolectric.setupService(AudioCacheService.class).onBind(cache));
  }

  @Test
  public void confirmDialogAsksAndItsOkButtonRequestsThePermission() {
    Audio111929 screen = Robolectric.buildActivity(Audio111929.class).setup().get();
    // With a rationale due, the screen explains itself in a dialog before it asks for the
    // permission.
    shadowOf(screen.getPackageManager()).setShouldShowRequestPermissionRationale(
        Manifest.permission.WRITE_EXTERNAL_STORAGE, true);
    RoboMenuItem notificationSound = new RoboMenuItem(0);
    // Group 2 is the notification sound; the item id stays 0.
    notificationSound.setGroupId(2);
    screen.onContextItemSelected(notificationSound);

    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertEquals(screen.getString(R.string.file_save_permission_request),
        ((TextView) dialog.findViewById(android.R.id.message)).getText().toString());
    // The button labels come from the platform's resources.
    assertEquals("Cancel", dialog.getButton(DialogInterface.BUTTON_NEGATIVE).getText().toString());
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the permission request that the OK button posted.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE,
        shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
  }

  @Test
  public void trackInfoDialogClosesWithOkOrBack() {
    Audio111929 screen = Robolectric.buildActivity(Audio111929.class).setup().get();
    // The track info reads pendingTrackItem, here a remote item with a URL on the loopback host.
    screen.pendingTrackItem = new AudioItem("http://localhost:1/a.mp3", "A", null, AudioItem.TrackType.REMOTE);
    screen.showDialog(3);
    shadowOf(Looper.getMainLooper()).idle();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    assertTrue(screen.showingTrackInfo);
    assertEquals("OK", dialog.getButton(DialogInterface.BUTTON_POSITIVE).getText().toString());
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(screen.showingTrackInfo);

    // The flag is set back by hand, and back on the same dialog object clears it again.
    screen.showingTrackInfo = true;
    screen.showDialog(2);
    dialog.onBackPressed();
    shadowOf(Looper.getMainLooper()).idle();
    assertFalse(screen.showingTrackInfo);
  }

  @Test
  public void refreshItemShowsProgressWhileThePlaylistIsExpanded() {
    Podcast24164 screen = Robolectric.buildActivity(Podcast24164.class).setup().get();
    // Lets the screen's startup work, including its service starts, run.
    shadowOf(Looper.getMainLooper()).idle();
    // the manager finds no saved playlist, and the screen asks it to expand the feed
    Intent load;
    // Skips started services until the one for this module's playlist manager.
    do {
      load = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
    } while (!load.getComponent().getClassName().equals(Podcast24164_PlaylistManager.class.getName()));
    // handleIntent runs the manager's work synchronously on the test thread.
    Robolectric.buildIntentService(Podcast24164_PlaylistManager.class, load).create().handleIntent();
    shadowOf(Looper.getMainLooper()).idle();
    MenuItem refresh = ((Toolbar) screen.findViewById(R.id.toolbar)).getMenu().findItem(R.id.refresh);
    // While the playlist is being expanded, the refresh item shows a progress bar.
    assertTrue(refresh.getActionView() instanceof ProgressBar);

    // The expanded broadcast is sent by hand, as the manager would send it.
    LocalBroadcastManager.getInstance(screen).sendBroadcast(
        new Intent("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_EXPANDED"));
    shadowOf(Looper.getMainLooper()).idle();
    assertNull(refresh.getActionView());
  }

  @Test
  public void glideTakesTheDecodeFormatFromTheManifestModule() throws Exception {
    Glide glide = Glide.get(RuntimeEnvironment.getApplication());
    // decodeFormat is a private field of Glide, so it is read by reflection.
    Field decodeFormat = Glide.class.getDeclaredField("decodeFormat");
    decodeFormat.setAccessible(true);
    // The manifest's module sets PREFER_ARGB_8888.
    assertEquals(DecodeFormat.PREFER_ARGB_8888, decodeFormat.get(glide));
  }

  @Test
  public void preferencesScreenGoesUpWithItsHomeButton() {
    PodcastPreferences screen = Robolectric.buildActivity(PodcastPreferences.class).setup().get();
    ActionBar actionBar = screen.getSupportActionBar();
    // Bit test on the display options for the up arrow.
    assertTrue((actionBar.getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
    assertEquals("Settings", actionBar.getTitle().toString());

    // The home item ends the screen.
    screen.onOptionsItemSelected(new RoboMenuItem(android.R.id.home));
    assertTrue(screen.isFinishing());
  }
}
