/*
 * Shows one podcast episode from a playlist and lets the user play, pause, seek, stream, download,
 * cancel and delete it. onStart fetches the playlist, binds to AudioService and AudioCacheService,
 * and registers three local broadcast receivers; onStop releases all of them. Because both service
 * connections arrive asynchronously and can be null at any moment, nearly every helper checks
 * audioService, audioCacheService and playlist before using them. The shared state is playlist
 * plus trackIndex (the episode on screen). showTrack is the main refresh path: it redraws the
 * labels, the cache status, the seek bar and the menu visibility, and the receivers call it and
 * its helpers as playback and download events arrive.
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

public class Podcast24164_Episode extends MivorioActivity {
    /**
     * Static, so it is shared by every instance. It gates the download entries in both the context
     * menu and the options menu.
     */
    private static boolean downloadEnabled = true;
    /**
     * Static helper shared across instances. isParentReachable is the only method that uses it.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();
    private AudioService audioService;
    private AudioCacheService audioCacheService;
    /**
     * audioBinding is set when bindService is called, and audioBound is set once
     * onServiceConnected gets a live service. onStart checks both flags so a second bind is not
     * issued while the first one is still pending. onStop clears both flags.
     */
    private boolean audioBound;
    private boolean audioBinding;
    /**
     * Same pairing for the cache service, except that onServiceConnected marks it bound even when
     * the weak referent is gone.
     */
    private boolean audioCacheBinding;
    private boolean audioCacheBound;
    private AudioCacheServiceReceiver audioCacheReceiver;
    private AudioServiceReceiver audioServiceReceiver;
    private BlinkController blinkController;
    /**
     * Flipped on each blink tick. It decides whether the next tick shows or hides the current-time
     * label.
     */
    private boolean blinkVisible;
    private View buttonsView;
    private PauseClickListener pauseClickListener;
    private PlayClickListener playClickListener;
    private ImageButton playButton;
    private ImageButton pauseButton;
    private TextView timeCurrentView;
    /**
     * -1 means not yet resolved. onCreate looks it up by activity name, and it is only used to
     * label analytics events.
     */
    int podcastId;
    /**
     * May be swapped for the service's own Playlist instance when isSamePlaylist matches, so
     * indices and playback state come from one object.
     */
    private Playlist playlist;
    /**
     * Reposts itself every second on the seek bar while the service is playing, so the bar follows
     * the playback position.
     */
    private Runnable seekProgressTask;
    private SeekBar seekBar;
    private LocalBroadcastManager broadcastManager;
    private TextView statusTextView;
    private ProgressBar downloadProgress;
    /**
     * Index of the episode on screen, with -1 for none. It is saved as "Track" in the instance
     * state and compared with the service's currentIndex throughout.
     */
    private int trackIndex;
    private TextView timeTotalView;
    private boolean showShareItem;
    private MenuItem cancelDownloadItem;
    private MenuItem deleteItem;
    private MenuItem gotoTrackItem;
    private MenuItem downloadItem;
    /**
     * Play mode used by the play button and context item 15. It starts as STREAM and onStart
     * replaces it with the preference value.
     */
    private PlayMode playSource;
    private FileDownloaderReceiver fileDownloaderReceiver;
    /**
     * Created when the activity is constructed, so it posts to that thread's looper. Its only use
     * is the delayed status restore after a deletion.
     */
    private final Handler handler;
    /**
     * Colour applied to the control icons and text. applyTint(-1) keeps this value when the
     * toolbar theme cannot be resolved.
     */
    private int tintColor;
    /**
     * Background colour taken from the toolbar swatch. onToolbarSwatchReady updates it only when
     * the colour is not -1.
     */
    private int toolbarColor;


    private ServiceConnection audioCacheConnection;

    private ServiceConnection audioServiceConnection;

    /**
     * Sets the defaults and builds every callback object. No views exist yet, so nothing here
     * touches the layout.
     */
    public Podcast24164_Episode() {
        this.trackIndex = -1;
        this.podcastId = -1;
        this.showShareItem = true;
        this.playSource = PlayMode.STREAM;
        this.handler = new Handler();
        this.tintColor = -536870913;
        // The byte argument only selects the package-visible constructor. Its value is ignored.
        this.playClickListener = new PlayClickListener((byte) 0);
        this.pauseClickListener = new PauseClickListener((byte) 0);
        this.audioServiceConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The binder is expected to be a WeakBinder whose referent is the service. If the
                // referent is gone, the method returns early: audioBound stays false and
                // audioBinding stays true, so onStart will not bind again until onStop resets the
                // flags.
                Podcast24164_Episode.this.audioService = (AudioService) ((WeakBinder) binder).referent.get();
                if (Podcast24164_Episode.this.audioService == null) {
                    return;
                }
                Podcast24164_Episode.this.audioBound = true;
                Podcast24164_Episode.this.updateSeekBar();
                // Reconciles the two playlists. If the service holds the same playlist, its
                // instance is adopted. If it holds a different one but is not preparing, playing
                // or paused, ours is pushed to it. If it is busy with another playlist, it is left
                // alone. If its playlist is null or empty, ours is always pushed.
                if (Podcast24164_Episode.this.playlist != null) {
                    Playlist servicePlaylist = Podcast24164_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() != 0) {
                        if (Podcast24164_Episode.this.playlist.isSamePlaylist(servicePlaylist)) {
                            Podcast24164_Episode.this.playlist = servicePlaylist;
                        } else if (servicePlaylist.playbackState != AudioService.PlaybackState.Preparing && servicePlaylist.playbackState != AudioService.PlaybackState.Playing && servicePlaylist.playbackState != AudioService.PlaybackState.Paused) {
                            Podcast24164_Episode.this.audioService.setPlaylist(Podcast24164_Episode.this.playlist);
                            Podcast24164_Episode.this.audioService.playerType = 2;
                        }
                    } else {
                        Podcast24164_Episode.this.audioService.setPlaylist(Podcast24164_Episode.this.playlist);
                        Podcast24164_Episode.this.audioService.playerType = 2;
                    }
                    // Makes onPrepareOptionsMenu run again, so the goto-track item reflects the
                    // new link to the service.
                    Podcast24164_Episode.this.supportInvalidateOptionsMenu();
                    // Restarts the paused blink when the service is paused on the very episode
                    // shown. The isSameAs check keeps a matching index in an unrelated playlist
                    // from triggering it.
                    if (Podcast24164_Episode.this.audioService != null && Podcast24164_Episode.this.playlist.getCurrentIndex() == Podcast24164_Episode.this.trackIndex && Podcast24164_Episode.this.audioService.state == AudioService.PlaybackState.Paused) {
                        AudioItem currentItem = Podcast24164_Episode.this.playlist.getCurrentItem();
                        if (currentItem != null && currentItem.isSameAs(Podcast24164_Episode.this.audioService.getCurrentItem())) {
                            Podcast24164_Episode.this.startBlink();
                        }
                    }
                } else {
                    // With no playlist of its own, the activity adopts the service's playlist only
                    // when the service uses player type 2 and the playlist's owner matches this
                    // class. The owner matches when ownerClassName equals the full class name or
                    // when ownerName is a substring of it. It then shows the service's current
                    // track.
                    Playlist servicePlaylist = Podcast24164_Episode.this.audioService.getPlaylist();
                    if (servicePlaylist != null && servicePlaylist.size() > 0 && Podcast24164_Episode.this.audioService.getPlayerType() == 2) {
                        String name = Podcast24164_Episode.this.getClass().getName();
                        if (name.equals(servicePlaylist.ownerClassName) || name.contains(servicePlaylist.ownerName)) {
                            Podcast24164_Episode.this.playlist = servicePlaylist;
                            Podcast24164_Episode.this.showTrack(Podcast24164_Episode.this.playlist.getCurrentIndex());
                        }
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                // Drops the reference, so every helper goes back to its no-service branch until
                // the next connect.
                Podcast24164_Episode.this.audioBound = false;
                Podcast24164_Episode.this.audioService = null;
            }
        };

        this.audioCacheConnection = new ServiceConnection() {
            @Override
            public final void onServiceConnected(ComponentName componentName, IBinder binder) {
                // The cache connection sets audioCacheBound even when the referent is null. In
                // that case the code below is skipped but onStart treats the service as bound.
                Podcast24164_Episode.this.audioCacheService = (AudioCacheService) ((WeakBinder) binder).referent.get();
                Podcast24164_Episode.this.audioCacheBound = true;
                if (Podcast24164_Episode.this.audioCacheService != null) {
                    // switchTo selects the shared cache file first, and ensureLoaded then loads
                    // this podcast's own file. The LOADED broadcast for either name later
                    // refreshes the menu items.
                    Podcast24164_Episode.this.audioCacheService.switchTo("audio_cache.dat");
                    Podcast24164_Episode.this.audioCacheService.ensureLoaded("Podcast24164_cache.dat");
                    if (Podcast24164_Episode.this.playlist != null) {
                        AudioItem trackItem = Podcast24164_Episode.this.playlist.getItem(Podcast24164_Episode.this.trackIndex);
                        if (trackItem != null) {
                            Podcast24164_Episode.this.updateCacheState(trackItem.uri);
                            // A stored position is restored only when the service is not already
                            // on this track. When it is, updateSeekBar shows the live position,
                            // which is newer than the stored one.
                            boolean currentTrack = Podcast24164_Episode.this.audioService != null && Podcast24164_Episode.this.playlist.isSamePlaylist(Podcast24164_Episode.this.audioService.getPlaylist()) && Podcast24164_Episode.this.audioService.currentIndex == Podcast24164_Episode.this.trackIndex;
                            if (!currentTrack) {
                                Podcast24164_Episode.this.restoreProgress(trackItem.uri);
                            }
                        }
                        Podcast24164_Episode.this.updateMenuItems();
                    }
                }
            }

            @Override
            public final void onServiceDisconnected(ComponentName componentName) {
                Podcast24164_Episode.this.audioCacheBound = false;
                Podcast24164_Episode.this.audioCacheService = null;
            }
        };

        // Toggles the current time label on and off while playback is paused.
        this.blinkController = new BlinkController(new Runnable() {
            @Override
            public final void run() {
                // With no label found yet, the tick does nothing and blinkVisible is not flipped.
                if (Podcast24164_Episode.this.timeCurrentView != null) {
                    if (Podcast24164_Episode.this.blinkVisible) {
                        Podcast24164_Episode.this.timeCurrentView.setVisibility(View.VISIBLE);
                    } else {
                        Podcast24164_Episode.this.timeCurrentView.setVisibility(View.INVISIBLE);
                    }
                    // Starting from false, the first tick hides the label, the second shows it,
                    // and so on.
                    Podcast24164_Episode.this.blinkVisible = !Podcast24164_Episode.this.blinkVisible;
                }
            }
        });

        this.seekProgressTask = new Runnable() {
            @Override
            public final void run() {
                // Runs only while the service is playing or paused. The bar moves only when the
                // service is on this playlist and this track, so another episode's position never
                // shows here.
                if (Podcast24164_Episode.this.seekBar != null && Podcast24164_Episode.this.audioService != null && (Podcast24164_Episode.this.audioService.isPlaying() || Podcast24164_Episode.this.audioService.isPaused())) {
                    boolean samePlaylist = false;
                    if (Podcast24164_Episode.this.playlist != null && Podcast24164_Episode.this.playlist.isSamePlaylist(Podcast24164_Episode.this.audioService.getPlaylist())) {
                        samePlaylist = true;
                    }
                    boolean currentTrack = false;
                    if (samePlaylist && Podcast24164_Episode.this.audioService.currentIndex == Podcast24164_Episode.this.trackIndex) {
                        currentTrack = true;
                    }
                    if (currentTrack) {
                        int position = Podcast24164_Episode.this.audioService.getPosition();
                        // A position of 0 or less resets the bar and shows "0:00" instead of
                        // formatting the value.
                        if (position > 0) {
                            Podcast24164_Episode.this.seekBar.setProgress(position);
                            Podcast24164_Episode.this.setCurrentTime(FormatUtils.formatDurationMillis(position));
                        } else {
                            Podcast24164_Episode.this.seekBar.setProgress(0);
                            Podcast24164_Episode.this.setCurrentTime("0:00");
                        }
                    }
                    // Reschedules only while playing. A pause or stop therefore ends the loop
                    // after the current tick.
                    if (Podcast24164_Episode.this.audioService.isPlaying()) {
                        Podcast24164_Episode.this.seekBar.postDelayed(Podcast24164_Episode.this.seekProgressTask, 1000L);
                    }
                }
            }
        };
    }

    /**
     * Lazy lookup. onStop clears seekBar, so the view is found again after a restart.
     */
    private SeekBar getSeekBar() {
        if (this.seekBar == null) {
            this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        }
        return this.seekBar;
    }

    /**
     * The cache's status wins unless it is NONE or there is no cache service, in which case the
     * fallback is returned. For example, DOWNLOADED with fallback PLAYING gives DOWNLOADED, and
     * NONE with fallback STOPPED gives STOPPED.
     */
    private CacheItem.CacheState resolveCacheState(String file, CacheItem.CacheState cacheState) {
        CacheItem.CacheState statusState;
        if (this.audioCacheService != null) {
            statusState = this.audioCacheService.getStatus(file);
        } else {
            statusState = CacheItem.CacheState.NONE;
        }
        return statusState != CacheItem.CacheState.NONE ? statusState : cacheState;
    }


    /**
     * The value -1 asks for the primary text colour of the toolbar theme. If that theme attribute
     * resolves to 0, the stored tintColor is kept. The icons are tinted with SRC_IN, so only their
     * shape takes the colour.
     */
    private void applyTint(int color) {
        if (color == -1) {
            int themeAttr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
            if (themeAttr != 0) {
                Context themeStyle = ThemeUtils.createThemedContext(this, themeAttr);
                color = ThemeUtils.getPrimaryTextColor(themeStyle);
                this.tintColor = color;
            }
        } else {
            this.tintColor = color;
        }
        ImageView playIcon = (ImageView) findViewById(R.id.play);
        if (playIcon != null) {
            playIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pauseIcon = (ImageView) findViewById(R.id.pause);
        if (pauseIcon != null) {
            pauseIcon.setColorFilter(this.tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView currentTimeText = (TextView) findViewById(R.id.time_current);
        if (currentTimeText != null) {
            currentTimeText.setTextColor(this.tintColor);
        }
        TextView statusText = (TextView) findViewById(R.id.status_text);
        if (statusText != null) {
            statusText.setTextColor(this.tintColor);
        }
        TextView totalTimeText = (TextView) findViewById(R.id.time_total);
        if (totalTimeText != null) {
            totalTimeText.setTextColor(this.tintColor);
        }
        TextView trackText = (TextView) findViewById(R.id.track_text);
        if (trackText != null) {
            trackText.setTextColor(this.tintColor);
        }
        TextView dateText = (TextView) findViewById(R.id.date_text);
        if (dateText != null) {
            dateText.setTextColor(this.tintColor);
        }
    }

    /**
     * startService always runs, so the service keeps going after this activity unbinds. If it is
     * already bound, onServiceConnected will not fire again, so the seek bar is refreshed directly
     * instead.
     */
    private void startAndBind(Intent intent) {
        startService(intent);
        if (!this.audioBound) {
            this.audioBinding = true;
            bindService(intent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            updateSeekBar();
        }
    }

    /**
     * Skips an id that is already in the menu, so building the menu twice adds no duplicate
     * entries.
     */
    private static void addMenuItem(ContextMenu contextMenu, int itemId, int titleId) {
        if (contextMenu.findItem(itemId) == null) {
            contextMenu.add(0, itemId, 0, titleId);
        }
    }

    /**
     * STOPPED and READY clear the label. Every other state shows its own label text.
     */
    private void setStatusState(CacheItem.CacheState cacheState) {
        if (this.statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusTextView != null) {
            if (cacheState != CacheItem.CacheState.STOPPED && cacheState != CacheItem.CacheState.READY) {
                this.statusTextView.setText(cacheState.getLabel(this));
                return;
            }
            this.statusTextView.setText("");
        }
    }

    /**
     * The bar hides once progress reaches max. For example, 500 of 1000 stays visible, while 1000
     * of 1000 or 0 of 0 hides it.
     */
    private void setDownloadProgress(int progress, int max) {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setMax(max);
            this.downloadProgress.setProgress(progress);
            this.downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
        }
    }

    // Stores the state of a file in the cache, with the player's position when one is known.
    private void saveCacheState(String file, CacheItem.CacheState cacheState) {
        if (file != null && this.audioCacheService != null && this.playlist != null) {
            int position;
            if (this.audioService != null && file.equals(this.audioService.getCurrentItem().uri)) {
                position = this.audioService.getPosition();
            } else {
                position = -1;
            }
            // A position of -1 means no audio service plays this file, so only the status is stored.
            if (position != -1) {
                this.audioCacheService.setProgressWithStatus(file, position, cacheState);
                return;
            }
            this.audioCacheService.setStatus(file, cacheState);
        }
    }

    /**
     * Does nothing unless a playlist exists and trackIndex is valid for it. The playlist is handed
     * to the service before the PLAY intent, so the intent's TRACK_INDEX refers to this playlist.
     * Local files and assets play at once. Cacheable items that are not live streams need the
     * cache service: a cached copy plays, STREAM mode streams, and otherwise a download with
     * autoplay is queued. Live streams and items that are neither local nor cacheable get no
     * action.
     */
    private void playTrack(PlayMode playMode) {
        if (this.playlist != null && this.playlist.isValidIndex(this.trackIndex)) {
            if (this.audioService != null) {
                this.audioService.setPlaylist(this.playlist);
                this.audioService.playerType = 2;
                this.audioService.setActive(true);
            }
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            if (audioItem != null) {
                if (audioItem.isLocalFile() || audioItem.isAsset()) {
                    Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", this.trackIndex);
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
                    // The seek bar's progress becomes both the start offset and the stored
                    // progress, so a track scrubbed before playing starts from that point.
                    int seekPosition = getSeekPosition();
                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekPosition);
                    // Without a bound cache service the file still plays. Only the stored progress
                    // is skipped.
                    if (this.audioCacheService != null) {
                        this.audioCacheService.setProgress(audioItem.uri, seekPosition);
                    }
                    setStatusState(CacheItem.CacheState.PLAYING);
                    startAndBind(playIntent);
                    return;
                }
                if (!audioItem.type.isLiveStream() && audioItem.isCacheable()) {
                    if (this.audioCacheService == null) {
                        // Caching is impossible without the service, so the user gets an error and
                        // nothing plays.
                        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
                        return;
                    }
                    if (this.audioCacheService.hasCachedCopy(audioItem.uri)) {
                        Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(audioItem.uri, seekPosition);
                        // Shows STREAMING only when the service is already on this file and
                        // streaming it. Otherwise it shows PLAYING, because the cached copy will
                        // be used.
                        setStatusState((this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isStreaming()) ? CacheItem.CacheState.PLAYING : CacheItem.CacheState.STREAMING);
                        startAndBind(playIntent);
                        return;
                    }
                    if (playMode == PlayMode.STREAM) {
                        Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", this.trackIndex);
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
                        int seekPosition = getSeekPosition();
                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekPosition);
                        this.audioCacheService.setProgress(audioItem.uri, seekPosition);
                        // Shows PLAYING only when the service is already on this file and playing
                        // it from local storage. Otherwise it shows STREAMING.
                        setStatusState((this.audioService == null || !isCurrentFile(this.audioService.getCurrentItem().uri) || !this.audioService.isPlayingLocal()) ? CacheItem.CacheState.STREAMING : CacheItem.CacheState.PLAYING);
                        startAndBind(playIntent);
                        return;
                    }
                    // If the file is already queued, downloading, downloaded or playing, nothing
                    // happens. A null or empty uri also does nothing.
                    if (isDownloadable(audioItem.uri)) {
                        String filePath = audioItem.uri;
                        if (filePath != null && filePath.length() > 0) {
                            if (!StorageUtils.isStorageAvailable()) {
                                Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
                                return;
                            }
                            // The position is stored before the download starts so that later
                            // playback resumes from where the bar was. A false result from
                            // queueDownload means the download did not begin, and only that case
                            // shows the error toast.
                            this.audioCacheService.setProgress(audioItem.uri, getSeekPosition());
                            // The pending intent lets the cache service start playback of this
                            // episode once the download finishes, because queueDownload receives
                            // it along with the file path.
                            PendingIntent autoplayIntent = Podcast24164.buildPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, RequestCodes.next());
                            if (this.audioCacheService.queueDownload(filePath, false, true, autoplayIntent)) {
                                return;
                            }
                            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
                            return;
                        }
                        return;
                    }
                }
            }
        }
    }

    /**
     * Exactly one of play or pause is visible. The container's click runs the same action as the
     * visible button, so a tap anywhere on the controls either pauses or plays.
     */
    private void updatePlayPauseButtons(final boolean playing) {
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            this.buttonsView.setOnClickListener(playing ? this.pauseClickListener : this.playClickListener);
        }
        if (this.playButton != null) {
            this.playButton.setVisibility(playing ? View.GONE : View.VISIBLE);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setVisibility(playing ? View.VISIBLE : View.GONE);
        }
    }

    /**
     * Returns false without a cache service. Otherwise it returns false for QUEUED, DOWNLOADING,
     * DOWNLOADED and PLAYING, so NONE, CANCELLED, ERROR and every other state allow a new
     * download.
     */
    private boolean isDownloadable(String file) {
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(file);
        return !(status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING || status == CacheItem.CacheState.DOWNLOADED || status == CacheItem.CacheState.PLAYING);
    }

    /**
     * Does nothing, not even updating trackIndex, when there is no playlist or no item at index.
     * trackIndex is set first because the helpers called later resolve the current file through
     * it.
     */
    private void showTrack(int index) {
        if (this.playlist != null) {
            AudioItem trackItem = this.playlist.getItem(index);
            if (trackItem != null) {
                this.trackIndex = index;
                String title = trackItem.title;
                String description = trackItem.description;
                String dateText = "";
                // A date that parses is shown relative to now with a one-minute minimum resolution
                // (60000 ms). A date that does not parse is shown as the raw string, and an empty
                // or null one hides the date label.
                if (trackItem.pubDate != null && trackItem.pubDate.length() > 0) {
                    Date publishDate = DateParser.parse(trackItem.pubDate);
                    Date now = new Date();
                    if (publishDate != null) {
                        dateText = DateUtils.getRelativeTimeSpanString(publishDate.getTime(), now.getTime(), 60000L, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
                    } else {
                        dateText = trackItem.pubDate;
                    }
                }
                TextView titleView = (TextView) findViewById(R.id.title_text);
                if (titleView != null) {
                    titleView.setText(title);
                }
                TextView trackView = (TextView) findViewById(R.id.track_text);
                if (this.trackIndex != -1 && this.playlist != null) {
                    // The position shown is 1-based. For example, index 2 in a 10-item playlist
                    // reads as 3 of 10.
                    String trackText = getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
                    if (trackView != null) {
                        trackView.setText(trackText);
                        trackView.setVisibility(View.VISIBLE);
                    }
                } else if (trackView != null) {
                    trackView.setVisibility(View.GONE);
                }
                TextView dateView = (TextView) findViewById(R.id.date_text);
                if (dateText == null || dateText.length() <= 0) {
                    if (dateView != null) {
                        dateView.setVisibility(View.GONE);
                    }
                } else if (dateView != null) {
                    dateView.setText(dateText);
                    dateView.setVisibility(View.VISIBLE);
                }
                TextView descriptionView = (TextView) findViewById(R.id.description_text);
                if (descriptionView != null) {
                    descriptionView.setText(description == null ? getString(R.string.no_description) : description);
                }
                TextView artistHeadingView = (TextView) findViewById(R.id.artist_heading);
                View artistLineView = findViewById(R.id.artist_line);
                TextView artistTextView = (TextView) findViewById(R.id.artist_text);
                String artistString = "";
                if (artistString.length() > 0) {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.VISIBLE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.VISIBLE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setText(artistString);
                        artistTextView.setVisibility(View.VISIBLE);
                    }
                } else {
                    if (artistHeadingView != null) {
                        artistHeadingView.setVisibility(View.GONE);
                    }
                    if (artistLineView != null) {
                        artistLineView.setVisibility(View.GONE);
                    }
                    if (artistTextView != null) {
                        artistTextView.setVisibility(View.GONE);
                    }
                }
                updateCacheState(trackItem.uri);
                // The download bar stays only while the cache reports DOWNLOADING. Any other
                // status, or no cache service, hides it.
                if ((this.audioCacheService != null ? this.audioCacheService.getStatus(trackItem.uri) : CacheItem.CacheState.NONE) != CacheItem.CacheState.DOWNLOADING) {
                    hideDownloadProgress();
                }
                restoreProgress(trackItem.uri);
                // The item's duration is in seconds and the bar works in milliseconds. For
                // example, 90 becomes a max of 90000, with the total label formatted from 90. A
                // duration of 0 leaves the previous max and label in place.
                if (trackItem.duration > 0) {
                    setTotalTime(FormatUtils.formatDuration(trackItem.duration));
                    if (getSeekBar() != null) {
                        this.seekBar.setMax(trackItem.duration * 1000);
                    }
                }
                updateGotoTrackItem();
                updateMenuItems();
                // Aligns the buttons, the blink and the status with the service's state. This
                // branch reads the service's own state field directly.
                if (this.audioService != null) {
                    updatePlayPauseButtons(this.audioService.isPlaying());
                    AudioService.PlaybackState playbackState = this.audioService.getState();
                    if (playbackState == AudioService.PlaybackState.Playing) {
                        updateSeekBar();
                        stopBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (playbackState == AudioService.PlaybackState.Paused) {
                        startBlink();
                        setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (playbackState == AudioService.PlaybackState.Stopped) {
                        resetSeekBar();
                        stopBlink();
                        setStatusState(resolveCacheState(getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (playbackState == AudioService.PlaybackState.Preparing) {
                        stopBlink();
                        if (this.playlist != null) {
                            AudioItem item = this.playlist.getItem(this.trackIndex);
                            // "Buffering" is shown only for cacheable items with no cached copy,
                            // because a cached file needs no buffering.
                            if (item != null && item.isCacheable() && (this.audioCacheService == null || !this.audioCacheService.hasCachedCopy(item.uri))) {
                                setStatusText(getString(R.string.buffering));
                            }
                        }
                    }
                }
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast (" + AppUtils.getActivityLabel(this, this.podcastId) + ")", "Show Track", title);
            }
        }
    }

    /**
     * True only when the service is bound and holds the same playlist as this activity.
     */
    private boolean isPlaylistActive() {
        return !(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()));
    }

    /**
     * True only for QUEUED or DOWNLOADING, and false without a cache service.
     */
    private boolean isQueuedOrDownloading(String file) {
        boolean queuedOrDownloading;
        if (this.audioCacheService == null) {
            return false;
        }
        CacheItem.CacheState status = this.audioCacheService.getStatus(file);
        if (status != CacheItem.CacheState.QUEUED) {
            if (status != CacheItem.CacheState.DOWNLOADING) {
                queuedOrDownloading = false;
                return queuedOrDownloading;
            }
        }
        queuedOrDownloading = true;
        return queuedOrDownloading;
    }

    /**
     * True when the service is bound, on this playlist and positioned at trackIndex. It does not
     * check whether playback is running, so callers test isPlaying or isPaused themselves.
     */
    private boolean isCurrentTrackPlaying() {
        return !(this.audioService == null || this.playlist == null || !this.playlist.isSamePlaylist(this.audioService.getPlaylist()) || this.audioService.currentIndex != this.trackIndex);
    }

    /**
     * Null and empty strings never match, so getCurrentFile's "" fallback can never count as the
     * current file.
     */
    private boolean isCurrentFile(String file) {
        return file != null && file.length() > 0 && file.equals(getCurrentFile());
    }

    /**
     * Acts only when the service is on this playlist and on this track. PAUSED is written to the
     * cache before the PAUSE intent goes out.
     */
    private void pausePlayback() {
        if (this.audioService != null && this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist())) {
            if (this.audioService.currentIndex == this.trackIndex) {
                if (this.audioCacheService != null) {
                    this.audioCacheService.setStatus(getCurrentFile(), CacheItem.CacheState.PAUSED);
                }
                startService(new Intent("com.mivorio.dev596215.app562397.audio.action.PAUSE", null, getApplicationContext(), AudioService.class));
            }
        }
    }

    private void setStatusText(String text) {
        if (this.statusTextView == null) {
            this.statusTextView = (TextView) findViewById(R.id.status_text);
        }
        if (this.statusTextView != null) {
            this.statusTextView.setText(text);
        }
    }

    /**
     * Falls back to 0 when there is no bar, which makes playback start from the beginning.
     */
    private int getSeekPosition() {
        if (getSeekBar() != null) {
            return this.seekBar.getProgress();
        }
        return 0;
    }

    private void updateCacheState(String file) {
        if (this.audioCacheService != null) {
            setStatusState(this.audioCacheService.getStatus(file));
        }
    }

    /**
     * Returns "" when there is no playlist or the index has no item.
     */
    private String getCurrentFile() {
        if (this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null) {
                return item.uri;
            }
        }
        return "";
    }

    /**
     * Only a positive stored progress is applied, so a stored 0 leaves the bar as it is.
     */
    private void restoreProgress(String file) {
        if (this.audioCacheService != null) {
            int progress = this.audioCacheService.getProgress(file);
            if (progress > 0 && getSeekBar() != null) {
                this.seekBar.setProgress(progress);
                setCurrentTime(FormatUtils.formatDurationMillis(progress));
            }
        }
    }

    private void hideDownloadProgress() {
        if (this.downloadProgress == null) {
            this.downloadProgress = (ProgressBar) findViewById(R.id.download_progress);
        }
        if (this.downloadProgress != null) {
            this.downloadProgress.setVisibility(View.GONE);
        }
    }

    private void setTotalTime(String text) {
        if (this.timeTotalView == null) {
            this.timeTotalView = (TextView) findViewById(R.id.time_total);
        }
        if (this.timeTotalView != null) {
            this.timeTotalView.setText(text);
        }
    }

    /**
     * Shows the item only when the service is bound, a track is shown, the playlists match and the
     * playlist's current index differs from the shown track. The menu is invalidated only when
     * visibility actually changes.
     */
    private void updateGotoTrackItem() {
        if (this.gotoTrackItem != null) {
            boolean visible = this.gotoTrackItem.isVisible();
            boolean show = true;
            if (this.audioService == null || this.trackIndex == -1 || !isPlaylistActive() || (this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex)) {
                show = false;
            }
            if (visible != show) {
                this.gotoTrackItem.setVisible(show);
                supportInvalidateOptionsMenu();
            }
        }
    }

    private void setCurrentTime(String text) {
        if (this.timeCurrentView == null) {
            this.timeCurrentView = (TextView) findViewById(R.id.time_current);
        }
        if (this.timeCurrentView != null) {
            this.timeCurrentView.setText(text);
        }
    }

    /**
     * Recomputes download, cancel and delete visibility, and invalidates the menu only if at least
     * one changed. With no cache service or no playlist, all three are hidden.
     */
    private void updateMenuItems() {
        boolean changed = false;
        if (this.audioCacheService != null && this.playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem audioItem = this.playlist.getItem(this.trackIndex);
            // notCached requires a cacheable item with no cached copy. Download and cancel only
            // make sense for such items.
            boolean notCached = audioItem != null && audioItem.isCacheable() && !this.audioCacheService.hasCachedCopy(currentFile);
            if (this.downloadItem != null) {
                boolean visible = this.downloadItem.isVisible();
                boolean show = notCached && isDownloadable(currentFile);
                if (visible != show) {
                    this.downloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.cancelDownloadItem != null) {
                boolean visible = this.cancelDownloadItem.isVisible();
                // Cancel is shown here only while the status is DOWNLOADING. onPrepareOptionsMenu
                // also shows it for QUEUED.
                boolean show = notCached && this.audioCacheService != null && this.audioCacheService.getStatus(currentFile) == CacheItem.CacheState.DOWNLOADING;
                if (visible != show) {
                    this.cancelDownloadItem.setVisible(show);
                    changed = true;
                }
            }
            if (this.deleteItem != null) {
                boolean visible = this.deleteItem.isVisible();
                boolean show = this.audioCacheService.hasCachedCopy(getCurrentFile());
                if (visible != show) {
                    this.deleteItem.setVisible(show);
                    changed = true;
                }
            }
        } else {
            if (this.downloadItem != null && this.downloadItem.isVisible()) {
                this.downloadItem.setVisible(false);
                changed = true;
            }
            if (this.cancelDownloadItem != null && this.cancelDownloadItem.isVisible()) {
                this.cancelDownloadItem.setVisible(false);
                changed = true;
            }
            if (this.deleteItem != null && this.deleteItem.isVisible()) {
                this.deleteItem.setVisible(false);
                changed = true;
            }
        }
        if (changed) {
            supportInvalidateOptionsMenu();
        }
    }

    private void resetSeekBar() {
        if (getSeekBar() != null) {
            this.seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Always looks up the bar again. When the service is prepared and on this track, the bar takes
     * the live max, position and duration, and the one-second loop starts if playing. Otherwise it
     * shows the progress stored in the cache. The listener is installed on every call and replaces
     * the previous one.
     */
    private void updateSeekBar() {
        this.seekBar = (SeekBar) findViewById(R.id.seekbar);
        if (this.seekBar != null && this.audioService != null) {
            boolean samePlaylist = this.playlist != null && this.playlist.isSamePlaylist(this.audioService.getPlaylist());
            boolean currentTrack = samePlaylist && this.audioService.currentIndex == this.trackIndex;
            boolean playing = true;
            if (this.audioService.isPrepared() && currentTrack) {
                this.seekBar.setMax(this.audioService.getDuration());
                int position = this.audioService.getPosition();
                if (position > 0) {
                    this.seekBar.setProgress(position);
                    setCurrentTime(FormatUtils.formatDurationMillis(position));
                } else {
                    this.seekBar.setProgress(0);
                    setCurrentTime("0:00");
                }
                int duration = this.audioService.getDuration();
                setTotalTime(duration > 0 ? FormatUtils.formatDurationMillis(duration) : "0:00");
                if (this.audioService.isPlaying()) {
                    this.seekBar.postDelayed(this.seekProgressTask, 1000L);
                }
            } else {
                AudioItem audioItem = null;
                if (this.playlist != null) {
                    audioItem = this.playlist.getItem(this.trackIndex);
                }
                // With no cache service or no item, the bar resets but the time label is left
                // unchanged.
                if (this.audioCacheService == null || audioItem == null) {
                    this.seekBar.setProgress(0);
                } else {
                    int progress = this.audioCacheService.getProgress(audioItem.uri);
                    if (progress > 0) {
                        this.seekBar.setProgress(progress);
                        setCurrentTime(FormatUtils.formatDurationMillis(progress));
                    } else {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
            }
            // Reacts to user drags only. The service seeks only when it is on this track. The
            // cache's stored progress is updated either way, so a later play starts from the
            // dragged point.
            this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                @Override
                public final void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                    if (fromUser && Podcast24164_Episode.this.audioService != null) {
                        if ((Podcast24164_Episode.this.playlist != null && Podcast24164_Episode.this.playlist.isSamePlaylist(Podcast24164_Episode.this.audioService.getPlaylist())) && Podcast24164_Episode.this.audioService.currentIndex == Podcast24164_Episode.this.trackIndex) {
                            Podcast24164_Episode.this.audioService.seekTo(progress);
                        }
                        Podcast24164_Episode.this.setCurrentTime(FormatUtils.formatDurationMillis(progress));
                        if (Podcast24164_Episode.this.audioCacheService != null) {
                            Podcast24164_Episode.this.audioCacheService.setProgress(Podcast24164_Episode.this.getCurrentFile(), progress);
                        }
                    }
                }

                @Override
                public final void onStartTrackingTouch(SeekBar seekBar) {
                }

                @Override
                public final void onStopTrackingTouch(SeekBar seekBar) {
                }
            });
            // Shows pause only when the service is playing and on this track.
            if (!this.audioService.isPlaying() || !currentTrack) {
                playing = false;
            }
            updatePlayPauseButtons(playing);
        }
    }

    private void startBlink() {
        if (this.blinkController != null) {
            this.blinkController.start();
        }
    }

    private void stopBlink() {
        // Requires the label to exist. It forces the label visible so it is never left hidden
        // partway through a blink.
        if (this.blinkController != null && this.timeCurrentView != null) {
            this.blinkController.stop();
            this.timeCurrentView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast Episode";
    }

    @Override
    protected boolean getHandleCustomWindowColor() {
        return false;
    }

    @Override
    public String[] getParentClassNamesArray() {
        return getResources().getStringArray(R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return true;
    }

    /**
     * Delegates to the shared static helper with the "material" key.
     */
    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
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

    /**
     * Item ids 11 to 19 match those added in onCreateContextMenu. Cases 14 and 15, and case 11
     * when an item is found, break out to log a "Play" analytics event. Every other case returns
     * true directly.
     */
    @Override
    public boolean onContextItemSelected(MenuItem menuItem) {
        Intent intent;
        PlayMode playMode;
        switch (menuItem.getItemId()) {
            // Download and play: the download is queued with an autoplay intent for this episode.
            // With no bound cache service, the same request goes out as a DOWNLOAD intent with
            // AUTOPLAY set to true.
            case 11:
                if (this.playlist != null) {
                    AudioItem item = this.playlist.getItem(this.trackIndex);
                    if (item != null) {
                        PendingIntent autoplayIntent = Podcast24164.buildPlayIntent(this, this.playlist, this.trackIndex, item.title, RequestCodes.next());
                        if (this.audioCacheService != null) {
                            this.audioCacheService.queueDownload(getCurrentFile(), false, true, autoplayIntent);
                        } else {
                            Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFile());
                            downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
                            downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", autoplayIntent);
                            startService(downloadIntent);
                        }
                        break;
                    }
                }
                return true;
            // Download only: the same as above but with no autoplay. The intent fallback sets
            // AUTOPLAY to false.
            case 12:
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFile(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFile());
                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            case 13:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                    return true;
                }
                return true;
            // Item 14 always streams, while item 15 uses the play mode from the preferences.
            case 14:
                playMode = PlayMode.STREAM;
                playTrack(playMode);
                break;
            case 15:
                playMode = this.playSource;
                playTrack(playMode);
                break;
            case 16:
                if (isCurrentTrackPlaying()) {
                    pausePlayback();
                    return true;
                }
                return true;
            case 17:
                if (isPlaylistActive()) {
                    intent = new Intent("com.mivorio.dev596215.app562397.audio.action.STOP", null, getApplicationContext(), AudioService.class);
                    startService(intent);
                    return true;
                }
                return true;
            // Rewind: the service seeks to 0 and the stored progress of the playlist's current
            // item is zeroed. The bar resets only if the shown track is the one the service is on.
            case 18:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                        return true;
                    }
                }
                return true;
            case 19:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentFile());
                    return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFile());
                startService(deleteIntent);
                return true;
            default:
                return super.onContextItemSelected(menuItem);
        }
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Podcast Episode", "Play", "Podcast24164");
        return true;
    }

    /**
     * Inflates the controls, registers context menus on the play button, the pause button and the
     * container, and resolves podcastId. Binding and the playlist fetch happen later, in onStart.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24164_activity_title);
        ViewStub viewStub = (ViewStub) findViewById(R.id.music_controls);
        if (viewStub != null) {
            viewStub.setLayoutResource(R.layout.episode_controls);
            viewStub.setInflatedId(View.NO_ID);
            // If the stub yields no view, the stub is hidden so no empty space is left.
            if (viewStub.inflate() == null) {
                viewStub.setVisibility(View.GONE);
            }
        }
        if (this.playButton == null) {
            this.playButton = (ImageButton) findViewById(R.id.play);
        }
        if (this.playButton != null) {
            this.playButton.setOnClickListener(this.playClickListener);
            registerForContextMenu(this.playButton);
        }
        if (this.pauseButton == null) {
            this.pauseButton = (ImageButton) findViewById(R.id.pause);
        }
        if (this.pauseButton != null) {
            this.pauseButton.setOnClickListener(this.pauseClickListener);
            registerForContextMenu(this.pauseButton);
        }
        if (this.buttonsView == null) {
            this.buttonsView = findViewById(R.id.buttons);
        }
        if (this.buttonsView != null) {
            registerForContextMenu(this.buttonsView);
        }
        if (this.podcastId == -1) {
            this.podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev596215.app562397.Podcast24164");
        }
        // The saved track index is kept so that onStart can show it once the playlist has been
        // fetched.
        if (savedInstanceState != null) {
            this.trackIndex = savedInstanceState.getInt("Track");
            if (this.playlist != null && this.trackIndex != -1) {
                showTrack(this.trackIndex);
            }
        }
        if (this.playlist != null && this.trackIndex == -1) {
            Intent intent = getIntent();
            if (intent != null) {
                int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
                this.playlist = Podcast24164_PlaylistManager.getCurrentPlaylist();
                showTrack(requestedTrack);
            }
        }
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAd();
        // Volume keys adjust the music stream while this activity is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        // Applies the theme-based tint until onToolbarSwatchReady provides a toolbar colour.
        applyTint(-1);
    }

    @Override
    public void onCreateContextMenu(ContextMenu contextMenu, View view, ContextMenu.ContextMenuInfo contextMenuInfo) {
        super.onCreateContextMenu(contextMenu, view, contextMenuInfo);
        if (contextMenu == null) {
            return;
        }
        contextMenu.setHeaderTitle(R.string.audio_context_menu_title);
        // Without a cache service or a playlist, only the header is shown. Cacheable items without
        // a cached copy get the download, cancel, stream, pause and stop entries. Everything else
        // gets play, pause and stop, and the no-service branch can only add play.
        if (this.audioCacheService != null && this.playlist != null) {
            AudioItem item = this.playlist.getItem(this.trackIndex);
            if (item != null && item.isCacheable() && !this.audioCacheService.hasCachedCopy(getCurrentFile())) {
                if (downloadEnabled && isDownloadable(getCurrentFile())) {
                    addMenuItem(contextMenu, 11, R.string.audio_context_menu_download_and_play);
                    addMenuItem(contextMenu, 12, R.string.audio_context_menu_download);
                }
                if (isQueuedOrDownloading(getCurrentFile())) {
                    addMenuItem(contextMenu, 13, R.string.audio_context_menu_cancel_download);
                }
                String currentFile = getCurrentFile();
                CacheItem.CacheState status = this.audioCacheService != null ? this.audioCacheService.getStatus(currentFile) : CacheItem.CacheState.NONE;
                // Stream is hidden when the file is already streaming, downloading, downloaded,
                // playing or paused.
                if (status != CacheItem.CacheState.STREAMING && status != CacheItem.CacheState.DOWNLOADING && status != CacheItem.CacheState.DOWNLOADED && status != CacheItem.CacheState.PLAYING && status != CacheItem.CacheState.PAUSED) {
                    addMenuItem(contextMenu, 14, R.string.audio_context_menu_stream);
                }
                if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            } else if (this.audioService == null) {
                if (!isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
            } else {
                if (!isCurrentTrackPlaying() || !this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 15, R.string.audio_context_menu_play);
                }
                if (isCurrentTrackPlaying() && this.audioService.isPlaying()) {
                    addMenuItem(contextMenu, 16, R.string.audio_context_menu_pause);
                }
                if (isCurrentTrackPlaying() && (this.audioService.isPlaying() || this.audioService.isPaused())) {
                    addMenuItem(contextMenu, 17, R.string.audio_context_menu_stop);
                }
            }
            // Rewind is offered when the bar has moved past 0. Delete is offered when a cached
            // copy exists.
            if (this.seekBar != null && this.seekBar.getProgress() > 0) {
                addMenuItem(contextMenu, 18, R.string.audio_context_menu_rewind);
            }
            if (this.audioCacheService.hasCachedCopy(getCurrentFile())) {
                addMenuItem(contextMenu, 19, R.string.audio_context_menu_delete);
            }
        }
    }

    /**
     * Keeps references to the items so updateMenuItems and onPrepareOptionsMenu can toggle them
     * later. Share is pinned to the action bar with its icon, or removed when showShareItem is
     * false.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater menuInflater = getMenuInflater();
        menuInflater.inflate(R.menu.podcast_episode_options_menu, menu);
        this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
        this.downloadItem = menu.findItem(R.id.download);
        this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
        this.deleteItem = menu.findItem(R.id.delete);
        if (this.showShareItem) {
            MenuItem menuItem = menu.findItem(R.id.share);
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
            }
            if (menuItem != null) {
                menuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                menuItem.setIcon(R.drawable.ic_share_black_24dp);
            }
        } else {
            menu.removeItem(R.id.share);
        }
        return super.onCreateOptionsMenu(menuInflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.loadAd();
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
    }

    /**
     * Replaces the playlist only when the manager has one. A missing TRACK_INDEX (-1) leaves the
     * shown track unchanged.
     */
    @Override
    protected void onNewIntent(Intent intent) {
        if (intent != null) {
            setIntent(intent);
            Playlist playlist = Podcast24164_PlaylistManager.getCurrentPlaylist();
            if (playlist != null) {
                this.playlist = playlist;
            }
            int requestedTrack = intent.getIntExtra("TRACK_INDEX", -1);
            if (requestedTrack != -1) {
                showTrack(requestedTrack);
            }
        }
    }

    /**
     * Preferences and share break out to startActivity. Every other handled item returns true
     * directly.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem menuItem) {
        Intent intent;
        switch (menuItem.getItemId()) {
            case R.id.cancel_download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.cancelDownload(getCurrentFile());
                }
                return true;
            case R.id.delete:
                if (this.audioCacheService != null) {
                    this.audioCacheService.deleteFile(getCurrentFile());
                    return true;
                }
                Intent deleteIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                deleteIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFile());
                startService(deleteIntent);
                return true;
            case R.id.download:
                if (this.audioCacheService != null) {
                    this.audioCacheService.startDownload(getCurrentFile(), false);
                    return true;
                }
                Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFile());
                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                startService(downloadIntent);
                return true;
            // Jumps to the playlist's current index, or shows a toast when there is no current
            // track or no playlist.
            case R.id.goto_current_track:
                if (this.playlist != null) {
                    int currentIndex = this.playlist.getCurrentIndex();
                    if (currentIndex != -1) {
                        showTrack(currentIndex);
                        return true;
                    }
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
                    return true;
                }
                Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                return true;
            case R.id.preferences:
                intent = new Intent(this, PodcastPreferences.class);
                break;
            // Same steps as context item 18.
            case R.id.rewind:
                if (isPlaylistActive()) {
                    this.audioService.seekTo(0);
                    if (this.audioCacheService != null && this.playlist != null) {
                        AudioItem currentItem = this.playlist.getCurrentItem();
                        if (currentItem != null) {
                            this.audioCacheService.setProgress(currentItem.uri, 0);
                        }
                    }
                    if (getSeekBar() != null && isCurrentTrackPlaying()) {
                        this.seekBar.setProgress(0);
                        setCurrentTime("0:00");
                    }
                }
                return true;
            // Builds text of the form title, then " (" plus artist, album and date joined by ", "
            // and a closing ")", then a space and the uri. For example, title "Ep 5" with artist
            // "Host" and no album or date gives "Ep 5 (Host) " followed by the uri. With no
            // playlist, the activity title is used; with a playlist but no item, the text is
            // empty.
            case R.id.share:
                String shareText = getTitle().toString();
                if (this.playlist != null) {
                    AudioItem trackItem = this.playlist.getItem(this.trackIndex);
                    if (trackItem != null) {
                        String title = trackItem.title;
                        String artist = trackItem.artist;
                        String album = trackItem.album;
                        String publishDate = trackItem.pubDate;
                        boolean hasArtist = artist != null && artist.length() > 0;
                        boolean hasAlbum = album != null && album.length() > 0;
                        boolean hasDate = publishDate != null && publishDate.length() > 0;
                        if (hasArtist || hasAlbum || hasDate) {
                            String details = title + " (";
                            if (hasArtist) {
                                String withArtist = details + artist;
                                if (hasAlbum) {
                                    withArtist = withArtist + ", " + album;
                                }
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        withArtist = withArtist + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                details = withArtist;
                            } else if (hasAlbum) {
                                String withAlbum = details + album;
                                if (hasDate) {
                                    Date date = DateParser.parse(publishDate);
                                    if (date != null) {
                                        withAlbum = withAlbum + ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                    }
                                }
                                details = withAlbum;
                            } else if (hasDate) {
                                Date date = DateParser.parse(publishDate);
                                if (date != null) {
                                    details = details + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                                }
                            }
                            title = details + ")";
                        }
                        shareText = title + " " + trackItem.uri;
                    } else {
                        shareText = "";
                    }
                }
                intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", getString(R.string.listening_to, shareText));
                break;
            case R.id.stop:
                if (isPlaylistActive()) {
                    startService(new Intent("com.mivorio.dev596215.app562397.audio.action.STOP", null, getApplicationContext(), AudioService.class));
                    return true;
                }
                return true;
            default:
                return super.onOptionsItemSelected(menuItem);
        }
        startActivity(intent);
        return true;
    }

    @Override
    protected void onPause() {
        super.onPause();
    }

    /**
     * Recomputes every managed item from scratch each time the menu is prepared. Goto is shown
     * when the playlists match and the current index is set and differs from trackIndex. The
     * download items also depend on downloadEnabled.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        if (this.gotoTrackItem != null) {
            if (this.playlist != null && this.audioService != null) {
                boolean samePlaylist = this.playlist.isSamePlaylist(this.audioService.getPlaylist());
                int currentIndex = this.playlist.getCurrentIndex();
                this.gotoTrackItem.setVisible(samePlaylist && currentIndex != -1 && currentIndex != this.trackIndex);
            } else {
                this.gotoTrackItem.setVisible(false);
            }
        }
        if (downloadEnabled && this.audioCacheService != null && this.playlist != null) {
            String currentFile = getCurrentFile();
            AudioItem item = this.playlist.getItem(this.trackIndex);
            boolean notCached = item != null && item.isCacheable() && !this.audioCacheService.hasCachedCopy(currentFile);
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(notCached && isDownloadable(currentFile));
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(notCached && isQueuedOrDownloading(currentFile));
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(this.audioCacheService.hasCachedCopy(getCurrentFile()));
            }
        } else {
            if (this.downloadItem != null) {
                this.downloadItem.setVisible(false);
            }
            if (this.cancelDownloadItem != null) {
                this.cancelDownloadItem.setVisible(false);
            }
            if (this.deleteItem != null) {
                this.deleteItem.setVisible(false);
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

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        outState.putInt("Track", this.trackIndex);
    }

    /**
     * Order matters: the playlist and track are shown first, then the services are bound, then the
     * receivers are registered, and finally the seek bar is refreshed. The receivers and bindings
     * guard against repeats, so onStart after onStop rebuilds everything exactly once.
     */
    @Override
    protected void onStart() {
        super.onStart();
        int requestedTrack = -1;
        if (this.playlist == null) {
            this.playlist = Podcast24164_PlaylistManager.getCurrentPlaylist();
        }
        if (this.playlist != null) {
            if (this.trackIndex != -1) {
                showTrack(this.trackIndex);
            } else {
                Intent intent = getIntent();
                if (intent != null && (requestedTrack = intent.getIntExtra("TRACK_INDEX", -1)) != -1) {
                    showTrack(requestedTrack);
                }
            }
        }
        this.playSource = PodcastPreferences.getDefaultPlayMode(this);
        // The audio service is bound but not started here, so only startAndBind's startService
        // keeps it running beyond this binding.
        if (!this.audioBound && !this.audioBinding) {
            this.audioBinding = true;
            Intent audioIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, getApplicationContext(), AudioService.class);
            audioIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
            bindService(audioIntent, this.audioServiceConnection, Context.BIND_AUTO_CREATE);
        }
        // The cache service is started as well as bound, so it outlives this binding. If it is
        // already bound, only its cache files are selected again.
        if (!this.audioCacheBound && !this.audioCacheBinding) {
            this.audioCacheBinding = true;
            Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, this.audioCacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (this.audioCacheBound && this.audioCacheService != null) {
            this.audioCacheService.switchTo("audio_cache.dat");
            this.audioCacheService.ensureLoaded("Podcast24164_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop nulls them
        // again, which pairs every register with exactly one unregister.
        if (this.audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            this.audioServiceReceiver = new AudioServiceReceiver();
            if (this.audioServiceReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioServiceReceiver, filter);
            }
        }
        if (this.fileDownloaderReceiver == null) {
            IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADED");
            downloadFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS");
            downloadFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED");
            downloadFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR");
            downloadFilter.addCategory("android.intent.category.DEFAULT");
            this.fileDownloaderReceiver = new FileDownloaderReceiver();
            if (this.fileDownloaderReceiver != null) {
                this.broadcastManager.registerReceiver(this.fileDownloaderReceiver, downloadFilter);
            }
        }
        if (this.audioCacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            this.audioCacheReceiver = new AudioCacheServiceReceiver();
            if (this.audioCacheReceiver != null) {
                this.broadcastManager.registerReceiver(this.audioCacheReceiver, cacheFilter);
            }
        }
        updateSeekBar();
    }

    /**
     * A save is requested before audioCacheService is cleared. The unbind happens when bound or
     * binding, because a bind was issued in either case. The cached status and seek bar views are
     * dropped, and the lazy getters find them again later.
     */
    @Override
    protected void onStop() {
        super.onStop();
        AudioCacheService.requestSave(this, this.audioCacheService);
        if (this.audioBound || this.audioBinding) {
            unbindService(this.audioServiceConnection);
            this.audioBound = false;
            this.audioBinding = false;
            this.audioService = null;
        }
        if (this.audioCacheBound || this.audioCacheBinding) {
            unbindService(this.audioCacheConnection);
            this.audioCacheBound = false;
            this.audioCacheBinding = false;
            this.audioCacheService = null;
        }
        if (this.audioServiceReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioServiceReceiver);
            this.audioServiceReceiver = null;
        }
        if (this.fileDownloaderReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.fileDownloaderReceiver);
            this.fileDownloaderReceiver = null;
        }
        if (this.audioCacheReceiver != null) {
            this.broadcastManager.unregisterReceiver(this.audioCacheReceiver);
            this.audioCacheReceiver = null;
        }
        this.statusTextView = null;
        this.seekBar = null;
    }

    /**
     * A colour of -1 leaves the backgrounds unchanged. The tint is always applied, and a textColor
     * of -1 falls back to the toolbar theme in applyTint.
     */
    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        if (color != -1) {
            this.toolbarColor = color;
            LinearLayout controlsLayout = (LinearLayout) findViewById(R.id.music_controls);
            if (controlsLayout != null) {
                controlsLayout.setBackgroundColor(this.toolbarColor);
            }
            LinearLayout headerLayout = (LinearLayout) findViewById(R.id.episode_header);
            if (headerLayout != null) {
                headerLayout.setBackgroundColor(this.toolbarColor);
            }
        }
        applyTint(textColor);
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_episode_main);
    }

    /**
     * Pauses only when the service is on this track, as enforced by pausePlayback.
     */
    private final class PauseClickListener implements View.OnClickListener {
        private PauseClickListener() {
        }

        PauseClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View view) {
            Podcast24164_Episode.this.pausePlayback();
        }
    }

    /**
     * Plays with the play mode from the preferences and logs a "Play" analytics event.
     */
    private final class PlayClickListener implements View.OnClickListener {
        private PlayClickListener() {
        }

        PlayClickListener(byte b) {
            this();
        }

        @Override
        public final void onClick(View view) {
            Podcast24164_Episode.this.playTrack(Podcast24164_Episode.this.playSource);
            Podcast24164_Episode.this.getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast Episode", "Play", "Podcast24164");
        }
    }

    /**
     * Every URI-bearing action is ignored unless it names the file shown. LOADED is filtered by
     * the two cache file names selected in onStart and the connection callback.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILENAME");
                if (fileName != null && (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24164_cache.dat"))) {
                    Podcast24164_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    Podcast24164_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED".equals(action)
                    || "com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    Podcast24164_Episode.this.hideDownloadProgress();
                    Podcast24164_Episode.this.updateMenuItems();
                    Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.DOWNLOADED);
                    Podcast24164_Episode.this.saveCacheState(uri, CacheItem.CacheState.DOWNLOADED);
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    // "Deleted" shows for 4500 ms. After that, the status reflects playing or
                    // paused playback, or else the cache's own status, and the menus update.
                    Podcast24164_Episode.this.setStatusText(context.getString(R.string.status_deleted));
                    if (Podcast24164_Episode.this.handler != null) {
                        Podcast24164_Episode.this.handler.postDelayed(new Runnable() {
                            @Override
                            public final void run() {
                                if (Podcast24164_Episode.this.audioService != null) {
                                    if (Podcast24164_Episode.this.audioService.isPlaying()) {
                                        Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.PLAYING);
                                    } else if (Podcast24164_Episode.this.audioService.isPaused()) {
                                        Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
                                    } else if (Podcast24164_Episode.this.audioCacheService != null) {
                                        Podcast24164_Episode.this.setStatusState(Podcast24164_Episode.this.audioCacheService.getStatus(Podcast24164_Episode.this.getCurrentFile()));
                                    }
                                } else if (Podcast24164_Episode.this.audioCacheService != null) {
                                    Podcast24164_Episode.this.setStatusState(Podcast24164_Episode.this.audioCacheService.getStatus(Podcast24164_Episode.this.getCurrentFile()));
                                }
                                Podcast24164_Episode.this.updateMenuItems();
                            }
                        }, 4500L);
                    }
                    Toast.makeText(Podcast24164_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
                    Podcast24164_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast24164_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                    }
                    Podcast24164_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // STATUS_CHANGE carries the file under the FILE extra, not FROM_URI. The STATUS
                // string must name a CacheState constant for valueOf to succeed.
                String file = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");
                if (file != null && file.length() > 0 && file.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    String statusName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATUS");
                    if (statusName != null) {
                        CacheItem.CacheState state = CacheItem.CacheState.valueOf(statusName);
                        Podcast24164_Episode.this.setStatusState(state);
                        Podcast24164_Episode.this.updateMenuItems();
                    }
                }
            }
        }
    }

    /**
     * Reacts to playback, position, track and error broadcasts from the audio service.
     * NOW_PLAYING_TEXT_CHANGED is received but ignored.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
                int playerType = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                AudioItem audioItem = (AudioItem) intent.getParcelableExtra("com.mivorio.dev596215.app562397.extra.CURRENT_ITEM");
                // A state change is applied only for player type 2 when the playlist's current
                // index is the shown track and the broadcast item is that same item. Any other
                // state change resets the controls to idle.
                if (playerType == 2 && Podcast24164_Episode.this.playlist != null && audioItem != null && Podcast24164_Episode.this.playlist.getCurrentIndex() == Podcast24164_Episode.this.trackIndex && audioItem.isSameAs(Podcast24164_Episode.this.playlist.getCurrentItem())) {
                    Podcast24164_Episode.this.updatePlayPauseButtons(AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing);
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast24164_Episode.this.updateSeekBar();
                        Podcast24164_Episode.this.stopBlink();
                        Podcast24164_Episode.this.setStatusState(Podcast24164_Episode.this.resolveCacheState(Podcast24164_Episode.this.getCurrentFile(), CacheItem.CacheState.PLAYING));
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Paused) {
                        Podcast24164_Episode.this.startBlink();
                        Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Stopped) {
                        Podcast24164_Episode.this.resetSeekBar();
                        Podcast24164_Episode.this.stopBlink();
                        Podcast24164_Episode.this.setStatusState(Podcast24164_Episode.this.resolveCacheState(Podcast24164_Episode.this.getCurrentFile(), CacheItem.CacheState.STOPPED));
                    } else if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Preparing) {
                        Podcast24164_Episode.this.stopBlink();
                        if (Podcast24164_Episode.this.playlist != null) {
                            AudioItem item = Podcast24164_Episode.this.playlist.getItem(Podcast24164_Episode.this.trackIndex);
                            if (item != null && item.isCacheable() && (Podcast24164_Episode.this.audioCacheService == null || !Podcast24164_Episode.this.audioCacheService.hasCachedCopy(item.uri))) {
                                Podcast24164_Episode.this.setStatusText(Podcast24164_Episode.this.getString(R.string.buffering));
                            }
                        }
                    }
                    // The goto-track item is refreshed only on Playing.
                    if (AudioService.PlaybackState.valueOf(stateName) == AudioService.PlaybackState.Playing) {
                        Podcast24164_Episode.this.updateGotoTrackItem();
                        return;
                    }
                    return;
                }
                Podcast24164_Episode.this.resetSeekBar();
                Podcast24164_Episode.this.updatePlayPauseButtons(false);
                Podcast24164_Episode.this.stopBlink();
            } else if ("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action)) {
                String file = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");
                // Moves the bar and records the position in the cache, so the stored resume point
                // follows the service even while this episode is paused.
                if (Podcast24164_Episode.this.isCurrentFile(file)) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
                    if (Podcast24164_Episode.this.getSeekBar() != null) {
                        Podcast24164_Episode.this.seekBar.setProgress(seekPosition);
                        Podcast24164_Episode.this.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                    }
                    if (Podcast24164_Episode.this.audioCacheService != null) {
                        Podcast24164_Episode.this.audioCacheService.setProgress(file, seekPosition);
                    }
                }
            } else if (!"com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Shows the new track only when it differs from the one already on screen.
                if ("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action)) {
                    int newTrack = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", -1);
                    if (newTrack != Podcast24164_Episode.this.trackIndex) {
                        Podcast24164_Episode.this.showTrack(newTrack);
                    }
                } else if ("com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action) && Podcast24164_Episode.this.audioService != null) {
                    Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                }
            }
        }
    }

    /**
     * Mirrors downloads of the shown file: progress text and bar, cancel and error. Every action
     * also refreshes the menu items.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    long progressBytes = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.PROGRESS_BYTES", 0L);
                    long totalBytes = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.TOTAL_BYTES", 0L);
                    // With a known total, the text reads as "x of y" and the bar fills. With an
                    // unknown total (0), only the bytes received are shown and the bar is left
                    // alone.
                    if (totalBytes > 0) {
                        Podcast24164_Episode.this.setStatusText(FormatUtils.formatSizeWithTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize)));
                        Podcast24164_Episode.this.setDownloadProgress(FormatUtils.toInt(progressBytes), FormatUtils.toInt(totalBytes));
                    } else {
                        Podcast24164_Episode.this.setStatusText(FormatUtils.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize)));
                    }
                    Podcast24164_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
                    Podcast24164_Episode.this.hideDownloadProgress();
                    Podcast24164_Episode.this.updateMenuItems();
                }
            } else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR".equals(action)) {
                String uri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (uri != null && uri.length() > 0 && uri.equals(Podcast24164_Episode.this.getCurrentFile())) {
                    String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Podcast24164_Episode.this.setStatusText(context.getString(R.string.error_message, errorMessage));
                    } else {
                        Podcast24164_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
                    }
                    Podcast24164_Episode.this.hideDownloadProgress();
                    Podcast24164_Episode.this.updateMenuItems();
                }
            }
        }
    }
}
