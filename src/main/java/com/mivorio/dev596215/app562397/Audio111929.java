/*
 * Drives a track-list screen that plays its playlist through a bound AudioService and mirrors the
 * service's state in the on-screen controls. onCreate either builds the playlist from resource
 * arrays or asks Audio111929_PlaylistManager to load or expand it, and the result arrives later in
 * PlaylistManagerReceiver. onStart binds the service and registers three local receivers; onStop
 * saves, unbinds and unregisters them. currentPlaylist and audioService are the state most methods
 * read, and syncPlaylist or playTrack hand the list to the service. Context-menu actions set
 * sounds, share, download or show track details, and shuffle and repeat modes persist in
 * preferences.
 */
package com.mivorio.dev596215.app562397;

import android.Manifest;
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
import android.graphics.PorterDuff;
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
import android.view.ContextMenu;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewStub;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;

/**
 * Implements the adapter's click and menu listeners, so the PlaylistAdapter built in
 * refreshPlaylistView reports row taps to onEpisodeClick and long presses to
 * onCreateEpisodeContextMenu. Clicks on the control buttons arrive through onClick.
 */
public class Audio111929 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener, PlaylistCallbacks.PlaylistChangeListener, PlaylistCallbacks.PlaylistEventListener
{
    // Request code used when asking the user to allow writing system settings
    private static final int REQUEST_WRITE_SETTINGS = 50;

    // Maximum age of a playlist before forcing an update
    private static final int MAX_AGE_MILLIS = 86400000;

    private static boolean enabled = true;
    
    // Helper for determining if the parent activity is reachable
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();

    // Background color of the music controls
    private int toolbarColor;
    
    // Recycler view used for listing tracks
    protected RecyclerView recyclerView;

    // Layout manager used by recycler view
    protected LinearLayoutManager layoutManager;

    // Status text shown as the track title
    private String statusText;

    // Seek bar
    private SeekBar seekBar;
    
    // The currently displayed playlist
    private Playlist currentPlaylist;

    // Play and pause buttons
    private ImageButton playButton;
    private ImageButton pauseButton;

    // Default app color
    int appColor = -1;

    // Handles to labels in main window
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;

    // Handle to the refresh menu item
    private MenuItem refreshItem;

    // Type of set sound currently pending for deferred permission
    private int pendingType = -1;

    // Track index for set sound currently pending for deferred permission
    private int pendingIndex = -1;

    // Current mode for playing audio, either stream or download
    private PlayMode playMode = PlayMode.STREAM;

    // Reusable toast instance
    private Toast toast = null;

    // The color to use for active controls
    private int activeColor = -536870913;
    
    // The color to use for inactive controls
    private int inactiveColor = -536870913;

    // Service for playing audio and cache service
    private AudioService audioService;
    private AudioCacheService audioCacheService;

    // Is AudioService bound? Is a bind request in progress?
    private boolean playerBound = false;
    /**
     * Set before bindService so a second onStart does not bind again while the connection is still
     * pending. It is cleared only in onStop, which unbinds when either this flag or playerBound is
     * set.
     */
    private boolean bindRequested = false;
    private boolean cacheBound;

    // The controller for the cache manager
    private AudioCacheManager cacheManager;

    // Flags for showing ringtone, notification, alarm sound and share options
    private boolean showRingtoneOption = true;
    private boolean showNotificationOption = true;
    private boolean showAlarmOption = true;
    private boolean showShareMenu = true;
    private boolean showShareAction = true;

    // Receiver for broadcasts from AudioService
    private AudioServiceReceiver audioReceiver;

    // Receiver for broadcasts from SetRingtoneService
    private SetRingtoneReceiver ringtoneReceiver;
    
    // Receiver for broadcasts from the playlist manager
    private PlaylistManagerReceiver playlistManagerReceiver;
    
    // Local broadcast manager for our receivers
    private LocalBroadcastManager localBroadcastManager;

    // Controller for blinking position display in main window
    private boolean blinkOn = false;
    /**
     * Each tick of the controller runs this runnable, which flips the position text between
     * visible and invisible; blinkOn records the state for the next tick. Nothing happens until
     * setCurrentTime has looked up currentTimeView.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public void run() {
            if (currentTimeView != null) {
                currentTimeView.setVisibility(blinkOn ? View.VISIBLE : View.INVISIBLE);
                blinkOn = !blinkOn;
            }
        }
    });

    // Posts work to the UI thread
    private final Handler handler = new Handler();

    // The current display rotation
    private int displayRotation = -1;

    // True while the instance is retained across a configuration change
    private boolean retainedInstance;

    // True if playlist is expandable
    private boolean playlistExpandable;

    // True if playback should start when playlist is non-empty
    private boolean autoPlayOnStart;

    // Index of track to auto-play
    private int autoPlayIndex = -1;

    // True if refresh progress should be shown when the action bar is initialized
    private boolean startProgressWhenReady;

    // True if refresh menu item is visible
    private boolean needRefreshAction;

    // Our cleanup task
    private CacheCleanupTask cleanupTask;

    // Track info dialog
    boolean showingTrackInfo;
    /**
     * showingTrackInfo and the trackInfo strings describe what dialog 2 shows. showTrackInfo and
     * the metadata callbacks fill them, onPrepareDialog copies them into trackInfoView, and
     * onSaveInstanceState and onCreate save and restore them so the dialog content survives
     * recreation.
     */
    private View trackInfoView;
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;

    // Track info task for obtaining metadata for context menu option
    AudioItem pendingTrackItem;
    /**
     * pendingTrackItem is set by the track info context item just before showDialog(3);
     * onPrepareDialog reads it to start the metadata load, and showTrackInfo clears it.
     * trackInfoTask holds the running load so the progress dialog's cancel and onDestroy can stop
     * it.
     */
    TrackInfoTask trackInfoTask;
    /**
     * volatile so a write from a worker thread is seen on the UI thread. It records a stream URL
     * whose status page gave no data; isNotLastBadUrl then skips fetching it again, and it is
     * saved as "LastBad7Html".
     */
    volatile String lastBadStatusUrl;

    // Connection to the audio player service
    private ServiceConnection playbackConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // The binder's referent yields the service object; if that returns null, audioService
            // stays null and the blocks below skip their work.
            audioService = (AudioService) ((WeakBinder) service).referent.get();
            playerBound = true;
            // Called first so the seek bar and buttons reflect the service before the playlist
            // hand-over that follows.
            refreshPlayerState();

            // Blink position display if paused
            if (audioService != null && isPlayingCurrentPlaylist()) {
                if (audioService.getState() == AudioService.PlaybackState.Paused) {
                    startBlink();
                }
            }
            
