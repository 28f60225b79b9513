/*
 * Runs a podcast episode list screen: it builds or loads the episode playlist, shows it in a
 * RecyclerView, and drives playback, downloads, sharing, ringtone setting and a track-info dialog
 * through a bound audio service and a bound cache service. onStart binds both services and
 * registers four local broadcast receivers, and onStop undoes all of it, saving the playlist first
 * when it is expandable. The playlist field is shared by the list adapter, the audio service and
 * the background CacheUpdateTask, and the service connections and receivers replace or re-sync it
 * as results arrive. Loading and expanding run in the playlist manager service, which hands
 * playlists over through its static current-playlist slot and reports back by broadcast. Track
 * info is a two-step flow: progress dialog 3 starts a fetch, and its callback fills the trackInfo
 * fields and opens dialog 2.
 */
package com.mivorio.dev596215.app562397;

import android.app.Dialog;
import android.app.PendingIntent;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.media.AudioManager;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.IBinder;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.telephony.TelephonyManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.WindowManager;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

public class Podcast18132 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener, PlaylistCallbacks.PlaylistChangeListener, PlaylistCallbacks.PlaylistEventListener
{
  /**
   * Sets defaults and builds the anonymous callbacks (service connections, blinker, progress
   * updater) before any lifecycle method runs, so onStart can bind with them at once. The value -1
   * marks "none" for accentColor, the pending ringtone request, the display rotation and
   * autoPlayTrack.
   */
  public Podcast18132()
  {
    accentColor = -1;
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
    // Only a starting value: onStart replaces playerType with the stored default play mode on
    // every start.
    playerType = PlayMode.STREAM;
    toast = null;
    ignoredSeekPosition = -536870913;
    lastSeekValue = -536870913;
    // audioServiceBound is true from onServiceConnected until a disconnect or onStop.
    // audioServiceBinding marks a bindService call whose connection has not been torn down yet.
    audioServiceBound = false;
    audioServiceBinding = false;
    ringtoneEnabled = false;
    notificationSoundEnabled = false;
    alarmSoundEnabled = false;
    shareEnabled = true;
    shareMenuVisible = true;
    blinkVisible = false;
    // showTrackInfo and the asset-error path of dialog 3 post their dialog work to this handler
    // instead of running it inline inside a loader callback or onPrepareDialog.
    handler = new Handler();
    displayRotation = -1;
    autoPlayTrack = -1;
    audioServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder ibinder)
      {
        // The service object is pulled out of the binder's referent; the check on the playlist and
        // service below lets the rest of the method skip work if it comes back null.
        audioService = (AudioService)((WeakBinder) ibinder).referent.get();
        audioServiceBound = true;
        if(playlist != null && audioService != null)
        {
          Playlist servicePlaylist = audioService.getPlaylist();
          // A null or empty service playlist is replaced by ours below. A non-empty one is adopted
          // only when it is the same playlist, so the screen and the service then share one object
          // with one current index and state. A different non-empty playlist is left playing
          // untouched.
          if(servicePlaylist != null && servicePlaylist.size() != 0)
          {
            if(playlist.isSamePlaylist(servicePlaylist))
            {
              playlist = servicePlaylist;
              // 2 is the same player type value this activity writes into every PLAYER_TYPE extra
              // and sets on every hand-over to the service.
              audioService.playerType = 2;
              audioService.setActive(true);
              PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
              if(adapter != null)
                adapter.setPlaylist(servicePlaylist);
            }
          } else
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
          }
          // Runs the cache sync now that the service is known, so cache states can be matched
          // against the track the service is playing.
          startCacheUpdate();
          // A track index from the AutoPlayTrack extra wins over autoPlayFirstTrack. Both flags
          // are reset after use so a later reconnection does not start playback a second time.
          if(autoPlayTrack >= 0)
          {
            playTrack(autoPlayTrack);
            autoPlayTrack = -1;
            autoPlayFirstTrack = false;
          } else
          if(autoPlayFirstTrack)
          {
            playTrack(0);
            autoPlayFirstTrack = false;
          }
        }
        // Rebuilds the options menu because onPrepareOptionsMenu shows goto_current_track only
        // once the service is known to hold this playlist.
        supportInvalidateOptionsMenu();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        audioServiceBound = false;
      }
    };
    // Second connection, for the cache service, which tracks download and playback state per track
    // uri.
    cacheServiceConnection = new ServiceConnection() {
      @Override
      public final void onServiceConnected(ComponentName componentName, IBinder ibinder)
      {
        audioCacheService = (AudioCacheService)((WeakBinder) ibinder).referent.get();
        cacheServiceBound = true;
        // Switches the service to the shared cache file and then makes sure this screen's own file
        // is loaded; onStart repeats the same pair when the service is already bound, and the
        // LOADED broadcast for either name triggers a fresh cache sync.
        audioCacheService.switchTo("audio_cache.dat");
        audioCacheService.ensureLoaded("Podcast18132_cache.dat");
        // The audio service is reactivated only if it already holds this playlist, so a different
        // one keeps its state.
        if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()))
          audioService.setActive(true);
        // The adapter gets the cache service so each row can show download and playback state for
        // its track.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
          adapter.setCacheManager(audioCacheService);
        startCacheUpdate();
      }

      @Override
      public final void onServiceDisconnected(ComponentName name)
      {
        cacheServiceBound = false;
        cacheManager = null;
        // The adapter drops its cache reference along with the activity, so rows stop querying a
        // service that is gone.
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        if(adapter != null)
          adapter.setCacheManager(null);
      }
    };
    timeBlinker = new BlinkController(new Runnable() {
      @Override
      public final void run()
      {
        // Toggles between VISIBLE and INVISIBLE. INVISIBLE keeps the view's space, so the
        // layout does not shift while blinking.
        if(currentTimeView != null)
        {
          TextView timeView;
          int visibility;
          if(blinkVisible)
          {
            timeView = currentTimeView;
            visibility = View.VISIBLE;
          } else
          {
            timeView = currentTimeView;
            visibility = View.INVISIBLE;
          }
          timeView.setVisibility(visibility);
          blinkVisible = !blinkVisible;
        }
      }
    });
    // Reads the service position, shows it on the seek bar and the time label, and repeats itself
    // every 1000 ms via the seek bar while the service is playing. The loop ends once playback
    // stops, or when onStop nulls seekBar, which fails the check at the top.
    progressUpdater = new Runnable() {
      @Override
      public final void run()
      {
        if(audioService != null && seekBar != null)
        {
          int position = audioService.getPosition();
          // A position of -1 still goes to the seek bar, but the label shows "0:00" instead of a
          // formatted time.
          if(position != -1)
          {
            seekBar.setProgress(position);
            setCurrentTime(FormatUtils.formatDurationMillis(position));
          } else
          {
            seekBar.setProgress(position);
            setCurrentTime("0:00");
          }
          if(audioService.isPlaying())
            seekBar.postDelayed(progressUpdater, 1000L);
        }
      }
    };
  }

  /**
   * Builds a PendingIntent that later starts AudioService with the PLAY action for one track. It
   * carries player type 2, the playlist id when there is a playlist, the manager's action prefix
   * and an optional non-empty title. With flags 0 a matching PendingIntent is returned unchanged,
   * so callers pass a fresh originatorId from RequestCodes.next() to keep their own extras.
   */
  static PendingIntent createPlayPendingIntent(Context context, Playlist playlist, int trackIndex, String trackTitle, int originatorId)
  {
    Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, context, AudioService.class);
    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
    if (playlist != null)
    {
      playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_ID", playlist.id);
    }
    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_MANAGER_PREFIX", Podcast18132_PlaylistManager.getActionPrefix());
    if ((trackTitle != null) && (!trackTitle.isEmpty()))
    {
      playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TITLE", trackTitle);
    }
    // A nested PendingIntent that asks the playlist manager to load the saved playlist file, so
    // the service can rebuild the playlist on its own when the download finishes. It takes its own
    // request code from RequestCodes.next().
    Intent playlistLoadIntent = Podcast18132_PlaylistManager.createLoadIntent(context, "Podcast18132_playlist.json");
    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), playlistLoadIntent, 0));
    return PendingIntent.getService(context, originatorId, playIntent, 0);
  }

  /**
   * Builds share text for one item. With a title, the known album, artist and date go in
   * parentheses, then a space and the uri. For example, title "Ep 1", album "Show", no artist and
   * a date gives "Ep 1 (Show, formatted date) uri". Without a title the result is the bare uri, or
   * an empty string when the uri is empty too. The result goes into the listening_to string.
   */
  private String buildNowPlayingText(AudioItem audioItem)
  {
    String nowPlayingText = "";
    if(audioItem != null)
    {
      String displayName = audioItem.title;
      if(displayName != null && displayName.length() > 0)
      {
        String album = audioItem.album;
        String artist = audioItem.artist;
        String date = audioItem.pubDate;
        boolean hasAlbum = album != null && album.length() > 0;
        boolean hasArtist = artist != null && artist.length() > 0;
        boolean hasDate = date != null && date.length() > 0;
        // With neither album nor artist, only the date goes in the parentheses. So title "Ep 2"
        // with only a date gives "Ep 2 (formatted date)". With none of the three, the title is
        // used without parentheses.
        if(hasAlbum || hasArtist || hasDate)
        {
          String text = displayName + " (";
          if(hasAlbum)
          {
            text = text + album;
            if(hasArtist)
              text = text + ", " + artist;
            if(hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              // Dates are parsed by DateParser and shown as an abbreviated date without time,
              // formatted for this context's locale.
              text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else
          if(!hasArtist)
          {
            if(hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              text = text + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          } else
          {
            text = text + artist;
            if(hasDate)
            {
              Date parsedDate = DateParser.parse(date);
              text = text + ", " + DateUtils.formatDateTime(this, parsedDate.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
            }
          }
          displayName = text + ")";
        }
        // displayName is non-empty on this path, so the space is always added before the uri.
        nowPlayingText = (displayName.length() > 0 ? displayName + " " : displayName) + audioItem.uri;
      } else
      {
        String uri = audioItem.uri;
        if(uri != null && uri.length() > 0)
          nowPlayingText = audioItem.uri;
      }
    }
    return getString(R.string.listening_to, nowPlayingText);
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return getString(R.string.Podcast18132_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast";
  }

  private static String getAnalyticsEvent()
  {
    // Yields "podcast_event".
    return "Podcast".toLowerCase() + "_event";
  }

  private Playlist.PlayOrder getShuffleMode()
  {
    Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
    if(order == null)
    {
      if(playlist != null)
        return playlist.playOrder;
      if(audioService != null)
        return audioService.getPlayOrder();
      order = Playlist.PlayOrder.SEQUENTIAL;
    }
    return order;
  }

  /**
   * Maps the three RingtoneManager types to a user-facing label for toasts. Any other type throws
   * IllegalArgumentException. Within this class it is reached only through setRingtoneFromTrack,
   * whose callers pass the ringtone, notification or alarm types.
   */
  private String getSoundTypeName(int type)
  {
    int resId;
    if(type != RingtoneManager.TYPE_ALARM)
    {
      switch(type)
      {
      case RingtoneManager.TYPE_RINGTONE:
        resId = R.string.ringtone;
        break;

      case RingtoneManager.TYPE_NOTIFICATION:
        resId = R.string.notification_sound;
        break;

      default:
        throw new IllegalArgumentException("Invalid type: " + type);
      }
    } else
    {
      resId = R.string.alarm_sound;
    }
    return getString(resId);
  }

  /**
   * Removes the spinner action view and clears refreshInProgress, so a rebuilt menu does not bring
   * the spinner back.
   */
  private void hideRefreshProgress()
  {
    if(refreshMenuItem != null)
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
    refreshInProgress = false;
  }

  /**
   * True only with a bound cache service, a non-empty file name and a file at the service's
   * resolved path. The check touches the file system and is called from CacheUpdateTask's
   * background thread.
   */
  private boolean isCachedFile(String fileName)
  {
    return audioCacheService != null && fileName != null && fileName.length() > 0 && new File(audioCacheService.getFilePath(fileName)).exists();
  }

  /**
   * A null uri is never new. While lastBadStatusUrl is null, every non-null uri counts as new.
   */
  private boolean isNotLastBadUrl(String uri)
  {
    return uri != null && !uri.equals(lastBadStatusUrl);
  }

  /**
   * The test that gates AudioServiceReceiver and chooses whether prev/next go to the service or
   * just move the local index.
   */
  private boolean isPlayingCurrentPlaylist()
  {
    return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
  }

  /**
   * Marks trackIndex as current, then, if the adapter has an item there and the service is bound,
   * hands the playlist to the service and sends it a play intent. A saved position of 0 or more
   * from the cache service is added as SEEK_TO, so playback resumes where the track was left.
   * Without an item or a service only the index changes.
   */
  private void playTrack(int trackIndex)
  {
    if(playlist != null)
      playlist.setCurrentIndex(trackIndex);
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    AudioItem track;
    if(adapter != null)
      track = (AudioItem)adapter.getItem(trackIndex);
    else
      track = null;
    if(track != null && audioService != null)
    {
      audioService.setPlaylist(playlist);
      audioService.playerType = 2;
      audioService.setActive(true);
      Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
      playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
      if(audioCacheService != null)
      {
        int savedPosition = audioCacheService.getProgress(track.uri);
        if(savedPosition >= 0)
          playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", savedPosition);
      }
      startService(playIntent);
      // Clearing the cached title view makes showStatusText look the view up again the next time
      // it runs.
      trackTitleView = null;
      // If playTrack runs before the connection exists, the play intent itself is bound so
      // onServiceConnected still follows; the binding flag keeps onStart from binding a second
      // time.
      if(!audioServiceBound)
      {
        audioServiceBinding = true;
        bindService(playIntent, audioServiceConnection, Context.BIND_AUTO_CREATE);
      }
    }
  }

  /**
   * Each call starts a new task and keeps only the latest in the field, so onStop cancels that
   * one. Passes run on AsyncTask's default executor.
   */
  private void startCacheUpdate()
  {
    cacheUpdateTask = new CacheUpdateTask();
    if(cacheUpdateTask != null)
      cacheUpdateTask.execute(new Void[0]);
  }

  /**
   * The playlist reaches the manager through its static current-playlist slot, not the intent, so
   * setCurrentPlaylist must come before startService; the intent carries only the file name.
   */
  private void savePlaylist()
  {
    Intent savePlaylistIntent = new Intent("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.action.SAVE", null, this, Podcast18132_PlaylistManager.class);
    savePlaylistIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast18132_playlist.json");
    Podcast18132_PlaylistManager.setCurrentPlaylist(playlist);
    startService(savePlaylistIntent);
  }

  /**
   * Saves the first fully visible row (0 when none is fully visible, since the layout manager then
   * reports -1), the playback state name and the current track into this activity's private
   * preferences. refreshTrackList scrolls back to listIndex. It does nothing until onCreate has
   * created the layout manager.
   */
  private void savePlaylistState()
  {
    if(layoutManager != null)
    {
      int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
      if(listIndex == -1)
        listIndex = 0;
      SharedPreferences prefs = getPreferences(MODE_PRIVATE);
      if(prefs != null)
      {
        SharedPreferences.Editor editor = prefs.edit();
        if(editor != null)
        {
          editor.putInt("listIndex", listIndex);
          if(playlist != null)
          {
            editor.putString("playerState", playlist.playbackState.name());
            editor.putInt("currentTrack", playlist.getCurrentIndex());
          }
          // commit writes synchronously, so the values are on disk before onPause or the refresh
          // continue.
          editor.commit();
        }
      }
    }
  }

  /**
   * Looks the time view up once and caches it; later calls only set text.
   */
  private void setCurrentTime(String time)
  {
    if(currentTimeView == null)
      currentTimeView = (TextView)findViewById(R.id.time_current);
    if(currentTimeView != null)
      currentTimeView.setText(time);
  }

  /**
   * Applies the repeat mode to the service and the playlist and stores its name under REPEAT_MODE
   * in the named preferences file. A single Toast is reused, so quick repeated taps replace its
   * text instead of queueing toasts. A null or empty message, as from the options menu, shows
   * nothing.
   */
  private void setRepeatMode(Playlist.RepeatMode repeatMode, String message)
  {
    if(audioService != null)
      audioService.setRepeatMode(repeatMode);
    if(playlist != null)
      playlist.repeatMode = repeatMode;
    SharedPreferences prefs = getSharedPreferences("com.mivorio.dev596215.app562397.SoundBoardActivity", MODE_PRIVATE);
    if(prefs != null)
    {
      SharedPreferences.Editor editor = prefs.edit();
      if(editor != null)
      {
        editor.putString("REPEAT_MODE", repeatMode.name());
        editor.commit();
      }
    }
    if(message != null && message.length() > 0)
    {
      if(toast == null)
        toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
      if(toast != null)
      {
        toast.setText(message);
        toast.show();
      }
    }
  }

  /**
   * Fills the trackInfo fields that onPrepareDialog renders for dialog 2. With station metadata, a
   * non-empty song title is appended to the item title after two line separators, and the station
   * text lists status, listeners, peak, maximum and bitrate, one per line. Artist, album and year
   * are cleared here; the tag-based listener sets them afterwards.
   */
  private void applyTrackInfo(AudioItem item, MediaInfo stationMetadata)
  {
    String shoutcastInfo;
    // The second test compares references, so only the very object MediaInfo.empty() returns is
    // treated as no metadata.
    if(stationMetadata != null && stationMetadata != MediaInfo.empty())
    {
      String lineSeparator = System.getProperty("line.separator");
      trackInfoTitle = stationMetadata.getSongTitle().length() > 0 ? item.title + lineSeparator + lineSeparator + stationMetadata.getSongTitle() : item.title;
      // A status of 0 reads as offline; any other value reads as online.
      shoutcastInfo = new StringBuilder()
          .append(getString(stationMetadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
          .append(getString(R.string.metadata_current_listeners, Integer.valueOf(stationMetadata.currentListeners), Integer.valueOf(stationMetadata.uniqueListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_peak_listeners, Integer.valueOf(stationMetadata.peakListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_max_listeners, Integer.valueOf(stationMetadata.maxListeners))).append(lineSeparator)
          .append(getString(R.string.metadata_bitrate, Integer.valueOf(stationMetadata.bitrate))).toString();
    } else
    {
      trackInfoTitle = item.title;
      shoutcastInfo = "";
    }
    trackInfoShoutcast = shoutcastInfo;
    trackInfoArtist = "";
    trackInfoAlbum = "";
    trackInfoYear = "";
    trackInfoDescription = item.description;
  }

  // Hands the loaded playlist to the audio service, keeping the track it is currently on.
  private void applyPlaylist(Playlist newPlaylist)
  {
    // Nothing happens without a service or a new playlist. If the service holds no playlist, the
    // new one is handed over as it is.
    if(audioService != null && newPlaylist != null)
    {
      Playlist servicePlaylist = audioService.getPlaylist();
      if(servicePlaylist != null)
      {
        Playlist.isDebugEnabled();
        // When the service's playlist is the activity's own instance, its index stays as it is.
        // Otherwise the service must hold the same playlist as newPlaylist, or the method returns
        // and leaves the service alone.
        if(!servicePlaylist.isIdenticalTo(playlist))
        {
          if(!servicePlaylist.isSamePlaylist(newPlaylist))
            return;
          int index = servicePlaylist.getCurrentIndex();
          // If the service's index is unset or no longer points at the item it is playing, the
          // playing item is looked up in the new list, first as an item and then by uri. For
          // example, index -1 with the playing episode at position 4 of the new list gives 4.
          if(index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem()))
          {
            AudioItem currentItem = audioService.getCurrentItem();
            if(currentItem != null)
            {
              index = newPlaylist.indexOf(currentItem);
              if(index == -1)
                index = newPlaylist.indexOf(currentItem.uri);
            } else
            {
              index = -1;
            }
          }
          if(newPlaylist.isValidIndex(index))
            newPlaylist.setCurrentIndex(index);
        }
        // The new playlist takes the service's playback state, which onCreateEpisodeContextMenu
        // reads to decide between play, pause and stop.
        newPlaylist.playbackState = audioService.getState();
      }
      audioService.setPlaylist(newPlaylist);
      audioService.playerType = 2;
    }
  }

  /**
   * One click listener serves both buttons and tells them apart by which. Back or a touch outside
   * goes to cancelListener instead.
   */
  private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener)
  {
    new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, clickListener).setNegativeButton(android.R.string.cancel, clickListener).setOnCancelListener(cancelListener).create().show();
  }

  /**
   * Shows the spinner on the refresh item if the menu exists. Otherwise it sets refreshInProgress,
   * so onCreateOptionsMenu shows the spinner once the item is there. The flag is saved and
   * restored across recreation.
   */
  private void showRefreshProgress()
  {
    boolean startWhenReady;
    if(refreshMenuItem != null)
    {
      android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
      startWhenReady = false;
    } else
    {
      startWhenReady = true;
    }
    refreshInProgress = startWhenReady;
  }

  private void showStatusText(String s)
  {
    // The text is kept so onSaveInstanceState can save it and onCreate can show it again.
    statusText = s;
    if(trackTitleView == null)
      trackTitleView = (TextView)findViewById(R.id.track_title);
    if(trackTitleView != null)
      trackTitleView.setText(s);
  }

  /**
   * Before API 23 there is no separate write-settings grant, so writing is treated as allowed.
   */
  private boolean canWriteSettings()
  {
    if(Build.VERSION.SDK_INT >= 23)
      return Settings.System.canWrite(this);
    return true;
  }

  /**
   * Puts an empty playlist with this screen's id, play order, repeat OFF and owner class into the
   * manager's static slot. It then sends the four resource arrays and the file name and asks for a
   * save after expanding. The spinner starts here and stops on PLAYLIST_EXPANDED or an
   * ERROR_EXPANDING status.
   */
  private void expandPlaylist()
  {
    Intent expandIntent = new Intent("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast18132_PlaylistManager.class);
    Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
    builder.id = "Podcast18132/podcast_playlist_562397_596215_18132";
    builder.source = Playlist.PlaylistSource.MANUAL;
    builder.playOrder = getShuffleMode();
    builder.repeatMode = Playlist.RepeatMode.OFF;
    builder.ownerClassName = "com.mivorio.dev596215.app562397.Podcast18132_Episode";
    Podcast18132_PlaylistManager.setCurrentPlaylist(builder.build());
    expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast18132_track_files);
    expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast18132_track_titles);
    expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast18132_track_descriptions);
    expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast18132_track_types);
    expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast18132_playlist.json");
    expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
    startService(expandIntent);
    showRefreshProgress();
  }

  /**
   * Creates the adapter the first time, and later just gives it the current playlist and cache
   * service. It then scrolls to the saved listIndex and runs any pending autoplay. It returns
   * early if onCreate has not yet found the RecyclerView.
   */
  private void refreshTrackList()
  {
    if(recyclerView == null)
      return;
    if(recyclerView.getAdapter() == null)
    {
      recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast18132));
    } else
    {
      PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
      if(adapter != null)
      {
        adapter.setPlaylist(playlist);
        if(audioCacheService != null)
          adapter.setCacheManager(audioCacheService);
      }
    }
    SharedPreferences prefs = getPreferences(MODE_PRIVATE);
    if(prefs != null)
    {
      int listIndex = prefs.getInt("listIndex", 0);
      if(layoutManager != null)
        layoutManager.scrollToPosition(listIndex);
    }
    if(playlist != null && audioService != null)
    {
      if(autoPlayTrack >= 0)
      {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        // && binds tighter than ||, so this means stopped, or paused on a different playlist. A
        // playing service, or one paused on this playlist, is not interrupted, but autoPlayTrack
        // is cleared anyway.
        if(audioService.isStopped() || audioService.isPaused() && !isCurrent)
          playTrack(autoPlayTrack);
        autoPlayTrack = -1;
      } else
      {
        // Without a pending track index, only autoPlayFirstTrack can start playback; otherwise the
        // method ends here with the flag left as it is.
        if(!autoPlayFirstTrack)
          return;
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        if(audioService.isStopped() || audioService.isPaused() && !isCurrent)
          playTrack(0);
      }
      autoPlayFirstTrack = false;
    }
  }

  /**
   * Runs its checks in order: storage mounted, a playlist, a valid item, not a live stream, and a
   * telephony radio when the type is a ringtone. Each failure ends with a long toast. On success
   * the item, the playlist folder and the type go to SetRingtoneService, which reports back
   * through SetRingtoneReceiver. An index of -1 gives the could-not-get-item toast.
   */
  private void setRingtoneFromTrack(int trackIndex, int soundType)
  {
    if("mounted".equals(Environment.getExternalStorageState()))
    {
      if(playlist != null)
      {
        AudioItem item = null;
        if(playlist.isValidIndex(trackIndex))
          item = playlist.getItem(trackIndex);
        if(item != null)
        {
          if(item.type.isLiveStream())
          {
            Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
            return;
          }
          TelephonyManager telephonyManager = (TelephonyManager)getSystemService(Context.TELEPHONY_SERVICE);
          // PHONE_TYPE_NONE means no telephony radio, and a missing TelephonyManager counts as having
          // one. Only the ringtone is refused without a radio.
          boolean hasPhone = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
          if(!hasPhone && soundType == RingtoneManager.TYPE_RINGTONE)
          {
            Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
            return;
          }
          Intent intent = new Intent(this, SetRingtoneService.class);
          intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_ITEM", item);
          intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
          intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_TYPE", soundType);
          startService(intent);
          return;
        }
        Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
        return;
      }
      Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
      return;
    }
    Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundTypeName(soundType)), Toast.LENGTH_LONG).show();
  }

  /**
   * requestCode is the context-menu request code, 1 to 3, reused as the permission request code.
   * The pending fields let the rationale dialog and onRequestPermissionsResult find the track.
   * They stay set only while a request or dialog is still open.
   */
  private void setRingtoneWithPermission(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    // With the permission granted, the sound is set at once.
    if(ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED)
    {
      // When a rationale is due, the dialog's OK requests the permission with pendingRequestCode
      // as read at click time. Cancel, the negative button and back all clear both pending fields.
      if(ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE"))
      {
        DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
          @Override
          public final void onClick(DialogInterface dialog, int which)
          {
            switch(which)
            {
            case DialogInterface.BUTTON_POSITIVE:
              ActivityCompat.requestPermissions(Podcast18132.this, new String[] {
                "android.permission.WRITE_EXTERNAL_STORAGE"
              }, pendingRequestCode);
              return;

            case DialogInterface.BUTTON_NEGATIVE:
            default:
              pendingRequestCode = -1;
              pendingTrackIndex = -1;
              return;
            }
          }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
          @Override
          public final void onCancel(DialogInterface dialog)
          {
            pendingRequestCode = -1;
            pendingTrackIndex = -1;
          }
        };
        showConfirmDialog(getString(R.string.file_save_permission_request), clickListener, cancelListener);
        return;
      }
      // Without a rationale the request goes straight out; onRequestPermissionsResult gets the
      // same code and reads the track from pendingTrackIndex.
      ActivityCompat.requestPermissions(this, new String[] {
        "android.permission.WRITE_EXTERNAL_STORAGE"
      }, requestCode);
      return;
    }
    // Already granted: request codes 1, 2 and 3 become ringtone, notification and alarm. Any other
    // code does nothing, and the pending fields are cleared either way.
    switch(requestCode)
    {
    case 1:
      setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_RINGTONE);
      break;

    case 2:
      setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case 3:
      setRingtoneFromTrack(trackIndex, RingtoneManager.TYPE_ALARM);
      break;

    default:
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  /**
   * Used on API 23 and later when this app may not write system settings. OK opens the system
   * settings screen for this package with request code 50, and onActivityResult checks again and
   * resumes from the pending fields. The negative button, the default case and cancel clear them.
   */
  private void setRingtoneWithPermissionDialog(int requestCode, int trackIndex)
  {
    pendingRequestCode = requestCode;
    pendingTrackIndex = trackIndex;
    DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
      @Override
      public final void onClick(DialogInterface dialog, int which)
      {
        switch(which)
        {
        case DialogInterface.BUTTON_POSITIVE:
          Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
          intent.setData(Uri.parse("package:com.mivorio.dev596215.app562397"));
          startActivityForResult(intent, 50);
          return;

        case DialogInterface.BUTTON_NEGATIVE:
        default:
          pendingRequestCode = -1;
          pendingTrackIndex = -1;
          return;
        }
      }
    };
    DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
      @Override
      public final void onCancel(DialogInterface dialog)
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    };
    showConfirmDialog(getString(R.string.write_settings_permission_request), clickListener, cancelListener);
  }

  /**
   * Called when a station fetch returns or a tag fetch fails. It clears the task and pending item
   * at once, then on the handler removes progress dialog 3, fills the fields and shows dialog 2
   * scrolled to the top. removeDialog discards dialog 3, so the next showDialog(3) builds a new
   * one.
   */
  private void showTrackInfo(final AudioItem item, final MediaInfo stationMetadata)
  {
    trackInfoTask = null;
    pendingTrackInfoItem = null;
    if(handler != null)
      handler.post(new Runnable() {
        @Override
        public final void run()
        {
          removeDialog(3);
          applyTrackInfo(item, stationMetadata);
          trackInfoScrollY = 0;
          showingTrackInfo = true;
          showDialog(2);
          // The analytics label depends only on whether the uri differs from lastBadStatusUrl.
          Analytics.logDetail("Podcast", "Show Track Info", isNotLastBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
        }
      });
  }

  @Override
  public final void onEpisodeClick(int position)
  {
    // Negative positions are ignored; a -1 index can come from the adapter.
    if(position < 0)
      return;
    Intent intent = new Intent(this, Podcast18132_Episode.class);
    intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
    intent.putExtra("TRACK_INDEX", position);
    // The episode screen receives the playlist through the manager's static slot and only the
    // index in the intent, so this must be set before the activity starts.
    Podcast18132_PlaylistManager.setCurrentPlaylist(playlist);
    // The start is wrapped in an ActivityStarter and handed to AdHelper.showInterstitial instead
    // of calling startActivity directly.
    AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
  }

  /**
   * Builds the per-episode menu. The group id encodes the action and the item id is the list
   * index, which onContextItemSelected decodes: 11 download and play, 12 download, 13 cancel
   * download, 14 stream, 15 play, 16 pause, 17 stop, 18 rewind, 19 delete, 4 share. Without a
   * bound cache service only share can appear.
   */
  @Override
  public final void onCreateEpisodeContextMenu(ContextMenu menu, int listIndex)
  {
    if(playlist != null && playlist.isValidIndex(listIndex))
    {
      AudioItem item = playlist.getItem(listIndex);
      if(item != null)
        menu.setHeaderTitle(item.title);
      else
        menu.setHeaderTitle(R.string.audio_context_menu_title);
      if(audioCacheService != null)
      {
        boolean isCurrentTrack = true;
        // Remote cacheable tracks with no cached copy get the download and stream actions; local,
        // uncacheable or already cached tracks take the play branch below.
        if(item != null && item.isCacheable() && !item.isLocalFile() && !audioCacheService.hasCachedCopy(item.uri))
        {
          if(showDownloadActions)
          {
            boolean canDownload = false;
            if(audioCacheService != null)
            {
              CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
              // Download is offered unless the track is already queued, downloading, downloaded or
              // playing. Download-and-play is also held back while the track is streaming.
              canDownload = cacheState != CacheItem.CacheState.QUEUED && cacheState != CacheItem.CacheState.DOWNLOADING
                  && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
            }
            if(canDownload)
            {
              if(audioCacheService.getStatus(item.uri) != CacheItem.CacheState.STREAMING)
                menu.add(11, listIndex, 0, R.string.audio_context_menu_download_and_play);
              menu.add(12, listIndex, 0, R.string.audio_context_menu_download);
            }
          }
          if(audioCacheService != null && audioCacheService.getStatus(item.uri) == CacheItem.CacheState.DOWNLOADING)
            menu.add(13, listIndex, 0, R.string.audio_context_menu_cancel_download);
          boolean canStream = false;
          if(audioCacheService != null)
          {
            CacheItem.CacheState cacheState = audioCacheService.getStatus(item.uri);
            // Stream is offered unless the track is already streaming, downloading, downloaded or
            // playing.
            canStream = cacheState != CacheItem.CacheState.STREAMING && cacheState != CacheItem.CacheState.DOWNLOADING
                && cacheState != CacheItem.CacheState.DOWNLOADED && cacheState != CacheItem.CacheState.PLAYING;
          }
          if(canStream)
            menu.add(14, listIndex, 0, R.string.audio_context_menu_stream);
          // isCurrentTrack stays true only when the service holds this playlist and listIndex is its
          // current index. That also guarantees audioService is non-null for the calls below.
          if(!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(listIndex))
            isCurrentTrack = false;
          // Pause needs the current track to be playing. Stop appears while it is playing or
          // paused, and rewind once its position is past 0. Any other track gets rewind only when
          // the cache holds saved progress above 0.
          if(isCurrentTrack && audioService.isPlaying())
            menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
          if(isCurrentTrack && (audioService.isPlaying() || audioService.isPaused()))
          {
            menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            if(audioService != null && audioService.getPosition() > 0)
              menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
          } else
          if(audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
          }
        } else
        {
          if(!(audioService != null && playlist.isSamePlaylist(audioService.getPlaylist())) || !playlist.isCurrentIndex(listIndex))
            isCurrentTrack = false;
          // This branch reads the playlist's own playbackState, copied from the service by
          // applyPlaylist, instead of asking the service. Play shows unless the current track is
          // Playing, pause while it is Playing or Preparing, and stop unless it is Stopped.
          AudioService.PlaybackState playbackState = playlist.playbackState;
          if(!isCurrentTrack || playbackState != AudioService.PlaybackState.Playing)
            menu.add(15, listIndex, 0, R.string.audio_context_menu_play);
          if(isCurrentTrack)
          {
            if(playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing)
              menu.add(16, listIndex, 0, R.string.audio_context_menu_pause);
            if(playbackState != AudioService.PlaybackState.Stopped)
              menu.add(17, listIndex, 0, R.string.audio_context_menu_stop);
            if(audioService != null && audioService.getPosition() > 0)
              menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
          } else
          if(audioCacheService.getProgress(item.uri) > 0)
          {
            menu.add(18, listIndex, 0, R.string.audio_context_menu_rewind);
          }
          // Delete appears only for tracks with a cached copy on this path.
          if(item != null && audioCacheService.hasCachedCopy(item.uri))
            menu.add(19, listIndex, 0, R.string.audio_context_menu_delete);
        }
      }
      // Share is added outside the cache check, so it appears even while the cache service is
      // unbound.
      if(shareEnabled)
        menu.add(4, listIndex, 0, R.string.audio_context_menu_share);
    }
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent activity classes come from a string array resource.
    return getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  protected boolean isDetailActivity()
  {
    return false;
  }

  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared static helper created in the static initializer.
    return navigationHelper.isParentReachable(this, "material");
  }

  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  /**
   * Request code 50 is the write-settings screen opened by setRingtoneWithPermissionDialog. If
   * writing is now allowed and both pending fields are set, the ringtone flow restarts from the
   * permission check. Otherwise they are cleared. Every result still reaches the superclass.
   */
  @Override
  protected void onActivityResult(int requestCode, int resultCode, Intent data)
  {
    if(requestCode == 50)
    {
      if(canWriteSettings())
      {
        if(pendingRequestCode != -1 && pendingTrackIndex != -1)
          setRingtoneWithPermission(pendingRequestCode, pendingTrackIndex);
      } else
      {
        pendingRequestCode = -1;
        pendingTrackIndex = -1;
      }
    }
    super.onActivityResult(requestCode, resultCode, data);
  }

  @Override
  public void onBackPressed()
  {
    super.onBackPressed();
  }

  /**
   * Play hands the playlist to the service and plays its current index, or index 0 when there is
   * no playlist. Prev and next go to the service only when it is playing this playlist. Otherwise
   * they move the playlist's index locally and redraw the rows, so the highlight moves without
   * starting playback.
   */
  @Override
  public void onClick(View view)
  {
    if(view != null)
    {
      int viewId = view.getId();
      if(viewId == R.id.play)
      {
        if(audioService != null)
        {
          audioService.setPlaylist(playlist);
          audioService.playerType = 2;
          Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
          playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
          playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
          startService(playIntent);
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast18132");
        }
      } else
      if(viewId == R.id.pause)
      {
        if(audioService != null)
          startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
      } else
      if(viewId == R.id.stop)
      {
        if(audioService != null)
          startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
      } else
      if(viewId == R.id.prev)
      {
        if(isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
        } else
        if(playlist != null)
        {
          playlist.previous();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
            adapter.notifyDataSetChanged();
        } else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else
      if(viewId == R.id.next)
      {
        if(isPlayingCurrentPlaylist())
        {
          startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
        } else
        if(playlist != null)
        {
          playlist.next(Playlist.PlayTrigger.MANUAL);
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
            adapter.notifyDataSetChanged();
        } else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
      } else
      if(viewId == R.id.indicator_shuffle)
      {
        if(getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL)
        {
          Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
          getString(R.string.audio_shuffle_is_on);
        } else
        {
          Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
          getString(R.string.audio_shuffle_is_off);
        }
      } else
      if(viewId == R.id.indicator_repeat)
      {
        // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF again.
        Playlist.RepeatMode repeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
        switch(repeatMode)
        {
        case OFF:
          setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
          break;

        case ONE_TRACK:
          setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
          break;

        case ALL_TRACKS:
          setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
          break;

        default:
          break;
        }
      }
    }
  }

  @Override
  public boolean onContextItemSelected(MenuItem menuItem)
  {
    // For options the item id is a view id; here it is the list index placed in the menu by
    // onCreateEpisodeContextMenu.
    int itemId = menuItem.getItemId();
    // itemId is the track index set in onCreateEpisodeContextMenu; -1 goes to the superclass. Group
    // 6 starts the track-info flow through dialog 3.
    if(itemId != -1)
    {
      int groupId = menuItem.getGroupId();
      if(groupId != 6)
      {
        Intent intent = null;
        // The outer switch is labelled so that "break menuGroups" skips the Play analytics after
        // the inner switch and goes straight to return true. A plain break inside the inner
        // switch, as in groups 11, 14 and 15, falls into that analytics. Groups 1 to 4 break out
        // of the outer switch and also end with return true.
        menuGroups:
        switch(groupId)
        {
        // Groups 1 to 3 set a ringtone, notification sound or alarm only when that feature flag is
        // on. Without the write-settings grant, the settings dialog comes first.
        case 1:
          if(ringtoneEnabled)
          {
            if(canWriteSettings())
            {
              setRingtoneWithPermission(1, itemId);
              return true;
            }
            setRingtoneWithPermissionDialog(1, itemId);
            return true;
          }
          break;

        case 2:
          if(notificationSoundEnabled)
          {
            if(canWriteSettings())
            {
              setRingtoneWithPermission(2, itemId);
              return true;
            }
            setRingtoneWithPermissionDialog(2, itemId);
            return true;
          }
          break;

        case 3:
          if(alarmSoundEnabled)
          {
            if(canWriteSettings())
            {
              setRingtoneWithPermission(3, itemId);
              return true;
            }
            setRingtoneWithPermissionDialog(3, itemId);
            return true;
          }
          break;

        case 4:
          if(shareEnabled)
          {
            if(playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if(item != null)
              {
                String nowPlayingText = buildNowPlayingText(item);
                // An empty now-playing text falls back to the app name inside the listening_to
                // string.
                String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : nowPlayingText;
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
              } else
              {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
              }
            } else
            {
              Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
            if(intent != null)
            {
              startActivity(intent);
              return true;
            }
          }
          break;

        default:
          switch(groupId)
          {
          case 11:
            if(playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if(item != null && item.isCacheable() && !item.type.isLiveStream())
              {
                // A fresh request code per download keeps each autoplay PendingIntent separate, so
                // its extras are not those of an earlier one.
                int requestId = RequestCodes.next();
                PendingIntent autoplayIntent = createPlayPendingIntent(this, playlist, itemId, item.title, requestId);
                if(autoplayIntent != null)
                {
                  if(audioCacheService != null)
                  {
                    // With the service bound, the download is queued with the autoplay intent.
                    // Otherwise a DOWNLOAD intent with AUTOPLAY extras starts the service to do
                    // the same. Both paths then fall into the Play analytics.
                    audioCacheService.queueDownload(item.uri, false, true, autoplayIntent);
                    break;
                  }
                  Intent downloadAndPlayIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                  downloadAndPlayIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", item.uri);
                  downloadAndPlayIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
                  downloadAndPlayIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", autoplayIntent);
                  startService(downloadAndPlayIntent);
                  break;
                }
                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                return true;
              }
            }
            break menuGroups;

          case 12:
            if(playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if(item != null && item.isCacheable() && !item.type.isLiveStream())
              {
                if(audioCacheService != null)
                {
                  // Plain download: same two routes as above, but with AUTOPLAY false and no play
                  // intent.
                  audioCacheService.startDownload(item.uri, false);
                  return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", item.uri);
                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
              }
            }
            break menuGroups;

          case 13:
            if(playlist != null && audioCacheService != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if(item != null)
              {
                // Cancelling needs the bound service; there is no intent fallback here.
                audioCacheService.cancelDownload(item.uri);
                return true;
              }
            }
            break menuGroups;

          case 14:
          case 15:
            // Stream and play both go through playTrack, which resumes from any saved cache
            // progress.
            playTrack(itemId);
            break;

          case 16:
            // Pause and stop act only on the service's current track of this playlist; for any
            // other index nothing is sent.
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 2;
              audioService.setActive(true);
              startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
              return true;
            }
            break menuGroups;

          case 17:
            if(audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
            {
              audioService.playerType = 2;
              audioService.setActive(true);
              startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
              return true;
            }
            break menuGroups;

          case 18:
            if(audioService != null && playlist != null)
            {
              boolean rewound = false;
              // The current track seeks to 0 and its saved progress is reset. Any other track has
              // only its saved progress reset, which needs the cache service. The rows are redrawn
              // so the rewind action and progress update.
              if(playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(itemId))
              {
                audioService.playerType = 2;
                audioService.setActive(true);
                audioService.seekTo(0);
                if(audioCacheService != null)
                  audioCacheService.setProgress(playlist.getUri(itemId), 0);
                rewound = true;
              } else
              if(audioCacheService != null)
              {
                audioCacheService.setProgress(playlist.getUri(itemId), 0);
                rewound = true;
              }
              if(rewound)
              {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if(adapter != null)
                {
                  adapter.notifyDataSetChanged();
                  return true;
                }
              }
            }
            break menuGroups;

          case 19:
            if(playlist != null)
            {
              AudioItem item = playlist.getItem(itemId);
              if(item != null)
              {
                if(audioCacheService != null)
                {
                  // Deletion goes through the bound service or a DELETE intent. The resulting
                  // DELETED broadcast triggers the toast in AudioCacheServiceReceiver.
                  audioCacheService.deleteFile(item.uri);
                  return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", item.uri);
                startService(deleteIntent);
                return true;
              }
            }
            break menuGroups;

          default:
            return super.onContextItemSelected(menuItem);
          }
          getAnalyticsEvent();
          getActivityTitleForAnalytics();
          Analytics.logEvent("Podcast", "Play", "Podcast18132");
          return true;
        }
      } else
      if(playlist != null)
      {
        AudioItem item = playlist.getItem(itemId);
        if(item != null)
        {
          item.type.isLiveStream();
          // The item is kept in the field because onPrepareDialog(3), not this method, starts the
          // fetch.
          pendingTrackInfoItem = item;
          showDialog(3);
        }
      }
      return true;
    }
    return super.onContextItemSelected(menuItem);
  }

  /**
   * Sets up the list, restores saved dialog and refresh state, reads the AutoPlayTrack extra, then
   * obtains a playlist. If the manager is idle, an expandable playlist is loaded from file, with
   * PLAYLIST_LOADED delivering it later. A fixed one is built from the resource arrays and shown
   * at once. If the manager is busy, as after a recreation, its broadcast will supply the
   * playlist.
   */
  @Override
  public void onCreate(Bundle savedInstanceState)
  {
    super.onCreate(savedInstanceState);
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    setToolbarTitle(R.string.Podcast18132_activity_title);
    recyclerView = (RecyclerView)findViewById(R.id.recycler);
    recyclerView.setHasFixedSize(true);
    layoutManager = new LinearLayoutManager(this);
    recyclerView.setLayoutManager(layoutManager);
    // -1 marks the field as unset, so a value already assigned is kept.
    if(accentColor == -1)
      accentColor = AppUtils.getAppKey(this);
    boolean hasPendingTrackInfo = false;
    if(savedInstanceState != null)
    {
      showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
      lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
      pendingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
      // A restored pending item means a fetch was under way when the activity was destroyed.
      if(pendingTrackInfoItem != null)
        hasPendingTrackInfo = true;
      trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
      trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
      trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
      trackInfoYear = savedInstanceState.getString("TrackInfoYear");
      trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
      trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
      trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
      statusText = savedInstanceState.getString("StatusText");
      // The restored status text is put back into the title view right away.
      if(statusText != null)
        showStatusText(statusText);
      refreshInProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
      refreshNeeded = savedInstanceState.getBoolean("NeedRefreshAction");
      playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
    }
    Intent intent = getIntent();
    if(intent != null)
    {
      autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
      intent.getBooleanExtra("fromNotification", false);
    }
    autoPlayFirstTrack = false;
    if(!Podcast18132_PlaylistManager.isLoading(this))
    {
      // Whether the playlist can be expanded is decided from the track type and file arrays; only
      // then does the screen need the refresh action and a saved playlist file.
      playlistExpandable = Playlist.isExpandable(this, R.array.Podcast18132_track_types, R.array.Podcast18132_track_files);
      if(playlistExpandable)
      {
        refreshNeeded = true;
        // A freshly opened screen accepts a cached playlist up to a day old
        long ms;
        // With track info showing or pending, the maximum age passed to the manager is 0 instead
        // of one day.
        if(!showingTrackInfo && !hasPendingTrackInfo)
          ms = 86400000L;
        else
          ms = 0L;
        Intent loadIntent = new Intent("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.action.LOAD", null, this, Podcast18132_PlaylistManager.class);
        loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast18132_playlist.json");
        loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS", ms);
        startService(loadIntent);
      } else
      {
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        // Same id as the skeleton built in expandPlaylist, so both ways of building give the same
        // playlist id.
        builder.id = "Podcast18132/podcast_playlist_562397_596215_18132";
        Playlist.PlaylistBuilder trackBuilder = builder.fromResources(this, R.array.Podcast18132_track_files, R.array.Podcast18132_track_titles, R.array.Podcast18132_track_descriptions, R.array.Podcast18132_track_types);
        trackBuilder.source = Playlist.PlaylistSource.MANUAL;
        trackBuilder.playOrder = getShuffleMode();
        trackBuilder.repeatMode = Playlist.RepeatMode.OFF;
        trackBuilder.ownerClassName = "com.mivorio.dev596215.app562397.Podcast18132_Episode";
        playlist = trackBuilder.build();
        refreshTrackList();
      }
    } else
    {
      // On a fresh instance the flags are recomputed, since there is no saved state to supply
      // them.
      if(savedInstanceState == null)
      {
        boolean isExpandable = Playlist.isExpandable(this, R.array.Podcast18132_track_types, R.array.Podcast18132_track_files);
        playlistExpandable = isExpandable;
        refreshNeeded = isExpandable;
      }
      // An expansion already under way gets its spinner back.
      if(Podcast18132_PlaylistManager.isExpanding(this))
        showRefreshProgress();
    }
    // Hardware volume keys control the music stream while this screen is visible.
    setVolumeControlStream(AudioManager.STREAM_MUSIC);
    findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd();
    Display display = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
    if(display != null)
      displayRotation = display.getRotation();
  }

  /**
   * Dialog 2 inflates the info view and keeps it in trackInfoView for onPrepareDialog and
   * onSaveInstanceState; OK or cancel clear showingTrackInfo so it is not reopened after
   * recreation. Dialog 3 is an indeterminate progress dialog whose cancel stops a running fetch
   * and removes the dialog, so the next request builds a fresh one.
   */
  @Override
  protected Dialog onCreateDialog(int id)
  {
    switch(id)
    {
    case 2:
      trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
      return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
        @Override
        public final void onClick(DialogInterface dialog, int which)
        {
          showingTrackInfo = false;
        }
      }).setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          showingTrackInfo = false;
        }
      }).create();

    case 3:
      ProgressDialog progressDialog = new ProgressDialog(this);
      progressDialog.setMessage(getString(R.string.getting_track_info));
      progressDialog.setIndeterminate(true);
      progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
        @Override
        public final void onCancel(DialogInterface dialog)
        {
          if(trackInfoTask != null)
          {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            removeDialog(3);
          }
        }
      });
      return progressDialog;

    default:
      return super.onCreateDialog(id);
    }
  }

  /**
   * The share item is shown as an action with its icon, or removed. The refresh item is kept only
   * when refreshNeeded is set, and stored so showRefreshProgress can put a spinner on it. A
   * spinner owed from before the menu existed is shown here.
   */
  @Override
  public boolean onCreateOptionsMenu(Menu menu)
  {
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.podcast_list_options_menu, menu);
    if(shareMenuVisible)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if(shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if(shareItem != null)
        {
          shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
          shareItem.setIcon(R.drawable.ic_share_black_24dp);
        }
      }
    } else
    {
      menu.removeItem(R.id.share);
    }
    if(refreshNeeded)
    {
      refreshMenuItem = menu.findItem(R.id.refresh);
      if(refreshInProgress)
        showRefreshProgress();
    } else
    {
      refreshMenuItem = null;
      menu.removeItem(R.id.refresh);
    }
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    findViewById(R.id.contentAdLayout);
    AdHelper.loadContentAd();
  }

  /**
   * Stops any running track-info fetch and drops references. Unbinding and receiver cleanup
   * already happened in onStop.
   */
  @Override
  protected void onDestroy()
  {
    if(trackInfoTask != null)
    {
      trackInfoTask.cancel(true);
      trackInfoTask = null;
    }
    pendingTrackInfoItem = null;
    audioService = null;
    super.onDestroy();
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem menuItem)
  {
    // One exit point: a built intent is started, and anything not handled goes to the superclass.
    boolean handled = true;
    Intent intent = null;
    int i = menuItem.getItemId();
    // goto_current_track opens the episode screen at the service's current index, passing the
    // playlist through the manager's static slot, and needs the same condition that
    // onPrepareOptionsMenu uses for visibility.
    if(i == R.id.goto_current_track)
    {
      boolean found = false;
      if(playlist != null && audioService != null)
      {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if(isCurrent && currentIndex != -1)
        {
          intent = new Intent(this, Podcast18132_Episode.class);
          intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
          intent.putExtra("TRACK_INDEX", currentIndex);
          Podcast18132_PlaylistManager.setCurrentPlaylist(playlist);
          found = true;
        }
      }
      if(!found)
        Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
    } else
    if(i == R.id.preferences)
    {
      intent = new Intent(this, PodcastPreferences.class);
    } else
    if(i == R.id.refresh)
    {
      // The list position is saved before the expansion replaces the playlist, so refreshTrackList
      // can scroll back to it.
      savePlaylistState();
      expandPlaylist();
      getAnalyticsEvent();
      getActivityTitleForAnalytics();
      Analytics.logEvent("Podcast", "Refresh", "Podcast18132");
      Analytics.logDetail("Podcast", "Refresh", null);
    } else
    if(i == R.id.repeat_mode_all)
    {
      // The repeat items pass no message, so no toast appears; without a playlist they fall
      // through to the superclass.
      if(playlist != null)
        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
      else
        handled = false;
    } else
    if(i == R.id.repeat_mode_off)
    {
      if(playlist != null)
        setRepeatMode(Playlist.RepeatMode.OFF, null);
      else
        handled = false;
    } else
    if(i == R.id.repeat_mode_single)
    {
      if(playlist != null)
        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
      else
        handled = false;
    } else
    if(i == R.id.share)
    {
      String nowPlayingText = "";
      // A prepared service gives its own now-playing text, unless it equals the no_track
      // placeholder, followed by the current item's uri. Otherwise the playlist's current item is
      // formatted by buildNowPlayingText.
      if(audioService != null && audioService.isPrepared())
      {
        String serviceText = audioService.getNowPlayingText();
        if(serviceText != null && serviceText.length() > 0 && !serviceText.equals(getString(R.string.no_track)))
          nowPlayingText = getString(R.string.listening_to, serviceText);
        AudioItem currentItem = audioService.getCurrentItem();
        if(currentItem != null)
        {
          if(nowPlayingText.length() > 0)
            nowPlayingText = nowPlayingText + " ";
          nowPlayingText = nowPlayingText + currentItem.uri;
        }
      } else
      if(playlist != null && playlist.getCurrentIndex() != -1)
      {
        nowPlayingText = buildNowPlayingText(playlist.getCurrentItem());
      }
      String shareText = nowPlayingText.length() == 0 ? getString(R.string.listening_to, AppUtils.getAppName(this, accentColor)) : nowPlayingText;
      intent = new Intent("android.intent.action.SEND");
      intent.setType("text/plain");
      intent.putExtra("android.intent.extra.TEXT", shareText);
    } else
    if(i == R.id.shuffle_mode_off)
    {
      Playlist.PlayOrder order = Playlist.PlayOrder.SEQUENTIAL;
      handled = false;
    } else
    if(i == R.id.shuffle_mode_on)
    {
      Playlist.PlayOrder order = Playlist.PlayOrder.SHUFFLE;
      handled = false;
    } else
    if(i == R.id.stop)
    {
      if(audioService != null)
        startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
    } else
    {
      handled = false;
    }
    if(intent != null)
      startActivity(intent);
    if(!handled)
      return super.onOptionsItemSelected(menuItem);
    return true;
  }

  /**
   * Saves the list position and playback state each time the screen is paused.
   */
  @Override
  protected void onPause()
  {
    super.onPause();
    savePlaylistState();
    configRetained = false;
  }

  /**
   * Dialog 2 is filled only while showingTrackInfo is set. For artist, album, year, station data
   * and description, the heading, separator line and text are shown together when the field is
   * non-empty, and all three are GONE otherwise, so no empty section takes space.
   */
  @Override
  protected void onPrepareDialog(int i, Dialog dialog)
  {
    super.onPrepareDialog(i, dialog);
    if(i == 2)
    {
      if(showingTrackInfo && trackInfoView != null)
      {
        TextView titleView = (TextView)trackInfoView.findViewById(R.id.title_text);
        if(titleView != null)
          titleView.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
        View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
        View artistLine = trackInfoView.findViewById(R.id.artist_line);
        TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
        if(trackInfoArtist != null && trackInfoArtist.length() > 0)
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.VISIBLE);
          if(artistLine != null)
            artistLine.setVisibility(View.VISIBLE);
          if(artistText != null)
          {
            artistText.setText(trackInfoArtist);
            artistText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(artistHeading != null)
            artistHeading.setVisibility(View.GONE);
          if(artistLine != null)
            artistLine.setVisibility(View.GONE);
          if(artistText != null)
            artistText.setVisibility(View.GONE);
        }
        View albumHeading = trackInfoView.findViewById(R.id.album_heading);
        View albumLine = trackInfoView.findViewById(R.id.album_line);
        TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
        if(trackInfoAlbum != null && trackInfoAlbum.length() > 0)
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.VISIBLE);
          if(albumLine != null)
            albumLine.setVisibility(View.VISIBLE);
          if(albumText != null)
          {
            albumText.setText(trackInfoAlbum);
            albumText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(albumHeading != null)
            albumHeading.setVisibility(View.GONE);
          if(albumLine != null)
            albumLine.setVisibility(View.GONE);
          if(albumText != null)
            albumText.setVisibility(View.GONE);
        }
        View yearHeading = trackInfoView.findViewById(R.id.year_heading);
        View yearLine = trackInfoView.findViewById(R.id.year_line);
        TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
        if(trackInfoYear != null && trackInfoYear.length() > 0)
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.VISIBLE);
          if(yearLine != null)
            yearLine.setVisibility(View.VISIBLE);
          if(yearText != null)
          {
            yearText.setText(trackInfoYear);
            yearText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(yearHeading != null)
            yearHeading.setVisibility(View.GONE);
          if(yearLine != null)
            yearLine.setVisibility(View.GONE);
          if(yearText != null)
            yearText.setVisibility(View.GONE);
        }
        View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
        View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
        TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
        if(trackInfoShoutcast != null && trackInfoShoutcast.length() > 0)
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.VISIBLE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.VISIBLE);
          if(shoutcastText != null)
          {
            shoutcastText.setText(trackInfoShoutcast);
            shoutcastText.setVisibility(View.VISIBLE);
          }
        } else
        {
          if(shoutcastHeading != null)
            shoutcastHeading.setVisibility(View.GONE);
          if(shoutcastLine != null)
            shoutcastLine.setVisibility(View.GONE);
          if(shoutcastText != null)
            shoutcastText.setVisibility(View.GONE);
        }
        View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
        View descriptionLine = trackInfoView.findViewById(R.id.description_line);
        TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
        if(trackInfoDescription != null && trackInfoDescription.length() > 0)
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.VISIBLE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.VISIBLE);
          if(descriptionText != null)
          {
            descriptionText.setText(trackInfoDescription);
            descriptionText.setVisibility(View.VISIBLE);
            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
            if(scrollView != null)
            {
              // Posted so the scroll runs after the dialog lays out the new text; ScrollView
              // clamps scrollTo to the content height, and before layout that height is still the
              // old one.
              scrollView.post(new Runnable() {
                @Override
                public final void run()
                {
                  scrollView.scrollTo(0, trackInfoScrollY);
                }
              });
            }
          }
        } else
        {
          if(descriptionHeading != null)
            descriptionHeading.setVisibility(View.GONE);
          if(descriptionLine != null)
            descriptionLine.setVisibility(View.GONE);
          if(descriptionText != null)
            descriptionText.setVisibility(View.GONE);
        }
      }
    } else
    if(i == 3)
    {
      // Dialog 3 starts the fetch that matches the item. Live streams use MediaLoader on the uri
      // for station data, assets use AssetTrackInfoTask on the opened asset, and other items use
      // MetadataLoadTask on the uri. Each task is stored in trackInfoTask so cancelling the dialog
      // or destroying the activity can stop it.
      final AudioItem audioItem = pendingTrackInfoItem;
      if(audioItem != null)
      {
        if(audioItem.type.isLiveStream())
        {
          // A stream uri equal to lastBadStatusUrl skips the fetch, and the dialog shows
          // without station data.
          if(isNotLastBadUrl(audioItem.uri))
          {
            pendingTrackInfoItem = audioItem;
            MediaLoader.LoadCallback stationListener = new MediaLoader.LoadCallback() {
              @Override
              public final void onInfoLoaded(MediaInfo stationmetadata)
              {
                showTrackInfo(audioItem, stationmetadata);
              }
            };
            MediaLoader shoutcastInfoTask = new MediaLoader(stationListener);
            trackInfoTask = shoutcastInfoTask;
            shoutcastInfoTask.execute(new String[] {
              audioItem.uri
            });
            return;
          }
          showTrackInfo(audioItem, MediaInfo.empty());
          return;
        }
        pendingTrackInfoItem = audioItem;
        TrackInfoListener trackInfoListener = new TrackInfoListener() {
          @Override
          public final void onTrackInfoLoaded(TrackMetadata metadata)
          {
            // Like showTrackInfo without station data, but with the track's tags; the title falls
            // back to the item's.
            trackInfoTask = null;
            // Clearing the task and item first means a later cancel or onSaveInstanceState does
            // not treat the finished fetch as still running.
            pendingTrackInfoItem = null;
            removeDialog(3);
            applyTrackInfo(audioItem, MediaInfo.empty());
            if(metadata.title != null && metadata.title.length() > 0)
              trackInfoTitle = metadata.title;
            trackInfoArtist = metadata.artist;
            trackInfoAlbum = metadata.album;
            trackInfoYear = metadata.year;
            trackInfoScrollY = 0;
            showingTrackInfo = true;
            showDialog(2);
          }

          @Override
          public final void onTrackInfoError()
          {
            showTrackInfo(audioItem, MediaInfo.empty());
          }
        };
        // Asset paths sit under the playlist folder; for example folder "audio" and uri "ep1.mp3"
        // give "audio/ep1.mp3", while a null or empty folder uses the uri unchanged.
        if(audioItem.isAsset())
        {
          AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(trackInfoListener);
          trackInfoTask = assetTrackInfoTask;
          try
          {
            String path = audioItem.uri;
            String folder = playlist.folder;
            String assetPath = folder != null && !"".equals(folder) ? folder + "/" + path : path;
            assetTrackInfoTask.execute(new AssetFileDescriptor[] {
              getAssets().openFd(assetPath)
            });
            return;
          }
          catch(IOException e)
          {
            // openFd throws IOException for a missing asset and for one stored compressed. The
            // dialog then opens without tags, posted to run after onPrepareDialog has returned.
            e.printStackTrace();
            trackInfoTask = null;
            pendingTrackInfoItem = null;
            if(handler != null)
              handler.post(new Runnable() {
                @Override
                public final void run()
                {
                  showTrackInfo(audioItem, MediaInfo.empty());
                }
              });
            return;
          }
        }
        MetadataLoadTask metadataLoadTask = new MetadataLoadTask(trackInfoListener);
        trackInfoTask = metadataLoadTask;
        metadataLoadTask.execute(new String[] {
          audioItem.uri
        });
        return;
      }
      // With no item, removing dialog 3 and the toast are posted rather than run inside
      // onPrepareDialog.
      if(handler != null)
        handler.post(new Runnable() {
          @Override
          public final void run()
          {
            removeDialog(3);
            Toast.makeText(Podcast18132.this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
          }
        });
      Analytics.logDetail("Podcast", "Show Track Info", "Error (AudioItem null)");
    }
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu)
  {
    // The item shows only when the service holds this playlist and it has a current index, the
    // same rule onOptionsItemSelected checks before opening the episode.
    MenuItem gotoItem = menu.findItem(R.id.goto_current_track);
    if(gotoItem != null)
    {
      boolean visible = false;
      if(playlist != null && audioService != null)
      {
        boolean isCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
        int currentIndex = playlist.getCurrentIndex();
        if(isCurrent && currentIndex != -1)
          visible = true;
      }
      gotoItem.setVisible(visible);
    }
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public void onRequestPermissionsResult(int requestCode, String permissions[], int results[])
  {
    // Codes 1 to 3 come from setRingtoneWithPermission and map to ringtone, notification and
    // alarm. A denial or an empty results array does nothing. Other codes go to the superclass,
    // and the pending fields are cleared in every case.
    switch(requestCode)
    {
    case 1:
      if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_RINGTONE);
      break;

    case 2:
      if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_NOTIFICATION);
      break;

    case 3:
      if(results.length > 0 && results[0] == PackageManager.PERMISSION_GRANTED)
        setRingtoneFromTrack(pendingTrackIndex, RingtoneManager.TYPE_ALARM);
      break;

    default:
      super.onRequestPermissionsResult(requestCode, permissions, results);
      break;
    }
    pendingRequestCode = -1;
    pendingTrackIndex = -1;
  }

  @Override
  protected void onRestart()
  {
    super.onRestart();
    // The ad refresh on restart happens only for expandable playlists.
    if(playlistExpandable)
      AdHelper.refresh();
  }

  @Override
  protected void onRestoreInstanceState(Bundle savedInstanceState)
  {
    super.onRestoreInstanceState(savedInstanceState);
  }

  @Override
  protected void onResume()
  {
    super.onResume();
  }

  @Override
  public Object onRetainCustomNonConfigurationInstance()
  {
    configRetained = true;
    return super.onRetainCustomNonConfigurationInstance();
  }

  /**
   * Writes the keys onCreate reads back. The info dialog's scroll offset is read live from its
   * view while it is showing. The pending item is saved only when non-null, so a missing key after
   * restore means no fetch was running.
   */
  @Override
  public void onSaveInstanceState(Bundle bundle)
  {
    super.onSaveInstanceState(bundle);
    if(pendingTrackInfoItem != null)
      bundle.putParcelable("GettingTrackInfo", pendingTrackInfoItem);
    bundle.putString("LastBad7Html", lastBadStatusUrl);
    bundle.putBoolean("ShowingTrackInfo", showingTrackInfo);
    if(showingTrackInfo && trackInfoView != null)
    {
      View scrollView = trackInfoView.findViewById(R.id.scrollview);
      if(scrollView != null)
      {
        trackInfoScrollY = scrollView.getScrollY();
        bundle.putInt("TrackInfoScrollY", trackInfoScrollY);
      }
    }
    bundle.putString("TrackInfoTitle", trackInfoTitle);
    bundle.putString("TrackInfoAlbum", trackInfoAlbum);
    bundle.putString("TrackInfoArtist", trackInfoArtist);
    bundle.putString("TrackInfoYear", trackInfoYear);
    bundle.putString("TrackInfoShoutcast", trackInfoShoutcast);
    bundle.putString("TrackInfoDescription", trackInfoDescription);
    bundle.putBoolean("StartProgressWhenActionReady", refreshInProgress);
    bundle.putBoolean("NeedRefreshAction", refreshNeeded);
    bundle.putBoolean("PlaylistIsExpandable", playlistExpandable);
    bundle.putString("StatusText", statusText);
  }

  /**
   * Binds the audio service with a START intent and binds it only, without starting it. The cache
   * service is started and bound with BIND_IMPORTANT, or, when already bound, just switched back
   * to its files. The four receivers are registered once per start, since onStop unregisters them
   * and nulls the fields.
   */
  @Override
  protected void onStart()
  {
    super.onStart();
    // Reads the default play mode from the podcast preferences on each start.
    playerType = PodcastPreferences.getDefaultPlayMode(this);
    // audioServiceBinding blocks a second bind while one is already in flight. It is reset in
    // onStop, which unbinds a pending bind too.
    if(!audioServiceBound && !audioServiceBinding)
    {
      audioServiceBinding = true;
      Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, this, AudioService.class);
      intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
      bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
    }
    // cacheServiceStarted stops a second start and bind while the first connection has not arrived
    // yet.
    if(!cacheServiceBound && !cacheServiceStarted)
    {
      cacheServiceStarted = true;
      Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
      startService(cacheIntent);
      bindService(cacheIntent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    } else
    if(cacheServiceBound && audioCacheService != null)
    {
      audioCacheService.switchTo("audio_cache.dat");
      audioCacheService.ensureLoaded("Podcast18132_cache.dat");
    }
    if(audioCacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory("android.intent.category.DEFAULT");
      audioCacheReceiver = new AudioCacheServiceReceiver();
      if(audioCacheReceiver != null)
        localBroadcastManager.registerReceiver(audioCacheReceiver, cacheFilter);
    }
    if(audioServiceReceiver == null)
    {
      IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
      playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
      playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
      playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
      playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
      playbackFilter.addCategory("android.intent.category.DEFAULT");
      audioServiceReceiver = new AudioServiceReceiver();
      if(audioServiceReceiver != null)
        localBroadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
    }
    if(setRingtoneReceiver == null)
    {
      IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET");
      ringtoneFilter.addAction("com.mivorio.dev596215.app562397.SetRingtoneService.ERROR");
      ringtoneFilter.addCategory("android.intent.category.DEFAULT");
      setRingtoneReceiver = new SetRingtoneReceiver();
      if(setRingtoneReceiver != null)
        localBroadcastManager.registerReceiver(setRingtoneReceiver, ringtoneFilter);
    }
    if(playlistManagerReceiver == null)
    {
      IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_LOADED");
      playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
      playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_SAVED");
      playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
      playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.ERROR");
      playlistFilter.addCategory("android.intent.category.DEFAULT");
      playlistManagerReceiver = new PlaylistManagerReceiver();
      if(playlistManagerReceiver != null)
        localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
    }
  }

  /**
   * Saves an expandable playlist unless a save is already running, cancels the cache sync and
   * unbinds the audio service, including a bind still in flight. It then detaches the adapter,
   * asks the cache to save, unbinds it and unregisters all receivers. The view references are
   * dropped last and the spinner is hidden.
   */
  @Override
  protected void onStop()
  {
    super.onStop();
    if(playlistExpandable && !Podcast18132_PlaylistManager.isSaving(this))
      savePlaylist();
    if(cacheUpdateTask != null)
    {
      cacheUpdateTask.cancel(true);
      cacheUpdateTask = null;
    }
    if(audioServiceBound || audioServiceBinding)
    {
      unbindService(audioServiceConnection);
      audioServiceBound = false;
      audioServiceBinding = false;
    }
    PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
    if(adapter != null)
      adapter.setCacheManager(null);
    // requestSave gets the cache service before the field is nulled below.
    AudioCacheService.requestSave(this, audioCacheService);
    if(cacheServiceBound || cacheServiceStarted)
    {
      unbindService(cacheServiceConnection);
      cacheServiceBound = false;
      cacheServiceStarted = false;
      audioCacheService = null;
    }
    if(audioCacheReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioCacheReceiver);
      audioCacheReceiver = null;
    }
    if(audioServiceReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(audioServiceReceiver);
      audioServiceReceiver = null;
    }
    if(setRingtoneReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(setRingtoneReceiver);
      setRingtoneReceiver = null;
    }
    if(playlistManagerReceiver != null)
    {
      localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
      playlistManagerReceiver = null;
    }
    trackTitleView = null;
    seekBar = null;
    hideRefreshProgress();
  }

  @Override
  protected void onToolbarSwatchReady(int primaryColor, int primaryDarkColor)
  {
    // -1 means no primary color came with the swatch, so the stored color is kept.
    if(primaryColor != -1)
      toolbarColor = primaryColor;
  }

  @Override
  protected void onUserLeaveHint()
  {
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_main);
  }

  private AudioCacheService audioCacheService;
  private AudioCacheServiceReceiver audioCacheReceiver;
  private AudioService audioService;
  private AudioServiceReceiver audioServiceReceiver;
  private boolean blinkVisible;
  private boolean cacheServiceBound;
  private ServiceConnection cacheServiceConnection;
  private boolean cacheServiceStarted;
  private CacheUpdateTask cacheUpdateTask;
  private boolean configRetained;
  private TextView currentTimeView;
  private int displayRotation;
  private final Handler handler;
  private TextView trackTitleView;
  private LocalBroadcastManager localBroadcastManager;
  /**
   * True while a spinner is owed to a refresh item that does not exist yet; saved as
   * StartProgressWhenActionReady.
   */
  private boolean refreshInProgress;
  /**
   * Decides whether onCreateOptionsMenu keeps the refresh item; saved as NeedRefreshAction.
   */
  private boolean refreshNeeded;
  private MenuItem refreshMenuItem;
  protected RecyclerView recyclerView;
  protected LinearLayoutManager layoutManager;
  int accentColor;
  private boolean alarmSoundEnabled;
  private boolean notificationSoundEnabled;
  private boolean ringtoneEnabled;
  private SetRingtoneReceiver setRingtoneReceiver;
  /**
   * Track index from the AutoPlayTrack extra, -1 when none; cleared once it has been acted on.
   */
  private int autoPlayTrack;
  private boolean audioServiceBound;
  private boolean autoPlayFirstTrack;
  private boolean audioServiceBinding;
  private Runnable progressUpdater;
  private BlinkController timeBlinker;
  private int ignoredSeekPosition;
  private int lastSeekValue;
  private boolean shareMenuVisible;
  private String statusText;
  private boolean shareEnabled;
  /**
   * Shared with the adapter and the audio service, and replaced by the playlist manager
   * broadcasts; CacheUpdateTask reads it once per pass from a background thread.
   */
  private Playlist playlist;
  private PlayMode playerType;
  private SeekBar seekBar;
  private AudioCacheManager cacheManager;
  private boolean playlistExpandable;
  private PlaylistManagerReceiver playlistManagerReceiver;
  /**
   * The track and request code of a ringtone request waiting on a permission or settings screen;
   * -1 when none.
   */
  private int pendingTrackIndex;
  private int pendingRequestCode;
  private ServiceConnection audioServiceConnection;
  /**
   * True while dialog 2 is open; it steers onPrepareDialog and the cache age in onCreate, and is
   * saved across recreation.
   */
  boolean showingTrackInfo;
  private View trackInfoView;
  String trackInfoTitle;
  String trackInfoAlbum;
  String trackInfoArtist;
  String trackInfoYear;
  String trackInfoShoutcast;
  String trackInfoDescription;
  int trackInfoScrollY;
  /**
   * The item whose info dialog 3 is fetching; non-null only while a fetch is pending.
   */
  AudioItem pendingTrackInfoItem;
  /**
   * The running fetch, kept so dialog cancel and onDestroy can stop it.
   */
  TrackInfoTask trackInfoTask;
  /**
   * volatile, so a value written on one thread is seen by reads on another; saved as LastBad7Html.
   */
  volatile String lastBadStatusUrl;
  private Toast toast;
  private int toolbarColor;
  /**
   * Static switch that lets the context menu offer the download actions.
   */
  private static boolean showDownloadActions;
  private static MivorioActivity.ActivityHelper navigationHelper;

  static
  {
    showDownloadActions = true;
    navigationHelper = new MivorioActivity.ActivityHelper();
  }

  /**
   * Handles the RINGTONE_SET and ERROR broadcasts that onStart registers for SetRingtoneService.
   */
  public class SetRingtoneReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!"com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET".equals(action))
        "com.mivorio.dev596215.app562397.SetRingtoneService.ERROR".equals(action);
    }
  }

  /**
   * Handles playlist manager results. LOADED and EXPANDED take the manager's static playlist,
   * reset repeat to OFF and set the play order, pass it through applyPlaylist, redraw the list and
   * update the service when allowed. NOT_LOADED falls back to expanding from resources. An ERROR
   * with ERROR_EXPANDING stops the spinner, and valueOf throws IllegalArgumentException for a name
   * outside PlaylistStatus.
   */
  public class PlaylistManagerReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action))
      {
        // Computed before the field is replaced, so it compares the service with the old playlist:
        // the service is updated only if it has no playlist or holds this one.
        boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getShuffleMode();
        Playlist loadedPlaylist = Podcast18132_PlaylistManager.getCurrentPlaylist();
        if(loadedPlaylist != null)
        {
          playlist = loadedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          applyPlaylist(playlist);
          refreshTrackList();
          // A loaded playlist is saved back right away; the expanded one is not, since the expand
          // intent already asked the manager to save it.
          savePlaylist();
          if(updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
      } else
      if("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action))
      {
        expandPlaylist();
      } else
      if("com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action))
      {
        boolean updateService = audioService != null && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
        Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
        Playlist.PlayOrder playOrder = getShuffleMode();
        Playlist expandedPlaylist = Podcast18132_PlaylistManager.getCurrentPlaylist();
        if(expandedPlaylist != null)
        {
          playlist = expandedPlaylist;
          playlist.repeatMode = repeatMode;
          playlist.playOrder = playOrder;
          applyPlaylist(playlist);
          refreshTrackList();
          if(updateService)
          {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
          }
          supportInvalidateOptionsMenu();
        }
        hideRefreshProgress();
      } else
      if(!"com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
          && "com.mivorio.dev596215.app562397.Podcast18132.PlaylistManager.broadcast.ERROR".equals(action))
      {
        String statusName = intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS");
        if(statusName != null)
        {
          PlaylistStatus status = PlaylistStatus.valueOf(statusName);
          switch(status)
          {
          case ERROR_SAVING:
          case ERROR_LOADING:
            break;

          case ERROR_EXPANDING:
            hideRefreshProgress();
            break;

          default:
            break;
          }
        }
      }
    }
  }

  /**
   * Handles cache service broadcasts. STATUS_CHANGE redraws the rows, DELETED of a track in this
   * playlist shows a toast, LOADED of either cache file reruns the cache sync and redraws, and
   * ERROR with a non-empty message shows it as a toast.
   */
  public class AudioCacheServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE".equals(action))
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
      if("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && playlist != null)
          playlist.indexOf(fromUri);
      } else
      if("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if(fromUri != null && fromUri.length() > 0 && playlist != null && playlist.indexOf(fromUri) != -1)
          Toast.makeText(Podcast18132.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
      } else
      if("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED".equals(action))
      {
        String fileName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILENAME");
        if(fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast18132_cache.dat")))
        {
          startCacheUpdate();
          RecyclerView.Adapter adapter = recyclerView.getAdapter();
          if(adapter != null)
            adapter.notifyDataSetChanged();
        }
      } else
      if(!"com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED".equals(action)
          && "com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
        if(errorMessage != null && errorMessage.length() > 0)
          Toast.makeText(Podcast18132.this, errorMessage, Toast.LENGTH_LONG).show();
      }
    }
  }

  /**
   * Handles audio service broadcasts, but only while the service is playing this playlist.
   * STATE_CHANGED redraws the rows, POSITION_CHANGED updates the seek bar and time label, and
   * ERROR puts the message into the title view.
   */
  public class AudioServiceReceiver extends BroadcastReceiver
  {
    @Override
    public void onReceive(Context context, Intent intent)
    {
      String action = intent.getAction();
      if(!isPlayingCurrentPlaylist())
        return;
      if("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action))
      {
        intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
        intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      } else
      if("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action))
      {
        if(seekBar != null)
        {
          int position = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
          seekBar.setProgress(position);
          setCurrentTime(FormatUtils.formatDurationMillis(position));
        }
      } else
      if(!"com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
          && !"com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action)
          && "com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action))
      {
        String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
        if(errorMessage != null)
          showStatusText(errorMessage);
      }
    }
  }

  // Brings the cache state of each track in line with the files on disk and the player.
  final class CacheUpdateTask extends AsyncTask<Void, Void, Boolean>
  {
    public CacheUpdateTask()
    {
    }

    @Override
    protected final Boolean doInBackground(Void... unused)
    {
      // Set whenever a cache state changes, so onPostExecute redraws only when needed.
      boolean hasChanges = false;
      // Read once: onStop and the broadcasts null or replace these fields on the main thread.
      final Playlist playlist = Podcast18132.this.playlist;
      final AudioCacheService audioCacheService = Podcast18132.this.audioCacheService;
      final AudioService audioService = Podcast18132.this.audioService;
      if(playlist != null && audioCacheService != null)
      {
        // Both are read once per pass.
        boolean keepPinned = StorageUtils.isStorageAvailable();
        boolean keepQueued = StorageUtils.canResumeDownloads();
        if(audioService != null)
        {
          boolean isPlayingCurrent = playlist.isSamePlaylist(audioService.getPlaylist());
          // isCurrent below is used only together with isPlayingCurrent, so the item chosen here
          // matters only when the service holds this playlist.
          AudioItem currentTrack = isPlayingCurrent ? audioService.getCurrentItem() : AudioItem.empty();
          int nTracks = playlist.size();
          for(int i = 0; i < nTracks && !isCancelled(); i++)
          {
            AudioItem trackI = playlist.getItem(i);
            if(trackI != null)
            {
              String fileUri = trackI.uri;
              boolean isCurrent = trackI.isSameAs(currentTrack);
              // For example, a DOWNLOADED, unpinned track whose file still exists while storage is
              // available becomes pinned; if the file is gone, its status drops to NONE.
              if(audioCacheService.isDownloaded(fileUri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                if(cacheItem.pinned)
                {
                  // A downloaded flag survives only while keepPinned is true and the file
                  // exists; otherwise it is cleared.
                  if(!(keepPinned && isCachedFile(cacheItem.fileName)))
                  {
                    audioCacheService.setPinned(fileUri, false);
                    hasChanges = true;
                  }
                } else
                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if(keepPinned && isCachedFile(cacheItem.fileName))
                    audioCacheService.setPinned(fileUri, true);
                  else
                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                  hasChanges = true;
                }
                CacheItem.CacheState status = cacheItem.state;
                // Queued remote, non-live items are requested again when keepQueued is true.
                // Otherwise, a track still marked PLAYING or STREAMING that is not the service's
                // current one becomes STOPPED.
                if(keepQueued && status == CacheItem.CacheState.QUEUED)
                {
                  if(trackI.isCacheable() && !trackI.type.isLiveStream())
                    audioCacheService.startDownload(trackI.uri, false);
                } else
                if((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) && (!isPlayingCurrent || !isCurrent))
                {
                  audioCacheService.setStatus(fileUri, CacheItem.CacheState.STOPPED);
                  hasChanges = true;
                }
              }
              // The service's current track gets STREAMING or PLAYING while it plays and PAUSED
              // while it is paused, so the row matches the player.
              if(isPlayingCurrent && isCurrent)
              {
                if(audioService.isPlaying())
                {
                  if(audioService.isStreaming())
                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.STREAMING);
                  else
                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.PLAYING);
                  hasChanges = true;
                } else
                if(audioService.isPaused())
                {
                  audioCacheService.setStatus(fileUri, CacheItem.CacheState.PAUSED);
                  hasChanges = true;
                }
              }
            }
          }
        } else
        {
          // Without a service there is no current track, so only the downloaded and pinned states
          // are synced.
          int nTracks = playlist.size();
          for(int i = 0; i < nTracks && !isCancelled(); i++)
          {
            AudioItem trackI = playlist.getItem(i);
            if(trackI != null)
            {
              String fileUri = trackI.uri;
              if(audioCacheService.isDownloaded(fileUri))
              {
                CacheItem cacheItem = audioCacheService.getCacheItem(fileUri);
                if(cacheItem.pinned)
                {
                  if(!(keepPinned && isCachedFile(cacheItem.fileName)))
                  {
                    audioCacheService.setPinned(fileUri, false);
                    hasChanges = true;
                  }
                } else
                if(cacheItem.state == CacheItem.CacheState.DOWNLOADED)
                {
                  if(keepPinned && isCachedFile(cacheItem.fileName))
                    audioCacheService.setPinned(fileUri, true);
                  else
                    audioCacheService.setStatus(fileUri, CacheItem.CacheState.NONE);
                  hasChanges = true;
                }
              }
            }
          }
        }
      }
      return hasChanges;
    }

    @Override
    protected final void onCancelled()
    {
    }

    /**
     * Runs on the main thread, and redraws only when the pass was not cancelled and changed
     * something.
     */
    @Override
    protected final void onPostExecute(Boolean changed)
    {
      if(!isCancelled() && changed && recyclerView != null)
      {
        RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if(adapter != null)
          adapter.notifyDataSetChanged();
      }
    }
  }

}
