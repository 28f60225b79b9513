/*
 * Plays playlist tracks through one MediaPlayer at a time. It is driven by start commands and by
 * direct calls from bound screens, and it reports every change as a local broadcast. play()
 * releases the old player, picks the source (an asset under the playlist folder, a cached copy, a
 * file or a URL) and prepares it asynchronously. onPrepared then starts or pauses the track
 * according to playWhenReady, and onCompletion and onError move on to the next track. A PLAY
 * naming a playlist that is not loaded waits in pendingPlay while a PendingIntent loads it; the
 * static hooks return the playlist on the main thread. setState mirrors each state into the
 * playlist and the cache service.
 */
package com.mivorio.dev596215.app562397;

import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.res.AssetFileDescriptor;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;

import java.io.IOException;

/**
 * Plays the tracks of a playlist with a MediaPlayer. Screens bind it (with the action
 * ...audio.action.START; the binder is a WeakBinder), hand it their playlist, then drive it with the
 * intent actions below; it reports back through local broadcasts.
 */
public class AudioService extends Service implements MediaPlayer.OnPreparedListener,
    MediaPlayer.OnCompletionListener, MediaPlayer.OnErrorListener {

  private static final String TAG = "AudioService";

  public enum PlaybackState { Preparing, Stopped, Playing, Paused }

  public static final String ACTION_PLAY = "com.mivorio.dev596215.app562397.audio.action.PLAY";
  public static final String ACTION_PAUSE = "com.mivorio.dev596215.app562397.audio.action.PAUSE";
  public static final String ACTION_STOP = "com.mivorio.dev596215.app562397.audio.action.STOP";
  public static final String ACTION_PREVIOUS = "com.mivorio.dev596215.app562397.audio.action.PREVIOUS";
  public static final String ACTION_NEXT = "com.mivorio.dev596215.app562397.audio.action.NEXT";

  public static final String BROADCAST_STATE_CHANGED = "com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED";
  public static final String BROADCAST_POSITION_CHANGED = "com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED";
  public static final String BROADCAST_NOW_PLAYING_TEXT_CHANGED = "com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED";
  public static final String BROADCAST_TRACK_CHANGED = "com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED";
  public static final String BROADCAST_ERROR = "com.mivorio.dev596215.app562397.broadcast.ERROR";

  public static final String EXTRA_TRACK_INDEX = "com.mivorio.dev596215.app562397.extra.TRACK_INDEX";
  public static final String EXTRA_PLAYER_TYPE = "com.mivorio.dev596215.app562397.extra.PLAYER_TYPE";
  public static final String EXTRA_SEEK_TO = "com.mivorio.dev596215.app562397.extra.SEEK_TO";
  public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev596215.app562397.extra.PLAYLIST_ID";
  public static final String EXTRA_PLAYLIST_MANAGER_PREFIX = "com.mivorio.dev596215.app562397.extra.PLAYLIST_MANAGER_PREFIX";
  public static final String EXTRA_TITLE = "com.mivorio.dev596215.app562397.extra.TITLE";
  public static final String EXTRA_PLAYLIST_LOAD_INTENT = "com.mivorio.dev596215.app562397.extra.PLAYLIST_LOAD_INTENT";
  public static final String EXTRA_STATE = "com.mivorio.dev596215.app562397.extra.STATE";
  public static final String EXTRA_CURRENT_ITEM = "com.mivorio.dev596215.app562397.extra.CURRENT_ITEM";
  public static final String EXTRA_SEEK_POSITION = "com.mivorio.dev596215.app562397.extra.SEEK_POSITION";
  public static final String EXTRA_FILE = "com.mivorio.dev596215.app562397.extra.FILE";
  public static final String EXTRA_NOW_PLAYING_TEXT = "com.mivorio.dev596215.app562397.extra.NOW_PLAYING_TEXT";
  public static final String EXTRA_ERROR_MESSAGE = "com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE";

  /** The service that is running, for the playlist managers' hooks; null when none is. */
  private static AudioService instance;
  /**
   * Bound to the main looper so the managers' worker-thread hooks reach playlist and pendingPlay
   * only on the main thread.
   */
  private static final Handler mainHandler = new Handler(Looper.getMainLooper());

  /** Set by the screen that drives the service (0 audio lists, 2 podcasts); sent with each state. */
  public int playerType;
  /** Tracks that failed in a row; a failing track is skipped while this is below the playlist size. */
  public int errorCount;
  /** Index of the current track in the playlist, -1 if none. */
  public int currentIndex = -1;
  public PlaybackState state = PlaybackState.Stopped;

  private Playlist playlist;
  private AudioItem currentItem = AudioItem.empty();
  private String nowPlayingText = "";
  private MediaPlayer player;
  /**
   * True when the current source is an http(s) URL; set in play and read by setState to choose
   * STREAMING over PLAYING.
   */
  private boolean streaming;
  /**
   * Read in onPrepared to decide whether the prepared track starts or stays Paused; pause during
   * Preparing clears it and every PLAY sets it.
   */
  private boolean playWhenReady;
  /** While active, a track the audio cache holds is played from its cached copy. */
  private boolean active;
  /**
   * A position in ms that onPrepared applies once and then resets to 0; 0 means start at the
   * beginning.
   */
  private int seekOnPrepare;

  /** A PLAY waiting for its playlist to be loaded by a playlist manager. */
  private Intent pendingPlay;
  /**
   * Registered only while a PLAY waits with a manager prefix; endPendingPlay unregisters it.
   */
  private BroadcastReceiver managerReceiver;

  private AudioCacheService cacheService;
  private LocalBroadcastManager localBroadcastManager;

  private final ServiceConnection cacheConnection = new ServiceConnection() {
    @Override
    public void onServiceConnected(ComponentName name, IBinder service) {
      if (service instanceof WeakBinder) {
        // A binder that is not a WeakBinder leaves cacheService null, so cached copies are never
        // used and cache states are never set.
        cacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName name) {
      cacheService = null;
    }
  };

  // Playlist manager hooks: called on the manager's worker thread.

  static void onPlaylistLoaded(Playlist p) {
    deliverPlaylist(p);
  }

  static void onPlaylistExpanded(Playlist p) {
    deliverPlaylist(p);
  }

  private static void deliverPlaylist(final Playlist p) {
    // Posting moves the call off the worker thread; the instance check at run time drops a
    // playlist that arrives after the service is destroyed.
    mainHandler.post(new Runnable() {
      @Override
      public void run() {
        if (instance != null) {
          instance.playlistArrived(p);
        }
      }
    });
  }

  // A pending PLAY goes ahead once the playlist it names arrives.
  private void playlistArrived(Playlist p) {
    // Only the playlist the waiting PLAY names resumes it; other loads and expansions are ignored,
    // and with nothing pending this does nothing.
    if (pendingPlay != null && p != null && p.id != null && p.id.equals(pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID))) {
      Intent play = pendingPlay;
      endPendingPlay();
      // With this playlist set, the id check in handlePlay now matches, so the saved PLAY plays
      // instead of starting another load.
      setPlaylist(p);
      // A freshly loaded playlist starts with no failures counted, so skipping may try each of its
      // tracks.
      errorCount = 0;
      handlePlay(play);
    }
  }

  // Service---------------------------------------------------------------

  @Override
  public void onCreate() {
    super.onCreate();
    instance = this;
    localBroadcastManager = LocalBroadcastManager.getInstance(this);
    // Until the connection arrives cacheService is null, so tracks started before then play from
    // their uri.
    bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);
  }

  @Override
  public IBinder onBind(Intent intent) {
    return new WeakBinder<AudioService>(this);
  }

  @Override
  public int onStartCommand(Intent intent, int flags, int startId) {
    String action = intent.getAction();
    if (ACTION_PLAY.equals(action)) {
      handlePlay(intent);
    } else if (ACTION_PAUSE.equals(action)) {
      pause();
    } else if (ACTION_STOP.equals(action)) {
      stop();
      // STOP ends the service as well; screens still bound keep it alive until they unbind, as
      // Android does for bound services.
      stopSelf();
    } else if (ACTION_PREVIOUS.equals(action)) {
      if (playlist != null && currentIndex != -1) {
        // previous() steps from the playlist's own index, so that index is first set to the track
        // actually playing.
        playlist.setCurrentIndex(currentIndex);
        // The skipped-to track starts at 0 even if a seek was stored for the track being prepared.
        seekOnPrepare = 0;
        playlist.previous();
        play(playlist.getCurrentIndex());
      }
    } else if (ACTION_NEXT.equals(action)) {
      if (playlist != null && currentIndex != -1) {
        playlist.setCurrentIndex(currentIndex);
        seekOnPrepare = 0;
        int next = playlist.next(Playlist.PlayTrigger.MANUAL);
        // Getting the same index back means there is no other track to go to; only under
        // ALL_TRACKS is it played again, so a one-track list under repeat-all restarts.
        if (next != currentIndex || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
          play(next);
        }
      }
    }
    // With START_NOT_STICKY, a service killed by the system is not restarted merely to receive a
    // null intent.
    return START_NOT_STICKY;
  }

  @Override
  public void onDestroy() {
    releasePlayer();
    endPendingPlay();
    unbindService(cacheConnection);
    // A newer instance that registered itself before this one was destroyed keeps its place.
    if (instance == this) {
      instance = null;
    }
    super.onDestroy();
  }

  // Screens' calls----------------------------------------------------------

  public Playlist getPlaylist() {
    return playlist;
  }

  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
  }

  public void setPlayWhenReady(boolean playWhenReady) {
    this.playWhenReady = playWhenReady;
  }

  public void setActive(boolean active) {
    this.active = active;
  }

  public int getPlayerType() {
    return playerType;
  }

  public String getPlayAction() {
    return ACTION_PLAY;
  }

  public String getPauseAction() {
    return ACTION_PAUSE;
  }

  public String getStopAction() {
    return ACTION_STOP;
  }

  public String getPrevAction() {
    return ACTION_PREVIOUS;
  }

  public String getNextAction() {
    return ACTION_NEXT;
  }

  public PlaybackState getState() {
    return state;
  }

  public boolean isPlaying() {
    return state == PlaybackState.Playing;
  }

  public boolean isPaused() {
    return state == PlaybackState.Paused;
  }

  public boolean isStopped() {
    return state == PlaybackState.Stopped;
  }

  /** A track is prepared: playing or paused. */
  public boolean isPrepared() {
    return state == PlaybackState.Playing || state == PlaybackState.Paused;
  }

  /** The current track comes over the network. */
  public boolean isStreaming() {
    return player != null && streaming;
  }

  /** The current track is read from the device: a cached copy, a file or an asset. */
  public boolean isPlayingLocal() {
    return player != null && !streaming;
  }

  /** In ms; -1 if no track is prepared. */
  public int getPosition() {
    // Returning -1 rather than 0 lets callers tell "no prepared track" from "at the start".
    return isPrepared() ? player.getCurrentPosition() : -1;
  }

  /** In ms; -1 if unknown. */
  public int getDuration() {
    return isPrepared() ? player.getDuration() : -1;
  }

  public AudioItem getCurrentItem() {
    return currentItem;
  }

  public String getNowPlayingText() {
    return nowPlayingText;
  }

  public Playlist.RepeatMode getRepeatMode() {
    return playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
  }

  public void setRepeatMode(Playlist.RepeatMode repeatMode) {
    if (playlist != null) {
      playlist.repeatMode = repeatMode;
    }
  }

  public Playlist.PlayOrder getPlayOrder() {
    return playlist != null ? playlist.playOrder : Playlist.PlayOrder.SEQUENTIAL;
  }

  /**
   * While preparing, the position is stored and applied by onPrepared; when stopped, the seek is
   * dropped without a broadcast.
   */
  public void seekTo(int position) {
    if (isPrepared()) {
      player.seekTo(position);
      broadcastPosition(position);
    } else if (state == PlaybackState.Preparing) {
      seekOnPrepare = position;
    }
  }

  // Playback---------------------------------------------------------------

  private void handlePlay(Intent intent) {
    // playerType changes only when the PLAY carries it, so a plain PLAY keeps the last screen's
    // type.
    if (intent.hasExtra(EXTRA_PLAYER_TYPE)) {
      playerType = intent.getIntExtra(EXTRA_PLAYER_TYPE, 0);
    }
    // A PLAY from a finished download names its playlist, which may first have to be loaded.
    String playlistId = intent.getStringExtra(EXTRA_PLAYLIST_ID);
    // A PLAY without a playlist id, or naming the playlist already set, skips loading.
    if (playlistId != null && (playlist == null || !playlistId.equals(playlist.id))) {
      loadPlaylistThenPlay(intent);
      return;
    }
    if (playlist == null) {
      return;
    }
    // Without a track index, the playlist's own current index is played.
    int index = intent.getIntExtra(EXTRA_TRACK_INDEX, playlist.getCurrentIndex());
    // Every PLAY ends in playback once prepared, undoing a pause sent during preparation.
    playWhenReady = true;
    // Resuming needs the same index holding the same uri; if the playlist changed under that
    // index, the track is prepared afresh from EXTRA_SEEK_TO.
    if (state == PlaybackState.Paused && index == currentIndex && currentItem.isSameAs(playlist.getItem(index))) {
      player.start();
      setState(PlaybackState.Playing);
    } else if (state != PlaybackState.Preparing || index != currentIndex) {
      // A PLAY for the index already preparing falls through both branches, so a repeated PLAY
      // does not restart preparation.
      seekOnPrepare = intent.getIntExtra(EXTRA_SEEK_TO, 0);
      play(index);
    }
  }

  private void loadPlaylistThenPlay(Intent intent) {
    PendingIntent loadIntent = intent.getParcelableExtra(EXTRA_PLAYLIST_LOAD_INTENT);
    // Without a way to load the playlist, the PLAY is dropped and the current playlist is left as
    // it is.
    if (loadIntent == null) {
      return;
    }
    // Only one PLAY waits at a time: a newer one replaces the older and unregisters its receiver.
    endPendingPlay();
    pendingPlay = intent;
    String prefix = intent.getStringExtra(EXTRA_PLAYLIST_MANAGER_PREFIX);
    if (prefix != null) {
      // The manager's actions are built from the prefix, so prefix "x." listens for
      // "x.broadcast.PLAYLIST_NOT_LOADED" and "x.broadcast.ERROR". With no prefix, failures
      // reported by broadcast go unseen and the PLAY waits until replaced or destroyed.
      IntentFilter filter = new IntentFilter(prefix + "broadcast.PLAYLIST_NOT_LOADED");
      filter.addAction(prefix + "broadcast.ERROR");
      filter.addCategory(Intent.CATEGORY_DEFAULT);
      managerReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent result) {
          playlistNotLoaded();
        }
      };
      localBroadcastManager.registerReceiver(managerReceiver, filter);
    }
    try {
      // Success does not come back here but through onPlaylistLoaded, posted to the main thread.
      loadIntent.send();
    } catch (PendingIntent.CanceledException e) {
      playlistNotLoaded();
    }
  }

  private void playlistNotLoaded() {
    if (pendingPlay != null) {
      // The error names the playlist by its title, falling back to its id.
      String title = pendingPlay.getStringExtra(EXTRA_TITLE);
      if (title == null) {
        title = pendingPlay.getStringExtra(EXTRA_PLAYLIST_ID);
      }
      endPendingPlay();
      broadcastError(getString(R.string.playback_playlist_not_loaded, title));
    }
  }

  /**
   * With nothing pending it only clears an already-null field, so every path may call it.
   */
  private void endPendingPlay() {
    pendingPlay = null;
    if (managerReceiver != null) {
      localBroadcastManager.unregisterReceiver(managerReceiver);
      managerReceiver = null;
    }
  }

  // Starts preparing the track at index; the player starts in onPrepared.
  private void play(int index) {
    // A null item leaves the current player and state untouched.
    AudioItem item = playlist != null ? playlist.getItem(index) : null;
    if (item == null) {
      return;
    }
    // Only one MediaPlayer lives at a time; the old one is released even when the same track is
    // replayed.
    releasePlayer();
    // Replaying the same index with the same uri, as repeat-one does, sends no TRACK_CHANGED; a
    // different uri at the same index does.
    boolean trackChanged = index != currentIndex || !item.isSameAs(currentItem);
    currentIndex = index;
    currentItem = item;
    playlist.setCurrentIndex(index);
    if (trackChanged) {
      Intent changed = new Intent(BROADCAST_TRACK_CHANGED);
      changed.putExtra(EXTRA_TRACK_INDEX, index);
      send(changed);
    }
    // The title is shown, or the uri when the title is null or empty.
    setNowPlayingText(item.title != null && item.title.length() > 0 ? item.title : item.uri);

    player = new MediaPlayer();
    player.setOnPreparedListener(this);
    player.setOnCompletionListener(this);
    player.setOnErrorListener(this);
    try {
      if (item.isAsset()) {
        String path = item.uri;
        // With folder "music" and uri "a.mp3" the asset "music/a.mp3" is opened; an empty or null
        // folder opens the uri as it is.
        if (playlist.folder != null && playlist.folder.length() > 0) {
          path = playlist.folder + "/" + path;
        }
        AssetFileDescriptor fd = getAssets().openFd(path);
        player.setDataSource(fd.getFileDescriptor(), fd.getStartOffset(), fd.getLength());
        fd.close();
        streaming = false;
      } else {
        String source = item.uri;
        // The cached copy is used only while active, with the cache service bound and holding that
        // uri; otherwise the uri itself is played, which may be a URL.
        if (active && cacheService != null && cacheService.hasCachedCopy(item.uri)) {
          source = cacheService.getFilePath(item.uri);
        }
        player.setDataSource(source);
        // A cached copy is a local path, so streaming is false for it even though the item is
        // REMOTE.
        streaming = source.startsWith("http://") || source.startsWith("https://");
      }
      // Preparing is set before prepareAsync, so a PLAY for this index arriving meanwhile is
      // recognised and ignored.
      setState(PlaybackState.Preparing);
      player.prepareAsync();
    } catch (IOException | RuntimeException e) {
      // A source that cannot be set, such as a missing asset or a bad path, is handled like a
      // playback error.
      Log.w(TAG, "Cannot play " + item.uri, e);
      trackFailed();
    }
  }

  private void pause() {
    // Only a playing track pauses; during Preparing, onPrepared is made to stop at Paused, and in
    // any other state nothing happens.
    if (state == PlaybackState.Playing) {
      player.pause();
      setState(PlaybackState.Paused);
      broadcastPosition(player.getCurrentPosition());
    } else if (state == PlaybackState.Preparing) {
      playWhenReady = false;
    }
  }

  private void stop() {
    // With no player, stop does nothing and sends no state broadcast.
    if (player != null) {
      if (isPrepared()) {
        // Only a prepared player has a position to report; a preparing one is released without
        // one.
        broadcastPosition(player.getCurrentPosition());
      }
      releasePlayer();
      setState(PlaybackState.Stopped);
    }
  }

  private void releasePlayer() {
    if (player != null) {
      player.release();
      player = null;
    }
  }

  @Override
  public void onPrepared(MediaPlayer mp) {
    // A track that prepares breaks a run of failures.
    errorCount = 0;
    // The seek is applied before start, so playback begins at the stored position.
    if (seekOnPrepare > 0) {
      mp.seekTo(seekOnPrepare);
      seekOnPrepare = 0;
    }
    if (playWhenReady) {
      mp.start();
      setState(PlaybackState.Playing);
    } else {
      setState(PlaybackState.Paused);
    }
  }

  @Override
  public void onCompletion(MediaPlayer mp) {
    // Repeat-one prepares the same index again from 0, and playWhenReady is still true, so it
    // plays.
    if (playlist != null && playlist.repeatMode == Playlist.RepeatMode.ONE_TRACK) {
      play(currentIndex);
      return;
    }
    if (playlist != null) {
      playlist.setCurrentIndex(currentIndex);
      // Completion steps the same way NEXT does, so the end of a list without repeat-all falls
      // through to stop.
      int next = playlist.next(Playlist.PlayTrigger.MANUAL);
      if (next != currentIndex || playlist.repeatMode == Playlist.RepeatMode.ALL_TRACKS) {
        play(next);
        return;
      }
    }
    // stop broadcasts the final position and then STOPPED.
    stop();
  }

  @Override
  public boolean onError(MediaPlayer mp, int what, int extra) {
    Log.w(TAG, "MediaPlayer error " + what + "/" + extra + " on " + currentItem.uri);
    trackFailed();
    // Returning true marks the error as handled, so MediaPlayer does not also call onCompletion.
    return true;
  }

  // Reports the failure, then moves on to the next track unless every track failed in a row.
  private void trackFailed() {
    String title = currentItem.title != null ? currentItem.title : currentItem.uri;
    releasePlayer();
    setState(PlaybackState.Stopped);
    broadcastError(getString(R.string.playback_unable_to_play, title));
    errorCount++;
    seekOnPrepare = 0;
    // errorCount counts failures in a row: with three tracks the first and second failures skip
    // ahead, and the third stops, so a list of unplayable tracks never loops.
    if (playlist != null && errorCount < playlist.size()) {
      playlist.setCurrentIndex(currentIndex);
      int next = playlist.next(Playlist.PlayTrigger.MANUAL);
      // If next() gives back the failed index, nothing more is tried, even under ALL_TRACKS.
      if (next != currentIndex) {
        play(next);
      }
    }
  }

  // Broadcasts-------------------------------------------------------------

  private void setState(PlaybackState newState) {
    state = newState;
    if (playlist != null) {
      // The playlist keeps a copy of the state, so code holding only the playlist can read it.
      playlist.playbackState = newState;
    }
    // The cache shows the current track's state, as the list screens' sync task sets it; Preparing leaves it.
    if (cacheService != null && currentItem.isCacheable() && newState != PlaybackState.Preparing) {
      // Paused maps to PAUSED and Stopped to STOPPED; Playing maps to STREAMING for a URL source
      // and to PLAYING for a local one, such as a cached copy.
      cacheService.setStatus(currentItem.uri, newState == PlaybackState.Paused ? CacheItem.CacheState.PAUSED
          : newState == PlaybackState.Stopped ? CacheItem.CacheState.STOPPED
          : streaming ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
    }
    Intent intent = new Intent(BROADCAST_STATE_CHANGED);
    intent.putExtra(EXTRA_STATE, newState.name());
    intent.putExtra(EXTRA_PLAYER_TYPE, playerType);
    // The item is sent with the state, so receivers know which track the state belongs to.
    intent.putExtra(EXTRA_CURRENT_ITEM, currentItem);
    send(intent);
  }

  private void setNowPlayingText(String text) {
    // A null text becomes "", so receivers never get a null extra.
    nowPlayingText = text != null ? text : "";
    Intent intent = new Intent(BROADCAST_NOW_PLAYING_TEXT_CHANGED);
    intent.putExtra(EXTRA_NOW_PLAYING_TEXT, nowPlayingText);
    send(intent);
  }

  private void broadcastPosition(int position) {
    Intent intent = new Intent(BROADCAST_POSITION_CHANGED);
    intent.putExtra(EXTRA_SEEK_POSITION, position);
    intent.putExtra(EXTRA_FILE, currentItem.uri);
    send(intent);
  }

  private void broadcastError(String message) {
    Intent intent = new Intent(BROADCAST_ERROR);
    intent.putExtra(EXTRA_ERROR_MESSAGE, message);
    send(intent);
  }

  private void send(Intent intent) {
    // Receivers match only if their filters list CATEGORY_DEFAULT.
    intent.addCategory(Intent.CATEGORY_DEFAULT);
    localBroadcastManager.sendBroadcast(intent);
  }
}
