/*
 * Shows a podcast's episodes in a RecyclerView backed by a Playlist, with playback through a bound
 * AudioService and downloads through a bound AudioCacheService. The playlist is either built from
 * resource arrays in onCreate or loaded and expanded by the playlist manager service, whose local
 * broadcasts PlaylistManagerReceiver turns into a synced service and a refreshed adapter. onStart
 * binds both services and registers four receivers, and onStop saves, cancels CacheStatusTask,
 * unbinds and unregisters them. CacheStatusTask reconciles cache states with files on disk and
 * with playback. Menus send play, download, delete and share requests, and setting a sound passes
 * through permission steps held in two pending fields.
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

public class Podcast24165 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener, PlaylistCallbacks.PlaylistChangeListener, PlaylistCallbacks.PlaylistEventListener {
    /**
     * Static, so one value is shared by every instance of this activity.
     * onCreateEpisodeContextMenu reads it to decide whether the download and download-and-play
     * items are offered for a remote track that has no cached copy.
     */
    private static boolean downloadMenuEnabled = true;
    /**
     * One helper shared by all instances. isParentReachable hands its answer to it, passing this
     * activity and the "material" argument.
     */
    private static MivorioActivity.ActivityHelper activityHelper = new MivorioActivity.ActivityHelper();
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private LocalBroadcastManager broadcastManager;
    /**
     * Gates the per-episode share item. onCreateEpisodeContextMenu adds it under group 4 only
     * while this is true, and onContextItemSelected acts on group 4 only under the same flag.
     */
    private boolean shareEnabled = true;
    /**
     * Controls the toolbar share action. When true, onCreateOptionsMenu always shows it, with its
     * icon; when false, the item is removed from the inflated menu.
     */
    private boolean shareMenuEnabled = true;
    /**
     * True when the episode list comes through the playlist manager's load and expand requests
     * rather than straight from resource arrays. It survives recreation under the
     * "PlaylistIsExpandable" key. It makes onStop save the playlist file and makes onRestart call
     * AdHelper.resume.
     */
    private boolean playlistExpandable;
    /**
     * Asks for track 0 to start once the service and the playlist are both ready. onCreate sets it
     * false, and onServiceConnected and refreshAdapter clear it after acting on it.
     */
    private boolean autoPlayFirst;
    private boolean retainingInstance;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    /**
     * The refresh menu item, kept only while needsRefresh holds. startProgress and stopProgress
     * swap its action view between the spinner layout and nothing.
     */
    private MenuItem refreshItem;
    /**
     * Records that a spinner was requested while refreshItem did not yet exist.
     * onCreateOptionsMenu calls startProgress again when it is set. It is saved under
     * "StartProgressWhenActionReady" so the request survives recreation.
     */
    private boolean refreshProgress;
    /**
     * Keeps the refresh item in the options menu. It is set whenever the playlist is expandable
     * and saved under "NeedRefreshAction".
     */
    private boolean needsRefresh;
    /**
     * Widgets looked up lazily with findViewById. onStop sets seekBar and trackTitleText back to
     * null, and playTrack clears trackTitleText; the next use then looks them up again.
     */
    private SeekBar seekBar;
    private TextView currentTimeText;
    private TextView trackTitleText;
    private int toolbarColor;

    /**
     * Handles the cache service's broadcasts. A status change or a reloaded cache file redraws the
     * list, and a reloaded file also reruns CacheStatusTask. Deleting one of this playlist's
     * tracks shows a toast, and a non-empty error message is shown as a toast.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        public AudioCacheServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                // The adapter is absent until refreshAdapter first runs, for example while an
                // expandable playlist is still loading, so each redraw checks for null first.
                RecyclerView.Adapter adapter = Podcast24165.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (fromUri != null && fromUri.length() > 0 && Podcast24165.this.playlist != null) {
                    Podcast24165.this.playlist.indexOf(fromUri);
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED".equals(action)) {
                String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                // The toast appears only when the deleted file's source URI is one of this
                // playlist's tracks. Deletions of other URIs, or any deletion while there is no
                // playlist, pass silently.
                if (fromUri != null && fromUri.length() > 0 && Podcast24165.this.playlist != null && Podcast24165.this.playlist.indexOf(fromUri) != -1) {
                    Toast.makeText(Podcast24165.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG).show();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED".equals(action)) {
                String filename = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILENAME");
                // Only the two cache files this activity asks for trigger a rescan:
                // "audio_cache.dat" through switchTo and "Podcast24165_cache.dat" through
                // ensureLoaded, both called in onStart and in cacheServiceConnection.
                if (filename != null && (filename.equals("audio_cache.dat") || filename.equals("Podcast24165_cache.dat"))) {
                    // A running reconciliation is cancelled before a new one starts, so at most
                    // one CacheStatusTask is tracked. A fresh instance is needed each time because
                    // an AsyncTask can be executed only once.
                    if (Podcast24165.this.cacheStatusTask != null) {
                        Podcast24165.this.cacheStatusTask.cancel(true);
                    }
                    Podcast24165.this.cacheStatusTask = Podcast24165.this.new CacheStatusTask();
                    if (Podcast24165.this.cacheStatusTask != null) {
                        Podcast24165.this.cacheStatusTask.execute(new Void[0]);
                    }
                    RecyclerView.Adapter adapter = Podcast24165.this.recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            } else if (!"com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED".equals(action)
                    && "com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR".equals(action)) {
                // A CANCELLED broadcast fails the first test and an ERROR broadcast passes both,
                // so only ERROR reaches here. CANCELLED falls through every branch, and only a
                // non-empty message produces a toast.
                String error = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                if (error != null && error.length() > 0) {
                    Toast.makeText(Podcast24165.this, error, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Mirrors playback broadcasts from the audio service on this screen. State changes redraw the
     * rows, position updates move the seek bar and the time label, and error messages become the
     * status text.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        public AudioServiceReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            // Every broadcast is dropped unless the service currently holds this activity's
            // playlist. Playback of another playlist therefore never moves this screen's seek bar
            // or status line.
            if (!Podcast24165.this.isPlaylistPlaying()) {
                return;
            }
            if ("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
                intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                RecyclerView.Adapter adapter = Podcast24165.this.recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action)) {
                // The seek bar is looked up like the time view, and again after onStop clears it.
                if (Podcast24165.this.seekBar == null) {
                    Podcast24165.this.seekBar = (SeekBar) Podcast24165.this.findViewById(R.id.seekbar);
                }
                if (Podcast24165.this.seekBar != null) {
                    // The same integer drives the seek bar progress and, formatted by
                    // FormatUtils.formatDurationMillis, the current-time label. A missing extra
                    // counts as 0.
                    int position = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
                    Podcast24165.this.seekBar.setProgress(position);
                    if (Podcast24165.this.currentTimeText == null) {
                        Podcast24165.this.currentTimeText = (TextView) Podcast24165.this.findViewById(R.id.time_current);
                    }
                    if (Podcast24165.this.currentTimeText != null) {
                        Podcast24165.this.currentTimeText.setText(FormatUtils.formatDurationMillis(position));
                    }
                }
            } else if (!"com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)
                    && !"com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action)
                    && "com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action)) {
                // The first two tests exclude the now-playing and track-changed actions, so only
                // ERROR reaches this point. A non-null message is shown through setStatusText,
                // which also stores it for the instance state.
                String message = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast24165.this.setStatusText(message);
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        public SetRingtoneReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev596215.app562397.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Handles the playlist manager's replies. A loaded or expanded playlist replaces the field,
     * gets repeat mode OFF and the current play order, is synced with the service and is shown. A
     * not-loaded reply triggers an expansion from resources. An expansion error stops the refresh
     * spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        public PlaylistManagerReceiver() {
        }

        @Override
        public void onReceive(Context context, Intent intent) {
            boolean playlistChanged = false;
            String action = intent.getAction();
            // playlistChanged becomes true only with a bound service that holds either no playlist
            // or the same playlist as this activity. A service busy with a different playlist
            // keeps it.
            if ("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_LOADED"
                    .equals(action)) {
                if (Podcast24165.this.audioService != null) {
                    Playlist servicePlaylist = Podcast24165.this.audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playlistChanged = true;
                    } else if (servicePlaylist.isSamePlaylist(Podcast24165.this.playlist)) {
                        playlistChanged = true;
                    }
                }
                // The repeat mode and order the loaded file held are overwritten. Repeat is reset
                // to OFF and the order comes from getPlayOrder, the same values onCreate gives a
                // playlist built from resources.
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = Podcast24165.this.getPlayOrder();
                Playlist newPlaylist = Podcast24165_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast24165.this.playlist = newPlaylist;
                    Podcast24165.this.playlist.repeatMode = repeatMode;
                    Podcast24165.this.playlist.playOrder = playOrder;
                    // The sync runs before the adapter refresh, so the new playlist already
                    // carries the service's current index and playback state when its rows are
                    // bound.
                    Podcast24165.this.syncServicePlaylist(Podcast24165.this.playlist);
                    Podcast24165.this.refreshAdapter();
                    // Only the load path saves here. The expand path asked the manager to save by
                    // itself through SAVE_AFTER_EXPANDING in expandPlaylist.
                    Podcast24165.this.savePlaylistToFile();
                    if (playlistChanged) {
                        // audioService is non-null here, because playlistChanged can only have
                        // been set inside the audioService null check above.
                        Podcast24165.this.audioService.setPlaylist(Podcast24165.this.playlist);
                        Podcast24165.this.audioService.playerType = 2;
                    }
                    // Rebuilds the options menu, so the goto_current_track visibility in
                    // onPrepareOptionsMenu is worked out again for the new playlist.
                    Podcast24165.this.supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED"
                    .equals(action)) {
                // Nothing saved could be loaded, so the playlist is rebuilt from the resource
                // arrays. expandPlaylist also starts the refresh spinner, which the EXPANDED
                // branch and an ERROR_EXPANDING status stop.
                Podcast24165.this.expandPlaylist();
            } else if ("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_EXPANDED"
                    .equals(action)) {
                if (Podcast24165.this.audioService != null) {
                    Playlist servicePlaylist = Podcast24165.this.audioService.getPlaylist();
                    if (servicePlaylist == null) {
                        playlistChanged = true;
                    } else if (servicePlaylist.isSamePlaylist(Podcast24165.this.playlist)) {
                        playlistChanged = true;
                    }
                }
                Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                Playlist.PlayOrder playOrder = Podcast24165.this.getPlayOrder();
                Playlist newPlaylist = Podcast24165_PlaylistManager.getCurrentPlaylist();
                if (newPlaylist != null) {
                    Podcast24165.this.playlist = newPlaylist;
                    Podcast24165.this.playlist.repeatMode = repeatMode;
                    Podcast24165.this.playlist.playOrder = playOrder;
                    Podcast24165.this.syncServicePlaylist(Podcast24165.this.playlist);
                    Podcast24165.this.refreshAdapter();
                    if (playlistChanged) {
                        Podcast24165.this.audioService.setPlaylist(Podcast24165.this.playlist);
                        Podcast24165.this.audioService.playerType = 2;
                    }
                    Podcast24165.this.supportInvalidateOptionsMenu();
                }
                // Runs even when no playlist came back, so an expansion reply always ends the
                // spinner started by expandPlaylist.
                Podcast24165.this.stopProgress();
            } else if (!"com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)
                    && "com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.ERROR".equals(action)) {
                // The extra names a PlaylistStatus constant. Only ERROR_EXPANDING needs action,
                // stopping the spinner; loading and saving errors return without change. A name
                // that is not a constant makes valueOf throw IllegalArgumentException.
                String statusStr = intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS");
                if (statusStr != null) {
                    switch (PlaylistStatus.valueOf(statusStr)) {
                        case ERROR_LOADING:
                            return;
                        case ERROR_SAVING:
                            return;
                        case ERROR_EXPANDING:
                            Podcast24165.this.stopProgress();
                            return;
                        default:
                            return;
                    }
                }
            }
        }
    }

    /**
     * Asks the service for the playback position and copies it to the seek bar and the time label,
     * then reposts itself on the seek bar 1000 ms later while playback continues. A position of -1
     * still reaches the seek bar, but the label shows "0:00". With no service, no seek bar or no
     * playback, the loop ends.
     */
    private Runnable positionUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText(FormatUtils.formatDurationMillis(position));
                        }
                    } else {
                        seekBar.setProgress(position);
                        if (currentTimeText == null) {
                            currentTimeText = (TextView) findViewById(R.id.time_current);
                        }
                        if (currentTimeText != null) {
                            currentTimeText.setText("0:00");
                        }
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(positionUpdater, 1000L);
                    }
                }
            }
        }
    };
    boolean showingTrackInfo;
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * Each tick flips the current-time label between visible and invisible. blinkOn starts false,
     * so the first tick hides the label and the second shows it. Without the label nothing
     * changes, not even blinkOn.
     */
    private BlinkController blinkController = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeText != null) {
                if (blinkOn) {
                    currentTimeText.setVisibility(View.VISIBLE);
                } else {
                    currentTimeText.setVisibility(View.INVISIBLE);
                }
                blinkOn = !blinkOn;
            }
        }
    });
    /**
     * audioBound tracks a live connection and audioBindRequested a bind already asked for. onStart
     * binds only when neither is set, and playTrack binds when audioBound is false. onStop unbinds
     * when either is set and then clears both.
     */
    private boolean audioBound = false;
    private boolean audioBindRequested = false;
    private ServiceConnection audioServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // The binder carries the service inside a weak reference, which is read once here.
            // Every later use goes through the audioService field.
            audioService = (AudioService) ((WeakBinder) service).referent.get();
            audioBound = true;
            // With no playlist, or a weak reference that came back empty, the playlist handover
            // and the autoplay are skipped; only the menu is rebuilt.
            if (!(playlist == null || audioService == null)) {
                Playlist currentPlaylist = audioService.getPlaylist();
                // A service with no tracks takes this playlist. A service already on the same
                // playlist keeps its own instance, which this activity and its adapter adopt, so
                // the rows show the service's current index. A service on a different playlist is
                // left alone.
                if (currentPlaylist == null || currentPlaylist.size() == 0) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(currentPlaylist)) {
                    playlist = currentPlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(currentPlaylist);
                    }
                }
                // Now that audioService is set, CacheStatusTask can also bring the PLAYING,
                // STREAMING and PAUSED states in line with the player.
                if (cacheStatusTask != null) {
                    cacheStatusTask.cancel(true);
                }
                cacheStatusTask = new CacheStatusTask();
                if (cacheStatusTask != null) {
                    cacheStatusTask.execute(new Void[0]);
                }
                // A track index from the launching intent wins over autoPlayFirst, and both are
                // cleared so the autoplay happens once. For example, AutoPlayTrack 4 plays track
                // 4, after which autoPlayTrack is -1 and autoPlayFirst is false.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoPlayFirst = false;
                } else if (autoPlayFirst) {
                    playTrack(0);
                    autoPlayFirst = false;
                }
            }
            supportInvalidateOptionsMenu();
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            audioBound = false;
        }
    };

    /**
     * Reconciles the cache service's per-track states off the main thread and reports whether
     * anything changed, so onPostExecute redraws only when needed. Downloaded files are pinned or
     * unpinned depending on whether storage is usable and the file exists. With a service bound,
     * the playing track's state follows the player and stale playing states become STOPPED.
     */
    final class CacheStatusTask extends AsyncTask<Void, Void, Boolean> {
        public CacheStatusTask() {
        }

        @Override
        protected Boolean doInBackground(Void... params) {
            boolean changed = false;
            // Read once: onStop and the broadcasts null or replace these fields on the main thread.
            final Playlist playlist = Podcast24165.this.playlist;
            final AudioCacheService cacheService = Podcast24165.this.cacheService;
            final AudioService audioService = Podcast24165.this.audioService;
            if (playlist == null || cacheService == null) {
                return changed;
            }
            // The storage checks are made once per run, not once per track.
            boolean keepDownloadedEnabled = StorageUtils.isStorageAvailable();
            boolean resumeQueuedEnabled = StorageUtils.canResumeDownloads();
            if (audioService != null) {
                boolean playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                AudioItem currentItem;
                if (playlistPlaying) {
                    // The current item is fetched only when the service holds this playlist.
                    // Otherwise AudioItem.empty() is compared, and every use of isCurrentTrack
                    // also requires playlistPlaying.
                    currentItem = audioService.getCurrentItem();
                } else {
                    currentItem = AudioItem.empty();
                }
                int trackCount = playlist.size();
                // isCancelled is checked before every track, so a cancel(true) from onStop or from
                // a newer task ends the loop at the next item.
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String trackUri = item.uri;
                        boolean isCurrentTrack = item.isSameAs(currentItem);
                        if (cacheService.isDownloaded(trackUri)) {
                            CacheItem itemData = cacheService.getCacheItem(trackUri);
                            // Pin rules for a downloaded track. A pinned track stays pinned only
                            // if storage is available and its file exists; otherwise it is
                            // unpinned. An unpinned DOWNLOADED track is pinned when its file is
                            // usable and reset to NONE when it is not. Example: unpinned,
                            // DOWNLOADED, file present, storage usable gives setPinned(true) and
                            // changed true.
                            if (itemData.pinned) {
                                if (!(keepDownloadedEnabled && isCachedFileAvailable(itemData.fileName))) {
                                    cacheService.setPinned(trackUri, false);
                                    changed = true;
                                }
                            } else if (itemData.state == CacheItem.CacheState.DOWNLOADED) {
                                if (keepDownloadedEnabled && isCachedFileAvailable(itemData.fileName)) {
                                    cacheService.setPinned(trackUri, true);
                                } else {
                                    cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            CacheItem.CacheState state = itemData.state;
                            // Queued downloads are restarted only when
                            // StorageUtils.canResumeDownloads allows it, and only for cacheable
                            // items that are not live streams.
                            if (resumeQueuedEnabled && state == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    cacheService.startDownload(item.uri, false);
                                }
                            } else if ((state == CacheItem.CacheState.PLAYING || state == CacheItem.CacheState.STREAMING) && (!playlistPlaying || !isCurrentTrack)) {
                                // A track still marked PLAYING or STREAMING that is not the
                                // service's current track of this playlist is set to STOPPED.
                                // Example: after the service moves from track 2 to track 3, track
                                // 2's PLAYING becomes STOPPED.
                                cacheService.setStatus(trackUri, CacheItem.CacheState.STOPPED);
                                changed = true;
                            }
                        }
                        // For the current track the state follows the player: STREAMING or PLAYING
                        // while playing, PAUSED while paused. When the player is in neither state,
                        // the stored state stays as it is. This step runs whether or not the track
                        // was downloaded.
                        if (playlistPlaying && isCurrentTrack) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    cacheService.setStatus(trackUri, CacheItem.CacheState.STREAMING);
                                } else {
                                    cacheService.setStatus(trackUri, CacheItem.CacheState.PLAYING);
                                }
                                changed = true;
                            } else if (audioService.isPaused()) {
                                cacheService.setStatus(trackUri, CacheItem.CacheState.PAUSED);
                                changed = true;
                            }
                        }
                    }
                }
            } else {
                // Without a bound audio service only the pin rules run. Tracks whose state is
                // already consistent hit continue and do not mark the result as changed.
                int trackCount = playlist.size();
                for (int i = 0; i < trackCount && !isCancelled(); i++) {
                    AudioItem item = playlist.getItem(i);
                    if (item != null) {
                        String trackUri = item.uri;
                        if (cacheService.isDownloaded(trackUri)) {
                            CacheItem itemData = cacheService.getCacheItem(trackUri);
                            if (itemData.pinned) {
                                if (keepDownloadedEnabled && isCachedFileAvailable(itemData.fileName)) {
                                    continue;
                                }
                                cacheService.setPinned(trackUri, false);
                            } else {
                                if (itemData.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                if (keepDownloadedEnabled && isCachedFileAvailable(itemData.fileName)) {
                                    cacheService.setPinned(trackUri, true);
                                } else {
                                    cacheService.setStatus(trackUri, CacheItem.CacheState.NONE);
                                }
                            }
                            changed = true;
                        }
                    }
                }
            }
            return changed;
        }

        @Override
        protected void onPostExecute(Boolean changed) {
            // A cancelled task, or one that changed nothing, leaves the list alone. recyclerView
            // is checked before the adapter is asked for.
            if (!isCancelled() && changed && recyclerView != null) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }

        @Override
        protected void onCancelled() {
        }
    }

    private ServiceConnection cacheServiceConnection = new ServiceConnection() {
        @Override
        public final void onServiceConnected(ComponentName className, IBinder service) {
            // On connection the cache service switches to "audio_cache.dat" and makes sure
            // "Podcast24165_cache.dat" is loaded. It then reactivates an audio service that holds
            // this playlist, hands the cache to the adapter and starts a reconciliation.
            cacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Podcast24165_cache.dat");
            // The audio service is marked active only when it already holds this activity's
            // playlist.
            if (!(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()))) {
                audioService.setActive(true);
            }
            // Without an adapter yet, the cache reaches the rows later, when refreshAdapter
            // creates the adapter with cacheService.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(cacheService);
            }
            if (cacheStatusTask != null) {
                cacheStatusTask.cancel(true);
            }
            cacheStatusTask = new CacheStatusTask();
            if (cacheStatusTask != null) {
                cacheStatusTask.execute(new Void[0]);
            }
        }

        @Override
        public final void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            cacheManager = null;
            // Clears the adapter's reference to the cache service, so rows built afterwards no
            // longer query it.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(null);
            }
        }
    };
    private boolean cacheBound;
    private AudioCacheService cacheService;
    private boolean cacheBindRequested;
    private AudioCacheServiceReceiver cacheReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    /**
     * The only reconciliation tracked. Each starter cancels the previous one, and onStop cancels
     * it and sets it to null.
     */
    private Podcast24165.CacheStatusTask cacheStatusTask;
    /**
     * Contents of the track info dialog (id 2). showTrackInfo fills them, and they are saved and
     * restored with the instance state, so a recreated dialog shows the same text.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Last status or error text put in the track title view. onCreate restores it through
     * setStatusText.
     */
    private String statusText;
    /**
     * Gate context menu groups 1, 2 and 3. While a flag is false, its group skips the permission
     * steps, and onContextItemSelected still reports the item as handled.
     */
    private boolean allowRingtone = false;
    private boolean allowNotification = false;
    private boolean allowAlarm = false;
    /**
     * Blink phase, read and flipped by the blinkController runnable.
     */
    private boolean blinkOn = false;
    /**
     * Created when the activity is constructed, so posted runnables run on the main thread. It is
     * used to dismiss the progress dialog and to show track info from loader callbacks.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate. It stays -1 if no display is returned.
     */
    private int rotation = -1;
    /**
     * Track index from the launching intent's "AutoPlayTrack" extra. -1 means none, and the value
     * is set back to -1 once used.
     */
    private int autoPlayTrack = -1;
    /**
     * Hold one sound request across the write-settings screen and the storage permission dialog.
     * Both return to -1 whenever the request finishes, is refused or is cancelled.
     */
    private int pendingSoundType = -1;
    private int pendingItemId = -1;
    /**
     * Resolved once from AppUtils.getAppKey in onCreate. It is used to look up the app name for
     * share text.
     */
    int appKey = -1;
    private PlayMode playMode = PlayMode.STREAM;
    /**
     * One Toast reused by setRepeatMode, so repeated repeat taps update a single toast instead of
     * creating a new one each time.
     */
    private Toast toast = null;
    private int primaryColor = -536870913;
    private int secondaryColor = -536870913;
    /**
     * Track whose info is being fetched while the progress dialog (id 3) shows. It is saved as a
     * parcelable, so a recreated activity knows a fetch was pending.
     */
    AudioItem trackInfoItem;
    /**
     * The running info loader. onDestroy and the progress dialog's cancel listener cancel it, and
     * showTrackInfo clears it when results arrive.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Inflated by onCreateDialog for dialog 2, then searched by onPrepareDialog and
     * onSaveInstanceState.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog. onSaveInstanceState captures it, and onPrepareDialog
     * reapplies it after layout.
     */
    int trackInfoScrollY;
    /**
     * URI whose station status request last failed, set by the loader's error callback. It is
     * volatile, so that write is seen by later reads. isNotLastBadUrl compares against it to skip
     * a repeat request and to pick the analytics label.
     */
    volatile String lastBadStatusUrl;
    private AudioService audioService;

    /**
     * Builds a PendingIntent asking AudioService to play track queueIndex. It carries player type
     * 2, the playlist id, the manager's action prefix, an optional title and a nested
     * PendingIntent that loads "Podcast24165_playlist.json". PendingIntents differing only in
     * extras match as one, so each caller passes a fresh requestCode and different tracks get
     * distinct intents.
     */
    static PendingIntent createPlayIntent(Context context, Playlist playlist, int queueIndex, String trackTitle, int requestCode) {
        Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, context, AudioService.class);
        intent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", queueIndex);
        intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_ID", playlist.id);
        }
        intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_MANAGER_PREFIX", Podcast24165_PlaylistManager.getActionPrefix());
        if (trackTitle != null && !trackTitle.isEmpty()) {
            intent.putExtra("com.mivorio.dev596215.app562397.extra.TITLE", trackTitle);
        }
        Intent loadIntent = Podcast24165_PlaylistManager.createLoadIntent(context, "Podcast24165_playlist.json");
        // The nested load intent gets its own fresh request code from RequestCodes.next for the
        // same reason.
        intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(context, RequestCodes.next(), loadIntent, 0));
        return PendingIntent.getService(context, requestCode, intent, 0);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    protected boolean isParentReachable() {
        return activityHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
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
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24165_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        boolean trackInfoPending = false;
        super.onCreate(savedInstanceState);
        broadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(R.string.Podcast24165_activity_title);
        recyclerView = (RecyclerView) findViewById(R.id.recycler);
        // setHasFixedSize tells RecyclerView that adapter changes never change its own size, so it
        // can skip measuring itself again on each update.
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);
        if (appKey == -1) {
            appKey = AppUtils.getAppKey(this);
        }
        // On recreation the dialog and refresh state come back from the bundle. trackInfoPending
        // is true if the info dialog was open or a fetch was running, which later lowers the
        // manager's max age to 0.
        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            trackInfoPending = showingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            trackInfoItem = (AudioItem) savedInstanceState.getParcelable("GettingTrackInfo");
            if (trackInfoItem != null) {
                trackInfoPending = true;
            }
            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            // The restored text goes into the track title view right away.
            if (statusText != null) {
                setStatusText(statusText);
            }
            refreshProgress = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needsRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        }
        Intent intent = getIntent();
        if (intent != null) {
            // -1 when the extra is missing, which keeps autoplay off.
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            intent.getBooleanExtra("fromNotification", false);
        }
        autoPlayFirst = false;

        // No second request is made while the manager is already loading. Otherwise an expandable
        // playlist is requested from the manager, and a plain one is built from resources at once.
        if (!Podcast24165_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24165_track_types, R.array.Podcast24165_track_files);
            if (playlistExpandable) {
                needsRefresh = true;
                // The max age is 86,400,000 ms (24 hours) on a normal start. It is 0 when the
                // track info dialog was showing or pending, so a recreation during an info fetch
                // sends 0.
                long maxAgeMillis = !showingTrackInfo && !trackInfoPending ? 86400000L : 0L;
                Intent loadIntent = new Intent("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.action.LOAD", null, this, Podcast24165_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast24165_playlist.json");
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
                // Uses the same id string as expandPlaylist, so both paths build playlists under
                // one id.
                builder.id = "Podcast24165/podcast_playlist_562397_596215_24165";
                Playlist.PlaylistBuilder resourceBuilder = builder.fromResources(this, R.array.Podcast24165_track_files, R.array.Podcast24165_track_titles, R.array.Podcast24165_track_descriptions, R.array.Podcast24165_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.MANUAL;
                resourceBuilder.playOrder = getPlayOrder();
                resourceBuilder.repeatMode = Playlist.RepeatMode.OFF;
                resourceBuilder.ownerClassName = "com.mivorio.dev596215.app562397.Podcast24165_Episode";
                playlist = resourceBuilder.build();
                refreshAdapter();
            }
        } else {
            if (savedInstanceState == null) {
                needsRefresh = Playlist.isExpandable(this, R.array.Podcast24165_track_types, R.array.Podcast24165_track_files);
                playlistExpandable = needsRefresh;
            }
            if (Podcast24165_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        }
        // The hardware volume keys then adjust the music stream while this screen is in front.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }
    }

    /**
     * The scroll position is saved only while the info dialog shows and has a scroll view;
     * otherwise onCreate falls back to 0. Each key written here must match the key onCreate reads
     * back.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (trackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", trackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(R.id.scrollview);
            if (scrollView != null) {
                trackInfoScrollY = scrollView.getScrollY();
                outState.putInt("TrackInfoScrollY", trackInfoScrollY);
            }
        }
        outState.putString("TrackInfoTitle", trackInfoTitle);
        outState.putString("TrackInfoAlbum", trackInfoAlbum);
        outState.putString("TrackInfoArtist", trackInfoArtist);
        outState.putString("TrackInfoYear", trackInfoYear);
        outState.putString("TrackInfoShoutcast", trackInfoShoutcast);
        outState.putString("TrackInfoDescription", trackInfoDescription);
        outState.putBoolean("StartProgressWhenActionReady", refreshProgress);
        outState.putBoolean("NeedRefreshAction", needsRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onRestoreInstanceState(Bundle inState) {
        super.onRestoreInstanceState(inState);
    }

    @Override
    protected void onStart() {
        super.onStart();
        // The default play mode is read on every start, so a preference change takes effect when
        // the user returns.
        playMode = PodcastPreferences.getDefaultPlayMode(this);
        // The bind is requested once. The connection callback sets audioBound, and onStop resets
        // both flags.
        if (!audioBound && !audioBindRequested) {
            audioBindRequested = true;
            Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, this, AudioService.class);
            intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
            bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
        }
        if (!cacheBound && !cacheBindRequested) {
            cacheBindRequested = true;
            // The cache service is started as well as bound, through the application context, so
            // unbinding in onStop does not by itself end it. BIND_WAIVE_PRIORITY keeps this
            // binding from raising the service process's priority.
            Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(cacheIntent);
            bindService(cacheIntent, cacheServiceConnection, BIND_AUTO_CREATE | BIND_WAIVE_PRIORITY);
        } else if (cacheBound && cacheService != null) {
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Podcast24165_cache.dat");
        }
        // Each receiver is created and registered only when its field is null. onStop unregisters
        // and nulls all four, so every start registers each of them once. Local broadcasts stay
        // inside this app's process.
        if (cacheReceiver == null) {
            IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED");
            cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR");
            cacheFilter.addCategory("android.intent.category.DEFAULT");
            cacheReceiver = new AudioCacheServiceReceiver();
            if (cacheReceiver != null) {
                broadcastManager.registerReceiver(cacheReceiver, cacheFilter);
            }
        }
        if (audioServiceReceiver == null) {
            IntentFilter playbackFilter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
            playbackFilter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
            playbackFilter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                broadcastManager.registerReceiver(audioServiceReceiver, playbackFilter);
            }
        }
        if (ringtoneReceiver == null) {
            IntentFilter ringtoneFilter = new IntentFilter("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET");
            ringtoneFilter.addAction("com.mivorio.dev596215.app562397.SetRingtoneService.ERROR");
            ringtoneFilter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                broadcastManager.registerReceiver(ringtoneReceiver, ringtoneFilter);
            }
        }
        if (playlistManagerReceiver == null) {
            IntentFilter playlistFilter = new IntentFilter("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_LOADED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_SAVED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            playlistFilter.addAction("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.broadcast.ERROR");
            playlistFilter.addCategory("android.intent.category.DEFAULT");
            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                broadcastManager.registerReceiver(playlistManagerReceiver, playlistFilter);
            }
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Saves the first fully visible row and the playlist state every time the activity leaves the
     * foreground.
     */
    @Override
    protected void onPause() {
        super.onPause();
        saveListPosition();
        retainingInstance = false;
    }

    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resume();
        }
    }

    /**
     * Teardown order: the playlist is saved unless a save is already running, the reconciliation
     * is cancelled and the audio service unbound. The adapter is then detached from the cache
     * before the cache is saved and unbound. Finally the four receivers are removed, the cached
     * views dropped and the spinner stopped.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Podcast24165_PlaylistManager.isSaving(this)) {
            savePlaylistToFile();
        }
        if (cacheStatusTask != null) {
            cacheStatusTask.cancel(true);
            cacheStatusTask = null;
        }
        if (audioBound || audioBindRequested) {
            unbindService(audioServiceConnection);
            audioBound = false;
            audioBindRequested = false;
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager(null);
        }
        // The save is requested while cacheService is still set, before unbinding nulls it.
        AudioCacheService.requestSave(this, cacheService);
        if (cacheBound || cacheBindRequested) {
            unbindService(cacheServiceConnection);
            cacheBound = false;
            cacheBindRequested = false;
            cacheService = null;
        }
        if (cacheReceiver != null) {
            broadcastManager.unregisterReceiver(cacheReceiver);
            cacheReceiver = null;
        }
        if (audioServiceReceiver != null) {
            broadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }
        if (ringtoneReceiver != null) {
            broadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }
        if (playlistManagerReceiver != null) {
            broadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }
        trackTitleText = null;
        seekBar = null;
        // stopProgress also clears refreshProgress, so the spinner does not come back on the next
        // menu build.
        stopProgress();
    }

    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        retainingInstance = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Cancels any running info loader and drops the item and service references before the base
     * teardown.
     */
    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        trackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * Builds share text of the form "title (album, artist, date) uri" inside the listening_to
     * string, adding only the non-empty parts. Example: title "Ep 1" and artist "Host" with no
     * album or year give "Ep 1 (Host) " followed by the uri. With no title only the uri is used,
     * and with no uri either the name is empty.
     */
    private String getTrackLabel(AudioItem audioItem) {
        String name = "";
        if (audioItem != null && audioItem.title != null && audioItem.title.length() > 0) {
            String toInsert = audioItem.title;
            String album = audioItem.album;
            String artist = audioItem.artist;
            String year = audioItem.year;
            boolean hasAlbum = album != null && album.length() > 0;
            boolean hasArtist = artist != null && artist.length() > 0;
            boolean hasYear = year != null && year.length() > 0;
            if (hasAlbum || hasArtist || hasYear) {
                Date releaseDate;
                String withDetails = toInsert + " (";
                if (hasAlbum) {
                    withDetails = withDetails + album;
                    if (hasArtist) {
                        withDetails += ", " + artist;
                    }
                    // The year string goes through DateParser and is shown as an abbreviated date,
                    // not as written.
                    if (hasYear) {
                        releaseDate = DateParser.parse(year);
                        withDetails += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasArtist) {
                    withDetails = withDetails + artist;
                    if (hasYear) {
                        releaseDate = DateParser.parse(year);
                        withDetails += ", " + DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                    }
                } else if (hasYear) {
                    releaseDate = DateParser.parse(year);
                    withDetails += DateUtils.formatDateTime(this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
                }
                toInsert = withDetails + ")";
            }
            // The title is non-empty here, so a space always separates the label from the uri.
            name = (toInsert.length() > 0 ? toInsert + " " : toInsert) + audioItem.uri;
        } else if (!(audioItem == null || audioItem.uri == null || audioItem.uri.length() <= 0)) {
            name = audioItem.uri;
        }
        return getString(R.string.listening_to, new Object[]{name});
    }

    /**
     * Request code 50 comes from requestWriteSettings. If writing settings is now allowed, the
     * pending sound request continues to the storage check; if not, it is dropped.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (!(pendingSoundType == -1 || pendingItemId == -1)) {
                    requestSoundPermission(pendingSoundType, pendingItemId);
                }
            } else {
                pendingSoundType = -1;
                pendingItemId = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(R.id.contentAdLayout);
        AdHelper.load();
    }

    /**
     * Handles the transport buttons. Play hands this playlist to the service and starts it at the
     * current index. Previous and next go to the service only while it holds this playlist;
     * otherwise they just move the playlist's own cursor and redraw.
     */
    @Override
    public void onClick(View v) {
        if (v != null) {
            int viewId = v.getId();
            Intent intent;
            if (viewId == R.id.play) {
                if (audioService != null) {
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    // With no playlist, index 0 is sent.
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
                    startService(intent);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24165");
                }
            } else if (viewId == R.id.pause) {
                if (audioService != null) {
                    startService(new Intent(audioService.getPauseAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.stop) {
                if (audioService != null) {
                    startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
                }
            } else if (viewId == R.id.prev) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getPrevAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.previous();
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.next) {
                if (isPlaylistPlaying()) {
                    startService(new Intent(audioService.getNextAction(), null, this, audioService.getClass()));
                } else if (playlist != null) {
                    playlist.next(Playlist.PlayTrigger.MANUAL);
                    RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                } else {
                    Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                }
            } else if (viewId == R.id.indicator_shuffle) {
                // The play order is fixed, so the toggle only looks up its message.
                if (getPlayOrder() == Playlist.PlayOrder.SEQUENTIAL) {
                    getString(R.string.audio_shuffle_is_on);
                } else {
                    getString(R.string.audio_shuffle_is_off);
                }
            } else if (viewId == R.id.indicator_repeat) {
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF again.
                switch (playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF) {
                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(R.string.repeating_current_song));
                        return;
                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(R.string.repeating_all_songs));
                        return;
                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF, getString(R.string.repeat_is_off));
                        return;
                    default:
                        return;
                }
            }
        }
    }

    /**
     * True only with a bound service and a playlist, and only when isSamePlaylist says the service
     * holds the same playlist.
     */
    private boolean isPlaylistPlaying() {
        return !(audioService == null || playlist == null || !playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * True only when the cache service is bound, the name is non-empty and a file exists at the
     * path the service builds for that name.
     */
    private boolean isCachedFileAvailable(String filename) {
        return cacheService != null && filename != null && filename.length() > 0 && new File(cacheService.getFilePath(filename)).exists();
    }

    /**
     * Negative indexes are ignored. The playlist is published through the manager's static
     * setCurrentPlaylist before the episode screen is launched by an ActivityStarter passed to
     * AdHelper.showAd. CLEAR_TOP closes screens above an existing episode screen in the task
     * instead of stacking a new one.
     */
    @Override
    public void onEpisodeClick(int queueIndex) {
        if (queueIndex >= 0) {
            Intent intent = new Intent(this, Podcast24165_Episode.class);
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            intent.putExtra("TRACK_INDEX", queueIndex);
            Podcast24165_PlaylistManager.setCurrentPlaylist(playlist);
            AdHelper.showAd(this, new ActivityStarter(this, intent));
        }
    }

    /**
     * Builds the long-press menu for one episode. Each item's group id names the action handled in
     * onContextItemSelected, and its item id carries the queue index. Remote cacheable tracks
     * without a cached copy get download, cancel and stream items, while local or cached tracks
     * get play and delete. Both kinds can get pause, stop and rewind, and a share item.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int queueIndex) {
        CacheItem.CacheState cacheStatus;
        boolean isActiveTrack;
        AudioService.PlaybackState playbackState;
        if (playlist != null && playlist.isValidIndex(queueIndex)) {
            AudioItem audioItem = playlist.getItem(queueIndex);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
            } else {
                menu.setHeaderTitle(R.string.audio_context_menu_title);
            }
            if (cacheService != null) {
                if (audioItem != null && audioItem.isCacheable() && !audioItem.isLocalFile() && !cacheService.hasCachedCopy(audioItem.uri)) {
                    if (downloadMenuEnabled) {
                        // Download items are offered only when the track is not queued,
                        // downloading, downloaded or playing. Download-and-play is also withheld
                        // while the track is streaming. Example: state NONE gives both items, and
                        // STREAMING gives only the plain download.
                        boolean canDownload = cacheService != null
                                && (cacheStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.QUEUED
                                && cacheStatus != CacheItem.CacheState.DOWNLOADING
                                && cacheStatus != CacheItem.CacheState.DOWNLOADED
                                && cacheStatus != CacheItem.CacheState.PLAYING;
                        if (canDownload) {
                            if (cacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                                menu.add(11, queueIndex, 0, R.string.audio_context_menu_download_and_play);
                            }
                            menu.add(12, queueIndex, 0, R.string.audio_context_menu_download);
                        }
                    }
                    if (cacheService != null && cacheService.getStatus(audioItem.uri) == CacheItem.CacheState.DOWNLOADING) {
                        menu.add(13, queueIndex, 0, R.string.audio_context_menu_cancel_download);
                    }
                    // Streaming is offered unless the track is already streaming, downloading,
                    // downloaded or playing.
                    boolean canStream = cacheService != null
                            && (cacheStatus = cacheService.getStatus(audioItem.uri)) != CacheItem.CacheState.STREAMING
                            && cacheStatus != CacheItem.CacheState.DOWNLOADING
                            && cacheStatus != CacheItem.CacheState.DOWNLOADED
                            && cacheStatus != CacheItem.CacheState.PLAYING;
                    if (canStream) {
                        menu.add(14, queueIndex, 0, R.string.audio_context_menu_stream);
                    }
                    // The active track is the current index of this playlist while the service
                    // holds that playlist.
                    isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(queueIndex);
                    if (isActiveTrack && audioService.isPlaying()) {
                        menu.add(16, queueIndex, 0, R.string.audio_context_menu_pause);
                    }
                    // Rewind appears for the active track once its position is past 0, or for any
                    // other track whose saved progress is above 0.
                    if (isActiveTrack && (audioService.isPlaying() || audioService.isPaused())) {
                        menu.add(17, queueIndex, 0, R.string.audio_context_menu_stop);
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, queueIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, queueIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    isActiveTrack = audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(queueIndex);
                    // This branch takes the state from the playlist's playbackState, which
                    // syncServicePlaylist copies from the service, instead of asking the service.
                    playbackState = playlist.playbackState;
                    // Play is offered unless this is the active track and it is playing. Pause is
                    // offered while it is playing or preparing, and stop in any state but Stopped.
                    // Example: a paused active track gets play and stop but not pause.
                    if (!isActiveTrack || playbackState != AudioService.PlaybackState.Playing) {
                        menu.add(15, queueIndex, 0, R.string.audio_context_menu_play);
                    }
                    if (isActiveTrack) {
                        if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                            menu.add(16, queueIndex, 0, R.string.audio_context_menu_pause);
                        }
                        if (playbackState != AudioService.PlaybackState.Stopped) {
                            menu.add(17, queueIndex, 0, R.string.audio_context_menu_stop);
                        }
                        if (audioService != null && audioService.getPosition() > 0) {
                            menu.add(18, queueIndex, 0, R.string.audio_context_menu_rewind);
                        }
                    } else if (cacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(18, queueIndex, 0, R.string.audio_context_menu_rewind);
                    }
                    // Delete is offered only when a cached copy exists.
                    if (audioItem != null && cacheService.hasCachedCopy(audioItem.uri)) {
                        menu.add(19, queueIndex, 0, R.string.audio_context_menu_delete);
                    }
                }
            }
            // Share is added even without a bound cache service, as long as the index is valid.
            if (shareEnabled) {
                menu.add(4, queueIndex, 0, R.string.audio_context_menu_share);
            }
        }
    }

    /**
     * Inflates the options menu. needsRefresh decides whether the refresh item stays; when it
     * does, a spinner requested earlier through refreshProgress is shown now that the item exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);
        if (shareMenuEnabled) {
            MenuItem shareItem = menu.findItem(R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }
        if (needsRefresh) {
            refreshItem = menu.findItem(R.id.refresh);
            if (refreshProgress) {
                startProgress();
            }
        } else {
            refreshItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    /**
     * Refresh saves the list position, asks the manager to expand the playlist again and records
     * an analytics event. goto_current_track opens the episode screen on the playing track, but
     * only when the service holds this playlist and it has a current index.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        Intent intent;
        int itemId = item.getItemId();
        boolean handled = false;
        if (itemId == R.id.stop) {
            if (audioService != null) {
                startService(new Intent(audioService.getStopAction(), null, this, audioService.getClass()));
            }
            handled = true;
        } else if (itemId == R.id.refresh) {
            saveListPosition();
            expandPlaylist();
            getEventName();
            getActivityTitleForAnalytics();
            Analytics.trackEvent("Podcast", "Refresh", "Podcast24165");
            Analytics.trackEventWithLabel("Podcast", "Refresh", null);
            handled = true;
        } else if (itemId == R.id.goto_current_track) {
            boolean ok = false;
            int index = -1;
            if (!(playlist == null || audioService == null)) {
                ok = playlist.isSamePlaylist(audioService.getPlaylist());
                index = playlist.getCurrentIndex();
            }
            if (ok && index != -1) {
                intent = new Intent(this, Podcast24165_Episode.class);
                intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                intent.putExtra("TRACK_INDEX", index);
                Podcast24165_PlaylistManager.setCurrentPlaylist(playlist);
                startActivity(intent);
            } else {
                Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
            }
            handled = true;
        } else if (itemId == R.id.repeat_mode_all) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_single) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                handled = true;
            }
        } else if (itemId == R.id.repeat_mode_off) {
            if (playlist != null) {
                setRepeatMode(Playlist.RepeatMode.OFF, null);
                handled = true;
            }
        } else if (itemId == R.id.preferences) {
            intent = new Intent(this, PodcastPreferences.class);
            startActivity(intent);
            handled = true;
        } else if (itemId == R.id.share) {
            // With a prepared service the text is listening_to wrapped around its now-playing
            // text, unless that equals the no_track string, followed by the current item's uri.
            // Otherwise it is the label of the playlist's current item, and with nothing found the
            // app name is used. Example: empty now-playing text gives the uri alone.
            String track = "";
            if (audioService == null || !audioService.isPrepared()) {
                if (!(playlist == null || playlist.getCurrentIndex() == -1)) {
                    track = getTrackLabel(playlist.getCurrentItem());
                }
            } else {
                String name = audioService.getNowPlayingText();
                if (!(name == null || name.length() <= 0 || name.equals(getString(R.string.no_track)))) {
                    track = getString(R.string.listening_to, new Object[]{name});
                }
                AudioItem audioItem = audioService.getCurrentItem();
                if (audioItem != null) {
                    if (track.length() > 0) {
                        track = track + " ";
                    }
                    track = track + audioItem.uri;
                }
            }
            if (track.length() == 0) {
                track = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, appKey)});
            }
            intent = new Intent("android.intent.action.SEND");
            intent.setType("text/plain");
            intent.putExtra("android.intent.extra.TEXT", track);
            startActivity(intent);
            handled = true;
        }
        // Unhandled items go to the base class, including the repeat items when there is no
        // playlist.
        return handled ? true : super.onOptionsItemSelected(item);
    }

    /**
     * goto_current_track is visible only under the same condition that onOptionsItemSelected
     * checks before opening it.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem gotoCurrentTrackItem = menu.findItem(R.id.goto_current_track);
        if (gotoCurrentTrackItem != null) {
            boolean enabled = false;
            if (playlist != null && audioService != null) {
                boolean ok = playlist.isSamePlaylist(audioService.getPlaylist());
                int index = playlist.getCurrentIndex();
                if (ok && index != -1) {
                    enabled = true;
                }
            }
            gotoCurrentTrackItem.setVisible(enabled);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * The item id is the queue index set in onCreateEpisodeContextMenu, and -1 goes straight to
     * the base class. Groups 1 to 3 set a sound, 4 shares, 6 shows track info, 11 downloads and
     * plays, 12 downloads, 13 cancels, 14 and 15 play, 16 to 18 pause, stop or rewind, and 19
     * deletes. A known group returns true even when its guard skipped the action.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int index = item.getItemId();
        if (index != -1) {
            Intent intent;
            boolean isActiveTrack;
            int groupId = item.getGroupId();
            switch (groupId) {
                case 1:
                    if (allowRingtone) {
                        // Without write-settings access the system settings screen comes first,
                        // and the request resumes in onActivityResult.
                        if (canWriteSettings()) {
                            requestSoundPermission(1, index);
                        } else {
                            requestWriteSettings(1, index);
                        }
                        return true;
                    }
                    break;
                case 2:
                    if (allowNotification) {
                        if (canWriteSettings()) {
                            requestSoundPermission(2, index);
                        } else {
                            requestWriteSettings(2, index);
                        }
                        return true;
                    }
                    break;
                case 3:
                    if (allowAlarm) {
                        if (canWriteSettings()) {
                            requestSoundPermission(3, index);
                        } else {
                            requestWriteSettings(3, index);
                        }
                        return true;
                    }
                    break;
                case 4:
                    if (shareEnabled) {
                        intent = null;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(index);
                            if (audioItem != null) {
                                String sharedText = getTrackLabel(audioItem);
                                if (sharedText.length() == 0) {
                                    sharedText = getString(R.string.listening_to, new Object[]{AppUtils.getAppName(this, appKey)});
                                }
                                intent = new Intent("android.intent.action.SEND");
                                intent.setType("text/plain");
                                intent.putExtra("android.intent.extra.TEXT", sharedText);
                            } else {
                                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
                        }
                        if (intent != null) {
                            startActivity(intent);
                            return true;
                        }
                    }
                    break;
                case 6:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            audioItem.type.isLiveStream();
                            trackInfoItem = audioItem;
                            // showDialog(3) shows the progress dialog, and onPrepareDialog starts
                            // the fetch for trackInfoItem.
                            showDialog(3);
                        }
                    }
                    break;
                case 11:
                    if (playlist != null) {
                        AudioItem audioItemForPlaying = playlist.getItem(index);
                        if (audioItemForPlaying != null && audioItemForPlaying.isCacheable() && !audioItemForPlaying.type.isLiveStream()) {
                            // A fresh request code keeps this autoplay PendingIntent apart from
                            // earlier ones.
                            int requestCode = RequestCodes.next();
                            PendingIntent autoPlayIntent = createPlayIntent(this, playlist, index, audioItemForPlaying.title, requestCode);
                            if (autoPlayIntent != null) {
                                // With the cache service bound, the download is queued on it
                                // directly with autoplay. Otherwise a DOWNLOAD intent starts the
                                // service with the same uri and autoplay intent.
                                if (cacheService != null) {
                                    cacheService.queueDownload(audioItemForPlaying.uri, false, true, autoPlayIntent);
                                } else {
                                    Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItemForPlaying.uri);
                                    cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
                                    cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", autoPlayIntent);
                                    startService(cacheIntent);
                                }
                                getEventName();
                                getActivityTitleForAnalytics();
                                Analytics.trackEvent("Podcast", "Play", "Podcast24165");
                            } else {
                                Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                return true;
                            }
                        }
                    }
                    break;
                case 12:
                    if (playlist != null) {
                        AudioItem audioItemForDownload = playlist.getItem(index);
                        if (audioItemForDownload != null && audioItemForDownload.isCacheable() && !audioItemForDownload.type.isLiveStream()) {
                            if (cacheService != null) {
                                cacheService.startDownload(audioItemForDownload.uri, false);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItemForDownload.uri);
                                cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                case 13:
                    if (!(playlist == null || cacheService == null)) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            cacheService.cancelDownload(audioItem.uri);
                        }
                    }
                    break;
                // Streaming (14) and plain play (15) both go through playTrack, which resumes from
                // the saved progress.
                case 14:
                case 15:
                    playTrack(index);
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24165");
                    break;
                case 16:
                    if (!(audioService == null || playlist == null)) {
                        isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isActiveTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 17:
                    if (!(audioService == null || playlist == null)) {
                        isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isActiveTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            intent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                            startService(intent);
                        }
                    }
                    break;
                case 18:
                    if (!(audioService == null || playlist == null)) {
                        boolean rewound = false;
                        isActiveTrack = playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(index);
                        if (isActiveTrack) {
                            audioService.playerType = 2;
                            audioService.setActive(true);
                            // For the active track the player seeks to 0 and the saved progress is
                            // reset; for any other track only the saved progress is reset. Either
                            // way the list is redrawn.
                            audioService.seekTo(0);
                            if (cacheService != null) {
                                cacheService.setProgress(playlist.getUri(index), 0);
                            }
                            rewound = true;
                        } else if (cacheService != null) {
                            cacheService.setProgress(playlist.getUri(index), 0);
                            rewound = true;
                        }
                        if (rewound) {
                            RecyclerView.Adapter adapter = recyclerView.getAdapter();
                            if (adapter != null) {
                                adapter.notifyDataSetChanged();
                            }
                        }
                    }
                    break;
                case 19:
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(index);
                        if (audioItem != null) {
                            if (cacheService != null) {
                                cacheService.deleteFile(audioItem.uri);
                            } else {
                                Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItem.uri);
                                startService(cacheIntent);
                            }
                        }
                    }
                    break;
                default:
                    return super.onContextItemSelected(item);
            }
            return true;
        }
        return super.onContextItemSelected(item);
    }

    /**
     * For dialog 2, each of the artist, album, year, station and description sections is shown
     * with its text, or hidden with its heading and divider when empty; a missing title shows
     * track_has_no_title. For dialog 3, the info fetch for trackInfoItem starts.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        View header;
        TextView textView;
        super.onPrepareDialog(id, dialog);
        View divider;
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView trackTitle = (TextView) trackInfoView.findViewById(R.id.title_text);
                if (trackTitle != null) {
                    trackTitle.setText((trackInfoTitle == null || trackInfoTitle.length() <= 0) ? getString(R.string.track_has_no_title) : trackInfoTitle);
                }
                header = trackInfoView.findViewById(R.id.artist_heading);
                divider = trackInfoView.findViewById(R.id.artist_line);
                textView = (TextView) trackInfoView.findViewById(R.id.artist_text);
                if (trackInfoArtist == null || trackInfoArtist.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoArtist);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.album_heading);
                divider = trackInfoView.findViewById(R.id.album_line);
                textView = (TextView) trackInfoView.findViewById(R.id.album_text);
                if (trackInfoAlbum == null || trackInfoAlbum.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoAlbum);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.year_heading);
                divider = trackInfoView.findViewById(R.id.year_line);
                textView = (TextView) trackInfoView.findViewById(R.id.year_text);
                if (trackInfoYear == null || trackInfoYear.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoYear);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.shoutcast_heading);
                divider = trackInfoView.findViewById(R.id.shoutcast_line);
                textView = (TextView) trackInfoView.findViewById(R.id.shoutcast_text);
                if (trackInfoShoutcast == null || trackInfoShoutcast.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                    }
                } else {
                    if (header != null) {
                        header.setVisibility(View.VISIBLE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.VISIBLE);
                    }
                    if (textView != null) {
                        textView.setText(trackInfoShoutcast);
                        textView.setVisibility(View.VISIBLE);
                    }
                }
                header = trackInfoView.findViewById(R.id.description_heading);
                divider = trackInfoView.findViewById(R.id.description_line);
                textView = (TextView) trackInfoView.findViewById(R.id.description_text);
                // With no description the section is hidden, and the method returns before the
                // scroll position is restored.
                if (trackInfoDescription == null || trackInfoDescription.length() <= 0) {
                    if (header != null) {
                        header.setVisibility(View.GONE);
                    }
                    if (divider != null) {
                        divider.setVisibility(View.GONE);
                    }
                    if (textView != null) {
                        textView.setVisibility(View.GONE);
                        return;
                    }
                    return;
                }
                if (header != null) {
                    header.setVisibility(View.VISIBLE);
                }
                if (divider != null) {
                    divider.setVisibility(View.VISIBLE);
                }
                if (textView != null) {
                    textView.setText(trackInfoDescription);
                    textView.setVisibility(View.VISIBLE);
                    // The scroll is posted to the scroll view, so it runs after the pending layout
                    // of the new text.
                    final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(R.id.scrollview);
                    if (scrollView != null) {
                        scrollView.post(new Runnable() {
                            @Override
                            public final void run() {
                                scrollView.scrollTo(0, trackInfoScrollY);
                            }
                        });
                    }
                }
                return;
            }
        } else if (id == 3) {
            final AudioItem item = trackInfoItem;
            if (item != null) {
                // A live stream is queried for its station status through MediaLoader unless its
                // URI is the last one that failed. In that case the dialog opens at once with
                // empty info.
                if (item.type.isLiveStream()) {
                    if (isNotLastBadUrl(item.uri)) {
                        trackInfoItem = item;
                        MediaLoader.LoadCallback callback = new MediaLoader.LoadCallback() {
                            @Override
                            public final void onInfoLoaded(MediaInfo stationMetadata) {
                                showTrackInfo(item, stationMetadata);
                            }

                            @Override
                            public final void onLoadError(String html, int errorCode) {
                                lastBadStatusUrl = item.uri;
                            }
                        };
                        // The loader reports back through Podcast24165_StationInfoCallback. The
                        // task is kept so the progress dialog can cancel it.
                        MediaLoader metadataTask = new MediaLoader(new Podcast24165_StationInfoCallback(this, item));
                        trackInfoTask = metadataTask;
                        metadataTask.execute(new String[]{item.uri});
                        return;
                    }
                    showTrackInfo(item, MediaInfo.empty());
                    return;
                }
                trackInfoItem = item;
                MediaLoader.LoadCallback callback = new MediaLoader.LoadCallback() {
                    @Override
                    public final void onInfoLoaded(MediaInfo stationMetadata) {
                        showTrackInfo(item, stationMetadata);
                    }
                };
                // Assets are opened with the playlist's folder as a prefix when one is set. For
                // example, folder "ep" and uri "a.mp3" open "ep/a.mp3".
                if (item.isAsset()) {
                    AssetTrackInfoTask assetTask = new AssetTrackInfoTask(new Podcast24165_TrackInfoCallback(this, item));
                    trackInfoTask = assetTask;
                    try {
                        String assetName = item.uri;
                        if (!(playlist.folder == null || "".equals(playlist.folder))) {
                            assetName = playlist.folder + "/" + assetName;
                        }
                        assetTask.execute(new AssetFileDescriptor[]{getAssets().openFd(assetName)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        trackInfoTask = null;
                        trackInfoItem = null;
                        if (handler != null) {
                            handler.post(new Runnable() {
                                @Override
                                public final void run() {
                                    removeDialog(3);
                                    Toast.makeText(Podcast24165.this, R.string.could_not_retrieve_track_info, Toast.LENGTH_LONG).show();
                                }
                            });
                        }
                        return;
                    }
                }
                // Every other track has its metadata read from its URI by MetadataLoadTask.
                MetadataLoadTask loadTask = new MetadataLoadTask(new Podcast24165_TrackInfoCallback(this, item));
                trackInfoTask = loadTask;
                loadTask.execute(new String[]{item.uri});
                return;
            }
            // With no item to query, the progress dialog is removed, a toast is shown and an error
            // event is recorded.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public final void run() {
                        removeDialog(3);
                        Toast.makeText(Podcast24165.this, R.string.could_not_retrieve_track_info, Toast.LENGTH_LONG).show();
                    }
                });
            }
            Analytics.trackEventWithLabel("Podcast", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * True for a non-null URI that differs from the last failed one, so a null URI is never
     * queried.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Clears the task and item at once, then on the main thread closes the progress dialog, fills
     * the dialog fields and shows dialog 2. Artist, album and year are always blanked. The title
     * gets the station's song title two line breaks below when the info has one, and the station
     * section lists status, listener counts and bitrate.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo metadata) {
        trackInfoTask = null;
        trackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    removeDialog(3);
                    String shoutcastInfo = "";
                    if (metadata == null || metadata == MediaInfo.empty()) {
                        trackInfoTitle = item.title;
                    } else {
                        String lineBreak = System.getProperty("line.separator");
                        trackInfoTitle = metadata.getSongTitle().length() > 0 ? item.title + lineBreak + lineBreak + metadata.getSongTitle() : item.title;
                        StringBuilder sb = new StringBuilder();
                        // A status of 0 reads as offline, and any other value as online.
                        sb.append(getString(metadata.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_current_listeners, new Object[]{Integer.valueOf(metadata.currentListeners), Integer.valueOf(metadata.uniqueListeners)}));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_peak_listeners, new Object[]{Integer.valueOf(metadata.peakListeners)}));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_max_listeners, new Object[]{Integer.valueOf(metadata.maxListeners)}));
                        sb.append(lineBreak);
                        sb.append(getString(R.string.metadata_bitrate, new Object[]{Integer.valueOf(metadata.bitrate)}));
                        shoutcastInfo = sb.toString();
                    }
                    trackInfoShoutcast = shoutcastInfo;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    // Scrolling starts at the top for freshly loaded info.
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    // After onError has stored the uri as lastBadStatusUrl, this check is false and the
                    // event is labelled "Invalid 7.html".
                    Analytics.trackEventWithLabel("Podcast", "Show Track Info", isNotLastBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Dialog 2 shows the info view. OK or cancel clears showingTrackInfo, so a later recreation
     * does not reopen the dialog. Dialog 3 is an indeterminate progress dialog shown while info
     * loads.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this).setCancelable(true).setView(trackInfoView).setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int which) {
                        showingTrackInfo = false;
                    }
                }).setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        showingTrackInfo = false;
                    }
                }).create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        // Cancelling stops the loader and removes the dialog, so the next request
                        // builds a fresh one. Nothing happens when no task is running.
                        if (trackInfoTask != null) {
                            trackInfoTask.cancel(true);
                            trackInfoTask = null;
                            trackInfoItem = null;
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
     * Publishes an empty playlist with the fixed id and current order through the manager's static
     * holder. It then asks the manager to expand the resource arrays into
     * "Podcast24165_playlist.json" and save the result. The spinner starts now and is stopped by
     * the EXPANDED reply or an ERROR_EXPANDING status.
     */
    private void expandPlaylist() {
        Intent expandIntent = new Intent("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.action.EXPAND", null, getApplicationContext(), Podcast24165_PlaylistManager.class);
        Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast24165/podcast_playlist_562397_596215_24165";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playOrder = getPlayOrder();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev596215.app562397.Podcast24165_Episode";
        Podcast24165_PlaylistManager.setCurrentPlaylist(builder.build());
        expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24165_track_files);
        expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24165_track_titles);
        expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24165_track_descriptions);
        expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24165_track_types);
        expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast24165_playlist.json");
        expandIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(expandIntent);
        startProgress();
    }

    // Carries the service's current track over to a newly loaded playlist and hands it to the service.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist audioPlaylist = audioService.getPlaylist();
            if (audioPlaylist != null) {
                Playlist.isDebugEnabled();
                // When the service's playlist is identical to the current one, the index is left
                // alone and only the playback state is copied below.
                if (!audioPlaylist.isIdenticalTo(playlist)) {
                    // A service holding a different playlist is not touched at all.
                    if (!audioPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // The service's index is kept only when it is valid and its item matches the
                    // service's current item. Otherwise the current item is looked up in the new
                    // playlist by item, then by uri. Example: a mismatch whose uri sits at index 5
                    // of the new playlist gives 5.
                    int index = audioPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(audioPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem track = audioService.getCurrentItem();
                        if (track != null) {
                            index = newPlaylist.indexOf(track);
                            if (index == -1) {
                                index = newPlaylist.indexOf(track.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index that is not valid in the new playlist, such as -1, leaves the new
                    // playlist's current index unchanged.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                newPlaylist.playbackState = audioService.getState();
            }
            // With no service playlist, or one that matches, the new playlist becomes the
            // service's, with player type 2.
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Creates the adapter on the first call and updates it on later calls. It then scrolls to the
     * row saved by saveListPosition and handles any pending autoplay.
     */
    private void refreshAdapter() {
        if (recyclerView != null) {
            if (recyclerView.getAdapter() == null) {
                recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, cacheService, R.layout.podcast_list_row_podcast24165));
            } else {
                PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.setPlaylist(playlist);
                    if (cacheService != null) {
                        adapter.setCacheManager(cacheService);
                    }
                }
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                // 0 when nothing has been saved yet, which shows the list from the top.
                int listIndex = prefs.getInt("listIndex", 0);
                if (layoutManager != null) {
                    layoutManager.scrollToPosition(listIndex);
                }
            }
            boolean playlistPlaying;
            if (playlist != null && audioService != null) {
                // An auto-play track is consumed here whether or not it played. It starts only
                // while the service is stopped, or is paused on another playlist.
                if (autoPlayTrack >= 0) {
                    playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(autoPlayTrack);
                    }
                    autoPlayTrack = -1;
                } else {
                    if (!autoPlayFirst) {
                        return;
                    }
                    playlistPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    if (audioService.isStopped() || (audioService.isPaused() && !playlistPlaying)) {
                        playTrack(0);
                    }
                }
                autoPlayFirst = false;
            }
        }
    }

    /**
     * Selects queueIndex in the playlist and reads the item through the adapter. With both an item
     * and a service, it hands over this playlist and starts the play action, sending the cache's
     * saved progress as SEEK_TO when it is 0 or more. If the service is not bound yet, the same
     * play intent also binds it.
     */
    private void playTrack(int queueIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(queueIndex);
        }
        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = null;
        if (adapter != null) {
            audioItem = (AudioItem) adapter.getItem(queueIndex);
        }
        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", queueIndex);
            if (cacheService != null) {
                int position = cacheService.getProgress(audioItem.uri);
                if (position >= 0) {
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", position);
                }
            }
            startService(intent);
            // The title view is looked up again the next time status text is set.
            trackTitleText = null;
            if (!audioBound) {
                audioBindRequested = true;
                bindService(intent, audioServiceConnection, BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Applies a repeat mode to the service and the playlist, stores its name under "REPEAT_MODE"
     * and shows any status text in the reused toast. commit writes synchronously, so the value is
     * stored before this returns.
     */
    private void setRepeatMode(Playlist.RepeatMode repeatMode, String statusText) {
        if (audioService != null) {
            audioService.setRepeatMode(repeatMode);
        }
        if (playlist != null) {
            playlist.repeatMode = repeatMode;
        }
        SharedPreferences prefs = getSharedPreferences("com.mivorio.dev596215.app562397.SoundBoardActivity", MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", repeatMode.name());
                editor.commit();
            }
        }
        if (!(statusText == null || statusText.length() <= 0 || statusText == null || statusText.length() <= 0)) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(statusText);
                toast.show();
            }
        }
    }

    /**
     * The local is a non-null constant, so callers always receive SEQUENTIAL.
     */
    private Playlist.PlayOrder getPlayOrder() {
        Playlist.PlayOrder playOrder = Playlist.PlayOrder.SEQUENTIAL;
        if (playOrder != null) {
            return playOrder;
        }
        if (playlist != null) {
            return playlist.playOrder;
        }
        if (audioService != null) {
            return audioService.getPlayOrder();
        }
        return Playlist.PlayOrder.SEQUENTIAL;
    }

    /**
     * Stores the first fully visible row, or 0 when no row is fully visible, together with the
     * playlist's playback state name and current index.
     */
    private void saveListPosition() {
        if (layoutManager != null) {
            int index = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (index == -1) {
                index = 0;
            }
            SharedPreferences prefs = getPreferences(MODE_PRIVATE);
            if (prefs != null) {
                SharedPreferences.Editor editor = prefs.edit();
                if (editor != null) {
                    editor.putInt("listIndex", index);
                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }
                    editor.commit();
                }
            }
        }
    }

    /**
     * Shows the spinner when the refresh item exists; otherwise refreshProgress remembers the
     * request. Example: when called from onCreate before any menu exists, refreshItem is null, so
     * refreshProgress becomes true and onCreateOptionsMenu calls this again.
     */
    private void startProgress() {
        boolean deferred = true;
        MenuItem menuItem = refreshItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(menuItem, R.layout.refresh_progress);
            deferred = false;
        }
        refreshProgress = deferred;
    }

    /**
     * Removes the spinner and drops any deferred request.
     */
    private void stopProgress() {
        MenuItem menuItem = refreshItem;
        if (menuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(menuItem, (View) null);
        }
        refreshProgress = false;
    }

    /**
     * The playlist is placed in the manager's static holder before the SAVE intent starts the
     * service.
     */
    private void savePlaylistToFile() {
        Intent intent = new Intent("com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.action.SAVE", null, this, Podcast24165_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast24165_playlist.json");
        Podcast24165_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Returns "podcast_event".
     */
    private static String getEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * The permission request code is the sound type from the context menu group, 1 to 3. Type 3 is
     * passed to setMediaSound as 4, the only values getSoundName accepts being 1, 2 and 4.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantedResults) {
        // After any result the pending request is cleared, including results for codes that the
        // base class handles.
        switch (requestCode) {
            case 1:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantedResults.length > 0 && grantedResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setMediaSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantedResults);
                break;
        }
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    /**
     * The pending fields are set first, because the rationale dialog and the system request answer
     * later through callbacks. Without storage permission, a rationale dialog or a direct request
     * follows; with it, the sound is set now. Example: type 3 with permission already granted
     * calls setMediaSound with TYPE_ALARM.
     */
    private void requestSoundPermission(int soundType, int itemId) {
        pendingSoundType = soundType;
        pendingItemId = itemId;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialogInterface, int whichButton) {
                                // Only the positive button keeps the pending values, reusing
                                // the sound type as the request code.
                                switch (whichButton) {
                                    case DialogInterface.BUTTON_NEGATIVE:
                                        pendingSoundType = -1;
                                        pendingItemId = -1;
                                        return;
                                    case DialogInterface.BUTTON_POSITIVE:
                                        ActivityCompat.requestPermissions(Podcast24165.this,
                                                new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingSoundType);
                                        return;
                                    default:
                                        pendingSoundType = -1;
                                        pendingItemId = -1;
                                        return;
                                }
                            }
                        }, new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialogInterface) {
                                pendingSoundType = -1;
                                pendingItemId = -1;
                            }
                        });
                return;
            }
            // The sound type doubles as the request code, which onRequestPermissionsResult
            // matches.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, soundType);
            return;
        }
        switch (soundType) {
            case 1:
                setMediaSound(pendingItemId, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setMediaSound(pendingItemId, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setMediaSound(pendingItemId, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        pendingSoundType = -1;
        pendingItemId = -1;
    }

    /**
     * Both buttons share one listener, which tells them apart by its button argument.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener actionClick, DialogInterface.OnCancelListener actionCancel) {
        new android.support.v7.app.AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, actionClick).setNegativeButton(android.R.string.cancel, actionClick).setOnCancelListener(actionCancel).create().show();
    }

    /**
     * Checks, in order, for mounted external storage, a playlist, an item at queueIndex, a track
     * that is not a live stream and, for ringtones, a phone radio, showing a toast for each
     * failure. A request that passes every check goes to SetRingtoneService with the item, the
     * folder and the type.
     */
    private void setMediaSound(int queueIndex, int soundType) {
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem item = null;
                if (playlist.isValidIndex(queueIndex)) {
                    item = playlist.getItem(queueIndex);
                }
                if (item != null) {
                    if (item.type.isLiveStream()) {
                        Toast.makeText(this, getString(R.string.unable_to_set_live_stream, new Object[]{getSoundName(soundType)}), Toast.LENGTH_LONG).show();
                        return;
                    }
                    TelephonyManager telephonyManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                    // Only PHONE_TYPE_NONE blocks a ringtone; a missing TelephonyManager counts as
                    // having a phone radio.
                    boolean mobileAvailable = telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
                    if (!mobileAvailable && soundType == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG).show();
                        return;
                    }
                    Intent setRingtoneIntent = new Intent(this, SetRingtoneService.class);
                    setRingtoneIntent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_ITEM", item);
                    setRingtoneIntent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    setRingtoneIntent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_TYPE", soundType);
                    startService(setRingtoneIntent);
                    return;
                }
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG).show();
                return;
            }
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, new Object[]{getSoundName(soundType)}), Toast.LENGTH_LONG).show();
    }

    /**
     * Maps a RingtoneManager type to its label, and any other value throws. Both callers of
     * setMediaSound pass only the three constants.
     */
    private String getSoundName(int soundType) {
        switch (soundType) {
            case RingtoneManager.TYPE_RINGTONE:
                return getString(R.string.ringtone);
            case RingtoneManager.TYPE_NOTIFICATION:
                return getString(R.string.notification_sound);
            case RingtoneManager.TYPE_ALARM:
                return getString(R.string.alarm_sound);
            default:
                throw new IllegalArgumentException("Invalid type: " + soundType);
        }
    }

    /**
     * Keeps the text for onSaveInstanceState and shows it in the track title view when that view
     * exists.
     */
    private void setStatusText(String statusText) {
        this.statusText = statusText;
        if (trackTitleText == null) {
            trackTitleText = (TextView) findViewById(R.id.track_title);
        }
        if (trackTitleText != null) {
            trackTitleText.setText(statusText);
        }
    }

    /**
     * Sends the user to the system screen that grants write-settings access to this package. The
     * result returns to onActivityResult with request code 50, where the pending fields continue
     * the request.
     */
    private void requestWriteSettings(int soundType, int itemId) {
        pendingSoundType = soundType;
        pendingItemId = itemId;
        showPermissionDialog(getString(R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialogInterface, int whichButton) {
                        switch (whichButton) {
                            case DialogInterface.BUTTON_NEGATIVE:
                                pendingSoundType = -1;
                                pendingItemId = -1;
                                return;
                            case DialogInterface.BUTTON_POSITIVE:
                                Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                                intent.setData(Uri.parse("package:com.mivorio.dev596215.app562397"));
                                startActivityForResult(intent, 50);
                                return;
                            default:
                                pendingSoundType = -1;
                                pendingItemId = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialogInterface) {
                        pendingSoundType = -1;
                        pendingItemId = -1;
                    }
                });
    }

    /**
     * Before Android 6.0 there is no runtime check for this access, so it reports true.
     */
    private boolean canWriteSettings() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M ? Settings.System.canWrite(this) : true;
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int swatchColor, int swatchTextColor) {
        // A swatch color of -1 leaves the previous toolbarColor unchanged.
        if (swatchColor != -1) {
            toolbarColor = swatchColor;
        }
    }
}
