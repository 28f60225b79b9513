/*
 * Runs every test once per screen listed in screens(): the screen is found among the launcher
 * entries and started with an ActivityController, and it binds to the single AudioService instance
 * that setUp registers for the START intent. Robolectric only records startService calls, so
 * settle() runs the main looper and hands each recorded AudioService intent to that instance's
 * onStartCommand, keeping the other intents in otherServices. The helpers lay out the RecyclerView
 * so its rows exist, build a row's context menu and set the write-settings app-op. Each test calls
 * launch() first and then checks service state, views, saved modes, toasts and the intents that
 * were started.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.media.RingtoneManager;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.Toolbar;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;
import com.android.internal.view.menu.ContextMenuBuilder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.fakes.RoboMenuItem;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

/**
 * The Audio list screens, each started from its launcher entry, with a real AudioService bound and
 * the intents they start handed to it.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class AudioScreenTest {

  /**
   * Each row holds the activity's simple class name and the word its track titles start with;
   * "{0}" labels each run with the screen name.
   */
  @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
  public static Collection<Object[]> screens() {
    return Arrays.asList(new Object[][]{{"Audio111929", "Tone"}, {"Audio111934", "Note"}});
  }

  /**
   * Matched by suffix against the class names of the launcher entries, so it holds a simple class
   * name.
   */
  private final String screenName;
  /**
   * Expected first word of every track title, as in "Tone Two" or "Note Two".
   */
  private final String trackWord;
  private Application app;
  private AudioService service;
  /**
   * Stays null until launch(), and a test that destroys the screen itself sets it back to null so
   * tearDown does not take the screen down a second time.
   */
  private ActivityController<? extends Activity> controller;
  private Activity screen;
  /**
   * Label of the matched launcher entry, which the toolbar title must equal.
   */
  private String launcherLabel;
  /**
   * Collects, in start order, every started-service intent not addressed to AudioService; only a
   * test clears it.
   */
  private final List<Intent> otherServices = new ArrayList<>();

  public AudioScreenTest(String screenName, String trackWord) {
    this.screenName = screenName;
    this.trackWord = trackWord;
  }

  @Before
  public void setUp() {
    app = RuntimeEnvironment.getApplication();
    // Every data source reports a 60000 ms duration with no preparation delay, so a seek to 30000
    // lands halfway through a track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
    // Created but not started; its start intents arrive only through settle().
    service = Robolectric.buildService(AudioService.class).create().get();
    // A bindService call with this START intent gets this instance's own binder, so the screen
    // drives the same object the assertions read.
    shadowOf(app).setComponentNameAndServiceForBindServiceForIntent(
        new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, app, AudioService.class),
        new ComponentName(app, AudioService.class), service.onBind(null));
  }

  @After
  public void tearDown() {
    // Unregisters the screen's receivers from the process-wide LocalBroadcastManager
    if (controller != null) {
      // The screen is taken down before the service is destroyed, so it unbinds while the service
      // still exists.
      controller.pause().stop().destroy();
    }
    service.onDestroy();
  }

  // Starts the screen the way the launcher does and lets the auto-play of track 0 settle.
  private void launch() {
    // Limited to this package, so only the app's own launcher entries are considered.
    Intent query = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
    Intent launch = null;
    for (ResolveInfo info : app.getPackageManager().queryIntentActivities(query, 0)) {
      // The leading dot stops a class whose simple name merely ends with screenName from matching;
      // the loop does not break, so the last matching entry wins.
      if (info.activityInfo.name.endsWith("." + screenName)) {
        launch = new Intent(query).setClassName(app, info.activityInfo.name);
        launcherLabel = String.valueOf(info.loadLabel(app.getPackageManager()));
      }
    }
    // Fails the test when the screen has no launcher entry at all.
    assertNotNull("launcher entry", launch);
    try {
      // The class is loaded from the resolved component, so one code path serves both parameters,
      // and the activity gets the MAIN/LAUNCHER intent it would get from the launcher.
      controller = Robolectric.buildActivity(Class.forName(launch.getComponent().getClassName()).asSubclass(Activity.class), launch);
    } catch (ClassNotFoundException e) {
      throw new AssertionError(e);
    }
    // setup() takes the screen through create, start, resume and visible before anything is
    // inspected.
    screen = controller.setup().get();
    // Delivers the intents the screen started during setup, including the one that starts track 0.
    settle();
  }

  // Hands the intents started so far to AudioService (keeping the others) and runs the main looper.
  private void settle() {
    // At most 10 rounds, so a chain of restarts cannot loop forever; most calls end after a round
    // or two.
    for (int i = 0; i < 10; i++) {
      // The looper runs before started services are read, so posted work and broadcasts have
      // produced their startService calls.
      shadowOf(Looper.getMainLooper()).idle();
      Intent started;
      boolean any = false;
      while ((started = shadowOf(app).getNextStartedService()) != null) {
        if (started.getComponent().getClassName().equals(AudioService.class.getName())) {
          // Every delivery uses flags 0 and start id 1.
          service.onStartCommand(started, 0, 1);
          any = true;
        } else {
          otherServices.add(started);
        }
      }
      // Nothing reached AudioService in this round, so its handling cannot have posted anything
      // new and the loop can stop.
      if (!any) {
        return;
      }
    }
  }

  // The last service started other than AudioService, or null.
  private Intent otherService() {
    // Settling first counts the intents started by the latest action.
    settle();
    // The most recent intent, or null when none was ever collected.
    return otherServices.isEmpty() ? null : otherServices.get(otherServices.size() - 1);
  }

  private RecyclerView list() {
    return (RecyclerView) screen.findViewById(R.id.recycler);
  }

  private View row(int position) {
    RecyclerView list = list();
    // RecyclerView binds view holders only after measure and layout; MeasureSpec 0 is UNSPECIFIED,
    // and the 320 by 1000 frame gives the rows room so findViewHolderForAdapterPosition finds the
    // positions the tests ask for.
    list.measure(0, 0);
    list.layout(0, 0, 320, 1000);
    return list.findViewHolderForAdapterPosition(position).itemView;
  }

  private void click(int id) {
    screen.findViewById(id).performClick();
    settle();
  }

  private String title() {
    return ((TextView) screen.findViewById(R.id.track_title)).getText().toString();
  }

  private SharedPreferences modes() {
    // Mode 0 is MODE_PRIVATE; both screens keep their modes in this one preferences file.
    return app.getSharedPreferences("com.mivorio.dev596215.app562397.AudioActivity", 0);
  }

  private ContextMenu rowMenu(int position) {
    // The row's createContextMenu fills this menu through whatever listener the screen registered
    // on it.
    ContextMenuBuilder menu = new ContextMenuBuilder(screen);
    row(position).createContextMenu(menu);
    return menu;
  }

  // Whether the app may write system settings, as the settings screen leaves it
  private void setCanWrite(boolean allowed) {
    // MODE_ERRORED stands for the user refusing write-settings access; MODE_ALLOWED for granting
    // it.
    shadowOf((AppOpsManager) app.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_WRITE_SETTINGS,
        android.os.Process.myUid(), app.getPackageName(), allowed ? AppOpsManager.MODE_ALLOWED : AppOpsManager.MODE_ERRORED);
  }

  /**
   * Context menu items are told apart by group id; returns the first item of that group, or null
   * if there is none.
   */
  private MenuItem inGroup(Menu menu, int group) {
    for (int i = 0; i < menu.size(); i++) {
      if (menu.getItem(i).getGroupId() == group) {
        return menu.getItem(i);
      }
    }
    return null;
  }

  @Test
  public void launcherEntryShowsThePlaylistAndPlaysTheFirstTrack() {
    launch();
    // The toolbar takes its title from the launcher entry's label.
    assertEquals(launcherLabel, String.valueOf(((Toolbar) screen.findViewById(R.id.toolbar)).getTitle()));
    assertEquals(3, list().getAdapter().getItemCount());
    assertEquals(trackWord + " Two", ((TextView) row(1).findViewById(R.id.row_title)).getText().toString());
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    // currentIndex is a field of the service read directly, not through a getter.
    assertEquals(0, service.currentIndex);
    assertEquals(trackWord + " One", title());
    // While playing, pause is shown and play is hidden.
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
    assertEquals(View.GONE, screen.findViewById(R.id.play).getVisibility());
  }

  @Test
  public void tappingARowPlaysItThroughTheService() {
    launch();
    row(1).performClick();
    // The row click only starts an intent; settle() delivers it to the service.
    settle();
    assertEquals(1, service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(trackWord + " Two", title());
    // The playing row shows its state icon.
    assertEquals(View.VISIBLE, ((ImageView) row(1).findViewById(R.id.row_state)).getVisibility());
  }

  @Test
  public void controlsPauseResumeSkipSeekAndStop() {
    launch();
    // click() settles, so the service state is current before each assertion.
    click(R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(R.id.play);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());

    click(R.id.next);
    assertEquals(1, service.currentIndex);
    click(R.id.prev);
    assertEquals(0, service.currentIndex);

    SeekBar seekBar = (SeekBar) screen.findViewById(R.id.seekbar);
    assertTrue(seekBar.isEnabled());
    // The listener is called directly with fromUser true, as a drag would call it; progress is in
    // milliseconds, 30000 of the 60000 set up above.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 30000, true);
    settle();
    assertEquals(30000, service.getPosition());
    // 30000 ms is shown as "0:30".
    assertEquals("0:30", ((TextView) screen.findViewById(R.id.time_current)).getText().toString());

    click(R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    // Stopping sets the seek bar back to 0.
    assertEquals(0, seekBar.getProgress());
  }

  @Test
  public void shuffleAndRepeatAreRememberedFromButtonsAndMenu() {
    launch();
    // The shuffle button saves PLAYLIST_MODE and toasts the new mode.
    click(R.id.indicator_shuffle);
    assertEquals("SHUFFLE", modes().getString("PLAYLIST_MODE", null));
    assertEquals(app.getString(R.string.audio_shuffle_is_on), ShadowToast.getTextOfLatestToast());
    // Two clicks step the repeat mode from ONE_TRACK to ALL_TRACKS, and each step is saved under
    // REPEAT_MODE.
    click(R.id.indicator_repeat);
    assertEquals("ONE_TRACK", modes().getString("REPEAT_MODE", null));
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    click(R.id.indicator_repeat);
    assertEquals("ALL_TRACKS", modes().getString("REPEAT_MODE", null));

    // A RoboMenuItem carries only its id, which is all the screen reads here.
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_off));
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.shuffle_mode_off));
    assertEquals("OFF", modes().getString("REPEAT_MODE", null));
    assertEquals("SEQUENTIAL", modes().getString("PLAYLIST_MODE", null));

    // A new start of the screen checks the remembered modes in its menu
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.repeat_mode_all));
    // The screen is destroyed here and the controller cleared, so launch() builds a fresh screen
    // that has to read the modes back from preferences.
    controller.pause().stop().destroy();
    controller = null;
    launch();
    // A fresh menu inflated from the screen's own menu resource; onPrepareOptionsMenu sets the
    // check marks.
    Menu menu = new MenuBuilder(screen);
    screen.getMenuInflater().inflate(R.menu.audio_list_options_menu, menu);
    screen.onPrepareOptionsMenu(menu);
    assertTrue(menu.findItem(R.id.repeat_mode_all).isChecked());
    assertTrue(menu.findItem(R.id.shuffle_mode_off).isChecked());
  }

  @Test
  public void rowContextMenuSharesATrack() {
    launch();
    ContextMenu menu = rowMenu(1);
    // Group 6 opens the track info and group 3 sets the alarm sound, as the tests below use them;
    // group 4 shares.
    assertNotNull(inGroup(menu, 6));
    assertNotNull(inGroup(menu, 3));
    screen.onContextItemSelected(inGroup(menu, 4));
    // The share intent is started directly, since its action is ACTION_SEND.
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals(Intent.ACTION_SEND, share.getAction());
    // startsWith, because the text may go on past the track title.
    assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("Listening to " + trackWord + " Two"));
  }

  @Test
  public void rowContextMenuShowsTrackInfo() throws InterruptedException {
    launch();
    screen.onContextItemSelected(inGroup(rowMenu(1), 6));
    Dialog info = null;
    // The lookup runs in the background
    for (int i = 0; i < 100 && (info == null || info.findViewById(R.id.title_text) == null); i++) {
      Thread.sleep(20);
      settle();
      info = ShadowDialog.getLatestDialog();
    }
    assertTrue(info.isShowing());
    assertEquals(trackWord + " Two", ((TextView) info.findViewById(R.id.title_text)).getText().toString());
  }

  @Test
  public void rowContextMenuSetsASoundAfterBothPermissionSteps() {
    launch();
    // Mounted storage lets the sound be copied to external storage.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // With write-settings refused, the first step is the confirmation for the settings screen.
    setCanWrite(false);
    // Group 3 sets row 1 as the alarm sound.
    screen.onContextItemSelected(inGroup(rowMenu(1), 3));

    // Step 1: the write-settings screen, after a confirmation
    ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    // Runs the work posted by the button click, including starting the settings screen.
    settle();
    // Started for a result, so the screen learns when the user returns from the settings screen.
    Intent settings = shadowOf(screen).getNextStartedActivityForResult().intent;
    assertEquals("android.settings.action.MANAGE_WRITE_SETTINGS", settings.getAction());
    // The package: URI opens the settings screen for this app only.
    assertEquals("package:" + app.getPackageName(), settings.getDataString());
    // The op is allowed before the result is delivered, as the settings screen would leave it when
    // the user returns.
    setCanWrite(true);
    shadowOf(screen).receiveResult(settings, Activity.RESULT_OK, null);

    // Step 2: the storage permission
    assertEquals(Manifest.permission.WRITE_EXTERNAL_STORAGE, shadowOf(screen).getLastRequestedPermission().requestedPermissions[0]);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    screen.onRequestPermissionsResult(3, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
        new int[]{PackageManager.PERMISSION_GRANTED});

    // The sound is set by a separate service, so its intent sits in otherServices rather than
    // reaching AudioService.
    Intent set = otherService();
    assertEquals(SetRingtoneService.class.getName(), set.getComponent().getClassName());
    // 0 is the default when the extra is missing, so a missing type fails against TYPE_ALARM.
    assertEquals(RingtoneManager.TYPE_ALARM, set.getIntExtra("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_TYPE", 0));
    AudioItem item = set.getParcelableExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_ITEM");
    assertEquals(trackWord + " Two", item.title);
  }

  @Test
  public void rowContextMenuRefusesALiveStreamAsASound() {
    launch();
    // Both permissions are granted up front, so the live-stream check is the only thing that can
    // refuse the request.
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    setCanWrite(true);
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
    // Cleared, so nothing started earlier can count as a start made by this request.
    otherServices.clear();
    // Row 2 is the live stream, and group 2 sets the notification sound.
    screen.onContextItemSelected(inGroup(rowMenu(2), 2));
    assertEquals(app.getString(R.string.unable_to_set_live_stream, app.getString(R.string.notification_sound)),
        ShadowToast.getTextOfLatestToast());
    // No service was started for the refused request.
    assertNull(otherService());
  }

  @Test
  public void shareFromTheMenuTellsWhatIsPlaying() {
    launch();
    screen.onOptionsItemSelected(new RoboMenuItem(R.id.share));
    Intent share = shadowOf(screen).getNextStartedActivity();
    assertEquals("text/plain", share.getType());
    assertEquals("Listening to " + trackWord + " One", share.getStringExtra(Intent.EXTRA_TEXT));
  }

  @Test
  public void refreshOnlyForAnExpandablePlaylist() {
    launch();
    Menu menu = new MenuBuilder(screen);
    // onCreateOptionsMenu is called directly on a fresh menu, without a toolbar.
    screen.onCreateOptionsMenu(menu);
    // The tracks of the Audio modules name no feed, so their playlist has nothing to refresh
    assertNull(menu.findItem(R.id.refresh));
    // Share is offered even though refresh is not.
    assertNotNull(menu.findItem(R.id.share));
  }

  @Test
  public void rotationKeepsThePlayerAndTheList() {
    launch();
    row(1).performClick();
    settle();
    // recreate() destroys the screen and builds a new one, as a rotation would; the old instance
    // is dropped and the new one settled.
    controller.recreate();
    screen = controller.get();
    settle();
    // The service kept track 1 playing; the new screen did not restart track 0.
    assertEquals(1, service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals(trackWord + " Two", title());
    assertEquals(3, list().getAdapter().getItemCount());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());
  }
}
