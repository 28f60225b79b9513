/*
 * Shows one podcast episode from a shared playlist, with play, pause, seek, download and delete
 * controls, and keeps the screen in step with a bound playback service and a bound cache service.
 * onStart takes the playlist from Podcast18132_PlaylistManager, shows the chosen track, binds both
 * services and registers three local broadcast receivers. onStop asks the cache to save, unbinds
 * and unregisters them, so every service reference is null between a stop and the next connection
 * callback. User actions reach the services as direct calls or as intents, and results come back
 * as broadcasts that the receivers match by comparing their URI with getCurrentUrl(). trackIndex
 * is the episode on screen, while the playlist's current index and audioService.currentIndex are
 * what the player holds; most checks compare these, and every seek bar value and saved position is
 * in milliseconds.
 */
package com.mivorio.dev596215.app562397;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.PorterDuff;
import android.media.AudioManager;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;
import android.view.ContextMenu;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewStub;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Date;

/**
 * Detail screen for a single episode; most of the state below is only meaningful between onStart
 * and onStop, while the services and receivers are attached.
 */
public class Podcast18132_Episode
        extends MivorioActivity {

    /**
     * Shared by every instance and never changed in this class; it gates the download entries of
     * the context menu and the download, cancel and delete options items in onPrepareOptionsMenu.
     */
    private static boolean downloadsEnabled = true;
    /**
     * One helper shared by all instances, used only to answer isParentReachable with the
     * "material" key.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * Index of this podcast among the app's activities, used to build the analytics category in
     * showTrack; it stays -1 until onCreate looks it up by class name.
     */
    int podcastId = -1;
    /**
     * Playlist index of the episode on screen, with -1 meaning none yet. Only showTrack (after a
     * successful item lookup) and the restore in onCreate change it, and getCurrentUrl, the
     * receivers and both menus key off it.
     */
    private int trackIndex = -1;

    /**
     * When false, onCreateOptionsMenu removes the share item; nothing in this class sets it to
     * false.
     */
    private boolean showShare = true;

    /**
     * Created and registered in onStart and set back to null in onStop; the null checks in onStart
     * keep a receiver from being registered twice within one start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    private FileDownloaderReceiver fileDownloaderReceiver;
    private AudioCacheServiceReceiver audioCacheServiceReceiver;

    /**
     * Mode the play button and context id 15 pass to playItem; onStart overwrites it with the
     * user's preference on every start.
     */
    private PlayMode playerType = PlayMode.STREAM;

    // Used to keep track of whether the services are bound or being bound
    private boolean serviceBound;
    /**
     * Set when bindService is called and cleared only in onStop, so a second onStart before the
     * connection arrives does not issue another bind.
     */
    private boolean serviceBinding;
    /**
     * Same pair of flags for the cache service: bound once its connection callback runs, binding
     * from the bindService call until onStop.
     */
    private boolean cacheBound;
    private boolean cacheBinding;

    // Reference to audio services
    private AudioService audioService;
    /**
     * Both services come from the weak reference inside the binder in the connection callbacks,
     * and both are null before connection, after a disconnect and after onStop, so callers test
     * them before use.
     */
    private AudioCacheService audioCacheService;

    // Local broadcast manager
    private LocalBroadcastManager localBroadcastManager;

    // Playlist data
    private Playlist playlist;

    // Tells whether text display is on or off (used for blinking controller)
    private boolean blinkVisible;

    // Handler for delayed UI updates
    private final Handler handler = new Handler();

    // Color of the transport icons and texts
    private int iconColor = 0xDFFFFFFF;

    // Toolbar background color
    private int toolbarColor;

    // Reference to main menu items
    private MenuItem gotoCurrentTrackItem;
    /**
     * Options menu items captured in onCreateOptionsMenu; they are null until the menu is first
     * built, and the update helpers skip any item that is still null.
     */
    private MenuItem downloadItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;

    // View components
    private SeekBar seekBar;
    /**
     * View references looked up lazily by the helpers on first use. onStop clears only statusText
     * and seekBar, so those two are found again after a restart while the others keep their first
     * lookup.
     */
    private TextView currentTimeText;
    private TextView totalTimeText;
    private TextView statusText;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private View buttonsView;
    private ProgressBar downloadProgress;

    /**
     * Single listener instances reused each time updatePlayPauseButtons swaps the click handler of
     * the buttons container between play and pause.
     */
    private PlayClickListener playClickListener = new PlayClickListener();
    private PauseClickListener pauseClickListener = new PauseClickListener();

    /**
     * Runs when the audio service connects: refreshes the seek bar, reconciles this screen's
     * playlist with whatever the player already holds, then updates the menu and blink state.
     */
    private ServiceConnection audioConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder carries only a weak reference to the service; when it has been cleared
            // the method returns before serviceBound is set, so the screen keeps behaving as if
            // not bound.
            audioService = (AudioService) ((WeakBinder) service).referent.get();

            if (audioService == null) {
                return;
            }

            // serviceBinding is left true here as well; both flags are reset together only in
            // onStop.
            serviceBound = true;

            // Update seek bar first
            updateSeekBar();

            // Get playlist
            if (playlist != null) {
                // Check player's playlist
                Playlist listPlaying = audioService.getPlaylist();

                // Three cases follow. If the player holds the same playlist, the player's object
                // is adopted so the current index and playback state are shared with it. If it
                // holds a different non-empty list, ours replaces it only when that list is not
                // preparing, playing or paused. If it holds nothing, ours is handed over. Example:
                // another podcast paused on the player keeps its list, and this page only shows
                // its own saved progress.
                if (listPlaying != null && listPlaying.size() != 0) {
                    // Something is on the player, make sure it is the same
                    if (playlist.isSamePlaylist(listPlaying)) {
                        // This is our playlist, so set playlist to use it
                        playlist = listPlaying;
                    } else {
                        if (listPlaying.playbackState != AudioService.PlaybackState.Preparing
                                && listPlaying.playbackState != AudioService.PlaybackState.Playing
                                && listPlaying.playbackState != AudioService.PlaybackState.Paused) {
                            // Not playing anything, so ok to replace
                            audioService.setPlaylist(playlist);
                            // Player type 2 is the value this screen uses throughout: it is sent
                            // in every play intent, checked in the STATE_CHANGED receiver and
                            // required when adopting a playlist below.
                            audioService.playerType = 2;
                        }
                    }
                } else {
                    // Player is empty, so use playlist passed in (which came from playlist manager)
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }

                // Update options menu
                supportInvalidateOptionsMenu();

                // The time text starts blinking only when the player is paused on exactly the
                // shown track: the playlist's current index must equal trackIndex and its current
                // item must match the service's current item.
                if (audioService != null) {
                    AudioItem currentItem;
                    if (playlist.getCurrentIndex() == trackIndex
                            && audioService.state == AudioService.PlaybackState.Paused) {
                        currentItem = playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(audioService.getCurrentItem())) {
                            startBlinking();
                        }
                    }
                }
            } else {
                // No playlist passed in, so maybe previous instance created playlist and put on player
                Playlist listPlaying = audioService.getPlaylist();

                // Adopt the player's playlist if it was started from this page
                if (listPlaying != null && listPlaying.size() > 0) {
                    // Without a playlist of its own, the screen adopts the player's list only if
                    // it was played under player type 2 and its owner matches this class, either
                    // by full class name or by the class name containing ownerName; the player's
                    // current track is then shown.
                    if (audioService.getPlayerType() == 2) {
                        String className = Podcast18132_Episode.this.getClass().getName();
                        if (className.equals(listPlaying.ownerClassName)
                                || className.contains(listPlaying.ownerName)) {
                            playlist = listPlaying;
                            showTrack(playlist.getCurrentIndex());
                        }
                    }
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the local references are cleared; serviceBinding stays as it was, so onStart
            // will not bind again until onStop resets both flags.
            serviceBound = false;
            audioService = null;
        }
    };

    /**
     * Runs when the cache service connects: points it at its data files, then shows the shown
     * track's cache status, saved position and download menu items.
     */
    private ServiceConnection cacheConnection = new ServiceConnection() {

        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
            // Unlike the audio connection, cacheBound is set even when the weak reference is
            // empty, but everything after it needs a live service.
            cacheBound = true;

            if (audioCacheService != null) {
                // The cache service is pointed at these two data files by name; the LOADED branch
                // of the cache receiver reacts to either name, and onStart repeats the same two
                // calls when the service is already bound.
                audioCacheService.switchTo("audio_cache.dat");
                audioCacheService.ensureLoaded("Podcast18132_cache.dat");

                if (playlist != null) {
                    AudioItem item = playlist.getItem(trackIndex);

                    if (item != null) {
                        refreshCacheStatus(item.uri);
                        // Saved progress is restored only when the player is not holding this
                        // exact track; when it is, updateSeekBar with the live service position
                        // owns the seek bar instead.
                        if (audioService == null
                                || !playlist.isSamePlaylist(audioService.getPlaylist())
                                || audioService.currentIndex != trackIndex) {
                            // Either no audio service yet or it's not playing the current track -
                            // restore progress in case we're not playing a track
                            restoreSavedProgress(item.uri);
                        }
                    }

                    updateDownloadMenuItems();
                }
            }
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            audioCacheService = null;
        }
    };

    /**
     * Runnable the controller runs to toggle the current-time text: each call flips blinkVisible,
     * so successive calls alternate visible and invisible. It does nothing until currentTimeText
     * has been looked up.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {

        @Override
        public void run() {
            if (currentTimeText != null) {
                currentTimeText.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    /**
     * Polls the service once a second while it plays. The seek bar and time move only when the
     * player holds this playlist at the shown track, and the runnable reposts itself after 1000 ms
     * only while isPlaying() is true, so a pause or stop ends the loop until updateSeekBar posts
     * it again.
     */
    private Runnable progressUpdater = new Runnable() {

        @Override
        public void run() {
            if (seekBar != null && audioService != null) {
                if (audioService.isPlaying() || audioService.isPaused()) {
                    // Audio is playing or paused on the audio service
                    boolean isOnPlaylist = isPlayerOnPlaylist();
                    boolean isCurrentTrack = isOnPlaylist && audioService.currentIndex == trackIndex;
                    if (isCurrentTrack) {
                        // The track that's playing is the track on this page
                        int currentPos = audioService.getPosition();
                        // A position of 0 or less, such as a track not started yet, shows 0:00
                        // instead of a formatted value.
                        if (currentPos > 0) {
                            seekBar.setProgress(currentPos);
                            showCurrentTime(FormatUtils.formatDurationMillis(currentPos));
                        } else {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        // Only call again if still playing
                        seekBar.postDelayed(progressUpdater, 1000);
                    }
                }
            }
        }
    };

    /**
     * Play handler for the buttons: plays the shown track in the preferred mode and logs a Play
     * analytics event under the Podcast Episode category.
     */
    private final class PlayClickListener
            implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            playItem(playerType);
            getActivityTitleForAnalytics();
            Analytics.logEvent("Podcast Episode",
                    "Play",
                    "Podcast18132"
            );
        }
    }

    /**
     * Pause handler; pausePlayback does nothing unless the player is on this playlist at the shown
     * track.
     */
    private final class PauseClickListener
            implements View.OnClickListener {

        @Override
        public final void onClick(View v) {
            pausePlayback();
        }
    }

    // Receives broadcast messages from the audio service
    public class AudioServiceReceiver
            extends BroadcastReceiver {

        /**
         * Dispatches on the action. State changes for this track update buttons, blinking and
         * status text; position updates move the seek bar and save the position; track changes
         * redraw the page; errors show the error status.
         */
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action)) {
                // STATE must hold an exact PlaybackState constant name, because valueOf below
                // throws for a null or unknown name.
                String stateString = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                AudioItem item = intent.getParcelableExtra("com.mivorio.dev596215.app562397.extra.CURRENT_ITEM");

                // The broadcast counts as this page's track only if the player type is 2, the
                // playlist's current index is the shown track and the broadcast item matches that
                // current item. Any other state change means something else is playing, and the
                // else branch resets the seek bar, buttons and blinking.
                if (playerType == 2
                        && playlist != null
                        && item != null
                        && playlist.getCurrentIndex() == trackIndex
                        && item.isSameAs(playlist.getCurrentItem())) {
                    // The player's state changed for this page's track
                    AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateString);

                    // The pause button shows only for Playing; Paused, Stopped and Preparing all
                    // show play.
                    updatePlayPauseButtons(state == AudioService.PlaybackState.Playing);

                    CacheItem.CacheState savedStatus;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        // A cache status other than NONE wins over the fallback, so a downloaded
                        // episode that starts playing shows the cache's status rather than
                        // Playing; see resolveCacheState.
                        savedStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                        updateStatusText(savedStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        savedStatus = CacheItem.CacheState.PAUSED;
                        updateStatusText(savedStatus);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        // Stopped returns the bar and time to zero; the saved position in the
                        // cache is not touched here.
                        resetSeekBar();
                        stopBlinking();
                        savedStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                        updateStatusText(savedStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        // Buffering text appears only for cacheable items without a cached copy,
                        // and the early return skips the goto-track refresh below.
                        stopBlinking();

                        if (playlist != null) {
                            item = playlist.getItem(trackIndex);
                            if (item != null) {
                                if (item.isCacheable()) {
                                    // Check if it's cached yet
                                    boolean hasCachedCopy = audioCacheService != null
                                            && audioCacheService.hasCachedCopy(item.uri);

                                    if (!hasCachedCopy) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }

                        return;
                    }

                    // Of the handled states, only Playing refreshes the goto-track menu item.
                    if (state == AudioService.PlaybackState.Playing) {
                        updateGotoTrackItem();
                    }
                } else {
                    // It's playing somewhere else
                    resetSeekBar();
                    updatePlayPauseButtons(false);
                    stopBlinking();
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action)) {
                // Positions are matched by the file URI rather than by index, so updates for
                // another episode are ignored. Each matching update is also stored in the cache
                // service, so the spot is kept after leaving the page.
                String filename = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");

                if (isCurrentFile(filename)) {
                    int position = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null) {
                        seekBar.setProgress(position);
                        showCurrentTime(FormatUtils.formatDurationMillis(position));
                    }

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(filename, position);
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Nothing to update
            } else if ("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action)) {
                int newTrackIndex = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", -1);
                // A different index redraws the page for the track the player moved to, so the
                // screen follows the player through the playlist.
                if (newTrackIndex != trackIndex) {
                    showTrack(newTrackIndex);
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action)) {
                // The error status is shown only while the audio service is bound.
                if (audioService != null) {
                    updateStatusText(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    // Class for receiving broadcast messages from the audio cache service
    public class AudioCacheServiceReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED".equals(action)) {
                String fileLoaded = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILENAME");
                // LOADED matters only for the two data files opened in the cache connection; a
                // load of any other file is ignored.
                if (fileLoaded != null && (fileLoaded.equals("audio_cache.dat") || fileLoaded.equals("Podcast18132_cache.dat"))) {
                    updateDownloadMenuItems();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                // DOWNLOADED and ALREADY_IN_CACHE are handled alike: the progress bar hides, the
                // menu switches to Delete and the status reads Downloaded.
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");

                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                        updateStatusText(CacheItem.CacheState.DOWNLOADED);
                        if (fromUri != null) {
                            // Update progress because this might have been streaming
                            if (audioCacheService != null && playlist != null) {
                                // -1 means no audio service is bound or it plays another episode. In
                                // that case only the status is saved, and the stored playback
                                // position is left unchanged.
                                int streamPosition = -1;

                                // The service's live position is saved only when it is on this
                                // same URI. Example: streaming this episode at 125000 ms stores
                                // 125000 together with DOWNLOADED; otherwise only the status is
                                // written.
                                if (audioService != null && fromUri.equals(audioService.getCurrentItem().uri)) {
                                    streamPosition = audioService.getPosition();
                                }

                                if (streamPosition != -1) {
                                    audioCacheService.setProgressWithStatus(fromUri,
                                            streamPosition,
                                            CacheItem.CacheState.DOWNLOADED);
                                } else {
                                    audioCacheService.setStatus(fromUri, CacheItem.CacheState.DOWNLOADED);
                                }
                            }
                        }
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // Deleted is shown first; 4500 ms later the runnable replaces it with
                        // Playing, Paused or the cache's own status and refreshes the menu items.
                        showStatus(context.getString(R.string.status_deleted));

                        if (handler != null) {
                            handler.postDelayed(new Runnable() {

                                @Override
                                public void run() {
                                    // State is read again when the runnable runs, since playback
                                    // or the service bindings may have changed during the delay.
                                    if (audioService != null) {
                                        if (audioService.isPlaying()) {
                                            updateStatusText(CacheItem.CacheState.PLAYING);
                                        } else if (audioService.isPaused()) {
                                            updateStatusText(CacheItem.CacheState.PAUSED);
                                        } else {
                                            if (audioCacheService != null) {
                                                updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                            }
                                        }
                                    } else {
                                        if (audioCacheService != null) {
                                            updateStatusText(audioCacheService.getStatus(getCurrentUrl()));
                                        }
                                    }
                                    updateDownloadMenuItems();
                                }
                            }, 4500);
                        }

                        // The toast is shown at once, independent of the delayed status restore.
                        Toast.makeText(Podcast18132_Episode.this,
                                context.getString(R.string.downloaded_file_deleted),
                                Toast.LENGTH_LONG
                        ).show();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        // A non-empty message is shown through the error_message format string; a
                        // missing or empty one falls back to the generic ERROR label.
                        String message = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatus(context.getString(R.string.error_message,
                                    message
                            ));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE names its URI in the FILE extra rather than FROM_URI. The status
                // string is turned back into a CacheState by name, and valueOf throws for a name
                // that is not a constant.
                String filename = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");

                if (filename != null && filename.length() > 0) {
                    if (filename.equals(getCurrentUrl())) {
                        String statusString = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATUS");
                        if (statusString != null) {
                            CacheItem.CacheState status = CacheItem.CacheState.valueOf(statusString);
                            updateStatusText(status);
                            updateDownloadMenuItems();
                        }
                    }
                }
            }
        }
    }

    // Receives broadcasts from the file downloader
    public class FileDownloaderReceiver
            extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        long bytesLoaded = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.PROGRESS_BYTES", 0);
                        long bytesTotal = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.TOTAL_BYTES", 0);
                        String statusText;
                        // With a known total the text reads loaded of total and the bar is sized
                        // in those byte units; e.g. 500 of 1000 keeps the bar visible and 1000 of
                        // 1000 hides it. A total of 0 or less means the size is unknown, so only
                        // the loaded amount is shown and the bar is left as it was.
                        if (bytesTotal > 0) {
                            statusText = FormatUtils.formatSizeWithTotal(context,
                                    bytesLoaded,
                                    bytesTotal,
                                    context.getString(R.string.downloading_x_of_y_bytesize)
                            );

                            showStatus(statusText);

                            // ProgressBar takes int values, so both byte counts go through
                            // FormatUtils.toInt before being applied.
                            int loadedInt = FormatUtils.toInt(bytesLoaded), totalInt = FormatUtils.toInt(bytesTotal);
                            if (downloadProgress == null) {
                                downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
                            }

                            if (downloadProgress != null) {
                                downloadProgress.setMax(totalInt);
                                downloadProgress.setProgress(loadedInt);
                                downloadProgress.setVisibility(loadedInt < totalInt ? View.VISIBLE : View.GONE);
                            }
                        } else {
                            statusText = FormatUtils.formatSize(context,
                                    bytesLoaded,
                                    context.getString(R.string.downloading_x_bytesize)
                            );
                            showStatus(statusText);
                        }

                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        updateStatusText(CacheItem.CacheState.CANCELLED);
                        // Cancelled and failed downloads both hide the bar and refresh the menu so
                        // Download can be offered again.
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0) {
                    if (fromUri.equals(getCurrentUrl())) {
                        String message = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                        if (message != null && message.length() > 0) {
                            showStatus(context.getString(R.string.error_message,
                                    message
                            ));
                        } else {
                            updateStatusText(CacheItem.CacheState.ERROR);
                        }
                        hideDownloadProgress();
                        updateDownloadMenuItems();
                    }
                }
            }
        }
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // Whether the Up navigation target is reachable is answered by the shared helper under the
        // "material" key.
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Class names of the screens this one can treat as parents, read from a string-array
        // resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast18132_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    /**
     * Lazy lookup; callers test the result and then use the seekBar field directly.
     */
    private SeekBar getSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(R.id.seekbar);
        }

        return seekBar;
    }

    /**
     * Prefers the cache service's recorded status for the URL and falls back to currentState only
     * when that status is NONE or no cache service is bound. Example: a PLAYING fallback with a
     * cache status of DOWNLOADED returns DOWNLOADED, and with NONE returns PLAYING.
     */
    private CacheItem.CacheState resolveCacheState(String url, CacheItem.CacheState currentState) {
        CacheItem.CacheState dataVal = CacheItem.CacheState.NONE;
        if (audioCacheService != null) {
            dataVal = audioCacheService.getStatus(url);
        }
        return dataVal != CacheItem.CacheState.NONE ? dataVal : currentState;
    }

    // A color of -1 means the color is taken from the toolbar theme
    private void applyColor(int iconColor) {
        // When the toolbar theme attribute does not resolve, the theme id is 0 and iconColor keeps
        // its previous value, starting with the field's default.
        if (iconColor == -1) {
            int theme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (theme != 0) {
                this.iconColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, theme));
            }
        } else {
            this.iconColor = iconColor;
        }

        // SRC_IN keeps each icon's shape and replaces its colour, so play and pause take on the
        // same colour as the time, status, track and date texts set below.
        ImageView imageView = (ImageView) findViewById(R.id.play);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }
        imageView = (ImageView) findViewById(R.id.pause);
        if (imageView != null) {
            imageView.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
        }

        TextView textView = (TextView) findViewById(R.id.time_current);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView) findViewById(R.id.status_text);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }

        textView = (TextView) findViewById(R.id.time_total);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.track_text);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
        textView = (TextView) findViewById(R.id.date_text);
        if (textView != null) {
            textView.setTextColor(this.iconColor);
        }
    }

    // We need to check if the audio service is bound - if not then we need to start / bind it here
    private void startAndBindService(Intent intent) {
        // startService runs every time so the PLAY intent and its extras reach the service even
        // when already bound; binding only adds the connection. When already bound, the seek bar
        // is refreshed here, as the connection callback would otherwise do.
        this.startService(intent);
        if (!serviceBound) {
            serviceBinding = true;
            this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Adds the item only if its id is not on the menu yet, so calling it twice for the same id
     * leaves a single entry.
     */
    private static void addMenuItem(ContextMenu menu, int id, int titleId) {
        if (menu.findItem(id) == null) {
            // Item not there yet - add it
            menu.add(Menu.NONE, id, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the text, while every other state shows the label from getLabel;
     * nothing happens when the layout has no status view.
     */
    private void updateStatusText(CacheItem.CacheState status) {
        // Update status text
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            if (status != CacheItem.CacheState.STOPPED && status != CacheItem.CacheState.READY) {
                statusText.setText(status.getLabel(this));
            } else {
                statusText.setText("");
            }
        }
    }

    /**
     * Starts the shown track by one of three routes: local files and assets play directly;
     * cacheable remote episodes play from the cache, or stream when playMode is STREAM; otherwise
     * a download is queued with an autoplay intent. Nothing happens without a playlist that has a
     * valid trackIndex, and items that are neither local nor cacheable remote episodes match no
     * route.
     */
    private void playItem(PlayMode playMode) {
        CacheItem.CacheState savedStatus;

        if (playlist != null && playlist.isValidIndex(trackIndex)) {
            if (audioService != null) {
                // The player gets this playlist and is made active before the intent is sent, so
                // the TRACK_INDEX extra refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
                audioService.setActive(true);
            }

            // Play the currently selected track
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                if (item.isLocalFile() || item.isAsset()) {
                    // Create Play intent
                    Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY",
                            null,
                            getApplicationContext(),
                            AudioService.class
                    );
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);

                    // The start position is the seek bar value in ms, e.g. a bar at 60000 starts
                    // one minute in; it is also stored as the item's progress.
                    int seekTo = getSeekProgress();
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);

                    if (audioCacheService != null) {
                        audioCacheService.setProgress(item.uri, seekTo);
                    }

                    savedStatus = CacheItem.CacheState.PLAYING;

                    updateStatusText(savedStatus);
                    startAndBindService(playIntent);
                } else if (!item.type.isLiveStream() && item.isCacheable()) {
                    // We have a remote file, so see if it is in the cache
                    if (audioCacheService == null) {
                        // Report error
                        Toast.makeText(Podcast18132_Episode.this,
                                R.string.error_unable_to_access_cache,
                                Toast.LENGTH_LONG
                        ).show();
                        return;
                    }

                    // Remote items cannot be checked or played without the cache service, which is
                    // why the branch above returns with a toast. A cached copy plays through the
                    // same PLAY intent.
                    if (audioCacheService.hasCachedCopy(item.uri)) {
                        // Already in cache
                        // Create Play intent
                        Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY",
                                null,
                                getApplicationContext(),
                                AudioService.class
                        );
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);

                        int seekTo = getSeekProgress();
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
                        audioCacheService.setProgress(item.uri, seekTo);
                        // The status reads STREAMING only if the service is already streaming this
                        // same file; otherwise PLAYING.
                        if (audioService != null
                                && isCurrentFile(audioService.getCurrentItem().uri)
                                && audioService.isStreaming()) {
                            savedStatus = CacheItem.CacheState.STREAMING;
                        } else {
                            savedStatus = CacheItem.CacheState.PLAYING;
                        }

                        updateStatusText(savedStatus);
                        startAndBindService(playIntent);
                    } else {
                        // Streaming or downloading?
                        if (playMode == PlayMode.STREAM) {
                            // Create Play intent
                            Intent seekIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY",
                                    null,
                                    getApplicationContext(),
                                    AudioService.class
                            );
                            seekIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
                            seekIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);

                            int seekTo = getSeekProgress();
                            seekIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
                            audioCacheService.setProgress(item.uri, seekTo);
                            // Mirror of the cached case: STREAMING unless the service is already
                            // playing a local copy of this same file.
                            if (audioService != null
                                    && isCurrentFile(audioService.getCurrentItem().uri)
                                    && audioService.isPlayingLocal()) {
                                savedStatus = CacheItem.CacheState.PLAYING;
                            } else {
                                savedStatus = CacheItem.CacheState.STREAMING;
                            }

                            updateStatusText(savedStatus);
                            startAndBindService(seekIntent);
                        } else {
                            // Play and then download
                            // Check if it can be downloaded
                            if (canDownload(item.uri)) {
                                // Yes - tell cache service to download
                                String filename = item.uri;
                                // The current seek position is stored before queueing; the
                                // PendingIntent from Podcast18132.createPlayPendingIntent gets a
                                // fresh request code from RequestCodes.next(), so the system does
                                // not treat it as the same PendingIntent as an earlier one.
                                if (filename != null && filename.length() > 0) {
                                    // Make sure we have access to external storage
                                    if (StorageUtils.isStorageAvailable()) {
                                        audioCacheService.setProgress(item.uri, getSeekProgress());
                                        PendingIntent autoplayIntent = Podcast18132.createPlayPendingIntent(this,
                                                playlist, trackIndex, item.title, RequestCodes.next());
                                        boolean success = audioCacheService.queueDownload(filename, false, true, autoplayIntent);
                                        // A false result means the download could not be queued,
                                        // and the user gets a toast; missing external storage gets
                                        // its own toast.
                                        if (!success) {
                                            Toast.makeText(Podcast18132_Episode.this,
                                                    R.string.error_unable_to_start_download,
                                                    Toast.LENGTH_LONG
                                            ).show();
                                        }
                                    } else {
                                        Toast.makeText(Podcast18132_Episode.this,
                                                R.string.error_external_storage_not_available,
                                                Toast.LENGTH_LONG
                                        ).show();
                                    }
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    // Used to update play and pause buttons
    private void updatePlayPauseButtons(boolean isPlaying) {
        // Exactly one of play and pause is visible, and the container's click handler matches it:
        // while playing, pause shows and tapping the container pauses; otherwise play shows and
        // tapping plays.
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }

        if (buttonsView != null) {
            buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
        }
        if (playButton != null) {
            playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
        }
        if (pauseButton != null) {
            pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * False when no cache service is bound; otherwise true unless the URL is already QUEUED,
     * DOWNLOADING, DOWNLOADED or PLAYING, so a second download is not offered for the same
     * episode.
     */
    private boolean canDownload(String url) {
        boolean canDownload = false;

        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(url);
            canDownload = status != CacheItem.CacheState.QUEUED
                    && status != CacheItem.CacheState.DOWNLOADING
                    && status != CacheItem.CacheState.DOWNLOADED
                    && status != CacheItem.CacheState.PLAYING;
        }

        return canDownload;
    }

    // Update ui with track details at a specified index
    private void showTrack(int newTrackIndex) {
        // trackIndex and the views change only when getItem returns an item, so a null result
        // leaves the previous track on screen untouched.
        if (playlist != null) {
            AudioItem item = playlist.getItem(newTrackIndex);
            if (item != null) {
                trackIndex = newTrackIndex;

                String title = item.title, description = item.description;
                String date = "";

                // Parse date
                if (item.pubDate != null && item.pubDate.length() > 0) {
                    // A parsed date is shown as a span relative to now with minute resolution and
                    // abbreviated units; a pubDate the parser rejects is shown as given.
                    Date d = DateParser.parse(item.pubDate);
                    Date now = new Date();

                    if (d != null) {
                        date = DateUtils.getRelativeTimeSpanString(d.getTime(),
                                now.getTime(),
                                DateUtils.MINUTE_IN_MILLIS,
                                DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        date = item.pubDate;
                    }
                }

                // Show title
                TextView titleText = (TextView) findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(title);
                }

                // Show track number
                String trackText = null;
                TextView textView = (TextView) findViewById(R.id.track_text);

                if (trackIndex != -1 && playlist != null) {
                    // The track number is 1-based: index 0 in a 12-item playlist passes 1 and 12
                    // to the x_of_y string.
                    trackText = getString(R.string.x_of_y,
                            trackIndex + 1,
                            playlist.size()
                    );
                }

                if (trackText != null) {
                    if (textView != null) {
                        textView.setText(trackText);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show date
                textView = (TextView) findViewById(R.id.date_text);
                if (date != null && date.length() > 0) {
                    if (textView != null) {
                        textView.setText(date);
                        textView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                }

                // Show description
                textView = (TextView) findViewById(R.id.description_text);
                if (textView != null) {
                    textView.setText(description != null ? description : getString(R.string.no_description));
                }

                // Show artist
                textView = (TextView) findViewById(R.id.artist_heading);
                View lineView = findViewById(R.id.artist_line);

                TextView artistText = (TextView) findViewById(R.id.artist_text);
                String artistString = "";

                if (artistString.length() > 0) {
                    if (textView != null) {
                        textView.setVisibility(View.VISIBLE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(artistString);
                        artistText.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                    if (lineView != null) {
                        lineView.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }

                // Status comes from the cache first and is overwritten below by the playback state
                // when the audio service is bound, so a playing or paused track shows that
                // instead.
                refreshCacheStatus(item.uri);
                boolean isDownloading = false;
                String filename = item.uri;
                CacheItem.CacheState status = CacheItem.CacheState.NONE;

                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(filename);
                }

                // The download bar stays only while this item is DOWNLOADING; any other status
                // hides it, for example after moving from a downloading episode to another one.
                isDownloading = status == CacheItem.CacheState.DOWNLOADING;

                if (!isDownloading) {
                    hideDownloadProgress();
                }

                restoreSavedProgress(item.uri);
                // item.duration is in seconds while the bar counts milliseconds, so a 90 s episode
                // gets a max of 90000.
                if (item.duration > 0) {
                    // Total time
                    showTotalTime(FormatUtils.formatDuration(item.duration));
                    if (getSeekBar() != null) {
                        seekBar.setMax(item.duration * 1000);
                    }
                }

                updateGotoTrackItem();
                updateDownloadMenuItems();

                // Set the state based on what's playing
                if (audioService != null) {
                    updatePlayPauseButtons(audioService.isPlaying());

                    // Same per-state handling as the STATE_CHANGED receiver, applied once when the
                    // page shows a track.
                    AudioService.PlaybackState state = audioService.getState();
                    CacheItem.CacheState savedStatus;
                    if (state == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlinking();
                        savedStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.PLAYING);
                        updateStatusText(savedStatus);
                    } else if (state == AudioService.PlaybackState.Paused) {
                        startBlinking();
                        savedStatus = CacheItem.CacheState.PAUSED;
                        updateStatusText(savedStatus);
                    } else if (state == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlinking();
                        savedStatus = resolveCacheState(getCurrentUrl(), CacheItem.CacheState.STOPPED);
                        updateStatusText(savedStatus);
                    } else if (state == AudioService.PlaybackState.Preparing) {
                        stopBlinking();

                        if (playlist != null) {
                            item = playlist.getItem(this.trackIndex);
                            if (item != null) {
                                if (item.isCacheable()) {
                                    // Streaming
                                    // Check if it's cached yet
                                    boolean hasCachedCopy = audioCacheService != null
                                            && audioCacheService.hasCachedCopy(item.uri);

                                    if (!hasCachedCopy) {
                                        showStatus(getString(R.string.buffering));
                                    }
                                }
                            }
                        }
                    }
                }

                // Analytics
                getActivityTitleForAnalytics();
                // The analytics category carries the podcast's activity label in parentheses, and
                // the episode title is the event label.
                String category = "Podcast (" + AppUtils.getActivityLabel(this, podcastId) + ")";
                String action = "Show Track";
                String label = title;

                Analytics.logEvent(category, action, label);
            }
        }
    }

    /**
     * True when both are present and isSamePlaylist matches the service's playlist; it says
     * nothing about which track the player is on.
     */
    private boolean isPlayerOnPlaylist() {
        boolean isOnPlaylist = false;
        if (audioService != null && playlist != null) {
            isOnPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
        }

        return isOnPlaylist;
    }

    /**
     * True for QUEUED or DOWNLOADING, and false when no cache service is bound; the context menu
     * uses it to offer Cancel download.
     */
    private boolean isQueuedOrDownloading(String filename) {
        boolean isQueued = false;
        if (audioCacheService != null) {
            CacheItem.CacheState status = audioCacheService.getStatus(filename);
            isQueued = status == CacheItem.CacheState.QUEUED
                    || status == CacheItem.CacheState.DOWNLOADING;
        }
        return isQueued;
    }

    /**
     * Stricter than isPlayerOnPlaylist: the player's current index must also be the shown track.
     */
    private boolean isCurrentTrackActive() {
        return audioService != null
                && this.playlist != null
                && this.playlist.isSamePlaylist(audioService.getPlaylist())
                && audioService.currentIndex == this.trackIndex;
    }

    /**
     * Null and empty names are rejected before the comparison with getCurrentUrl.
     */
    private boolean isCurrentFile(String filename) {
        return filename != null && filename.length() > 0 && filename.equals(getCurrentUrl());
    }

    /**
     * Acts only when the player is on this playlist at the shown track: the URL is marked PAUSED
     * in the cache before the PAUSE intent is sent. In any other case nothing is sent, so another
     * episode keeps playing.
     */
    private void pausePlayback() {
        if (audioService != null && playlist != null) {
            boolean isCurrentTrack = playlist.isSamePlaylist(audioService.getPlaylist())
                    && audioService.currentIndex == trackIndex;

            if (isCurrentTrack) {
                if (audioCacheService != null) {
                    audioCacheService.setStatus(getCurrentUrl(), CacheItem.CacheState.PAUSED);
                }

                Intent pauseIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PAUSE",
                        null,
                        getApplicationContext(),
                        AudioService.class
                );
                startService(pauseIntent);
            }
        }
    }

    /**
     * Returns 0 when the seek bar is missing, so playback then starts from the beginning.
     */
    private int getSeekProgress() {
        int seekTo = 0;
        if (this.getSeekBar() != null) {
            seekTo = seekBar.getProgress();
        }

        return seekTo;
    }

    private void refreshCacheStatus(String url) {
        if (audioCacheService != null) {
            updateStatusText(audioCacheService.getStatus(url));
        }
    }

    private void showStatus(String statusString) {
        if (statusText == null) {
            statusText = (TextView) findViewById(R.id.status_text);
        }

        if (statusText != null) {
            statusText.setText(statusString);
        }
    }

    /**
     * URI of the shown item, or an empty string when there is no playlist or item; the receivers
     * and cache calls compare and key on this value.
     */
    private String getCurrentUrl() {
        String url = "";

        if (playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);

            if (item != null) {
                url = item.uri;
            }
        }

        return url;
    }

    /**
     * Only positive saved positions are applied, so a saved 0 leaves the bar where it was.
     */
    private void restoreSavedProgress(String url) {
        if (audioCacheService != null) {
            int savedProgress = audioCacheService.getProgress(url);

            if (savedProgress > 0) {
                if (getSeekBar() != null) {
                    seekBar.setProgress(savedProgress);
                    showCurrentTime(FormatUtils.formatDurationMillis(savedProgress));
                }
            }
        }
    }

    private void hideDownloadProgress() {
        if (downloadProgress == null) {
            downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }

        if (downloadProgress != null) {
            downloadProgress.setVisibility(View.GONE);
        }
    }

    private void showTotalTime(String totalTimeString) {
        if (totalTimeText == null) {
            totalTimeText = (TextView) findViewById(R.id.time_total);
        }

        if (totalTimeText != null) {
            totalTimeText.setText(totalTimeString);
        }
    }

    /**
     * Visible when the bound player holds this playlist and its current index is another track,
     * e.g. the player is on index 3 while the page shows 5. The menu is invalidated only when the
     * visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (gotoCurrentTrackItem != null) {
            boolean isGotoTrackVisible = gotoCurrentTrackItem.isVisible();
            boolean shouldBeVisible = audioService != null
                    && trackIndex != -1
                    && isPlayerOnPlaylist()
                    && (playlist == null || playlist.getCurrentIndex() != trackIndex);

            if (isGotoTrackVisible != shouldBeVisible) {
                gotoCurrentTrackItem.setVisible(shouldBeVisible);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void showCurrentTime(String currentTimeString) {
        if (currentTimeText == null) {
            currentTimeText = (TextView) findViewById(R.id.time_current);
        }

        if (currentTimeText != null) {
            currentTimeText.setText(currentTimeString);
        }
    }

    /**
     * Download shows for a cacheable, not yet cached item that canDownload allows; Cancel for such
     * an item while DOWNLOADING; Delete whenever a cached copy exists. Without the cache service
     * or a playlist all three are hidden. The menu is rebuilt once at the end, and only if some
     * item changed.
     */
    private void updateDownloadMenuItems() {
        boolean shouldUpdateMenu = false;
        boolean isDownloadable = false, shouldBeVisible = false, isVisible = false;
        if (audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();

            AudioItem item = playlist.getItem(trackIndex);
            isDownloadable = item != null && item.isCacheable() && !audioCacheService.hasCachedCopy(url);

            // Check download item
            if (downloadItem != null) {
                isVisible = downloadItem.isVisible();
                shouldBeVisible = isDownloadable && canDownload(url);
                if (isVisible != shouldBeVisible) {
                    downloadItem.setVisible(shouldBeVisible);
                    shouldUpdateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                isVisible = cancelDownloadItem.isVisible();
                boolean isDownloading = audioCacheService != null
                        && audioCacheService.getStatus(url) == CacheItem.CacheState.DOWNLOADING;

                shouldBeVisible = isDownloadable && isDownloading;
                if (isVisible != shouldBeVisible) {
                    cancelDownloadItem.setVisible(shouldBeVisible);
                    shouldUpdateMenu = true;
                }
            }

            if (deleteItem != null) {
                isVisible = deleteItem.isVisible();
                shouldBeVisible = audioCacheService.hasCachedCopy(getCurrentUrl());
                if (isVisible != shouldBeVisible) {
                    deleteItem.setVisible(shouldBeVisible);
                    shouldUpdateMenu = true;
                }
            }

            if (shouldUpdateMenu) {
                supportInvalidateOptionsMenu();
            }
        } else {
            if (downloadItem != null) {
                if (downloadItem.isVisible()) {
                    downloadItem.setVisible(false);
                    shouldUpdateMenu = true;
                }
            }
            if (cancelDownloadItem != null) {
                if (cancelDownloadItem.isVisible()) {
                    cancelDownloadItem.setVisible(false);
                    shouldUpdateMenu = true;
                }
            }
            if (deleteItem != null) {
                if (deleteItem.isVisible()) {
                    deleteItem.setVisible(shouldBeVisible);
                    shouldUpdateMenu = true;
                }
            }

            if (shouldUpdateMenu) {
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            seekBar.setProgress(0);
        }

        // Show current time
        showCurrentTime("0:00");
    }

    // Sync up the seek bar with its progress using the audio service
    private void updateSeekBar() {
        // Always looks the bar up again rather than using getSeekBar, so a reference cleared in
        // onStop is replaced here.
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar != null && audioService != null) {
            // Check if it's playing this page's track
            boolean onCorrectPlaylist = playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
            boolean onCorrectTrack = onCorrectPlaylist && audioService.currentIndex == trackIndex;

            // Live values are used only when the service has prepared this exact track; the bar's
            // max then comes from getDuration in ms.
            if (audioService.isPrepared() && onCorrectTrack) {
                // Get total and current times
                seekBar.setMax(audioService.getDuration());
                String currentTimeString = "";
                int currentTime = audioService.getPosition();
                if (currentTime > 0) {
                    seekBar.setProgress(currentTime);
                    currentTimeString = FormatUtils.formatDurationMillis(currentTime);
                } else {
                    seekBar.setProgress(0);
                    currentTimeString = "0:00";
                }

                // Show current time
                showCurrentTime(currentTimeString);

                // Show total time
                int totalTime = audioService.getDuration();
                String totalTimeString = "0:00";
                if (totalTime > 0) {
                    totalTimeString = FormatUtils.formatDurationMillis(totalTime);
                }
                showTotalTime(totalTimeString);

                if (audioService.isPlaying()) {
                    // Starts the once-a-second progressUpdater loop, which stops itself when
                    // playback stops.
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            } else {
                // Either nothing is playing, or it's not this track
                // See if cache has play position for this track
                AudioItem item = null;
                String currentTimeString = "";
                if (playlist != null) {
                    item = playlist.getItem(trackIndex);
                }

                // Otherwise the cache's saved position for the shown URL is displayed, even while
                // another track plays.
                if (audioCacheService != null && item != null) {
                    int savedProgress = audioCacheService.getProgress(item.uri);

                    if (savedProgress > 0) {
                        seekBar.setProgress(savedProgress);
                        currentTimeString = FormatUtils.formatDurationMillis(savedProgress);
                    } else {
                        seekBar.setProgress(0);
                        currentTimeString = "0:00";
                    }

                    // Show time even if it's another track running
                    showCurrentTime(currentTimeString);
                } else {
                    // Just reset the progress
                    seekBar.setProgress(0);
                }
            }

            // Seek the player when the user moves the seek bar
            seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                @Override
                public void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onStopTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {

                    // Only user drags act; setProgress calls from the updater also fire this
                    // listener but with fromUser false. A drag while the player holds another
                    // track only stores the new position, which the next play sends as SEEK_TO.
                    if (fromUser && audioService != null) {
                        // Make sure the audio service is still playing the same track
                        boolean isCurrentTrack = playlist != null
                                && playlist.isSamePlaylist(audioService.getPlaylist())
                                && audioService.currentIndex == trackIndex;

                        if (isCurrentTrack) {
                            audioService.seekTo(progress);
                        }

                        showCurrentTime(FormatUtils.formatDurationMillis(progress));

                        if (audioCacheService != null) {
                            audioCacheService.setProgress(getCurrentUrl(), progress);
                        }
                    }
                }
            });

            // Pause shows only if the service is playing this very track.
            updatePlayPauseButtons(audioService.isPlaying() && onCorrectTrack);
        }
    }

    // Save current track (in case of rotate or kill)
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        // The "Track" key is read back in onCreate after a rotation or process restart.
        outState.putInt("Track", trackIndex);
    }

    private void startBlinking() {
        if (blinkController != null) {
            // Turns on the blinking of the current-time text driven by the runnable above.
            blinkController.start();
        }
    }

    private void stopBlinking() {
        // The text is forced visible after stopping, because the blink may have ended in the
        // invisible phase; both steps are skipped while the time view has not been looked up.
        if (blinkController != null && currentTimeText != null) {
            blinkController.stop();
            currentTimeText.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    @Override
    public void onBackPressed() {
        finish();
        super.onBackPressed();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast18132_activity_title);

        // The episode controls are inflated into the music_controls stub; with NO_ID the inflated
        // root keeps the id from its own layout.
        ViewStub stub = (ViewStub) findViewById(R.id.music_controls);

        if (stub != null) {
            stub.setLayoutResource(R.layout.episode_controls);
            stub.setInflatedId(ViewStub.NO_ID);
            View inflated = stub.inflate();

            if (inflated == null) {
                stub.setVisibility(View.GONE);
            }
        }

        // Set up click listeners for play and pause
        if (playButton == null) {
            playButton = (ImageButton) findViewById(R.id.play);
        }

        if (playButton != null) {
            playButton.setOnClickListener(playClickListener);
            // Long-pressing play, pause or the buttons area opens the menu built in
            // onCreateContextMenu.
            registerForContextMenu(playButton);
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(R.id.pause);
        }

        if (pauseButton != null) {
            pauseButton.setOnClickListener(pauseClickListener);
            registerForContextMenu(pauseButton);
        }

        if (buttonsView == null) {
            buttonsView = findViewById(R.id.buttons);
        }
        if (buttonsView != null) {
            registerForContextMenu(buttonsView);
        }

        if (podcastId == -1) {
            // Resolved once by class name for the analytics category.
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev596215.app562397.Podcast18132");
        }

        // Restore current track index
        if (savedInstanceState != null) {
            // Restores the index saved in onSaveInstanceState; the page is redrawn here only if a
            // playlist is already set, and otherwise onStart shows it.
            trackIndex = savedInstanceState.getInt("Track");

            if (playlist != null && trackIndex != -1) {
                showTrack(trackIndex);
            }
        }

        // Show the track passed in the intent
        if (playlist != null && trackIndex == -1) {
            int trackToShow = -1;
            Intent intent = getIntent();

            if (intent != null) {
                trackToShow = intent.getIntExtra("TRACK_INDEX", -1);

                // Get latest playlist from playlist manager
                playlist = Podcast18132_PlaylistManager.getCurrentPlaylist();
                this.showTrack(trackToShow);
            }
        }

        // Ad initialization
        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAds();

        // Hardware volume keys adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        // -1 takes the icon and text colour from the toolbar theme until onToolbarSwatchReady
        // supplies one.
        applyColor(-1);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    // Add context menu for buttons
    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        // Builds the long-press menu from the cache and playback state using fixed ids 11 to 19,
        // which onContextItemSelected handles; without the cache service or a playlist only the
        // header is set.
        super.onCreateContextMenu(menu, v, menuInfo);

        if (menu == null) {
            return;
        }

        menu.setHeaderTitle(R.string.audio_context_menu_title);
        boolean isCurrentTrack;

        if (audioCacheService != null && playlist != null) {
            AudioItem item = playlist.getItem(trackIndex);
            // Download entries need an uncached cacheable item, downloadsEnabled and canDownload;
            // Cancel is added while the item is queued or downloading.
            boolean isDownloadable = item != null
                    && item.isCacheable()
                    && !audioCacheService.hasCachedCopy(getCurrentUrl());

            if (isDownloadable) {
                if (downloadsEnabled && canDownload(getCurrentUrl())) {
                    // Put download item on menu
                    addMenuItem(menu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(menu, 12, R.string.audio_context_menu_download);
                }

                // Check if current item is downloading yet
                if (isQueuedOrDownloading(getCurrentUrl())) {
                    addMenuItem(menu, 13, R.string.audio_context_menu_cancel_download);
                }

                CacheItem.CacheState status = CacheItem.CacheState.NONE;
                if (audioCacheService != null) {
                    status = audioCacheService.getStatus(getCurrentUrl());
                }

                // Stream is offered unless the cache already shows the item streaming,
                // downloading, downloaded, playing or paused.
                boolean isStreamable = status != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING
                        && status != CacheItem.CacheState.PAUSED;

                if (isStreamable) {
                    addMenuItem(menu, 14, R.string.audio_context_menu_stream);
                }

                isCurrentTrack = isCurrentTrackActive();

                // Pause needs this track to be playing, and Stop needs it playing or paused, both
                // on this playlist at the shown index.
                if (isCurrentTrack) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }

                if (isCurrentTrack) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            } else if (audioService == null) {
                // With no audio service, isCurrentTrackActive is false, so only Play can be added
                // here.
                isCurrentTrack = isCurrentTrackActive();

                if (!isCurrentTrack || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }
            } else {
                isCurrentTrack = isCurrentTrackActive();

                if (!isCurrentTrack || !audioService.isPlaying()) {
                    addMenuItem(menu, 15, R.string.audio_context_menu_play);
                }

                if (isCurrentTrack) {
                    if (audioService.isPlaying()) {
                        addMenuItem(menu, 16, R.string.audio_context_menu_pause);
                    }
                }

                if (isCurrentTrack) {
                    if (audioService.isPlaying() || audioService.isPaused()) {
                        addMenuItem(menu, 17, R.string.audio_context_menu_stop);
                    }
                }
            }

            // Rewind appears once the bar is past 0.
            if (seekBar != null && seekBar.getProgress() > 0) {
                addMenuItem(menu, 18, R.string.audio_context_menu_rewind);
            }

            // Check if the downloaded file is deletable
            if (audioCacheService.hasCachedCopy(getCurrentUrl())) {
                addMenuItem(menu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    // Context menu item selection
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        Intent intent;
        // Ids 14 and 15, and 11 once a download is requested, break out of the switch to log a
        // Play analytics event; every other id returns directly.
        switch (item.getItemId()) {
            case 11:
                // Download and play when done
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        int requestCode = RequestCodes.next();
                        PendingIntent autoplayIntent = Podcast18132.createPlayPendingIntent(this,
                                playlist,
                                trackIndex,
                                audioItem.title,
                                requestCode
                        );
                        // A bound cache service takes the call directly; otherwise a DOWNLOAD
                        // intent with the same autoplay extras starts the cache service to do it.
                        if (audioCacheService != null) {
                            audioCacheService.queueDownload(getCurrentUrl(), false, true, autoplayIntent);
                        } else {
                            // Run cache service to enqueue download
                            intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD",
                                    null,
                                    getApplicationContext(),
                                    AudioCacheService.class
                            );
                            intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentUrl());
                            intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
                            intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(intent);
                        }
                        break;
                    }
                }
                return true;

            case 12:
                if (audioCacheService != null) {
                    // startDownload with false, or the intent with AUTOPLAY false, downloads
                    // without playing afterwards.
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    // Run cache service to enqueue download
                    intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case 13:
                if (audioCacheService != null) {
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case 14:
                playItem(PlayMode.STREAM);
                break;

            case 15:
                playItem(playerType);
                break;

            case 16:
                if (isCurrentTrackActive()) {
                    pausePlayback();
                }
                return true;

            case 17:
                // Stop is sent whenever the player holds this playlist, whichever track it is on.
                if (isPlayerOnPlaylist()) {
                    // Stop current track
                    intent = new Intent("com.mivorio.dev596215.app562397.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class
                    );
                    startService(intent);
                }
                return true;

            case 18:
                if (isPlayerOnPlaylist()) {
                    // Rewinds the player and zeroes the saved progress of the playlist's current
                    // item; the seek bar is reset only when that current item is the shown track.
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }
                return true;

            case 19:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    // Pass request to cache service
                    intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }

        getActivityTitleForAnalytics();
        Analytics.logEvent("Podcast Episode", "Play", "Podcast18132");
        return true;
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        // References to the toggled items are kept so later state changes can show or hide them
        // without inflating the menu again.
        inflater.inflate(R.menu.podcast_episode_options_menu,
                menu
        );

        // Grab a reference to the "goto current track" menu item for toggling its availability
        gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);

        // Grab a reference to the "download" menu item for toggling its availability
        downloadItem = menu.findItem(R.id.download);
        cancelDownloadItem = menu.findItem(R.id.cancel_download);
        deleteItem = menu.findItem(R.id.delete);

        if (showShare) {
            MenuItem shareItem = menu.findItem(R.id.share);

            if (shareItem != null) {
                // Share is pinned to the action bar with its own icon.
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();

        findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAds();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    @Override
    protected void onNewIntent(Intent intent) {
        // setIntent makes later reads of getIntent, such as in onStart, see this intent. The
        // manager's playlist replaces the current one only when it has one, and a missing
        // TRACK_INDEX leaves the page as it was.
        if (intent != null) {
            setIntent(intent);

            // Get latest playlist (if any)
            Playlist latestPlaylist = Podcast18132_PlaylistManager.getCurrentPlaylist();
            if (latestPlaylist != null) {
                playlist = latestPlaylist;
            }
            int trackToShow = intent.getIntExtra("TRACK_INDEX", -1);

            if (trackToShow != -1) {
                showTrack(trackToShow);
            }
        }
    }

    // Menu item selection
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Handle item selection
        Intent intent;
        // Items that return inside the switch skip the final return, while share and preferences
        // break out to it. Download, cancel and delete do the same work as context menu ids 12, 13
        // and 19.
        switch (item.getItemId()) {
            case R.id.stop:
                if (isPlayerOnPlaylist()) {
                    // Stop current track
                    intent = new Intent("com.mivorio.dev596215.app562397.audio.action.STOP",
                            null,
                            getApplicationContext(),
                            AudioService.class
                    );
                    this.startService(intent);
                }
                return true;

            case R.id.goto_current_track:
                // Jump to current track in playlist
                String message = null;
                // Jumps to the index the playlist currently marks as its current track; -1 or no
                // playlist shows a toast instead.
                int currentTrackIndex = -1;
                if (playlist != null) {
                    // Get index of current track
                    currentTrackIndex = playlist.getCurrentIndex();

                    if (currentTrackIndex != -1) {
                        showTrack(currentTrackIndex);
                        return true;
                    } else {
                        message = getString(R.string.no_current_track);
                    }
                } else {
                    message = getString(R.string.error_no_playlist);
                }

                if (message != null) {
                    Toast.makeText(this, message, Toast.LENGTH_LONG).show();
                }

                return true;

            case R.id.share:
                // Builds text such as "Title (Artist, Album, Date) URI": the parentheses list
                // whichever of artist, album and parsed date are present, joined by commas, and
                // the URI follows a space; the result is wrapped by the listening_to string.
                // Without a playlist the activity title is used, and with a playlist but no item
                // at trackIndex the title is empty.
                String url = "";
                String title = this.getTitle().toString();

                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(trackIndex);
                    if (audioItem != null) {
                        url = audioItem.uri;
                        title = audioItem.title;
                        String artist = audioItem.artist, album = audioItem.album, date = audioItem.pubDate;

                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = date != null && date.length() > 0;

                        if (hasArtist || hasAlbum || hasDate) {
                            title += " (";
                            if (hasArtist) {
                                title += artist;
                                if (hasAlbum) {
                                    title += ", " + album;
                                }
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (hasAlbum) {
                                title += album;
                                if (hasDate) {
                                    Date d = DateParser.parse(date);
                                    if (d != null) {
                                        title += ", " + DateUtils.formatDateTime(this,
                                                d.getTime(),
                                                DateUtils.FORMAT_SHOW_DATE
                                                | DateUtils.FORMAT_ABBREV_ALL
                                        );
                                    }
                                }
                            } else if (hasDate) {
                                Date d = DateParser.parse(date);
                                if (d != null) {
                                    title += DateUtils.formatDateTime(this,
                                            d.getTime(),
                                            DateUtils.FORMAT_SHOW_DATE
                                            | DateUtils.FORMAT_ABBREV_ALL
                                    );
                                }
                            }
                            title += ")";
                        }

                        title += " ";
                        title += url;
                    } else {
                        title = "";
                    }
                }
                Intent share = new Intent(android.content.Intent.ACTION_SEND);
                share.setType("text/plain");
                share.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.listening_to,
                                title
                        )
                );
                startActivity(share);
                break;

            case R.id.preferences:
                startActivity(new Intent(this, PodcastPreferences.class));
                break;

            case R.id.download:
                if (audioCacheService != null) {
                    audioCacheService.startDownload(getCurrentUrl(), false);
                } else {
                    // Run cache service to enqueue download
                    intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentUrl());
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                    startService(intent);
                }
                return true;

            case R.id.cancel_download:
                if (audioCacheService != null) {
                    // Cancel download
                    audioCacheService.cancelDownload(getCurrentUrl());
                }
                return true;

            case R.id.delete:
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(getCurrentUrl());
                } else {
                    // Pass request to cache service
                    intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE",
                            null,
                            getApplicationContext(),
                            AudioCacheService.class
                    );
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentUrl());
                    startService(intent);
                }
                return true;

            case R.id.rewind:
                if (isPlayerOnPlaylist()) {
                    audioService.seekTo(0);
                    if (audioCacheService != null && playlist != null) {
                        AudioItem currentItem = playlist.getCurrentItem();
                        if (currentItem != null) {
                            audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null) {
                        if (isCurrentTrackActive()) {
                            seekBar.setProgress(0);
                            showCurrentTime("0:00");
                        }
                    }
                }
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Every rebuild recomputes each toggled item: goto shows when the player holds this
        // playlist and its current index is set and differs from the shown track.
        if (gotoCurrentTrackItem != null) {
            boolean shouldGotoTrackBeVisible = false;
            if (playlist == null || audioService == null) {
                gotoCurrentTrackItem.setVisible(false);
            } else {
                boolean isOnCorrectPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                int currentTrack = playlist.getCurrentIndex();
                shouldGotoTrackBeVisible = isOnCorrectPlaylist
                        && currentTrack != -1
                        && currentTrack != trackIndex;
                gotoCurrentTrackItem.setVisible(shouldGotoTrackBeVisible);
            }
        }

        // Check media cache to see if current item has been downloaded yet
        boolean shouldDownloadBeVisible = false, shouldDeleteBeVisible = false;
        // Download items also need downloadsEnabled here; Cancel shows while the item is queued or
        // downloading, and Delete whenever a cached copy exists.
        if (downloadsEnabled && audioCacheService != null && playlist != null) {
            String url = getCurrentUrl();

            AudioItem item = playlist.getItem(trackIndex);
            boolean isDownloadable = item != null && item.isCacheable() && !audioCacheService.hasCachedCopy(url);

            if (downloadItem != null) {
                shouldDownloadBeVisible = isDownloadable && canDownload(url);
                downloadItem.setVisible(shouldDownloadBeVisible);
            }
            if (cancelDownloadItem != null) {
                boolean isQueuedOrDownloading = isDownloadable && isQueuedOrDownloading(url);
                cancelDownloadItem.setVisible(isQueuedOrDownloading);
            }
            if (deleteItem != null) {
                shouldDeleteBeVisible = audioCacheService.hasCachedCopy(getCurrentUrl());
                deleteItem.setVisible(shouldDeleteBeVisible);
            }
        } else {
            if (downloadItem != null) {
                downloadItem.setVisible(false);
            }
            if (cancelDownloadItem != null) {
                cancelDownloadItem.setVisible(false);
            }
            if (deleteItem != null) {
                deleteItem.setVisible(false);
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    // Bind to audio service
    @Override
    protected void onStart() {
        super.onStart();

        // Takes the shared playlist if none is set, then shows the saved track or, failing that,
        // the TRACK_INDEX from the launching intent.
        if (playlist == null) {
            playlist = Podcast18132_PlaylistManager.getCurrentPlaylist();
        }

        if (playlist != null) {
            int trackToShow = -1;

            if (trackIndex != -1) {
                // Show saved track
                trackToShow = trackIndex;
                showTrack(trackToShow);
            } else {
                // Get intent from calling activity if we have one
                Intent intent = getIntent();
                if (intent != null) {
                    trackToShow = intent.getIntExtra("TRACK_INDEX", -1);

                    // Show specified track
                    if (trackToShow != -1) {
                        showTrack(trackToShow);
                    }
                }
            }
        }

        // Get player type from settings
        playerType = PodcastPreferences.getDefaultPlayMode(this);

        // Set up audio and cache services
        if (!serviceBound && !serviceBinding) {
            // The audio service is only bound here, not started, and startAndBindService starts it
            // when playback begins; the cache service below is both started and bound.
            serviceBinding = true;

            // Create intent to start audio service
            Intent startIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.START",
                    null,
                    getApplicationContext(),
                    AudioService.class
            );
            startIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);

            // Bind to the service
            this.bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBinding) {
            cacheBinding = true;

            // Create intent to start audio cache service
            Intent startIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START",
                    null,
                    getApplicationContext(),
                    AudioCacheService.class
            );

            // Start the service
            this.startService(startIntent);

            // Bind to the service
            this.bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            // When already bound, the same two data files are selected again, as in the connection
            // callback.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast18132_cache.dat");
        }

        // Receiver for audio service
        if (audioServiceReceiver == null) {
            IntentFilter audioServiceFilter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
            audioServiceFilter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");

            audioServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioServiceReceiver = new AudioServiceReceiver();

            if (audioServiceReceiver != null) {
                // Local broadcast receivers only hear broadcasts sent inside this app's process,
                // and each is unregistered in onStop.
                localBroadcastManager.registerReceiver(audioServiceReceiver, audioServiceFilter);
            }
        }

        // Receiver for file downloader
        if (fileDownloaderReceiver == null) {
            IntentFilter fileDownloaderFilter = new IntentFilter("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADED");
            fileDownloaderFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS");
            fileDownloaderFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED");
            fileDownloaderFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR");

            fileDownloaderFilter.addCategory(Intent.CATEGORY_DEFAULT);
            fileDownloaderReceiver = new FileDownloaderReceiver();

            if (fileDownloaderReceiver != null) {
                localBroadcastManager.registerReceiver(fileDownloaderReceiver, fileDownloaderFilter);
            }
        }

        // Receiver for audio cache service
        if (audioCacheServiceReceiver == null) {
            IntentFilter audioCacheServiceFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE");
            audioCacheServiceFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED");
            audioCacheServiceFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING");
            audioCacheServiceFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE");
            audioCacheServiceFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED");
            audioCacheServiceFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED");
            audioCacheServiceFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR");

            audioCacheServiceFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioCacheServiceReceiver = new AudioCacheServiceReceiver();

            if (audioCacheServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheServiceReceiver, audioCacheServiceFilter);
            }
        }

        // Final sync of seek bar and buttons; if the services are not connected yet, the audio
        // connection callback calls updateSeekBar again.
        updateSeekBar();
    }

    // Unbind from audio service
    @Override
    protected void onStop() {
        // requestSave runs before the cache reference is cleared below.
        super.onStop();

        // Save items
        AudioCacheService.requestSave(this, audioCacheService);

        // Unbind from audio and cache services
        if (serviceBound || serviceBinding) {
            // Unbinding covers a bind still pending as well; every flag and reference is reset so
            // the next onStart binds again.
            this.unbindService(audioConnection);
            serviceBound = false;
            serviceBinding = false;
            audioService = null;
        }

        if (cacheBound || cacheBinding) {
            this.unbindService(cacheConnection);
            cacheBound = false;
            cacheBinding = false;
            audioCacheService = null;
        }

        // Unregister broadcast receivers
        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (fileDownloaderReceiver != null) {
            localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
            fileDownloaderReceiver = null;
        }

        if (audioCacheServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
            audioCacheServiceReceiver = null;
        }

        // Clear references
        statusText = null;
        // Cleared so the lazy lookups and updateSeekBar find the views again after a restart.
        seekBar = null;
    }

    @Override
    protected void onToolbarSwatchReady(int backgroundColor, int iconColor) {
        // -1 means no background colour was supplied, so the controls and header keep theirs; an
        // iconColor of -1 makes applyColor fall back to the theme.
        if (backgroundColor != -1) {
            toolbarColor = backgroundColor;
            LinearLayout layout = (LinearLayout) findViewById(R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
            layout = (LinearLayout) findViewById(R.id.episode_header);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyColor(iconColor);
    }
}
