/*
 * Builds Audio111929 against one AudioService whose binder is returned for any bind to its
 * component, while every MediaPlayer data source lasts 3000 ms. deliver() runs the main looper and
 * hands the screen's AudioService start intents to onStartCommand, dropping all others, so each
 * click goes through the service and its local broadcasts come back to the screen before the
 * assertions. A receiver registered in setUp records the message of every error broadcast. The
 * last test installs a stub media store under the "media" authority and runs SetRingtoneService by
 * hand on the intent the screen started.
 */
package com.mivorio.dev596215.app562397;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Application;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.ContentProvider;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.database.Cursor;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;
import java.io.File;
import java.io.IOException;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

/**
 * Audio111929's controls drive AudioService, whose broadcasts come back to the screen; the
 * screen's context menu sets a sound through SetRingtoneService. Every track lasts 3 s.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioServiceTest {
  private final Application app = RuntimeEnvironment.getApplication();
  /**
   * Error messages in the order their broadcasts arrived.
   */
  private final List<String> errors = new ArrayList<>();
  private AudioService service;

  @Before
  public void setUp() {
    // Assets are read through descriptors of the resource package, told apart by their offset.
    DataSource.setFileDescriptorTransform((fd, offset) -> "asset@" + offset);
    // 3000 ms per track and no preparation delay, so idling 3100 ms carries playback past the end
    // of one track.
    ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(3000, 0));
    service = Robolectric.buildService(AudioService.class).create().get();
    // Matches on the component alone, so a bind with any action reaches this instance.
    shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, AudioService.class), service.onBind(null));
    IntentFilter filter = new IntentFilter(AudioService.BROADCAST_ERROR);
    // An intent matches only if the filter lists every category the intent carries, so DEFAULT is
    // listed for broadcasts that carry it.
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        errors.add(intent.getStringExtra(AudioService.EXTRA_ERROR_MESSAGE));
      }
    }, filter);
  }

  /** The screen binds the service, which then plays the first track on its own. */
  private Audio111929 startScreen() {
    Audio111929 screen = Robolectric.buildActivity(Audio111929.class).setup().get();
    // Delivers the start intents the screen sent during setup, such as the one that plays track 0.
    deliver();
    return screen;
  }

  /** Hands the intents the screen sent to AudioService over to it, as the system would. */
  private void deliver() {
    // The looper runs first, so posted startService calls have been recorded.
    idle();
    Intent intent;
    // Intents for other services are taken off the queue and dropped.
    while ((intent = shadowOf(app).getNextStartedService()) != null) {
      if (AudioService.class.getName().equals(intent.getComponent().getClassName())) {
        service.onStartCommand(intent, 0, 1);
        // Running the looper after each delivery lets the service's broadcasts reach the screen
        // before the next intent is handled.
        idle();
      }
    }
  }

  private void click(Audio111929 screen, int id) {
    screen.findViewById(id).performClick();
    deliver();
  }

  private static void idle() {
    shadowOf(Looper.getMainLooper()).idle();
  }

  private static String text(Audio111929 screen, int id) {
    return ((TextView) screen.findViewById(id)).getText().toString();
  }

  @Test
  public void controlsReachTheServiceAndItsBroadcastsComeBack() {
    Audio111929 screen = startScreen();
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Tone One", text(screen, R.id.track_title));
    assertEquals(View.VISIBLE, screen.findViewById(R.id.pause).getVisibility());

    click(screen, R.id.pause);
    assertEquals(AudioService.PlaybackState.Paused, service.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    click(screen, R.id.play);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());

    click(screen, R.id.next);
    assertEquals(1, service.currentIndex);
    assertEquals("Tone Two", text(screen, R.id.track_title));
    click(screen, R.id.prev);
    assertEquals(0, service.currentIndex);

    SeekBar seekBar = screen.findViewById(R.id.seekbar);
    // The seek is 2000 ms into a 3000 ms track; only the looper runs afterwards, with no start
    // intent to deliver, and the position still reaches the service.
    shadowOf(seekBar).getOnSeekBarChangeListener().onProgressChanged(seekBar, 2000, true);
    idle();
    assertEquals(2000, service.getPosition());
    // 2000 ms is shown as "0:02".
    assertEquals("0:02", text(screen, R.id.time_current));

    click(screen, R.id.stop);
    assertEquals(AudioService.PlaybackState.Stopped, service.getState());
    assertEquals(View.VISIBLE, screen.findViewById(R.id.play).getVisibility());
    assertEquals("0:00", text(screen, R.id.time_current));
  }

  @Test
  public void repeatAndShuffleReachTheService() {
    Audio111929 screen = startScreen();
    // A finished track gives way to the next one, unless the one track repeats.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    // 3100 ms is past the 3000 ms end of track 0, so track 1 has taken over.
    assertEquals(1, service.currentIndex);
    click(screen, R.id.indicator_repeat);
    assertEquals(Playlist.RepeatMode.ONE_TRACK, service.getRepeatMode());
    // With ONE_TRACK set, another full track length leaves the index at 1 and playback still
    // running.
    shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(3100));
    assertEquals(1, service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());

    click(screen, R.id.indicator_shuffle);
    assertEquals(Playlist.PlayOrder.SHUFFLE, service.getPlayOrder());
  }

  @Test
  public void aTrackThatFailsIsReportedAndSkipped() throws IOException {
    // The asset's start offset gives the same key the descriptor transform in setUp produces, so
    // the failure is tied to tone_1.wav alone.
    long offset = app.getAssets().openFd("Audio111929/tone_1.wav").getStartOffset();
    // Setting this data source on a player now throws the IOException.
    ShadowMediaPlayer.addException(DataSource.toDataSource("asset@" + offset), new IOException("unreadable"));
    Audio111929 screen = startScreen();
    // Exactly one error was broadcast, for track 0.
    assertEquals("[Unable to play Tone One]", errors.toString());
    // The failed track was skipped to track 1, which plays.
    assertEquals(1, service.currentIndex);
    assertEquals(AudioService.PlaybackState.Playing, service.getState());
    assertEquals("Tone Two", text(screen, R.id.track_title));
  }

  /** The media store: takes one row, of an audio type. */
  public static class MediaStoreProvider extends ContentProvider {
    @Override
    public boolean onCreate() {
      return true;
    }

    @Override
    public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
      // Returns no cursor for any query.
      return null;
    }

    @Override
    public String getType(Uri uri) {
      // Reports every URI as an audio type.
      return "audio/x-wav";
    }

    @Override
    public Uri insert(Uri uri, ContentValues values) {
      // Every insert gets row 7, which the last assertion finds in the alarm sound's URI.
      return ContentUris.withAppendedId(uri, 7);
    }

    @Override
    public int delete(Uri uri, String selection, String[] args) {
      return 0;
    }

    @Override
    public int update(Uri uri, ContentValues values, String selection, String[] args) {
      return 0;
    }
  }

  @Test
  public void settingAnAlarmSoundEndsWithTheSoundSet() {
    // The "media" authority is the one MediaStore URIs use, so the resolver's inserts reach this
    // stub.
    Robolectric.buildContentProvider(MediaStoreProvider.class).create("media");
    ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
    // Both permissions are granted in advance, so no dialog or permission request comes in
    // between.
    shadowOf(app).grantPermissions(Manifest.permission.WRITE_SETTINGS, Manifest.permission.WRITE_EXTERNAL_STORAGE);
    List<String> results = new ArrayList<>();
    IntentFilter filter = new IntentFilter(SetRingtoneService.BROADCAST_RINGTONE_SET);
    filter.addAction(SetRingtoneService.BROADCAST_ERROR);
    filter.addCategory(Intent.CATEGORY_DEFAULT);
    LocalBroadcastManager.getInstance(app).registerReceiver(new BroadcastReceiver() {
      @Override
      public void onReceive(Context context, Intent intent) {
        results.add(intent.getAction());
      }
    }, filter);
    Audio111929 screen = startScreen();

    // group 3 of the context menu is the alarm sound, the item id the track
    screen.onContextItemSelected(new RoboMenu(screen).add(3, 1, 0, "alarm"));
    // deliver() already emptied the queue, so the next started service is the one this selection
    // started.
    Intent intent = shadowOf(app).getNextStartedService();
    SetRingtoneService ringtones = Robolectric.buildIntentService(SetRingtoneService.class, intent).create().get();
    // onHandleIntent is called directly and finishes on the test thread before the looper runs.
    ringtones.onHandleIntent(intent);
    idle();

    // Exactly one broadcast arrived, the one for a sound that was set, with no error.
    assertEquals("[" + SetRingtoneService.BROADCAST_RINGTONE_SET + "]", results.toString());
    // The copy keeps the asset's file name and goes to the public alarms folder.
    File copy = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_ALARMS), "tone_2.wav");
    assertEquals(8044, copy.length());
    // the row the media store took for the copy
    assertTrue(RingtoneManager.getActualDefaultRingtoneUri(app, RingtoneManager.TYPE_ALARM).toString().endsWith("/audio/media/7"));
  }
}