            // Sync service and player status
            if (currentPlaylist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                // A service with no tracks receives this activity's list; setPlayWhenReady(false)
                // keeps it from starting on its own, and errorCount starts again from zero.
                if (servicePlaylist == null || servicePlaylist.size() == 0) {
                    audioService.setPlaylist(currentPlaylist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                else if (currentPlaylist.isSamePlaylist(servicePlaylist)) {
                    // When the service already holds this playlist, its instance is adopted so the
                    // current index and playback state shown are the ones being played, and the
                    // adapter is pointed at the same object.
                    currentPlaylist = servicePlaylist;
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(servicePlaylist);
                    }
                }

                // Auto play selected track?
                if (autoPlayIndex >= 0) {
                    // An explicit track from the launching intent wins over plain auto-play of
                    // track 0. Both flags are cleared after use so a later reconnect does not
                    // start playback again. If currentPlaylist is still null at this point,
                    // refreshPlaylistView handles the auto-play once the list arrives.
                    playTrack(autoPlayIndex);
                    autoPlayIndex = -1;
                    autoPlayOnStart = false;
                }
                else if (autoPlayOnStart) {
                    playTrack(0);
                    autoPlayOnStart = false;
                }
            }
            
            // Refresh shuffle and repeat indicators
            updateShuffleIndicator(loadPlayOrder());
            // The indicators read the stored preferences, not the service, so they match what the
            // user last chose.
            updateRepeatIndicator(loadRepeatMode());
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // Only the flag is cleared: audioService keeps its last reference and bindRequested
            // stays true, so onStop still calls unbindService for this connection.
            playerBound = false;
        }
    };

    // Connection to the audio cache service
    private ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        public void onServiceConnected(ComponentName name, IBinder service) {
            // Same binder pattern as the playback connection. The cache service is first switched
            // to its shared cache file and then asked to load this activity's own file, in that
            // order.
            audioCacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
            cacheBound = true;

            // Switch to the application's cache file and load it
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Audio111929_cache.dat");
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // cacheManager is dropped with the connection so no stale controller outlives the
            // service.
            cacheBound = false;
            cacheManager = null;
        }
    };

    // Updates the seek bar and current time once a second while playing
    private Runnable progressUpdater = new Runnable() {
        @Override
        public void run() {
            // Each run reads the position and reschedules itself 1000 ms later only while
            // isPlaying is true, so the loop ends on pause or stop and refreshPlayerState starts
            // it again. Posting through the seek bar keeps it on the UI thread, and it does
            // nothing once onStop has cleared seekBar.
            if (audioService == null) {
                return;
            }

            if (seekBar != null) {
                int position = audioService.getPosition();
                // -1 means the service has no position, and the label then shows 0:00. Otherwise a
                // position such as 65000 ms is formatted by FormatUtils for the label.
                if (position != -1) {
                    seekBar.setProgress(position);
                    String time = FormatUtils.formatDurationMillis(position);
                    setCurrentTime(time);
                }
                else {
                    seekBar.setProgress(position);
                    setCurrentTime("0:00");
                }

                if (audioService.isPlaying()) {
                    seekBar.postDelayed(progressUpdater, 1000);
                }
            }
        }
    };

    //******** EPISODE CALLBACKS ********//

    // Handles tap on a row for selecting track to play
    @Override
    public void onEpisodeClick(int selectedTrack) {
        // Do nothing if invalid track
        if (selectedTrack < 0) {
            return;
        }

        // Start playback on selected track
        playTrack(selectedTrack);

        // Track playing audio
        getEventName();
        getActivityTitleForAnalytics();
        // The event is recorded after playTrack was asked to start, even though playTrack does
        // nothing when the adapter has no item at that index or the service is not bound.
        Analytics.trackEvent("Audio", "Play", "Audio111929");
    }

    // Handles long click on a row for selecting track options
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int contextTrack) {
        // Only a valid index gets any entries; otherwise the menu stays empty. Each add uses the
        // group id for the action (6 info, 1 ringtone, 2 notification, 3 alarm, 4 share) and the
        // track index as item id, which onContextItemSelected reads back. For example, a long
        // press on row 5 adds items (6, 5), (1, 5) and so on.
        if (currentPlaylist != null && currentPlaylist.isValidIndex(contextTrack)) {
            AudioItem item = currentPlaylist.getItem(contextTrack);
            if (item != null) {
                menu.setHeaderTitle(item.title);
                menu.add(6, contextTrack, 0, R.string.audio_context_menu_track_info);
            }
            else {
                // The track info entry needs an item, so a null item only gets the generic header;
                // the sound and share entries below are still offered.
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }

            // The ringtone entry is hidden on devices whose phone type is none, matching the check
            // setSound makes again before starting the service.
            if (showRingtoneOption && hasTelephony()) {
                menu.add(1, contextTrack, 0, R.string.audio_context_menu_ringtone);
            }

            if (showNotificationOption) {
                menu.add(2, contextTrack, 0, R.string.audio_context_menu_notification_sound);
            }

            if (showAlarmOption) {
                menu.add(3, contextTrack, 0, R.string.audio_context_menu_alarm_sound);
            }

            if (showShareMenu) {
                menu.add(4, contextTrack, 0, R.string.audio_context_menu_share);
            }
        }
    }
    
    //******** METHODS ********//

    // Handles broadcasts from SetRingtoneService; results are not shown to the user
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if (!"com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev596215.app562397.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    // Handles broadcasts from AudioService
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            // Every broadcast from the service describes its own playlist; when that is another
            // list, the check below leaves the controls in the no-track state refreshPlayerState
            // set for them.
            final String action = intent.getAction();
            
            // Ignore broadcasts if not currently playing this playlist
            if (!isPlayingCurrentPlaylist()) {
                return;
            }
            
            // Broadcasts when audio playback state changes
            if ("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action)) {
                final String stateName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
                intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                // valueOf needs the exact constant name; a missing or unknown state extra makes it
                // throw, which ends this call before the list is redrawn.
                final AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    // On a new track the title is taken from the service, the pause button is
                    // shown, blinking stops and the position restarts at 0:00.
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        setPlayingControls(true);
                        stopBlink();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        break;
                    case Stopped:
                        // onStop sets seekBar to null, so it is looked up again here before being
                        // reset.
                        if (seekBar == null) {
                            seekBar = (SeekBar) findViewById(R.id.seekbar);
                        }
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }
                        setCurrentTime("0:00");
                        setPlayingControls(false);
                        stopBlink();
                        // If status is not [no track] set it to empty
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            // The no_track text is kept and any other title is blanked; for
                            // example "Song A" becomes an empty title, while the no_track string
                            // stays.
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // refreshPlayerState sets the seek bar maximum again and restarts the
                        // once-a-second progress loop.
                        refreshPlayerState();
                        setPlayingControls(true);
                        stopBlink();
                        break;
                    case Paused:
                        setPlayingControls(false);
                        // Paused shows the play button and makes the position text blink until a
                        // Preparing, Stopped or Playing state stops it.
                        startBlink();
                        break;
                    default:
                        break;
                }
                
                // Update playlist items, which show playing, stopped, paused icons depending on player state
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                // Rows draw playing, paused and stopped icons from the shared playlist, so every
                // state change redraws all of them.
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            
            // Broadcasts when audio playback position changes
            else if ("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // The extra carries the position in milliseconds, with 0 when it is absent.
                    final int position = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    String time = FormatUtils.formatDurationMillis(position);
                    setCurrentTime(time);
                }
            }
            
            // Broadcasts with now-playing text from audio service
            else if ("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.NOW_PLAYING_TEXT");
                // If empty, set to [no track]
                if (nowPlayingText == null || nowPlayingText.length() == 0) {
                    // An empty or null text becomes the no_track string. A non-empty text is
                    // blanked instead when the service is stopped and a real title is already
                    // shown, matching the Stopped branch above.
                    nowPlayingText = getString(R.string.no_track);
                }
                else if (audioService != null) {
                    if (audioService.getState() == AudioService.PlaybackState.Stopped) {
                        if (statusText != null && !statusText.equals(getString(R.string.no_track))) {
                            nowPlayingText = "";
                        }
                    }
                }
                setTrackTitle(nowPlayingText);
            }
            
            // Broadcasts when there is a service error
            else if (!"com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action)) {
                // TRACK_CHANGED is registered in onStart but takes no branch here; only an ERROR
                // broadcast with a message replaces the title.
                final String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    // Handles broadcasts from AudioCacheService
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }
    
    // Handles broadcasts from the playlist manager
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // playerIsOnPlaylist starts true and turns false when there is no service or the
                // service holds some other list. Because && binds tighter than ||, a service with
                // a null playlist still counts as on this one. It is computed before
                // currentPlaylist is replaced below.
                boolean playerIsOnPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playerIsOnPlaylist = false;
                }
                
                // Remember repeat and order modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                // The modes come from preferences and overwrite whatever the loaded list stored,
                // so the user's last choice wins.
                Playlist.PlayOrder playOrder = loadPlayOrder();
                
                // The manager passes the loaded list through its static getter, not through the
                // broadcast's extras.
                Playlist newPlaylist = Audio111929_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playOrder = playOrder;
                    // syncPlaylist runs before the view refresh so the adapter shows the index the
                    // service is actually playing.
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlayOrder());
                    updateRepeatIndicator(loadRepeatMode());
                    // Saved again after the load so the stored copy carries the current modes.
                    savePlaylist();
                    
                    // Update audio service with loaded playlist
                    if (playerIsOnPlaylist) {
                        // playerIsOnPlaylist can only be true when audioService was non-null, so
                        // these calls always have a service.
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                    
                    refreshPlayerState();
                    
                    // Blink position display if paused
                    if (audioService != null && isPlayingCurrentPlaylist()) {
                        if (audioService.getState() == AudioService.PlaybackState.Paused) {
                            startBlink();
                        }
                    }
                }
            }
            else if ("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not in storage, and needs to be expanded
                expandPlaylist();
            }
            else if ("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                // Same hand-over as the loaded case, but without savePlaylist: expandPlaylist
                // already asks the manager to save after expanding. The refresh progress is hidden
                // even when no playlist came back.
                boolean playerIsOnPlaylist = true;
                if (audioService == null || audioService.getPlaylist() != null && !audioService.getPlaylist().isSamePlaylist(currentPlaylist)) {
                    playerIsOnPlaylist = false;
                }
                
                // Remember repeat and order modes
                Playlist.RepeatMode repeatMode = loadRepeatMode();
                Playlist.PlayOrder playOrder = loadPlayOrder();
                
                Playlist newPlaylist = Audio111929_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    currentPlaylist = newPlaylist;
                    currentPlaylist.repeatMode = repeatMode;
                    currentPlaylist.playOrder = playOrder;
                    syncPlaylist(currentPlaylist);
                    refreshPlaylistView();
                    updateShuffleIndicator(loadPlayOrder());
                    updateRepeatIndicator(loadRepeatMode());
                    
                    // Update audio service with expanded playlist
                    if (playerIsOnPlaylist) {
                        audioService.setPlaylist(currentPlaylist);
                        audioService.errorCount = 0;
                    }
                }
                
                hideRefreshAction();
            }
            else if (!"com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The status extra names a PlaylistStatus constant, and valueOf throws on any
                // other text. Only ERROR_EXPANDING changes the screen, by stopping the refresh
                // progress; PLAYLIST_SAVED broadcasts take no branch.
                String statusText = intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS");
                if (statusText != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusText);
                    switch (status) {
                        case ERROR_EXPANDING:
                            hideRefreshAction();
                            break;
                        case ERROR_LOADING:
                        case ERROR_SAVING:
                        default:
                            break;
                    }
                }
            }
        }
    }

    // Builds now listening text in format: Title (Album, Artist, Year) URL
    private String buildListeningText(AudioItem item) {
        // Builds "Title (Album, Artist, Year)" from the non-empty parts, then appends the URI for
        // shareable links. For example, title "Song", empty album, artist "Band" and year "1999"
        // give "Song (Band, 1999)". With no title the URI alone is used, and with neither the
        // empty string is passed into the listening_to format.
        String track = "";
        if (item != null) {
            String name = item.title;
            String album = item.album;
            String artist = item.artist;
            String year = item.year;
            if (name != null && name.length() > 0) {
                track = name;
                // If album, artist or year, add to track text
                boolean showAlbum = album != null && album.length() > 0;
                boolean showArtist = artist != null && artist.length() > 0;
                boolean showYear = year != null && year.length() > 0;
                if (showAlbum || showArtist || showYear) {
                    track += " (";
                    if (showAlbum) {
                        track += album;
                        if (showArtist) {
                            track += ", " + artist;
                        }
                        
                        if (showYear) {
                            track += ", " + year;
                        }
                    }
                    else {
                        if (showArtist) {
                            track += artist;
                            
                            if (showYear) {
                                track += ", " + year;
                            }
                        }
                        else if (showYear) {
                            track += year;
                        }
                    }
                    
                    track += ")";
                }
                
                // A shareable link adds a space and the URI after the text, giving for example
                // "Song (Band)" followed by a space and the item's uri.
                if (item.isShareableLink()) {
                    if (track.length() > 0) {
                        track += " ";
                    }
                    track += item.uri;
                }
            }
            else if (item.uri != null && item.uri.length() > 0) {
                track = item.uri;
            }
        }

        return getString(R.string.listening_to, track);
    }

    // Sets a sound once storage permission is granted, asking for it if needed
    private void saveWithPermission(int type, int index) {
        // The pending values are stored first, because the rationale dialog and the later
        // permission result read them rather than these arguments.
        pendingType = type;
        pendingIndex = index;

        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog asks first; OK requests the permission with pendingType as
            // request code, while Cancel or dismissing the dialog clear the pending values.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                    Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                // Show an explanation to the user before requesting the permission
                DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int id) {
                        switch (id) {
                            case DialogInterface.BUTTON_POSITIVE:
                                ActivityCompat.requestPermissions(Audio111929.this,
                                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                                        pendingType);
                                break;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                };

                showConfirmDialog(getString(R.string.file_save_permission_request), listener, cancelListener);
            }
            else {
                // No explanation needed, we can request the permission.
                ActivityCompat.requestPermissions(this,
                        new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        }
        else {
            // Permission already granted: the type maps 1 to ringtone, 2 to notification and 3 to
            // alarm, and any other value sets nothing. The pending values are cleared in every
            // case.
            switch (type) {
                case 1:
                    setSound(index, RingtoneManager.TYPE_RINGTONE);
                    break;
                case 2:
                    setSound(index, RingtoneManager.TYPE_NOTIFICATION);
                    break;
                case 3:
                    setSound(index, RingtoneManager.TYPE_ALARM);
                    break;
                default:
                    break;
            }

            // Clear deferred state
            pendingType = -1;
            pendingIndex = -1;
        }
    }

    // Asks the user to allow writing system settings before setting a sound
    private void requestWriteSettings(int type, int index) {
        // Stores the request and offers to open the system page that lets this package write
        // settings; onActivityResult receives REQUEST_WRITE_SETTINGS and continues with
        // saveWithPermission.
        pendingType = type;
        pendingIndex = index;

        DialogInterface.OnClickListener listener = new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int id) {
                switch (id) {
                    case DialogInterface.BUTTON_POSITIVE:
                        // The action string is the one behind
                        // Settings.ACTION_MANAGE_WRITE_SETTINGS, and the package URI opens the
                        // entry for this app directly.
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev596215.app562397"));
                        startActivityForResult(intent, REQUEST_WRITE_SETTINGS);
                        break;
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        };

        showConfirmDialog(getString(R.string.write_settings_permission_request), listener, cancelListener);
    }

    // Build and show the track info dialog
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        // The task and pending item are cleared at once, before the posted work runs, since the
        // lookup has finished when this is called.
        trackInfoTask = null;
        pendingTrackItem = null;

        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public void run() {
                    // Removing dialog 3 closes the progress dialog and discards it, so the next
                    // lookup creates a fresh one through onCreateDialog.
                    removeDialog(3);

                    String title = "";
                    String shoutcast = "";

                    String lineSeparator = System.getProperty("line.separator");
                    // An info object that is the MediaInfo.empty() instance counts as no data, and
                    // only the item title is shown. Otherwise the song title is appended after a
                    // blank line, and the status block lists online state, current and unique
                    // listeners, peak, maximum and bitrate, one per line.
                    if (info != null && info != MediaInfo.empty()) {
                        title = item.title;
                        if (info.getSongTitle().length() > 0) {
                            title += lineSeparator + lineSeparator + info.getSongTitle();
                        }

                        // A status of 0 is shown as offline, and any other value as online.
                        shoutcast = (info.status != 0 ? getString(R.string.metadata_status_online) : getString(R.string.metadata_status_offline)) + lineSeparator
                                + getString(R.string.metadata_current_listeners, info.currentListeners, info.uniqueListeners) + lineSeparator
                                + getString(R.string.metadata_peak_listeners, info.peakListeners) + lineSeparator
                                + getString(R.string.metadata_max_listeners, info.maxListeners) + lineSeparator
                                + getString(R.string.metadata_bitrate, info.bitrate);
                    }
                    else {
                        title = item.title;
                    }

                    // Save track information strings
                    trackInfoTitle = title;
                    // Artist, album and year are blanked on this path, and onPrepareDialog hides
                    // every empty section.
                    trackInfoShoutcast = shoutcast;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;

                    showingTrackInfo = true;
                    // showDialog(2) goes through onPrepareDialog, which copies these fields into
                    // the dialog view.
                    showDialog(2);
                    
                    // The analytics label records whether the URL equals the last one that gave no
                    // data.
                    boolean validHtml = isNotLastBadUrl(item.uri);
                    String eventName = "Valid 7.html";
                    if (!validHtml) {
                        eventName = "Invalid 7.html";
                    }
                    Analytics.trackEventDetail("Audio", "Show Track Info", eventName);
                }
            });
        }
    }

    // Updates the indicator when shuffle mode changes
    private void updateShuffleIndicator(Playlist.PlayOrder playOrder) {
        // SHUFFLE keeps whatever icon is set and only tints it with the active color; SEQUENTIAL
        // and any other value reset the icon and tint it with the inactive color.
        ImageButton shuffleIndicator = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            int color;

            switch (playOrder) {
                case SEQUENTIAL:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    color = inactiveColor;
                    break;
                case SHUFFLE:
                    color = activeColor;
                    break;
                default:
                    shuffleIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_shuffle_black_24dp));
                    shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            shuffleIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the play order
    private void setPlayOrder(Playlist.PlayOrder playOrder, String text) {
        // The activity's list is reordered right away when shuffle turns on.
        if (currentPlaylist != null) {
            currentPlaylist.playOrder = playOrder;
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                currentPlaylist.shuffle();
            }
        }

        Playlist localPlaylist = null;
        if (audioService != null) {
            localPlaylist = audioService.getPlaylist();
        }

        // The service's list gets the same order. It is shuffled only when there is no activity
        // list or its tracks differ; when both hold the same tracks it is left alone, which also
        // avoids shuffling one shared object twice.
        if (localPlaylist != null) {
            localPlaylist.playOrder = playOrder;
            // If no current playlist or it differs in tracks, shuffle the service playlist
            if (playOrder == Playlist.PlayOrder.SHUFFLE) {
                if (currentPlaylist == null || !localPlaylist.containsSameTracks(currentPlaylist)) {
                    localPlaylist.shuffle();
                }
            }
        }

        // Update indicator icon
        updateShuffleIndicator(playOrder);

        // Save new order mode
        SharedPreferences prefs = getPrefs();
        // commit writes synchronously, so a loadPlayOrder call right after this reads the new
        // value.
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", playOrder.name());
                editor.commit();
            }
        }

        // Display a message
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    // Updates the indicator when repeat mode changes
    private void updateRepeatIndicator(Playlist.RepeatMode repeatMode) {
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            int color;

            // OFF shows the plain repeat icon tinted inactive, ONE_TRACK the repeat-one icon
            // tinted active, and ALL_TRACKS the plain icon tinted active; the final setColorFilter
            // applies the tint for these three cases.
            switch (repeatMode) {
                case OFF:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    color = inactiveColor;
                    break;
                case ONE_TRACK:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_one_black_24dp));
                    color = activeColor;
                    break;
                case ALL_TRACKS:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(ThemeUtils.getThemeColor(this, R.attr.colorPrimary));
                    color = activeColor;
                    break;
                default:
                    repeatIndicator.setImageDrawable(getResources().getDrawable(R.drawable.ic_repeat_black_24dp));
                    repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
                    return;
            }

            repeatIndicator.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    // Sets the repeat mode
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String text) {
        // Sync player service
        if (audioService != null) {
            // The same mode goes to the service, the activity's list, the indicator and
            // preferences, so the next loadRepeatMode and the options menu agree with it.
            audioService.setRepeatMode(repeatMode);
        }

        // Sync main window playlist
        if (currentPlaylist != null) {
            currentPlaylist.repeatMode = repeatMode;
        }

        // Refresh repeat indicator
        updateRepeatIndicator(repeatMode);

        // Save new mode
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        
        // Display a message
        if (text != null && text.length() > 0) {
            showToast(text);
        }
    }

    // Show a modal alert dialog with a yes/no response
    private void showConfirmDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        // The one click listener serves both buttons, so it must switch on the button id; back
        // presses and outside taps go to the cancel listener instead.
        new android.support.v7.app.AlertDialog.Builder(this)
                .setMessage(message)
                .setPositiveButton(android.R.string.ok, clickListener)
                .setNegativeButton(android.R.string.cancel, clickListener)
                .setOnCancelListener(cancelListener)
                .create()
                .show();
    }

    // Updates play/pause buttons when playback state changes
    private void setPlayingControls(boolean isPlaying) {
        // Playing state for another playlist is ignored, so the play button shows whenever the
        // service is not on this list. When both views exist, exactly one of play and pause is
        // visible.
        isPlaying = isPlaying && isPlayingCurrentPlaylist();
        
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            if (isPlaying) {
                playButton.setVisibility(View.GONE);
            }
            else {
                playButton.setVisibility(View.VISIBLE);
            }
        }

        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            if (isPlaying) {
                pauseButton.setVisibility(View.VISIBLE);
            }
            else {
                pauseButton.setVisibility(View.GONE);
            }
        }
    }

    // Returns true if the cached file at the given path exists
    private boolean cacheFileExists(String path) {
        // False when there is no cache service or the path is null or empty; otherwise the service
        // turns the name into a file path that is checked on disk.
        return audioCacheService != null && path != null && path.length() > 0
                && new File(audioCacheService.getFilePath(path)).exists();
    }
    
    // Checks if url differs from the last bad 7.html url
    private boolean isNotLastBadUrl(String url) {
        // A null URL gives false, so it is treated as bad and not fetched.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    // Carries the service's playing position and state over to a newly loaded playlist
    private void syncPlaylist(Playlist playlist) {
        // Hands a newly loaded list to the service while keeping the playing track selected. When
        // the service list is another playlist it returns without the hand-over; a null service
        // list skips the matching and the new list is handed over at once.
        if (audioService != null && playlist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service list is not identical to currentPlaylist, its current index is
                // checked against the item the service plays; on a mismatch the playing item is
                // searched in the new list, first as an item, then by URI. For example, if the
                // service plays item X and X sits at index 5 in the new list, index 5 is selected.
                if (!servicePlaylist.isIdenticalTo(currentPlaylist)) {
                    if (!servicePlaylist.isSamePlaylist(playlist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem playingItem = audioService.getCurrentItem();
                        if (playingItem != null) {
                            index = playlist.indexOf(playingItem);
                            if (index == -1) {
                                index = playlist.indexOf(playingItem.uri);
                            }
                        }
                        else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one outside the new list leaves its selection unchanged.
                    if (playlist.isValidIndex(index)) {
                        playlist.setCurrentIndex(index);
                    }
                }
                // The playback state is copied so the rows draw the same icons the service state
                // implies.
                playlist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
        }
    }

    // Show a toast message, reusing the same toast instance
    private void showToast(String text) {
        // Null or empty text shows nothing, and the toast is created only on first use.
        if (text != null && text.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(text);
                toast.show();
            }
        }
    }

    // Applies the toolbar color to the music controls
    private void applyToolbarColor(int appColor) {
        // Use the toolbar theme color when no color is given
        if (appColor == -1) {
            // With -1 the active color is the primary text color of the toolbar theme; if no
            // toolbar theme resolves, the previous activeColor stays.
            int themeId = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeId != 0) {
                activeColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
            }
        }
        else {
            activeColor = appColor;
        }

        // Calculate inactive color from the toolbar theme
        inactiveColor = activeColor;
        // The inactive color starts equal to the active one and is replaced by the toolbar theme's
        // secondary text color when that theme exists.
        int accentTheme = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
        if (accentTheme != 0) {
            inactiveColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, accentTheme), activeColor);
        }

        // Tint play icon
        ImageView playIndicator = (ImageView)findViewById(R.id.play);
        if (playIndicator != null) {
            playIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint pause icon
        ImageView pauseIndicator = (ImageView)findViewById(R.id.pause);
        if (pauseIndicator != null) {
            pauseIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Change the color of the title to active color
        TextView titleText = (TextView)findViewById(R.id.track_title);
        if (titleText != null) {
            titleText.setTextColor(activeColor);
        }

        // Change the color of the time to active color
        TextView timeText = (TextView)findViewById(R.id.time_current);
        if (timeText != null) {
            timeText.setTextColor(activeColor);
        }

        // Tint previous and next icons
        ImageView backIndicator = (ImageView)findViewById(R.id.prev);
        if (backIndicator != null) {
            backIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView nextIndicator = (ImageView)findViewById(R.id.next);
        if (nextIndicator != null) {
            nextIndicator.setColorFilter(this.activeColor, PorterDuff.Mode.SRC_IN);
        }

        // Tint shuffle and repeat indicators
        ImageView shuffleIndicator = (ImageView)findViewById(R.id.indicator_shuffle);
        if (shuffleIndicator != null) {
            shuffleIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeatIndicator = (ImageView)findViewById(R.id.indicator_repeat);
        if (repeatIndicator != null) {
            repeatIndicator.setColorFilter(inactiveColor, PorterDuff.Mode.SRC_IN);
        }
        TextView totalText = (TextView)findViewById(R.id.time_total);
        if (totalText != null) {
            totalText.setTextColor(activeColor);
        }
    }

    // Helper method for returning a Ringtone/Notification/Alarm name
    private String getSoundLabel(int type) {
        // Only the three RingtoneManager types have a label; any other value throws
        // IllegalArgumentException.
        int labelId;
        switch (type) {
        case RingtoneManager.TYPE_RINGTONE:
            labelId = R.string.ringtone;
            break;
        case RingtoneManager.TYPE_NOTIFICATION:
            labelId = R.string.notification_sound;
            break;
        case RingtoneManager.TYPE_ALARM:
            labelId = R.string.alarm_sound;
            break;
        default:
            throw new IllegalArgumentException("Invalid type: " + type);
        }
        
        return getString(labelId);
    }

    // Helper method to set an item as a ringtone/notification/alarm
    private void setSound(int index, int type) {
        final Intent intent;
        
        // Checked first, since the sound is written to external storage; an unmounted state stops
        // here with a toast naming the sound type.
        String state = Environment.getExternalStorageState();
        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getSoundLabel(type)), Toast.LENGTH_LONG).show();
            return;
        }
        if (currentPlaylist != null) {
            AudioItem item = null;
            if (currentPlaylist.isValidIndex(index)) {
                item = currentPlaylist.getItem(index);
            }
            if (item != null) {
                // Cannot set a live stream as a sound
                if (item.type.isLiveStream()) {
                    // Live streams have no fixed file to set and are rejected with a toast.
                    Toast toast = Toast.makeText(this, 
                        getString(R.string.unable_to_set_live_stream, getSoundLabel(type)),
                        Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
    
                // Cannot set a ringtone unless on a telephony device
                if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast toast = Toast.makeText(this,
                        R.string.unable_to_set_ringtone_on_wifi,
                        Toast.LENGTH_LONG);
                    toast.show();
                    return;
                }
                
                // The work is done by SetRingtoneService, which receives the item, the playlist
                // folder and the sound type; its outcome comes back as a local broadcast to
                // SetRingtoneReceiver.
                intent = new Intent(this, SetRingtoneService.class);
                intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_ITEM", item);
                intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_FOLDER", currentPlaylist.folder);
                intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_TYPE", type);
                startService(intent);
            }
            else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
            }
        }
        else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
    }
    
    //******** OVERRIDE FUNCTIONS ********//

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Audio111929_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Audio";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        // Parent activity class names come from a string array resource.
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        // The "material" key is passed through to the shared static helper.
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    // Handles the result of the write settings request
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the write settings request is handled. When settings may now be written and a
        // request is pending, saveWithPermission runs again and may still ask for storage
        // permission; a refusal clears the pending request. super is called for every request
        // code.
        switch (requestCode) {
            case REQUEST_WRITE_SETTINGS:
               if (canWriteSettings()) {
                   if (pendingType != -1 && pendingIndex != -1) {
                       saveWithPermission(pendingType, pendingIndex);
                   }
               }
                else {
                    pendingType = -1;
                    pendingIndex = -1;
                }
                break;
        }
        
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }
    
    // Handles tapping buttons and toggles
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        // Play hands the activity's list to the service and sends its play action with the list's
        // current index, or 0 when there is no list, so playback starts at the selected row.
        if (id == R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(currentPlaylist);
                audioService.errorCount = 0;
                Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                int currentIndex = 0;
                if (currentPlaylist != null) {
                    currentIndex = currentPlaylist.getCurrentIndex();
                }
                play.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", currentIndex);
                play.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                startService(play);
                
                // Track playing audio
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio111929");
            }
        }
        else if (id == R.id.pause) {
            if (audioService != null) {
                Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pause);
            }
        }
        else if (id == R.id.stop) {
            if (audioService != null) {
                Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stop);
            }
        }
        else if (id == R.id.prev) {
            // Go to previous track
            if (isPlayingCurrentPlaylist()) {
                // When the service plays this list it moves to the previous track itself;
                // otherwise only the selection in currentPlaylist moves back and the rows are
                // redrawn, with no playback started.
                Intent intent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.previous();
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.next) {
            // Go to next track
            if (isPlayingCurrentPlaylist()) {
                // Same rule as previous: the service advances when it plays this list, and
                // otherwise next(MANUAL) moves only the selection.
                Intent intent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(intent);
            }
            else if (currentPlaylist != null) {
                currentPlaylist.next(Playlist.PlayTrigger.MANUAL);
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
            else {
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        }
        else if (id == R.id.indicator_shuffle) {
            // Shuffle flips between SEQUENTIAL and SHUFFLE based on the stored order, not on the
            // playlist field.
            Playlist.PlayOrder playOrder = loadPlayOrder();
            if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, getString(R.string.audio_shuffle_is_on));
            }
            else {
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, getString(R.string.audio_shuffle_is_off));
            }
        }
        else if (id == R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = loadRepeatMode();
            // Repeat cycles OFF to ONE_TRACK to ALL_TRACKS and back to OFF, with a toast for each
            // step.
            switch (repeatMode) {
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

    // Handles context menu item selections
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // The item id is the track index that onCreateEpisodeContextMenu passed to menu.add, and
        // the group id selects the action; -1 means no track and goes to the superclass.
        int contextIndex = item.getItemId();
        if (contextIndex == -1) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            // Track info
            case 6: {
                if (currentPlaylist != null) {
                    AudioItem trackItem = currentPlaylist.getItem(contextIndex);
                    if (trackItem != null) {
                        // The item is stored before showDialog(3), because onPrepareDialog for the
                        // progress dialog reads it to start the metadata load.
                        pendingTrackItem = trackItem;
                        showDialog(3); // Show progress
                    }
                }
                return true;
            }
            // Set as ringtone
            case 1:
                if (showRingtoneOption) {
                    // Setting a sound first needs permission to write system settings; without it
                    // the user is sent to the settings screen, and onActivityResult later resumes
                    // with saveWithPermission.
                    if (canWriteSettings()) {
                        saveWithPermission(1, contextIndex);
                    }
                    else {
                        requestWriteSettings(1, contextIndex);
                    }
                }
                return true;
            // Set as notification sound
            case 2:
                if (showNotificationOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(2, contextIndex);
                    }
                    else {
                        requestWriteSettings(2, contextIndex);
                    }
                }
                return true;
            // Set as alarm sound
            case 3:
                if (showAlarmOption) {
                    if (canWriteSettings()) {
                        saveWithPermission(3, contextIndex);
                    }
                    else {
                        requestWriteSettings(3, contextIndex);
                    }
                }
                return true;
            // Share track
            case 4: {
                if (showShareMenu) {
                    String text = "";
                    Intent intent = null;
                    if (currentPlaylist != null) {
                        AudioItem playlistItem = currentPlaylist.getItem(contextIndex);
                        if (playlistItem != null) {
                            // The share text comes from buildListeningText; if that is empty the
                            // app name is used, and the text is sent as plain text through
                            // ACTION_SEND.
                            text = buildListeningText(playlistItem);
                            if (text.length() == 0) {
                                text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                            }
                            intent = new Intent(Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.putExtra(Intent.EXTRA_TEXT, text);
                        }
                        else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                        }
                    }
                    else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                    }
                    if (intent != null) {
                        startActivity(intent);
                    }
                }
                return true;
            }
                
            // Play now
            case 14:
            // Group ids 14 and 15 both start the track at once through playTrack.
            case 15:
                playTrack(contextIndex);
                
                // Track playing audio
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio111929");
                
                return true;

            // Download and play
            case 11: {
                if (currentPlaylist == null) {
                    return true;
                }
                                
                // A null item ends the selection, and so does an item that is not cacheable or is
                // a live stream, all without a message.
                AudioItem audio = currentPlaylist.getItem(contextIndex);
                if (audio == null) {
                    return true;
                }
                
                // Check that it is downloadable
                if (!audio.isCacheable() || audio.type.isLiveStream()) {
                    return true;
                }
                // A fresh request code keeps this PendingIntent separate from earlier ones, since
                // PendingIntent matching ignores extras and, with flags 0, an existing match would
                // be returned with its old extras.
                int requestCode = RequestCodes.next();
                
                Playlist playlist = currentPlaylist;
                String cacheName = audio.title;
                
                // Play intent sent once the download completes
                Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, this, AudioService.class);
                playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", contextIndex);
                playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                
                if (playlist != null) {
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_ID", playlist.id);
                }
                
                playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_MANAGER_PREFIX", Audio111929_PlaylistManager.getActionPrefix());
                
                // Use title if available
                if (cacheName != null && !cacheName.isEmpty()) {
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TITLE", cacheName);
                }
                
                // Intent for loading the current playlist
                Intent loadIntent = Audio111929_PlaylistManager.createLoadIntent(this, "Audio111929_playlist.json");
                playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                
                PendingIntent pendingIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                if (pendingIntent == null) {
                    Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                    return true;
                }

                // Queue download request for item
                if (audioCacheService != null) {
                    // With a connected cache service the download is queued directly; otherwise
                    // the cache service is started with the same URI, AUTOPLAY true and the play
                    // PendingIntent as extras.
                    audioCacheService.queueDownload(audio.uri, false, true, pendingIntent);
                }
                else {
                    // Start audio cache service if it isn't running
                    Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audio.uri);
                    downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
                    downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", pendingIntent);
                    startService(downloadIntent);
                }

                // Track playing audio
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio111929");
                return true;
            }

            // Download
            case 12: {
                if (currentPlaylist == null) {
                    return true;
                }
                
                AudioItem cacheAudioItem = currentPlaylist.getItem(contextIndex);
                if (cacheAudioItem == null) {
                    return true;
                }
                
                if (!cacheAudioItem.isCacheable() || cacheAudioItem.type.isLiveStream()) {
                    return true;
                }
                
                // Download only: startDownload on a connected service, or a DOWNLOAD intent with
                // AUTOPLAY false when it is not connected.
                if (audioCacheService != null) {
                    audioCacheService.startDownload(cacheAudioItem.uri, false);
                }
                else {
                    // Start audio cache service if it isn't running
                    Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                    cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", cacheAudioItem.uri);
                    cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                    startService(cacheIntent);
                }
                return true;
            }

            // Cancel download
            case 13: {
                // Cancel needs a connected cache service; without one this selection does nothing.
                if (currentPlaylist != null && audioCacheService != null) {
                    AudioItem currentItem = currentPlaylist.getItem(contextIndex);
                    if (currentItem != null) {
                        audioCacheService.cancelDownload(currentItem.uri);
                    }
                }
                return true;
            }

            // Delete download
            case 19: {
                if (currentPlaylist == null) {
                    return true;
                }
                
                AudioItem deleteItem = currentPlaylist.getItem(contextIndex);
                if (deleteItem == null) {
                    return true;
                }
                
                // Delete works with or without a connected service, falling back to a DELETE
                // intent sent to AudioCacheService.
                if (audioCacheService != null) {
                    audioCacheService.deleteFile(deleteItem.uri);
                }
                else {
                    Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", deleteItem.uri);
                    startService(intent);
                }
                return true;
            }

            // Pause
            case 16:
                // Pause and stop act only when the service holds this playlist and the chosen row
                // is its current track; any other row is ignored.
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(contextIndex)) {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent pause = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(pause);
                }
                return true;

            // Stop
            case 17:
                if (audioService != null && currentPlaylist != null
                        && currentPlaylist.isSamePlaylist(audioService.getPlaylist())
                        && currentPlaylist.isCurrentIndex(contextIndex)) {
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                    Intent stop = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stop);
                }
                return true;

            // Reset progress
            case 18:
                if (audioService != null && currentPlaylist != null) {
                    boolean reset = false;
                    // On the current track, playback is held paused and seeked to 0, and the
                    // stored progress is cleared. On any other track only the stored progress is
                    // cleared, which needs the cache service. The rows are redrawn only when
                    // something was reset.
                    if (currentPlaylist.isSamePlaylist(audioService.getPlaylist()) && currentPlaylist.isCurrentIndex(contextIndex)) {
                        // Reset playback to paused at track start
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(currentPlaylist.getUri(contextIndex), 0);
                        }
                        reset = true;
                    }
                    else if (audioCacheService != null) {
                        audioCacheService.setProgress(currentPlaylist.getUri(contextIndex), 0);
                        reset = true;
                    }
                    
                    if (reset) {
                        RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                return true;

            default:
                return super.onContextItemSelected(item);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // Fetched before anything else, since onStart registers every receiver through this
        // manager.
        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Audio111929_activity_title);
        // The music controls are inflated from a ViewStub; NO_ID leaves the id of the inflated
        // layout's root unchanged. If inflation yields nothing the stub is hidden.
        ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
        if (stub != null) {
            stub.setLayoutResource(R.layout.music_controls);
            stub.setInflatedId(View.NO_ID);
            if (stub.inflate() == null) {
                stub.setVisibility(View.GONE);
            }
        }
        
        // Control buttons
        if (playButton == null) {
            playButton = (ImageButton)findViewById(R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton)findViewById(R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prevButton = (ImageButton)findViewById(R.id.prev);
        if (prevButton != null) {
            prevButton.setOnClickListener(this);
        }
        ImageButton nextButton = (ImageButton)findViewById(R.id.next);
        if (nextButton != null) {
            nextButton.setOnClickListener(this);
        }
        
        // Indicators
        ImageButton shuffleButton = (ImageButton)findViewById(R.id.indicator_shuffle);
        if (shuffleButton != null) {
            shuffleButton.setOnClickListener(this);
        }
        ImageButton repeatButton = (ImageButton)findViewById(R.id.indicator_repeat);
        if (repeatButton != null) {
            repeatButton.setOnClickListener(this);
        }

        // Set up the recycler view with a linear layout manager
        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        // setHasFixedSize tells the RecyclerView its own size does not depend on adapter content,
        // so item changes do not trigger a full relayout of the view.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        
        if (appColor == -1) {
            appColor = AppUtils.getAppKey(this);
        }

        // True if a track info request was pending when the state was saved
        boolean gettingTrackInfo = false;

        // Is this an orientation change or process destruction?
        if (savedInstanceState != null) {
            // Get whether we were showing a track info dialog
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            // gettingTrackInfo becomes true when the dialog was showing or a metadata lookup was
            // pending; it sets the playlist maximum age below to 0.
            gettingTrackInfo = showingTrackInfo;

            // Get if we have a last bad html
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            
            // Check if we have a pending item to obtain metadata for
            pendingTrackItem = savedInstanceState.getParcelable("GettingTrackInfo");
            if (pendingTrackItem != null) {
                gettingTrackInfo = true;
            }

            // Get track info if there is one
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);

            // Last status text
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            // Refresh action state
            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        
        // Get the track to auto play and whether we were started from a notification
        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            // AutoPlayTrack selects a track to start once the service connects; -1 means none.
            autoPlayIndex = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // Autoplay if not an orientation change and not started from a notification
        autoPlayOnStart = savedInstanceState == null && !fromNotification;
        
        // If the manager is already loading, no second request is sent and the playlist arrives
        // through PlaylistManagerReceiver; the refresh progress is shown when it is expanding.
        if (!Audio111929_PlaylistManager.isLoading(this)) {
            // Check if we are using an expandable playlist
            playlistExpandable = Playlist.isExpandable(this, R.array.Audio111929_track_types, R.array.Audio111929_track_files);
            
            // An expandable playlist is read from storage by the manager service, which broadcasts
            // PLAYLIST_LOADED or PLAYLIST_NOT_LOADED; a fixed playlist is built here at once from
            // the resource arrays.
            if (playlistExpandable) {
                needRefreshAction = true;
                // maxAge stays 0 while a track info dialog is being restored and is one day
                // otherwise.
                long maxAge = 0;
                if (!showingTrackInfo && !gettingTrackInfo) {
                    maxAge = MAX_AGE_MILLIS;
                }
                // Load the stored playlist, expanding it if it is too old
                Intent loadIntent = new Intent("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.action.LOAD", null, this, Audio111929_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Audio111929_playlist.json");
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            }
            else {
                // Build the playlist from resources
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // The id must match the one in expandPlaylist, so that built and expanded lists
                // count as the same playlist.
                builder.id = "Audio111929/playlist_562397_596215_111929";
                builder = builder.fromResources(this, R.array.Audio111929_track_files, R.array.Audio111929_track_titles, R.array.Audio111929_track_descriptions, R.array.Audio111929_track_types);
                builder.source = Playlist.PlaylistSource.AUTOMATIC;
                // Restore saved or default shuffle and repeat state
                builder.playOrder = loadPlayOrder();
                builder.repeatMode = loadRepeatMode();
                // The owner is this class. The id above also travels as PLAYLIST_ID in the
                // download-and-play intent.
                builder.ownerClassName = getClass().getName();
                
                currentPlaylist = builder.build();
                refreshPlaylistView();
            }
        }
        else {
            // After recreation the restored flags are kept, so only a fresh start recomputes them.
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Audio111929_track_types, R.array.Audio111929_track_files);
                needRefreshAction = playlistExpandable;
            }
            
            // Show refresh progress if expanding
            if (Audio111929_PlaylistManager.isExpanding(this)) {
                showRefreshAction();
            }
        }
        
        // Volume buttons control music
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        
        // Load ads
        findViewById(R.id.contentAdLayout);
        AdHelper.load();

        // The current rotation is read from the default display. Default colors are then applied,
        // and onToolbarSwatchReady applies the real ones later.
        Display screen = ((WindowManager)getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (screen != null) {
            displayRotation = screen.getRotation();
        }

        // Init to use default toolbar color
        applyToolbarColor(-1);
    }

    // Create dialogs
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            // Dialog 2 keeps its inflated view in trackInfoView, which onPrepareDialog fills and
            // onSaveInstanceState reads the scroll position from. OK and cancel both clear
            // showingTrackInfo so a recreated activity does not show it again.
            case 2: {
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                
                return new android.support.v7.app.AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }})
                        .create();
            }
            // Dialog 3 is the indeterminate wait shown while metadata loads; cancelling it stops
            // the running task and forgets the pending item, but only when a task exists.
            case 3: {
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                        // Cancel the track info task
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            pendingTrackItem = null;
                            removeDialog(3);
                        }
                    }});

                return progressDialog;
            }
            default:
                return super.onCreateDialog(id);
        }
    }

    // Add options to the options menu
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.audio_list_options_menu, menu);

        // The share item is forced into the action bar with its icon, or removed when the share
        // action is off.
        if (showShareAction) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                // shareItem was already checked above, so this inner check always passes.
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        }
        else {
            menu.removeItem(R.id.share);
        }
        
        // refreshItem is stored so showRefreshAction and hideRefreshAction can swap its action
        // view; a progress request that arrived before the menu existed is applied now.
        if (needRefreshAction) {
            refreshItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                showRefreshAction();
            }
        }
        else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        
        // The superclass receives the inflater and the menu, with true as its third argument.
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    @Override
    protected void onDestroy() {
        // Cancel single use tasks
        if (trackInfoTask != null) {
            // A running metadata task is cancelled with interruption allowed, and the pending item
            // and service reference are dropped before the superclass runs.
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        pendingTrackItem = null;
        audioService = null;
        
        super.onDestroy();
    }

    // Options menu handlers
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // handled starts true; any case that sets it false, and the default, are passed to the
        // superclass.
        boolean handled = true;
        switch (item.getItemId()) {
            case R.id.goto_current_track:
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                break;

            // The list position and player state are saved before the expand request, so
            // refreshPlaylistView can scroll back to the same row afterwards.
            case R.id.refresh:
                // Save current list position and expand the playlist again
                savePlaylistState();
                expandPlaylist();
                
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio111929");
                Analytics.trackEventDetail("Audio", "Refresh", null);
                break;

            // Set repeat mode
            case R.id.repeat_mode_all:
                // The repeat items need a playlist; without one they go to the superclass.
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_off:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                }
                else {
                    handled = false;
                }
                break;
            case R.id.repeat_mode_single:
                if (currentPlaylist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                }
                else {
                    handled = false;
                }
                break;
    
            case R.id.share:
            {
                String text = "";
                Intent intent;
                // A prepared service supplies the now-playing text and, for a shareable link, its
                // URI; otherwise the selected track's text from buildListeningText is used, and an
                // empty result falls back to the app name.
                if (audioService != null && audioService.isPrepared()) {
                    String nowPlayingText = audioService.getNowPlayingText();
                    if (nowPlayingText != null && nowPlayingText.length() > 0 && !nowPlayingText.equals(getString(R.string.no_track))) {
                        text = getString(R.string.listening_to, nowPlayingText);
                    }
                    AudioItem currentItem = audioService.getCurrentItem();
                    if (currentItem != null && currentItem.isShareableLink()) {
                        if (text.length() > 0) {
                            text += " ";
                        }
                        text += currentItem.uri;
                    }
                }
                else if (currentPlaylist != null && currentPlaylist.getCurrentIndex() != -1) {
                    text = buildListeningText(currentPlaylist.getCurrentItem());
                }
                if (text.length() == 0) {
                    text = getString(R.string.listening_to, AppUtils.getAppName(this, appColor));
                }
                intent = new Intent(Intent.ACTION_SEND);
                intent.setType("text/plain");
                intent.putExtra(Intent.EXTRA_TEXT, text);
                startActivity(intent);
            }  
                break;

            // Set shuffle mode; the event is passed on to the superclass as well
            case R.id.shuffle_mode_off:
                setPlayOrder(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case R.id.shuffle_mode_on:
                setPlayOrder(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
    
            case R.id.stop:
                if (audioService != null) {
                    Intent intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(intent);
                }
                break;
            
            default:
                handled = false;
        }
        
        // Route to superclass if not handled above
        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            }
            
            return false;
        }
        
        return true;
    }

    @Override
    protected void onPause() {
        // savePlaylistState keeps the list position and player state in the activity preferences
        // for refreshPlaylistView after resume or recreation.
        super.onPause();

        // Make sure list position and playlist state are saved
        savePlaylistState();

        retainedInstance = false;
    }

    // Fill in dialogs before they are shown
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        // For dialog 2 each section (artist, album, year, status, description) shows its heading,
        // divider and text only when its saved string is non-empty; the title falls back to
        // track_has_no_title.
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView)trackInfoView.findViewById(R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0 ? trackInfoTitle : getString(R.string.track_has_no_title));
                }
                View artistHeading = trackInfoView.findViewById(R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(R.id.artist_line);
                TextView artistText = (TextView)trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.VISIBLE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.VISIBLE);
                    }
                    if (artistText != null) {
                        artistText.setText(trackInfoArtist);
                        artistText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (artistHeading != null) {
                        artistHeading.setVisibility(View.GONE);
                    }
                    if (artistLine != null) {
                        artistLine.setVisibility(View.GONE);
                    }
                    if (artistText != null) {
                        artistText.setVisibility(View.GONE);
                    }
                }
                View albumHeading = trackInfoView.findViewById(R.id.album_heading);
                View albumLine = trackInfoView.findViewById(R.id.album_line);
                TextView albumText = (TextView)trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.VISIBLE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.VISIBLE);
                    }
                    if (albumText != null) {
                        albumText.setText(trackInfoAlbum);
                        albumText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (albumHeading != null) {
                        albumHeading.setVisibility(View.GONE);
                    }
                    if (albumLine != null) {
                        albumLine.setVisibility(View.GONE);
                    }
                    if (albumText != null) {
                        albumText.setVisibility(View.GONE);
                    }
                }
                View yearHeading = trackInfoView.findViewById(R.id.year_heading);
                View yearLine = trackInfoView.findViewById(R.id.year_line);
                TextView yearText = (TextView)trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear != null && trackInfoYear.length() > 0) {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.VISIBLE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.VISIBLE);
                    }
                    if (yearText != null) {
                        yearText.setText(trackInfoYear);
                        yearText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (yearHeading != null) {
                        yearHeading.setVisibility(View.GONE);
                    }
                    if (yearLine != null) {
                        yearLine.setVisibility(View.GONE);
                    }
                    if (yearText != null) {
                        yearText.setVisibility(View.GONE);
                    }
                }
                View shoutcastHeading = trackInfoView.findViewById(R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(R.id.shoutcast_line);
                TextView shoutcastText = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.VISIBLE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setText(trackInfoShoutcast);
                        shoutcastText.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    if (shoutcastHeading != null) {
                        shoutcastHeading.setVisibility(View.GONE);
                    }
                    if (shoutcastLine != null) {
                        shoutcastLine.setVisibility(View.GONE);
                    }
                    if (shoutcastText != null) {
                        shoutcastText.setVisibility(View.GONE);
                    }
                }
                View descriptionHeading = trackInfoView.findViewById(R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(R.id.description_line);
                TextView descriptionText = (TextView)trackInfoView.findViewById(R.id.description_text);
                if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.VISIBLE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.VISIBLE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setText(trackInfoDescription);
                        descriptionText.setVisibility(View.VISIBLE);
                        // Restore scroll position
                        final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                        if (scrollView != null) {
                            // The scroll is posted because the ScrollView has not laid out its new
                            // content yet when the dialog is prepared.
                            scrollView.post(new Runnable() {
                                @Override
                                public void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }});
                        }
                    }
                }
                else {
                    if (descriptionHeading != null) {
                        descriptionHeading.setVisibility(View.GONE);
                    }
                    if (descriptionLine != null) {
                        descriptionLine.setVisibility(View.GONE);
                    }
                    if (descriptionText != null) {
                        descriptionText.setVisibility(View.GONE);
                    }
                }
            }
        }
        else if (id == 3) {
            // Start task to get track info
            if (pendingTrackItem != null) {
                // For dialog 3 the metadata load starts here. Live streams fetch status data with
                // MediaLoader unless the URL already failed, in which case empty info is shown at
                // once; other items use AssetTrackInfoTask for assets and MetadataLoadTask
                // otherwise.
                final AudioItem trackItem = pendingTrackItem;
                if (trackItem.type.isLiveStream()) {
                    if (isNotLastBadUrl(trackItem.uri)) {
                        pendingTrackItem = trackItem;

                        // Show track info with the Shoutcast metadata once loaded
                        final MediaLoader.LoadCallback listener = new MediaLoader.LoadCallback() {
                            @Override
                            public void onInfoLoaded(final MediaInfo mediaInfo) {
                                if (mediaInfo != MediaInfo.empty()) {
                                    showTrackInfo(trackItem, mediaInfo != null ? mediaInfo : MediaInfo.empty());
                                }
                                else {
                                    // Remember the bad 7.html so it is not requested again
                                    lastBadStatusUrl = trackItem.uri;
                                    showTrackInfo(trackItem, MediaInfo.empty());
                                }
                            }};

                        // Create task to download and parse metadata from Shoutcast 7.html
                        MediaLoader downloadTask = new MediaLoader(new Audio111929_StationInfoCallback(this, trackItem));
                        this.trackInfoTask = downloadTask;
                        downloadTask.execute(new String[]{trackItem.uri});
                    }
                    else {
                        showTrackInfo(trackItem, MediaInfo.empty());
                    }
                    return;
                }

                pendingTrackItem = trackItem;

                // Show track info with the file metadata once loaded
                TrackInfoListener listener = new TrackInfoListener() {
                    @Override
                    public void onTrackInfoLoaded(final TrackMetadata trackInfo) {
                        trackInfoTask = null;
                        pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public void run() {
                                    removeDialog(3);

                                    trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0 ? trackInfo.title : trackItem.title;
                                    trackInfoArtist = trackInfo.artist;
                                    trackInfoAlbum = trackInfo.album;
                                    trackInfoYear = trackInfo.year;
                                    trackInfoShoutcast = "";
                                    trackInfoDescription = trackItem.description;
                                    trackInfoScrollY = 0;

                                    showingTrackInfo = true;
                                    showDialog(2);
                                }
                            });
                        }
                    }
                };
                
                // Assets are opened as an AssetFileDescriptor and handed to the task; a missing
                // asset throws IOException, which clears the pending state and posts
                // Audio111929_TrackInfoFallback.
                if (trackItem.isAsset()) {
                    AssetTrackInfoTask trackInfoTask = new AssetTrackInfoTask(new Audio111929_TrackInfoCallback(this, trackItem));
                    this.trackInfoTask = trackInfoTask;
                
                    try {
                        // Asset path is the playlist folder followed by the file name
                        String filename = trackItem.uri;
                        // The asset path is the playlist folder plus the file name. For example,
                        // folder "music" and url "a.mp3" give "music/a.mp3". With no folder, the
                        // url alone is used.
                        // After recreation an expandable playlist may not be loaded yet.
                        String folder = currentPlaylist != null ? currentPlaylist.folder : null;
                        if (folder != null && !"".equals(folder)) {
                            filename = folder + "/" + filename;
                        }
                        
                        AssetFileDescriptor fd = getAssets().openFd(filename);
                        trackInfoTask.execute(new AssetFileDescriptor[]{fd});
                    } catch (IOException e) {
                        e.printStackTrace();
                        this.trackInfoTask = null;
                        this.pendingTrackItem = null;
                        if (handler != null) {
                            handler.post(new Audio111929_TrackInfoFallback(this, trackItem));
                        }
                    }
                }
                else {
                    // Non-asset items pass their URI to MetadataLoadTask, whose results go to
                    // Audio111929_TrackInfoCallback.
                    MetadataLoadTask trackInfoTask = new MetadataLoadTask(new Audio111929_TrackInfoCallback(this, trackItem));
                    this.trackInfoTask = trackInfoTask;
                    trackInfoTask.execute(new String[]{trackItem.uri});
                }
            }
            else {
                // With no pending item there is nothing to load, so the progress dialog is closed
                // with a toast.
                if (handler != null) {
                    // With no pending item there is nothing to load; the failure runnable is
                    // posted and an analytics error is recorded.
                    handler.post(new Audio111929_TrackInfoFailure(this));
                }
                
                Analytics.trackEventDetail("Audio", "Show Track Info", "Error (AudioItem null)");
            }
        }
    }

    // Check the current play order and repeat mode in the options menu
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        // Marks the shuffle and repeat submenu items that match the stored order and mode; a
        // repeat mode other than ONE_TRACK or ALL_TRACKS checks the off item.
        MenuItem shuffleMenuItem = menu.findItem(R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                int itemId;
                Playlist.PlayOrder playOrder = loadPlayOrder();
                if (playOrder == Playlist.PlayOrder.SEQUENTIAL) {
                    itemId = R.id.shuffle_mode_off;
                }
                else {
                    itemId = R.id.shuffle_mode_on;
                }
                MenuItem item = shuffleModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        MenuItem repeatMenuItem = menu.findItem(R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                int itemId = R.id.repeat_mode_off;
                
                Playlist.RepeatMode repeatMode;
                repeatMode = loadRepeatMode();
                
                switch (repeatMode) {
                    case ONE_TRACK:
                        itemId = R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        itemId = R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }
                MenuItem item = repeatModeMenu.findItem(itemId);
                if (item != null) {
                    item.setChecked(true);
                }
            }
        }
        
        return super.onPrepareOptionsMenu(menu);
    }

    // Handle permissions
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        // Request codes 1 to 3 are the sound types passed by saveWithPermission, and a grant sets
        // the sound for pendingIndex. An empty result array counts as a denial. The pending
        // request is cleared after every result, including other codes.
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setSound(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    // Reload ads when the playlist is expandable
    @Override
    protected void onRestart() {
        super.onRestart();
        
        // Ads are reloaded on restart only for expandable playlists.
        if (playlistExpandable) {
            AdHelper.reload();
        }
    }

    @Override
    protected void onRestoreInstanceState(Bundle savedInstanceState) {
        super.onRestoreInstanceState(savedInstanceState);
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainedInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        
        // Pending track info request
        if (this.pendingTrackItem != null) {
            // The pending item is saved only while a lookup is running; onCreate treats its
            // presence as a lookup to resume.
            outState.putParcelable("GettingTrackInfo", pendingTrackItem);
        }
        
        // Last bad 7.html
        outState.putString("LastBad7Html", lastBadStatusUrl);

        // Showing track info dialog?
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);

        // Save the scroll state of the track info
        if (showingTrackInfo && trackInfoView != null) {
            // The scroll position is read from the live view so the description reopens where it
            // was left.
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        
        // The current track info
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        
        // Refresh action state
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);

        // Preserve the current status
        outState.putString("StatusText", statusText);
    }

    // Bind to the player service and register receivers
    @Override
    protected void onStart() {
        super.onStart();
        
        // The default play mode is read again on every start from the podcast preferences.
        playMode = PodcastPreferences.getDefaultPlayMode(this);

        // Bind to the player service
        if (!playerBound && !bindRequested) {
            // Binding happens at most once per start; the START action with PLAYER_TYPE 0 and
            // BIND_AUTO_CREATE create the service if needed.
            bindRequested = true;
            Intent bind = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, this, AudioService.class);
            bind.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
            bindService(bind, playbackConnection, Context.BIND_AUTO_CREATE);
        }

        // Listen for player service broadcasts
        if (audioReceiver == null) {
            // Each receiver is registered only when its field is null; onStop unregisters it and
            // nulls the field, so registrations stay paired with starts.
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
            playbackFilter.addCategory(Intent.CATEGORY_DEFAULT);
            audioReceiver = new AudioServiceReceiver();
            if (audioReceiver != null) {
                localBroadcastManager.registerReceiver(audioReceiver, playbackFilter);
            }
        }

        // Listen for set ringtone results
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev596215.app562397.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory(Intent.CATEGORY_DEFAULT);
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        
        // Listen for playlist manager messages
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
        
        // Refresh controls
        refreshPlayerState();
    }

    // Save the playlist, unbind from the player service and unregister receivers
    @Override
    protected void onStop() {
        super.onStop();

        // Only expandable playlists are saved, and not while the manager is still saving an
        // earlier copy.
        if (playlistExpandable && !Audio111929_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        
        // Stop cleanup task
        if (cleanupTask != null) {
            cleanupTask.cancel(true);
            cleanupTask = null;
        }
        
        // Unbind from player service, also when the bind is still pending or the service dropped
        if (playerBound || bindRequested) {
            unbindService(playbackConnection);
            playerBound = false;
            bindRequested = false;
        }
        
        if (audioReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioReceiver);
            audioReceiver = null;
        }
        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        
        // Cached views are dropped so the next use looks them up again; setTrackTitle and the
        // Stopped branch do this lookup lazily.
        titleView = null;
        seekBar = null;
        hideRefreshAction();
    }

    // Called when the toolbar colors are ready
    @Override
    protected void onToolbarSwatchReady(int bodyColor, int appButtonColor) {
        // Update the color of the music controls
        if (bodyColor != -1) {
            // A bodyColor of -1 means no color and leaves the control background unchanged; the
            // button color is applied either way, where -1 picks the theme color.
            toolbarColor = bodyColor;
            LinearLayout controlBox = (LinearLayout)findViewById(R.id.music_controls);
            if (controlBox != null) {
                controlBox.setBackgroundColor(toolbarColor);
            }
        }

        // Apply the toolbar color to the icons and texts
        applyToolbarColor(appButtonColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }
    
    // Brings the cache state of the playlist's tracks in line with the files and the player
    final class CacheCleanupTask extends AsyncTask {
        Audio111929 activity;
        
        @Override
        protected Object doInBackground(Object... params) {
            Playlist playlist = activity.currentPlaylist;
            boolean cached = false;
            if (playlist != null && activity.audioCacheService != null) {
                // When storage is unavailable keepFiles is false, which unpins every pinned file;
                // downloadFiles allows queued items to start.
                boolean keepFiles = StorageUtils.isStorageAvailable();
                boolean downloadFiles = StorageUtils.canResumeDownloads();
    
                if (activity.audioService != null) {
                    boolean isCurrentPlaylist = activity.currentPlaylist.isSamePlaylist(activity.audioService.getPlaylist());
                    final AudioItem currentItem = isCurrentPlaylist ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.currentPlaylist.size();
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        final String url = item.uri;
                        final boolean isCurrent = item.isSameAs(currentItem);
                        
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            // A pinned entry whose file is gone, or whose storage is unavailable,
                            // is unpinned; an unpinned DOWNLOADED entry is pinned when its file
                            // exists and reset to NONE otherwise.
                            if (cacheItem.pinned) {
                                // Unpin files that are gone
                                if (!(keepFiles && activity.cacheFileExists(cacheItem.fileName))) {
                                    activity.audioCacheService.setPinned(url, false);
                                    cached = true;
                                }
                            }
                            else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // Pin files that still exist, clear the state of the others
                                if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                                cached = true;
                            }
    
                            final CacheItem.CacheState status = cacheItem.state;
                            // A queued item starts downloading when downloads may resume; a
                            // PLAYING or STREAMING entry that is not the service's current track
                            // on this playlist is set to STOPPED.
                            if (downloadFiles && status == CacheItem.CacheState.QUEUED) {
                                // If queued and auto download is on, download the file
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    activity.audioCacheService.startDownload(item.uri, false);
                                }
                            }
                            else if ((status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING)
                                    && (!isCurrentPlaylist || !isCurrent)) {
                                // Only the track the player is on may stay playing
                                activity.audioCacheService.setStatus(url, CacheItem.CacheState.STOPPED);
                                cached = true;
                            }
                        }
                        
                        // Synchronize the current track with the player
                        if (isCurrentPlaylist && isCurrent) {
                            // The current track's entry mirrors the player: STREAMING or PLAYING
                            // while playing, PAUSED while paused; a stopped player leaves it
                            // unchanged through the continue.
                            CacheItem.CacheState newState;
                            if (activity.audioService.isPlaying()) {
                                if (activity.audioService.isStreaming()) {
                                    newState = CacheItem.CacheState.STREAMING;
                                }
                                else {
                                    newState = CacheItem.CacheState.PLAYING;
                                }
                            }
                            else {
                                if (!activity.audioService.isPaused()) {
                                    continue;
                                }
                                newState = CacheItem.CacheState.PAUSED;
                            }
                            activity.audioCacheService.setStatus(url, newState);
                            cached = true;
                        }
                    }
                }
                else {
                    int count = activity.currentPlaylist.size();
                    // Without a service only the pin pass runs: pinned entries with files are
                    // skipped, missing ones unpinned, and DOWNLOADED entries pinned or reset as
                    // above.
                    for (int i = 0; i < count && !isCancelled(); ++i) {
                        final AudioItem item = activity.currentPlaylist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        
                        final String url = item.uri;
                        if (activity.audioCacheService.isDownloaded(url)) {
                            CacheItem cacheItem = activity.audioCacheService.getCacheItem(url);
                            if (cacheItem.pinned) {
                                if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    continue;
                                }
                                activity.audioCacheService.setPinned(url, false);
                            }
                            else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepFiles && activity.cacheFileExists(cacheItem.fileName)) {
                                    activity.audioCacheService.setPinned(url, true);
                                }
                                else {
                                    activity.audioCacheService.setStatus(url, CacheItem.CacheState.NONE);
                                }
                            }
                            cached = true;
                        }
                    }
                }
            }
            else if (activity.currentPlaylist != null) {
                AudioCacheService service = activity.audioCacheService;
            }
            
            return cached;
        }

        @Override
        protected void onCancelled() {
        }
        
        @Override
        protected void onPostExecute(Object result) {
            // The rows are redrawn only when the task was not cancelled and reported a change.
            Boolean cached = (Boolean) result;
            // Refresh the list if the cache state changed
            if (!isCancelled() && cached && activity.recyclerView != null) {
                RecyclerView.Adapter adapter = activity.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
    
    // Asks the playlist manager to expand the playlist and shows refresh progress
    private void expandPlaylist() {
        // The manager receives an empty playlist with the same id that onCreate uses, plus the
        // four resource arrays and the file name; it expands the list, saves it since
        // SAVE_AFTER_EXPANDING is true, and broadcasts PLAYLIST_EXPANDED. The refresh progress
        // runs until then.
        Intent playlistIntent = new Intent("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.action.EXPAND", null, getApplicationContext(), Audio111929_PlaylistManager.class);
        
        // Pass the playlist parameters to the playlist manager
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Audio111929/playlist_562397_596215_111929";
        builder.source = Playlist.PlaylistSource.AUTOMATIC;
        // Restore saved or default shuffle and repeat state
        builder.playOrder = loadPlayOrder();
        builder.repeatMode = loadRepeatMode();
        builder.ownerClassName = getClass().getName();
        Audio111929_PlaylistManager.setCurrentPlaylist(builder.build());
        playlistIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID", R.array.Audio111929_track_files);
        playlistIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID", R.array.Audio111929_track_titles);
        playlistIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Audio111929_track_descriptions);
        playlistIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Audio111929_track_types);
        playlistIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Audio111929_playlist.json");
        playlistIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(playlistIntent);
        
        showRefreshAction();
    }
    
    // Refreshes the playlist view on first load or playlist change
    private void refreshPlaylistView() {
        if (recyclerView == null) {
            return;
        }
        
        // The adapter is created once, with this activity as click, menu and change listener;
        // later calls only swap its playlist.
        if (recyclerView.getAdapter() == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, currentPlaylist, R.layout.audio_list_row_audio111929));
        }
        else {
            PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(currentPlaylist);
            }
        }
        
        // Restore scroll position
        SharedPreferences prefs = getPreferences(MODE_PRIVATE);
        // getPreferences is the activity's own file, separate from getPrefs; it holds the list
        // position saved by savePlaylistState, read as 0 when none was saved.
        if (prefs != null) {
            int listIndex = prefs.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }
        
        // Autoplay after playlist change
        if (currentPlaylist != null && audioService != null) {
            // Auto-play only starts when the service is stopped, or when it is paused on some
            // other playlist. && binds tighter than ||, so a service that is paused on this same
            // playlist is left alone. Both flags are cleared whether or not a track was started,
            // so this happens at most once per start.
            if (autoPlayIndex < 0) {
                if (autoPlayOnStart) {
                    boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                        playTrack(0);
                    }
                    autoPlayOnStart = false;
                }
            }
            else {
                boolean isCurrentPlaylist = currentPlaylist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !isCurrentPlaylist) {
                    playTrack(autoPlayIndex);
                }
                autoPlayIndex = -1;
                autoPlayOnStart = false;
            }
        }
    }
    
    /**
     * Named file holding PLAYLIST_MODE and REPEAT_MODE; list position and player state live in the
     * activity's own preferences instead.
     */
    private SharedPreferences getPrefs() {
        return getSharedPreferences("com.mivorio.dev596215.app562397.AudioActivity", Context.MODE_PRIVATE);
    }
    
    // Loads and returns the repeat mode
    private Playlist.RepeatMode loadRepeatMode() {
        // The stored name goes through valueOf, so text naming no RepeatMode throws. The fallbacks
        // to the playlist, the service and OFF run only when no preferences object is returned.
        Playlist.RepeatMode repeatMode = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
            String value = prefs.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name());
            repeatMode = Playlist.RepeatMode.valueOf(value);
        }
        if (repeatMode == null) {
            if (currentPlaylist != null) {
                repeatMode = currentPlaylist.repeatMode;
            }
            else if (audioService != null) {
                repeatMode = audioService.getRepeatMode();
            }
            else {
                repeatMode = Playlist.RepeatMode.OFF;
            }
        }
        return repeatMode;
    }
    
    // Loads and returns the play order
    private Playlist.PlayOrder loadPlayOrder() {
        // Same pattern for play order: the default is SEQUENTIAL, and the fallbacks apply only
        // when preferences are unavailable.
        Playlist.PlayOrder playOrder = null;
        SharedPreferences prefs = getPrefs();
        if (prefs != null) {
             Playlist.PlayOrder defaultOrder = Playlist.PlayOrder.SEQUENTIAL;
             String value = prefs.getString("PLAYLIST_MODE", defaultOrder.name());
             playOrder = Playlist.PlayOrder.valueOf(value);
        }
        
        if (playOrder == null) {
            if (currentPlaylist != null) {
                playOrder = currentPlaylist.playOrder;
            }
            else if (audioService != null) {
                playOrder = audioService.getPlayOrder();
            }
            else {
                playOrder = Playlist.PlayOrder.SEQUENTIAL;
            }
        }
        return playOrder;
    }
    
    // Saves the list position and the playlist's player state
    private void savePlaylistState() {
        int position = 0;
        if (layoutManager != null) {
            // findFirstCompletelyVisibleItemPosition returns -1 when no row is fully visible,
            // which is stored as 0. Nothing is saved without a layout manager.
            position = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (position == -1) {
                position = 0;
            }
            
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", position);
                    
                    if (currentPlaylist != null) {
                        editor.putString("playerState", currentPlaylist.playbackState.name());
                        editor.putInt("currentTrack", currentPlaylist.getCurrentIndex());
                    }
                    
                    editor.commit();
                }
            }
        }
    }
    
    // Returns true if current playlist matches playing playlist
    private boolean isPlayingCurrentPlaylist() {
        // True only with both a service and a list, and when isSamePlaylist accepts the service's
        // list; most control updates in this class depend on this check.
        return audioService != null && currentPlaylist != null && currentPlaylist.isSamePlaylist(audioService.getPlaylist());
    }
    
    // Returns true if app has permission to write to device settings
    private boolean canWriteSettings() {
        boolean canWriteSettings = true;
        // Before API 23 writing settings needs no runtime grant, so true is returned.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            canWriteSettings = Settings.System.canWrite(this);
        }
        return canWriteSettings;
    }
    
    // Returns false if this device is a wifi tablet or other non-telephony device
    private boolean hasTelephony() {
        boolean telephony = true;
        // A missing TelephonyManager counts as telephony; only PHONE_TYPE_NONE gives false.
        TelephonyManager telephonyManager = (TelephonyManager)getSystemService(TELEPHONY_SERVICE);
        if (telephonyManager != null) {
            if (telephonyManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE) {
                telephony = false;
            }
        }
        return telephony;
    }
    
    // Shows refresh progress, or remembers to show it once the menu item exists
    private void showRefreshAction() {
        // The refresh item's icon is replaced by the refresh_progress layout; when the menu item
        // does not exist yet, the request is remembered instead.
        if (refreshItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, R.layout.refresh_progress);
            startProgressWhenReady = false;
        }
        else {
            startProgressWhenReady = true;
        }
    }
    
    private void hideRefreshAction() {
        if (refreshItem != null) {
            // A null action view restores the item's icon, and the remembered request is cleared
            // either way.
            android.support.v4.view.MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        
        startProgressWhenReady = false;
    }
    
    /**
     * Rebuilds the controls from the service. The seek bar is looked up each time, and nothing
     * happens without it. When the service is not on this playlist the controls reset to 0:00 and
     * no_track; otherwise a prepared track sets the maximum to its duration, fills both time
     * labels and starts the progress loop while playing.
     */
    private void refreshPlayerState() {
        // Sync title text and slider position
        seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (seekBar == null) {
            return;
        }
        
        // If not playing this playlist, disable the seek bar
        if (audioService == null || !isPlayingCurrentPlaylist()) {
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            setPlayingControls(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(R.string.no_track));
            
            stopBlink();
            
            RecyclerView.Adapter adapter = recyclerView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
            
            return;
        }
        
        seekBar.setEnabled(true);
        
        if (audioService.isPrepared()) {
            final int duration = audioService.getDuration();
            seekBar.setMax(duration);
            
            // Show the now playing text if no title is shown yet
            if (titleView == null || statusText == null || statusText.equals(getString(R.string.no_track))) {
                // The title is set from the service only when none is shown yet or it is the
                // no_track text, so an error message or earlier title is kept.
                String nowPlayingText = audioService.getNowPlayingText();
                setTrackTitle(nowPlayingText);
            }
            
            final int position = audioService.getPosition();
            if (position != -1) {
                seekBar.setProgress(position);
                String time = FormatUtils.formatDurationMillis(position);
                setCurrentTime(time);
            }
            else {
                seekBar.setProgress(0);
                setCurrentTime("0:00");
            }
            int totalTime = audioService.getDuration();
            if (totalTime != -1) {
                String total = FormatUtils.formatDurationMillis(totalTime);
                setTotalTime(total);
            }
            else {
                setTotalTime("0:00");
            }
            // Update the position every second while playing
            if (audioService.isPlaying()) {
                seekBar.postDelayed(progressUpdater, 1000);
            }
        }
        else {
            seekBar.setProgress(0);
        }
        
        // Seek when the user drags the seek bar
        seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            // The listener is installed on every call. Only user drags seek, and only while the
            // service plays this list; the time label follows the thumb either way.
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!fromUser || audioService == null) {
                    return;
                }
                if (isPlayingCurrentPlaylist()) {
                    audioService.seekTo(progress);
                }
                setCurrentTime(FormatUtils.formatDurationMillis(progress));
            }
            
            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
            }
            
            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        
        // The final button state follows the service, filtered again by setPlayingControls to this
        // playlist.
        setPlayingControls(audioService.isPlaying());
    }
    
    // Asks the playlist manager to save the current playlist
    private void savePlaylist() {
        // The playlist is handed to the manager through setCurrentPlaylist before the SAVE intent
        // is started, so it is in place when the service handles the request.
        Intent saveIntent = new Intent("com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.action.SAVE", null, this, Audio111929_PlaylistManager.class);
        saveIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Audio111929_playlist.json");
        
        Audio111929_PlaylistManager.setCurrentPlaylist(currentPlaylist);
        startService(saveIntent);
    }

    // Starts blinking the position display
    private void startBlink() {
        // Starts the controller that runs the blink runnable declared with the fields.
        if (blinkController != null) {
            blinkController.start();
        }
    }
    
    // Stops blinking the position display and leaves it visible
    private void stopBlink() {
        // Blinking stops only once the position view exists, which is then left visible.
        if (blinkController != null && currentTimeView != null) {
            blinkController.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }
    
    // Returns the name of the track event for analytics
    private static String getEventName() {
        // Returns "audio_event".
        return "Audio".toLowerCase() + "_event";
    }
    
    // Starts playback of the given track
    private void playTrack(int selectedTrack) {
        // Set the playlist index to this position
        if (currentPlaylist != null) {
            // The index is set first so the adapter and the service see the chosen row as current.
            currentPlaylist.setCurrentIndex(selectedTrack);
        }
        
        PlaylistAdapter adapter = (PlaylistAdapter)recyclerView.getAdapter();
        AudioItem item = adapter != null ? (AudioItem) adapter.getItem(selectedTrack) : null;
        // Playback starts only when the adapter has an item at that index and the service is
        // connected; otherwise only the selection changes.
        if (item != null && audioService != null) {
            audioService.setPlaylist(currentPlaylist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);
            
            Intent play = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            play.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", selectedTrack);
            startService(play);

            // Reset current title
            titleView = null;
            
            // Bind in case the service is not bound yet
            if (!playerBound) {
                // When the service is not bound yet, the same play intent is used to bind it, and
                // onServiceConnected then refreshes the controls; a bound service refreshes them
                // here.
                bindRequested = true;
                bindService(play, playbackConnection, Context.BIND_AUTO_CREATE);
            }
            else {
                refreshPlayerState();
            }
        }
    }
    
    private void setCurrentTime(String time) {
        // The time views are looked up lazily and cached; onStop clears titleView and seekBar but
        // leaves these.
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }
    
    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }
    
    private void setTrackTitle(String text) {
        // Set status text
        statusText = text;
        
        // statusText is stored even when the view is missing, since onSaveInstanceState saves it
        // and several branches compare it with no_track.
        if (titleView == null) {
            titleView = (TextView) findViewById(R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(text);
        }
    }
}
