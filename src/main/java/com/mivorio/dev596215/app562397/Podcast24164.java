/*
 * Shows a podcast's episodes in a RecyclerView and drives playback and downloads through two bound
 * services: AudioService plays tracks and AudioCacheService stores downloaded files, download
 * states and saved positions. The list comes from one of two sources. In the first, a playlist
 * manager service loads or expands it and answers with local broadcasts, which
 * PlaylistManagerReceiver handles by replacing the shared `playlist` field, passing it to the
 * player and redrawing. In the second, the list is built at once from resource arrays. onStart
 * binds both services and registers four broadcast receivers, and onStop undoes all of it.
 * CacheSyncTask runs after each bind or cache load to bring cache states in line with what is
 * playing. Context-menu, toolbar and button actions mostly become service intents.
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
import android.widget.AdapterView;
import android.widget.ScrollView;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import java.io.File;
import java.io.IOException;
import java.util.Date;

/**
 * The activity itself is the listener for row clicks, row context menus and button clicks, so all
 * user actions come back into this one class. Those handlers share mutable state with the service
 * callbacks and receivers, chiefly `playlist`, `audioService` and `audioCacheService`. Each of
 * these can become null or be replaced during onStop or when a broadcast arrives.
 */
public class Podcast24164 extends MivorioActivity implements PlaylistAdapter.EpisodeClickListener, PlaylistAdapter.EpisodeMenuListener, PlaylistCallbacks.PlaylistChangeListener, View.OnClickListener, PlaylistCallbacks.PlaylistEventListener {
    // Context menu groups
    private static final int MENU_GROUP_SET_RINGTONE = 1;
    /**
     * Group ids for context-menu entries. onCreateEpisodeContextMenu passes the episode's list
     * index as the item id, so onContextItemSelected switches on the group to choose the action
     * and reads the row from the item id. Each value must stay unique among the groups.
     */
    private static final int MENU_GROUP_SET_NOTIFICATION_SOUND = 2;
    private static final int MENU_GROUP_SET_ALARM_SOUND = 3;
    private static final int MENU_GROUP_SHARE = 4;
    private static final int MENU_GROUP_INFO = 6;
    /**
     * Download, playback and cache groups. These are all values above 10, so they cannot collide
     * with the sound-setting, share and info groups listed above.
     */
    private static final int MENU_GROUP_DOWNLOAD_AND_PLAY = 11;
    private static final int MENU_GROUP_DOWNLOAD = 12;
    private static final int MENU_GROUP_CANCEL_DOWNLOAD = 13;
    private static final int MENU_GROUP_STREAM = 14;
    private static final int MENU_GROUP_PLAY = 15;
    private static final int MENU_GROUP_PAUSE = 16;
    private static final int MENU_GROUP_STOP = 17;
    private static final int MENU_GROUP_REWIND = 18;
    private static final int MENU_GROUP_DELETE_CACHE = 19;
    /**
     * Request codes go through both requestPermissions and pendingRequestCode.
     * setRingtoneWithPermission and onRequestPermissionsResult map 1, 2 and 3 back to ringtone,
     * notification and alarm types. Code 50 marks the return from the system write-settings
     * screen, so it must differ from these three.
     */
    private static final int REQUEST_CODE_RINGTONE = 1;
    private static final int REQUEST_CODE_NOTIFICATION_SOUND = 2;
    private static final int REQUEST_CODE_ALARM_SOUND = 3;
    private static final int REQUEST_CODE_ANDROID_WRITE_SETTINGS = 50;
    /**
     * Dialog ids for the managed showDialog/onCreateDialog/onPrepareDialog mechanism. The progress
     * dialog starts the info lookup, and the info dialog shows the result.
     */
    static final int DIALOG_TRACK_INFO = 2;
    static final int PROGRESS_DIALOG_TRACK_INFO = 3;

    /**
     * Static, so the value is shared by every instance. When false, onCreateEpisodeContextMenu
     * leaves out both download entries.
     */
    private static boolean downloadEnabled = true;
    /**
     * Used only by isParentReachable to decide whether up-navigation has a parent to return to.
     */
    private static MivorioActivity.ActivityHelper navigationHelper = new MivorioActivity.ActivityHelper();

    /**
     * -1 means no key has been resolved yet. onCreate fills it from AppUtils.getAppKey, and the
     * share actions pass it to getAppName when they need a fallback text.
     */
    int themeId = -1;

    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy. Code that runs
     * after the service disconnects can still see the old reference.
     */
    private AudioService audioService;
    private LocalBroadcastManager localBroadcastManager;
    private AudioServiceReceiver audioServiceReceiver;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistManagerReceiver;
    private AudioCacheService audioCacheService;
    private AudioCacheServiceReceiver audioCacheReceiver;
    /**
     * Holds the CacheSyncTask started most recently, whether by a service connection or by a
     * LOADED broadcast. onStop cancels the task held here.
     */
    private CacheSyncTask statusTask;
    /**
     * The inflated body of the track-info dialog. onCreateDialog keeps it so that onPrepareDialog
     * can fill it and onSaveInstanceState can read its scroll offset.
     */
    private View trackInfoView;
    /**
     * Text and scroll offset of the track-info dialog. showTrackInfo writes these fields,
     * onPrepareDialog shows them, and they pass through the saved-instance bundle so the dialog
     * can be rebuilt after recreation.
     */
    int trackInfoScrollY;
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * The item whose info is being fetched. It is set before the progress dialog is shown, because
     * onPrepareDialog reads it to start the lookup. It is cleared once a result arrives or the
     * lookup is cancelled. It is saved as a parcelable so that a lookup in progress survives
     * recreation.
     */
    AudioItem gettingTrackInfoItem;
    /**
     * The lookup task in progress. The progress dialog's cancel listener and onDestroy cancel it
     * through this field.
     */
    TrackInfoTask trackInfoTask;
    /**
     * Volatile because it is written from a lookup error callback and read on the main thread. A
     * live-stream URL stored here gets no new station lookup and is logged as invalid.
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the playlist comes from the playlist manager rather than directly from resource
     * arrays. In that case onStop saves the playlist and onRestart resumes ads.
     */
    private boolean playlistExpandable;
    /**
     * Asks for playback to start at track 0 once the service is ready. onCreate clears it, and the
     * shown code never sets it back to true, so only an AutoPlayTrack extra starts playback on its
     * own.
     */
    private boolean autoStartPending;
    private boolean retainedForConfigChange;
    protected RecyclerView recyclerView;
    protected LinearLayoutManager layoutManager;
    private MenuItem refreshMenuItem;
    /**
     * A spinner request that arrived before the options menu existed. onCreateOptionsMenu calls
     * startProgress again and applies it.
     */
    private boolean startProgressWhenReady;
    /**
     * Keeps the refresh action in the options menu. It is true for expandable playlists and
     * restored from the bundle after recreation.
     */
    private boolean needRefreshAction;
    boolean showingTrackInfo;
    private Playlist playlist;
    /**
     * -1 means no sound-setting request is waiting. Together with the item position, this code
     * carries a ringtone request across the permission dialog, the system settings screen and the
     * permission result callback.
     */
    private int pendingRequestCode = -1;
    private int pendingItemPosition = -1;

    private AudioCacheManager cacheManager;
    /**
     * Reloaded from preferences on every onStart.
     */
    private PlayMode playMode = PlayMode.STREAM;
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView trackTitleView;
    /**
     * One Toast reused for repeat-mode messages, so fast taps replace its text instead of queueing
     * separate toasts.
     */
    private Toast toast = null;
    private int toolbarColor;
    /**
     * The last text shown in the track title. It is saved and restored so an error message stays
     * visible after recreation.
     */
    private String statusText;

    private int unsetMarkerA = -536870913;
    private int unsetMarkerB = -536870913;

    /**
     * playerBindStarted records that bindService was called, and playerBound records that the
     * connection arrived. onStop unbinds if either is set, and onStart skips binding while either
     * is set, so the activity never holds two bindings.
     */
    private boolean playerBound = false;
    private boolean playerBindStarted = false;
    private boolean allowRingtone = false;
    private boolean allowNotificationSound = false;
    private boolean allowAlarmSound = false;
    private boolean shareEnabled = true;
    private boolean shareMenuVisible = true;
    /**
     * Flips on each blink run, so successive runs alternate the time label between visible and
     * invisible.
     */
    private boolean blinkVisible = false;
    /**
     * Same pair of flags as for the player, applied to the cache service binding.
     */
    private boolean cacheBindStarted;
    private boolean cacheBound;
    /**
     * Created on the main thread together with the activity. Background lookup callbacks post
     * their UI work through it.
     */
    private final Handler handler = new Handler();
    private int displayRotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, or -1 for none. It is used once, by whichever
     * comes first: the player connecting or refreshList with the service bound. It is then reset
     * to -1.
     */
    private int autoPlayTrack = -1;

    private ServiceConnection audioConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            // The binder is a WeakBinder holding the service. If the service has no playlist, or
            // an empty one, it receives ours. If it already holds the same playlist, we take over
            // its instance so track and state changes made by the service show up in our list. Any
            // other playlist in the service is left alone.
            audioService = (AudioService) ((WeakBinder) service).referent.get();
            playerBound = true;
            if (playlist != null && audioService != null) {
                final Playlist audioServicePlaylist = audioService.getPlaylist();
                if (audioServicePlaylist == null || audioServicePlaylist.size() == 0) {
                    // Initialize the audio service with our current playlist
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                    audioService.setActive(true);
                } else if (playlist.isSamePlaylist(audioServicePlaylist)) {
                    // Take over the playlist the audio service already has
                    playlist = audioServicePlaylist;
                    audioService.playerType = 2;
                    audioService.setActive(true);
                    final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.setPlaylist(audioServicePlaylist);
                    }
                }

                // Once the player is bound, cache entries can be compared with the real playback
                // state, so a fresh sync runs now.
                statusTask = new CacheSyncTask();
                if (statusTask != null) {
                    statusTask.execute();
                }
                // A specific requested track wins over a generic auto-start. Both requests are
                // cleared, so a later rebind in onStart does not restart playback.
                if (autoPlayTrack >= 0) {
                    playTrackAt(autoPlayTrack);
                    autoPlayTrack = -1;
                    autoStartPending = false;
                } else if (autoStartPending) {
                    playTrackAt(0);
                    autoStartPending = false;
                }
            }
            // The "go to current track" item depends on audioService, so the menu is rebuilt to
            // show or hide it.
            supportInvalidateOptionsMenu();
        }

        public void onServiceDisconnected(ComponentName className) {
            // Only the flag is cleared. audioService keeps its last value until onDestroy.
            playerBound = false;
        }
    };

    private ServiceConnection cacheConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName className, IBinder service) {
            audioCacheService = (AudioCacheService) ((WeakBinder) service).referent.get();
            cacheBound = true;
            // Selects the shared cache file, then makes sure this podcast's own cache file is
            // loaded. onStart repeats the same pair of calls when the service is already bound.
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast24164_cache.dat");
            // If the player is already on this podcast's playlist, it is made active again now
            // that cached files can be resolved.
            if (audioService != null && playlist != null) {
                if (playlist.isSamePlaylist(audioService.getPlaylist())) {
                    audioService.setActive(true);
                }
            }
            // Rows show download state and progress, so the adapter needs the live cache manager.
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager(audioCacheService);
            }
            statusTask = new CacheSyncTask();
            if (statusTask != null) {
                statusTask.execute();
            }
        }

        public void onServiceDisconnected(ComponentName className) {
            cacheBound = false;
            // The adapter gets a null manager, so rows stop asking a service that is gone.
            cacheManager = null;
            PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
            if (adapter != null) {
                adapter.setCacheManager((AudioCacheManager) null);
            }
        }
    };

    private BlinkController blinkTask = new BlinkController(new Runnable() {
        public void run() {
            if (currentTimeView != null) {
                // Each run shows the label if it was hidden and hides it if it was shown. Nothing
                // happens while the view is not yet known.
                currentTimeView.setVisibility(blinkVisible ? View.VISIBLE : View.INVISIBLE);
                blinkVisible = !blinkVisible;
            }
        }
    });

    private Runnable progressUpdater = new Runnable() {
        // Copies the player position to the seek bar and time label, then schedules itself again
        // after 1000 ms for as long as the player reports that it is playing. A position of -1
        // sets the label to "0:00". Once playback stops, the loop ends, and it starts again only
        // if it is posted from outside this runnable.
        public void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    final int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                        }
                    } else {
                        // -1 indicates stopped/not ready
                        seekBar.setProgress(position);
                        if (currentTimeView == null) {
                            currentTimeView = (TextView)findViewById(R.id.time_current);
                        }
                        if (currentTimeView != null) {
                            currentTimeView.setText("0:00");
                        }
                    }

                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(this, 1000);
                    }
                }
            }
        }
    };

    /**
     * True only when the player's playlist is this screen's playlist. Receivers and the next/prev
     * buttons use it to decide whether the service or the local list should react.
     */
    private boolean isPlayingPlaylist() {
        return (audioService != null
            && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist()));
    }

    /**
     * Before Android 6.0 (API 23), WRITE_SETTINGS is granted at install time, so there is nothing
     * to ask for.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    /**
     * Checks the real file on disk through the path the cache service builds. Null or empty names
     * count as absent. CacheSyncTask calls this from its background thread.
     */
    private boolean isCachedFilePresent(String fileName) {
        return audioCacheService != null && fileName != null && fileName.length() > 0
            && new File(audioCacheService.getFilePath(fileName)).exists();
    }

    /**
     * Step one of setting a sound on Android 6.0 and later. The target is stored first, then the
     * user is asked to open the system write-settings screen. onActivityResult picks up the
     * request from there. Cancelling or any button other than OK forgets the pending request.
     */
    private void requestWriteSettingsPermission(int requestCode, int itemPosition) {
        pendingRequestCode = requestCode;
        pendingItemPosition = itemPosition;
        final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE:
                        Intent intent = new Intent(android.provider.Settings.ACTION_MANAGE_WRITE_SETTINGS);
                        // The package URI makes the settings screen open on this app's own entry.
                        intent.setData(Uri.parse("package:com.mivorio.dev596215.app562397"));
                        startActivityForResult(intent, REQUEST_CODE_ANDROID_WRITE_SETTINGS);
                        break;

                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                        break;
                }
            }
        };
        DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
            public void onCancel(DialogInterface dialogInterface) {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        };
        final String message = getString(R.string.write_settings_permission_request);
        showPermissionDialog(message, clickListener, cancelListener);
    }

    /**
     * Step two: checks the storage permission, then sets the sound. There are three paths. Without
     * the permission and with a rationale due, an explanation dialog leads to the request. Without
     * the permission and no rationale, the request is made directly. With the permission, the
     * sound is set at once. The pending fields are written first because
     * onRequestPermissionsResult only receives the request code and takes the list position from
     * pendingItemPosition.
     */
    private void setRingtoneWithPermission(int type, int itemPosition) {
        pendingRequestCode = type;
        pendingItemPosition = itemPosition;
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
            != PackageManager.PERMISSION_GRANTED) {
             if (ActivityCompat.shouldShowRequestPermissionRationale(this,
                 Manifest.permission.WRITE_EXTERNAL_STORAGE)) {
                final DialogInterface.OnClickListener clickListener = new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int which) {
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // The listener runs later, so it reads the stored code. It equals
                                // `type`, which onRequestPermissionsResult maps back to the sound
                                // type.
                                ActivityCompat.requestPermissions(Podcast24164.this, new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, pendingRequestCode);
                                break;

                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingRequestCode = -1;
                                pendingItemPosition = -1;
                                break;
                        }
                    }
                };
                DialogInterface.OnCancelListener cancelListener = new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialogInterface) {
                        pendingRequestCode = -1;
                        pendingItemPosition = -1;
                    }
                };
                final String message = getString(R.string.file_save_permission_request);

                showPermissionDialog(message, clickListener, cancelListener);

            } else {
                ActivityCompat.requestPermissions(this,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE}, type);
            }
        } else {
            // `type` is one of the REQUEST_CODE_ values and is turned into a RingtoneManager type
            // here. Passing it on unchanged would break the alarm case: 3 is not
            // RingtoneManager.TYPE_ALARM, and getRingtoneTypeName throws on it.
            switch (type) {
                case REQUEST_CODE_RINGTONE:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_RINGTONE);
                    break;

                case REQUEST_CODE_NOTIFICATION_SOUND:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_NOTIFICATION);
                    break;

                case REQUEST_CODE_ALARM_SOUND:
                    setRingtoneFromItem(itemPosition, RingtoneManager.TYPE_ALARM);
                    break;
            }
            // The request has been handled on the spot, so no permission callback will clear these
            // fields.
            pendingRequestCode = -1;
            pendingItemPosition = -1;
        }
    }

    private boolean isNotLastBadUrl(String url) {
        // A null URL counts as bad, so an item without a URI is never given a station lookup.
        return url != null && !url.equals(lastBadStatusUrl);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // Only the return from the write-settings screen is handled here. If the right is now
        // granted, the flow goes back through setRingtoneWithPermission, which still has to check
        // the storage permission, using the remembered item.
        if (requestCode == REQUEST_CODE_ANDROID_WRITE_SETTINGS) {
            if (canWriteSettings()) {
                if (pendingRequestCode != -1 && pendingItemPosition != -1) {
                    setRingtoneWithPermission(pendingRequestCode, pendingItemPosition);
                }
            } else {
                pendingRequestCode = -1;
                pendingItemPosition = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case REQUEST_CODE_RINGTONE:
                // Checking whether user granted the permission or not
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_RINGTONE);
                }
                break;

            case REQUEST_CODE_NOTIFICATION_SOUND:
                // Checking whether user granted the permission or not
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;

            case REQUEST_CODE_ALARM_SOUND:
                // Checking whether user granted the permission or not
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFromItem(pendingItemPosition, RingtoneManager.TYPE_ALARM);
                }
                break;

            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }
        pendingRequestCode = -1;
        pendingItemPosition = -1;
    }

    /**
     * Looks the view up lazily, because onStop and playTrackAt drop the cached reference. The text
     * is stored even when the view is missing, so it can be saved and shown later.
     */
    private void setTrackTitle(final String text) {
        statusText = text;
        if (trackTitleView == null) {
            trackTitleView = (TextView)findViewById(R.id.track_title);
        }
        if (trackTitleView != null) {
            trackTitleView.setText(text);
        }
    }

    /**
     * Moves the playlist cursor even when nothing can be played. Playback itself needs both an
     * adapter item at that index and a bound player. The player receives this playlist and a play
     * intent with the index. When the cache holds a progress value of 0 or more, a seek position
     * is added too; for example, progress 42000 becomes SEEK_TO 42000, and -1 adds nothing.
     */
    private void playTrackAt(int listIndex) {
        if (playlist != null) {
            playlist.setCurrentIndex(listIndex);
        }

        PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        AudioItem audioItem = adapter != null
            ? (AudioItem) adapter.getItem(listIndex)
            : null;

        if (audioItem != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.playerType = 2;
            audioService.setActive(true);
            final Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            startIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", listIndex);
            if (audioCacheService != null) {
                final int cachedPosition = audioCacheService.getProgress(audioItem.uri);
                if (cachedPosition >= 0) {
                    startIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", cachedPosition);
                }
            }
            startService(startIntent);
            // Dropped so the next setTrackTitle looks the view up again instead of writing to a
            // stale reference.
            trackTitleView = null;
            // Binds again when the connection has dropped since audioService was set.
            // onServiceConnected then finishes any autoplay work.
            if (!playerBound) {
                playerBindStarted = true;
                bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
            }
        }
    }

    /**
     * Creates the adapter on the first call and afterwards only swaps the playlist and cache
     * manager into it. It then scrolls to the row saved by savePlaybackState, or row 0. Finally it
     * handles autoplay, but only when the player is stopped, or paused on some other playlist.
     * Being paused on this podcast's playlist counts as in use, so the request is dropped without
     * starting anything.
     */
    private void refreshList() {
        if (recyclerView == null) {
            return;
        }
        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
        if (adapter == null) {
            recyclerView.setAdapter(new PlaylistAdapter(this, this, this, playlist, audioCacheService, R.layout.podcast_list_row_podcast24164));
        } else {
            PlaylistAdapter playlistAdapter = (PlaylistAdapter)adapter;
            if (playlistAdapter != null) {
                playlistAdapter.setPlaylist(playlist);
                if (audioCacheService != null) {
                    playlistAdapter.setCacheManager(audioCacheService);
                }
            }
        }

        SharedPreferences settings = getPreferences(MODE_PRIVATE);
        if (settings != null) {
            int listIndex = settings.getInt("listIndex", 0);
            if (layoutManager != null) {
                layoutManager.scrollToPosition(listIndex);
            }
        }

        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
                    playTrackAt(autoPlayTrack);
                }
                autoPlayTrack = -1;
                autoStartPending = false;
            } else if (autoStartPending) {
                boolean inPlaylist = playlist.isSamePlaylist(audioService.getPlaylist());

                if (audioService.isStopped() || (audioService.isPaused() && !inPlaylist)) {
                    playTrackAt(0);
                }
                autoStartPending = false;
            }
        }
    }

    /**
     * The same click listener serves both buttons and tells them apart by `which`. The cancel
     * listener covers back-press and outside taps.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener clickListener, DialogInterface.OnCancelListener cancelListener) {
        new android.support.v7.app.AlertDialog.Builder(this)
            .setMessage(message)
            .setPositiveButton(android.R.string.ok, clickListener)
            .setNegativeButton(android.R.string.cancel, clickListener)
            .setOnCancelListener(cancelListener)
            .create()
            .show();
    }

    /**
     * Can be called from a background lookup callback. The task references are cleared at once so
     * a later cancel finds nothing to stop. All dialog work is posted to the main thread. A null
     * or empty result shows only the episode title. Otherwise a non-empty song title is added
     * below two line breaks, for example "Ep 3" and "Intro" give "Ep 3\n\nIntro", and a station
     * block is built.
     */
    void showTrackInfo(final AudioItem item, final MediaInfo info) {
        trackInfoTask = null;
        gettingTrackInfoItem = null;
        if (handler != null) {
            handler.post(new Runnable() {
                public void run() {
                    removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                    String shoutcastListeners;
                    if (info == null || info == MediaInfo.empty()) {
                        shoutcastListeners = "";
                        trackInfoTitle = item.title;
                    } else {
                        final String lineSeparator = System.getProperty("line.separator");
                        if (info.getSongTitle().length() > 0) {
                            trackInfoTitle = item.title + lineSeparator + lineSeparator + info.getSongTitle();
                        } else {
                            trackInfoTitle = item.title;
                        }
                        // One line each for online/offline state (from a non-zero status), current
                        // and unique listeners, peak listeners, maximum listeners and bitrate,
                        // separated by the platform line separator.
                        shoutcastListeners = (new StringBuilder())
                            .append(getString(info.status != 0 ? R.string.metadata_status_online : R.string.metadata_status_offline)).append(lineSeparator)
                            .append(getString(R.string.metadata_current_listeners, new Object[]{
                                Integer.valueOf(info.currentListeners),
                                Integer.valueOf(info.uniqueListeners)
                            })).append(lineSeparator)
                            .append(getString(R.string.metadata_peak_listeners, new Object[]{
                                Integer.valueOf(info.peakListeners)
                            })).append(lineSeparator)
                            .append(getString(R.string.metadata_max_listeners, new Object[]{
                                Integer.valueOf(info.maxListeners)
                            })).append(lineSeparator)
                            .append(getString(R.string.metadata_bitrate, new Object[]{
                                Integer.valueOf(info.bitrate)
                            })).toString();
                    }
                    // Artist, album and year are always emptied on this path, so onPrepareDialog
                    // hides those three sections and shows only title, station data and
                    // description.
                    trackInfoShoutcast = shoutcastListeners;
                    trackInfoArtist = "";
                    trackInfoAlbum = "";
                    trackInfoYear = "";
                    trackInfoDescription = item.description;
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    // showDialog creates the dialog on first use and then calls onPrepareDialog,
                    // which copies these fields into the view.
                    showDialog(DIALOG_TRACK_INFO);
                    // For a failed lookup, lastBadStatusUrl already holds this url, so the event is
                    // logged as "Invalid".
                    Analytics.logEvent("Podcast", "Show Track Info", isNotLastBadUrl(item.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    @Override
    public void onEpisodeClick(final int listIndex) {
        if (listIndex < 0) {
            return;
        }

        Intent intent;
        intent = new Intent(this, Podcast24164_Episode.class);
        intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
        intent.putExtra("TRACK_INDEX",
            listIndex);
        Podcast24164_PlaylistManager.setCurrentPlaylist(playlist);
        AdHelper.showInterstitial(this, new ActivityStarter(this, intent));
    }

    /**
     * Builds the "listening to" text for sharing. With a title, the non-empty artist, album and
     * date go in parentheses, followed by the URI. For example, title "Ep 5" with only album
     * "Season 2" gives "Ep 5 (Season 2) " plus the URI. Without a title, the URI alone is used.
     * With no item, empty text is passed to the format string.
     */
    private String buildTrackLabel(AudioItem audioItem) {
        String text = "";
        if (audioItem != null) {
            String label = audioItem.title;
            if (label != null && label.length() > 0) {
                final String artist = audioItem.artist;
                final String album = audioItem.album;
                final String pubDate = audioItem.pubDate;
                final boolean hasArtist = artist != null && artist.length() > 0;
                final boolean hasAlbum = album != null && album.length() > 0;
                final boolean hasDate = pubDate != null && pubDate.length() > 0;
                if (hasArtist || hasAlbum || hasDate) {
                    String details = label + " (";
                    if (hasArtist) {
                        details += artist;
                        if (hasAlbum) {
                            details += ", " + album;
                        }
                        if (hasDate) {
                            // The published date is parsed and formatted as an abbreviated locale
                            // date. The same formatting appears in all three branches, which
                            // differ only in the leading ", " separator.
                            Date date = DateParser.parse(pubDate);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasAlbum) {
                        details += album;
                        if (hasDate) {
                            Date date = DateParser.parse(pubDate);
                            details += ", " + DateUtils.formatDateTime(this, date.getTime(),
                                DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                        }
                    } else if (hasDate) {
                        Date date = DateParser.parse(pubDate);
                        details += DateUtils.formatDateTime(this, date.getTime(),
                            DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
                    }
                    label = details + ")";
                }
                text = (label.length() > 0 ? label + " " : label) + audioItem.uri;
            } else if (audioItem.uri != null && audioItem.uri.length() > 0) {
                text = audioItem.uri;
            }
        }

        return getString(R.string.listening_to,
            text);
    }

    /**
     * `type` must be a RingtoneManager type. The checks run in this order, and each failure shows
     * a toast and stops: storage mounted, playlist present, index valid, item not a live stream,
     * and no ringtone on a device without voice telephony. The work itself goes to
     * SetRingtoneService with the item, the playlist folder and the type. Its answer comes back as
     * a broadcast to SetRingtoneReceiver.
     */
    private void setRingtoneFromItem(int audioIndex, int type) {
        final String state = Environment.getExternalStorageState();

        if (!Environment.MEDIA_MOUNTED.equals(state)) {
            Toast.makeText(this, getString(R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                .show();
            return;
        }

        if (playlist != null) {
            AudioItem audioItem = playlist.isValidIndex(audioIndex)
                ? playlist.getItem(audioIndex)
                : null;

            if (audioItem != null) {
                if (audioItem.type.isLiveStream()) {
                    Toast.makeText(this, getString(R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                        .show();
                    return;
                }

                final TelephonyManager telManager = (TelephonyManager) getSystemService(Context.TELEPHONY_SERVICE);
                // PHONE_TYPE_NONE means the device has no phone radio. Only the ringtone is
                // refused; notification and alarm sounds are still allowed.
                final boolean isWifiOnly = telManager != null
                    && telManager.getPhoneType() == TelephonyManager.PHONE_TYPE_NONE;

                if (isWifiOnly && type == RingtoneManager.TYPE_RINGTONE) {
                    Toast.makeText(this, R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                        .show();
                    return;
                }

                Intent ringtoneService = new Intent(this, SetRingtoneService.class);
                ringtoneService.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_ITEM", audioItem);
                ringtoneService.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                ringtoneService.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_TYPE", type);
                startService(ringtoneService);
            } else {
                Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                    .show();
            }
        } else {
            Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                .show();
        }
    }

    /**
     * Accepts only RingtoneManager types and throws IllegalArgumentException for anything else. A
     * REQUEST_CODE_ value such as 3 must be translated before it is passed in.
     */
    private String getRingtoneTypeName(int type) {
        int typeNameId;
        switch (type) {
            case RingtoneManager.TYPE_NOTIFICATION:
                typeNameId = R.string.notification_sound;
                break;

            case RingtoneManager.TYPE_ALARM:
                typeNameId = R.string.alarm_sound;
                break;

            case RingtoneManager.TYPE_RINGTONE:
                typeNameId = R.string.ringtone;
                break;

            default:
                throw new IllegalArgumentException("Invalid type: " + type);
        }
        return getString(typeNameId);
    }

    /**
     * Applies the mode to the player and the playlist, then writes its name under REPEAT_MODE in a
     * named preferences file. commit() writes at once on this thread. A toast appears only for a
     * non-empty message, so the menu items, which pass null, change the mode silently.
     */
    private void setRepeatMode(Playlist.RepeatMode newMode, String toastMessage) {
        if (audioService != null) {
            audioService.setRepeatMode(newMode);
        }

        if (playlist != null) {
            playlist.repeatMode = newMode;
        }

        SharedPreferences preferences = getSharedPreferences("com.mivorio.dev596215.app562397.SoundBoardActivity", MODE_PRIVATE);
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", newMode.name());
                editor.commit();
            }
        }

        if (toastMessage != null
            && toastMessage.length() > 0) {
            final String text = toastMessage;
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
    }

    /**
     * Saves the first fully visible row (NO_POSITION becomes 0) for refreshList to scroll back to,
     * together with the playlist's playback state name and current index. onPause and the refresh
     * action call it, and a missing layout manager skips the whole save.
     */
    private void savePlaybackState() {
        LinearLayoutManager layoutManager = this.layoutManager;
        if (layoutManager != null) {
            int listIndex = layoutManager.findFirstCompletelyVisibleItemPosition();
            if (listIndex == RecyclerView.NO_POSITION) {
                listIndex = 0;
            }

            SharedPreferences settings = getPreferences(MODE_PRIVATE);
            if (settings != null) {
                SharedPreferences.Editor editor = settings.edit();
                if (editor != null) {
                    editor.putInt("listIndex", listIndex);

                    if (playlist != null) {
                        editor.putString("playerState", playlist.playbackState.name());
                        editor.putInt("currentTrack", playlist.getCurrentIndex());
                    }

                    editor.commit();
                }
            }
        }
    }

    private void startProgress() {
        // If the options menu does not exist yet, only the flag is set. onCreateOptionsMenu calls
        // this method again, and then the refresh item gets the progress view.
        startProgressWhenReady = (refreshMenuItem == null);
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, R.layout.refresh_progress);
        }
    }

    private void stopProgress() {
        // Removes the spinner view and also drops any deferred request, so a later menu build does
        // not show the spinner again.
        if (refreshMenuItem != null) {
            android.support.v4.view.MenuItemCompat.setActionView(refreshMenuItem, (View) null);
        }
        startProgressWhenReady = false;
    }

    /**
     * Asks the playlist manager to write the current playlist to its JSON file. The intent carries
     * only the file name, and the playlist object goes through the manager's static holder set
     * just before.
     */
    private void savePlaylist() {
        final Intent intent = new Intent("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.action.SAVE", null,
            this,
            Podcast24164_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME",
            "Podcast24164_playlist.json");
        Podcast24164_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    /**
     * Lower-cases the type and appends a suffix, giving "podcast_event".
     */
    private static String getAnalyticsEventName() {
        return "Podcast".toLowerCase() + "_event";
    }

    /**
     * Rebuilds the playlist from the resource arrays through the manager. An empty playlist with
     * the fixed id, sequential order and repeat off is placed in the static holder. The EXPAND
     * request then names the file, title, description and type arrays and asks for a save
     * afterwards. The result arrives as PLAYLIST_EXPANDED, or as ERROR with ERROR_EXPANDING, and
     * both stop the spinner started here.
     */
    private void refreshPlaylist() {
        final Intent intent = new Intent("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.action.EXPAND", null, getApplicationContext(),
            Podcast24164_PlaylistManager.class);
        final Playlist.PlaylistBuilder builder = new Playlist.PlaylistBuilder(this);
        builder.id = "Podcast24164/podcast_playlist_562397_596215_24164";
        builder.source = Playlist.PlaylistSource.MANUAL;
        builder.playOrder = getShuffleMode();
        builder.repeatMode = Playlist.RepeatMode.OFF;
        builder.ownerClassName = "com.mivorio.dev596215.app562397.Podcast24164_Episode";
        Podcast24164_PlaylistManager.setCurrentPlaylist(builder.build());

        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID", R.array.Podcast24164_track_files);

        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID", R.array.Podcast24164_track_titles);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID", R.array.Podcast24164_track_descriptions);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID", R.array.Podcast24164_track_types);

        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast24164_playlist.json");
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startProgress();
    }

    private Playlist.PlayOrder getShuffleMode() {
        // The local starts as SEQUENTIAL, so that value is returned and used for every playlist
        // this screen builds or receives.
        Playlist.PlayOrder shuffleMode = Playlist.PlayOrder.SEQUENTIAL;

        if (shuffleMode == null) {
            if (playlist != null) {
                shuffleMode = playlist.playOrder;
            } else {
                if (audioService != null) {
                    shuffleMode = audioService.getPlayOrder();
                } else {
                    shuffleMode = Playlist.PlayOrder.SEQUENTIAL;
                }
            }
        }

        return shuffleMode;
    }

    /**
     * Gives the player the new playlist object while keeping it on the same track. The callers
     * assign the field before calling, so `playlist` here already is `newPlaylist`. If the old
     * playlist is a different playlist altogether, the player is left alone. If it is the same
     * playlist but not an identical copy, the playing item's index is carried over. With no old
     * playlist at all, the new one is installed directly.
     */
    private void updateServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist oldPlaylist = audioService.getPlaylist();
            if (oldPlaylist != null) {
                Playlist.isDebugEnabled();
                if (!oldPlaylist.isIdenticalTo(playlist)) {
                    if (!oldPlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    // Keep playing the same item in the new playlist
                    int index = oldPlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(oldPlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem item = audioService.getCurrentItem();
                        if (item != null) {
                            index = newPlaylist.indexOf(item);
                            if (index == -1) {
                                index = newPlaylist.indexOf(item.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The new playlist takes over the player's state, so the rows show Playing or
                // Paused at once.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.playerType = 2;
        }
    }

    /**
     * Builds the long-press menu for one row. The group says which action and the item id carries
     * the row index. There are two branches. A cacheable remote item with no cached copy offers
     * download, stream and transport entries depending on its cache state. A local, cached or
     * non-cacheable item offers play, pause, stop, rewind and delete entries depending on the
     * playlist's playback state. Share is added last whenever it is enabled.
     */
    @Override
    public void onCreateEpisodeContextMenu(ContextMenu menu, int listIndex) {
        if (playlist == null || !playlist.isValidIndex(listIndex)) {
            return;
        }
        AudioItem audioItem = playlist.getItem(listIndex);
        if (audioItem != null) {
            menu.setHeaderTitle(audioItem.title);
        } else {
            menu.setHeaderTitle(R.string.audio_context_menu_title);
        }

        if (audioCacheService != null) {
            boolean isDownloadable = audioItem != null
                && audioItem.isCacheable()
                && !audioItem.isLocalFile()
                && !audioCacheService.hasCachedCopy(audioItem.uri);
            if (isDownloadable) {
                if (downloadEnabled) {
                    // Only show the download option if there is some chance that it will work
                    String uri = audioItem.uri;

                    boolean showDownloadOption;
                    if (audioCacheService != null) {
                        CacheItem.CacheState status = audioCacheService.getStatus(uri);
                        // Download is offered only when nothing is already queued, downloading,
                        // downloaded or playing. "Download and play" is also left out while the
                        // item is streaming.
                        showDownloadOption = status != CacheItem.CacheState.QUEUED
                            && status != CacheItem.CacheState.DOWNLOADING
                            && status != CacheItem.CacheState.DOWNLOADED
                            && status != CacheItem.CacheState.PLAYING;
                    } else {
                        showDownloadOption = false;
                    }
                    if (showDownloadOption) {
                        if (audioCacheService.getStatus(audioItem.uri) != CacheItem.CacheState.STREAMING) {
                            menu.add(MENU_GROUP_DOWNLOAD_AND_PLAY, listIndex, 0, R.string.audio_context_menu_download_and_play);
                        }
                        menu.add(MENU_GROUP_DOWNLOAD, listIndex, 0, R.string.audio_context_menu_download);
                    }
                }
                String uri = audioItem.uri;

                // Cancel appears only during an active download, whatever the download setting is.
                if (audioCacheService != null && audioCacheService.getStatus(uri) == CacheItem.CacheState.DOWNLOADING) {
                    menu.add(MENU_GROUP_CANCEL_DOWNLOAD, listIndex, 0, R.string.audio_context_menu_cancel_download);
                }

                boolean showStreamOption;
                if (audioCacheService != null) {
                    CacheItem.CacheState status = audioCacheService.getStatus(audioItem.uri);
                    // For example, an item whose status is NONE gets "Stream". One that is
                    // downloading or streaming does not.
                    showStreamOption = status != CacheItem.CacheState.STREAMING
                        && status != CacheItem.CacheState.DOWNLOADING
                        && status != CacheItem.CacheState.DOWNLOADED
                        && status != CacheItem.CacheState.PLAYING;
                } else {
                    showStreamOption = false;
                }
                if (showStreamOption) {
                    menu.add(MENU_GROUP_STREAM, listIndex, 0, R.string.audio_context_menu_stream);
                }

                // "Playing" here means this row is the current item of the player's playlist, not
                // that audio is running. The two checks below look at the real player state.
                boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && playlist.isCurrentIndex(listIndex);

                if (isPlaying && audioService.isPlaying()) {
                    menu.add(MENU_GROUP_PAUSE, listIndex, 0, R.string.audio_context_menu_pause);
                }

                if (isPlaying && (audioService.isPlaying() || audioService.isPaused())) {
                    menu.add(MENU_GROUP_STOP, listIndex, 0, R.string.audio_context_menu_stop);
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    // For rows that are not current, rewind depends on the progress saved in the
                    // cache, for example 30000 ms gives the entry and 0 does not.
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }
            } else {
                boolean isPlaying = (audioService != null && playlist.isSamePlaylist(audioService.getPlaylist()))
                    && playlist.isCurrentIndex(listIndex);
                // The playlist's own playbackState, copied from the player, decides the entries
                // here. Play is shown unless this row is current and already playing.
                AudioService.PlaybackState playbackState = playlist.playbackState;
                if (!isPlaying || playbackState != AudioService.PlaybackState.Playing) {
                    menu.add(MENU_GROUP_PLAY, listIndex, 0, R.string.audio_context_menu_play);
                }
                if (isPlaying) {
                    if (playbackState == AudioService.PlaybackState.Playing || playbackState == AudioService.PlaybackState.Preparing) {
                        menu.add(MENU_GROUP_PAUSE, listIndex, 0, R.string.audio_context_menu_pause);
                    }
                    if (playbackState != AudioService.PlaybackState.Stopped) {
                        menu.add(MENU_GROUP_STOP, listIndex, 0, R.string.audio_context_menu_stop);
                    }
                    if (audioService != null && audioService.getPosition() > 0) {
                        menu.add(MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                } else {
                    if (audioCacheService.getProgress(audioItem.uri) > 0) {
                        menu.add(MENU_GROUP_REWIND, listIndex, 0, R.string.audio_context_menu_rewind);
                    }
                }

                if (audioItem != null && audioCacheService.hasCachedCopy(audioItem.uri)) {
                    menu.add(MENU_GROUP_DELETE_CACHE, listIndex, 0, R.string.audio_context_menu_delete);
                }
            }
        }

        if (shareEnabled) {
            menu.add(MENU_GROUP_SHARE, listIndex, 0, R.string.audio_context_menu_share);
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(R.string.Podcast24164_activity_title);
    }

    @Override
    protected String getActivityTypeForAnalytics() {
        return "Podcast";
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
        return false;
    }

    @Override
    protected boolean isParentReachable() {
        return navigationHelper.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * The item id is the row index given when the menu was built. INVALID_POSITION goes to the
     * superclass. Each case reads the item from `playlist` again, because a broadcast may have
     * replaced the playlist while the menu was open.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int itemPosition = item.getItemId();

        if (itemPosition == AdapterView.INVALID_POSITION) {
            return super.onContextItemSelected(item);
        }

        switch (item.getGroupId()) {
            case MENU_GROUP_INFO:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioItem.type.isLiveStream();
                        // The order matters: onPrepareDialog for the progress dialog starts the
                        // lookup from this field, so it must be set before showDialog.
                        gettingTrackInfoItem = audioItem; // causes the "getting info" popup to be displayed
                        showDialog(PROGRESS_DIALOG_TRACK_INFO);
                    }
                }
                break;

            case MENU_GROUP_SHARE:
                if (shareEnabled) {
                    Intent shareIntent = null;
                    if (playlist != null) {
                        AudioItem audioItem = playlist.getItem(itemPosition);
                        if (audioItem != null) {
                            // If the label comes out empty, the app name is used instead, so the
                            // share intent always carries some text.
                            String shareBody = buildTrackLabel(audioItem);
                            if (shareBody.length() == 0) {
                                shareBody = getString(R.string.listening_to,
                                    AppUtils.getAppName(this, themeId));
                            }
                            shareIntent = new Intent(Intent.ACTION_SEND);
                            shareIntent.setType("text/plain");
                            shareIntent.putExtra(Intent.EXTRA_TEXT, shareBody);
                        } else {
                            Toast.makeText(this, R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                                .show();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }

                    if (shareIntent != null) {
                        startActivity(shareIntent);
                    }
                }
                break;

            // Queues a download that starts playback once it completes. The PendingIntent gets a
            // fresh request code, because PendingIntents whose intents differ only in extras are
            // equal and would otherwise overwrite each other's track index. When the cache service
            // is bound it is called directly. Otherwise the same request is sent as a DOWNLOAD
            // intent with the autoplay extras.
            case MENU_GROUP_DOWNLOAD_AND_PLAY:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream()) {
                        final int requestCode = RequestCodes.next();
                        final PendingIntent playbackIntent = buildPlayIntent(this, playlist, itemPosition, audioItem.title, requestCode);
                        if (playbackIntent != null) {
                            if (audioCacheService != null) {
                                audioCacheService.queueDownload(audioItem.uri, false, true, playbackIntent);
                            } else {
                                final Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItem.uri);
                                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
                                downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", playbackIntent);
                                startService(downloadIntent);
                            }
                            getAnalyticsEventName();
                            getActivityTitleForAnalytics();
                            Analytics.trackEvent("Podcast", "Play", "Podcast24164");
                        } else {
                            Toast.makeText(this, R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                        }
                    }
                }
                break;

            // The same path without autoplay. The direct call and the fallback intent both leave
            // autoplay off.
            case MENU_GROUP_DOWNLOAD:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null
                        && audioItem.isCacheable()
                        && !audioItem.type.isLiveStream()) {
                        if (audioCacheService != null) {
                            audioCacheService.startDownload(audioItem.uri, false);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItem.uri);
                            intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                            startService(intent);
                        }
                    }
                }
                break;

            case MENU_GROUP_CANCEL_DOWNLOAD:
                // Cancelling needs the bound service, and there is no intent fallback, so nothing
                // happens while the service is unbound.
                if (playlist != null
                    && audioCacheService != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        audioCacheService.cancelDownload(audioItem.uri);
                    }
                }
                break;

            case MENU_GROUP_DELETE_CACHE:
                if (playlist != null) {
                    AudioItem audioItem = playlist.getItem(itemPosition);
                    if (audioItem != null) {
                        if (audioCacheService != null) {
                            audioCacheService.deleteFile(audioItem.uri);
                        } else {
                            final Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                            intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItem.uri);
                            startService(intent);
                        }
                    }
                }
                break;

            // Stream and play share one path. playTrackAt lets the player decide whether to use a
            // cached copy.
            case MENU_GROUP_STREAM:
            case MENU_GROUP_PLAY:
                playTrackAt(itemPosition);
                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Play", "Podcast24164");
                break;

            case MENU_GROUP_PAUSE:
                // Acts only if the row is still the player's current item, because the menu may be
                // stale by now.
                if (audioService != null && playlist != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemPosition);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;

            case MENU_GROUP_STOP:
                if (audioService != null && playlist != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemPosition);
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        final Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                        startService(startIntent);
                    }
                }
                break;

            // For the current item, the player seeks to 0 and the saved progress is reset. For any
            // other item, only the saved progress is reset, provided the cache is bound. The list
            // is then redrawn so the row's progress display drops to zero.
            case MENU_GROUP_REWIND:
                if (audioService != null && playlist != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist())
                        && playlist.isCurrentIndex(itemPosition);

                    boolean listChanged = false;
                    if (isPlaying) {
                        audioService.playerType = 2;
                        audioService.setActive(true);
                        audioService.seekTo(0);
                        if (audioCacheService != null) {
                            audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        }
                        listChanged = true;
                    } else if (audioCacheService != null) {
                        audioCacheService.setProgress(playlist.getUri(itemPosition), 0);
                        listChanged = true;
                    }
                    if (listChanged) {
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    }
                }
                break;

            case MENU_GROUP_SET_RINGTONE:
                // Needs two permissions in order: the system write-settings right first, through
                // requestWriteSettingsPermission, then the storage permission, through
                // setRingtoneWithPermission. The other two sound groups follow the same pattern.
                if (allowRingtone) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_RINGTONE, itemPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_RINGTONE, itemPosition);
                    }
                }
                break;

            case MENU_GROUP_SET_NOTIFICATION_SOUND:
                if (allowNotificationSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_NOTIFICATION_SOUND, itemPosition);
                    }
                }
                break;

            case MENU_GROUP_SET_ALARM_SOUND:
                if (allowAlarmSound) {
                    if (canWriteSettings()) {
                        setRingtoneWithPermission(REQUEST_CODE_ALARM_SOUND, itemPosition);
                    } else {
                        requestWriteSettingsPermission(REQUEST_CODE_ALARM_SOUND, itemPosition);
                    }
                }
                break;

            default:
                return super.onContextItemSelected(item);
        }

        return true;
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Handles the transport buttons and the repeat indicator.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        switch (v.getId()) {
            case R.id.play:
                if (audioService != null) {
                    // The player is given this playlist before starting. The index is the
                    // playlist's cursor, or 0 with no playlist.
                    audioService.setPlaylist(playlist);
                    audioService.playerType = 2;

                    Intent startIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                    startIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", (playlist != null) ? playlist.getCurrentIndex() : 0);
                    startIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
                    startService(startIntent);

                    getAnalyticsEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Podcast", "Play", "Podcast24164");
                }
                break;

            case R.id.pause:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            case R.id.next:
                // If the player is on this playlist it moves the track itself. Otherwise only the
                // local cursor moves (with a MANUAL trigger for next) and the list is redrawn,
                // without starting playback.
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.next(Playlist.PlayTrigger.MANUAL);
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;

            case R.id.prev:
                if (isPlayingPlaylist()) {
                    Intent startIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                    startService(startIntent);
                } else {
                    if (playlist != null) {
                        playlist.previous();
                        final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                        if (adapter != null) {
                            adapter.notifyDataSetChanged();
                        }
                    } else {
                        Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG)
                            .show();
                    }
                }
                break;

            case R.id.indicator_shuffle:
                final Playlist.PlayOrder oldMode = getShuffleMode();
                final Playlist.PlayOrder newMode = oldMode == Playlist.PlayOrder.SEQUENTIAL
                    ? Playlist.PlayOrder.SHUFFLE
                    : Playlist.PlayOrder.SEQUENTIAL;
                CharSequence message = newMode == Playlist.PlayOrder.SHUFFLE
                    ? getString(R.string.audio_shuffle_is_on)
                    : getString(R.string.audio_shuffle_is_off);
                break;

            case R.id.indicator_repeat:
                // Each tap moves on from the playlist's mode: OFF, ONE_TRACK, ALL_TRACKS, OFF again.
                final Playlist.RepeatMode oldRepeatMode = playlist != null ? playlist.repeatMode : Playlist.RepeatMode.OFF;
                switch (oldRepeatMode) {

                    case OFF:
                        setRepeatMode(Playlist.RepeatMode.ONE_TRACK,
                            getString(R.string.repeating_current_song));
                        break;

                    case ONE_TRACK:
                        setRepeatMode(Playlist.RepeatMode.ALL_TRACKS,
                            getString(R.string.repeating_all_songs));
                        break;

                    case ALL_TRACKS:
                        setRepeatMode(Playlist.RepeatMode.OFF,
                            getString(R.string.repeat_is_off));
                        break;
                }
                break;

            default:
                break;
        }
    }

    /**
     * Brings cache states in line with files on disk and with the player, on a background thread.
     * It returns true when anything changed, so the list is redrawn only then.
     */
    final class CacheSyncTask extends AsyncTask<Void, Void, Boolean> {
        @Override
        protected void onCancelled() {
        }

        @Override
        protected Boolean doInBackground(Void... unused) {
            boolean changed = false;
            // Read once: onStop and the broadcasts null or replace these fields on the main thread.
            final Playlist playlist = Podcast24164.this.playlist;
            final AudioCacheService audioCacheService = Podcast24164.this.audioCacheService;
            final AudioService audioService = Podcast24164.this.audioService;
            if (playlist != null && audioCacheService != null) {
                // Whether files stay pinned depends on storage being available now. If it is not,
                // every pinned entry is unpinned on this pass.
                final boolean keepPinned = StorageUtils.isStorageAvailable();

                // When true, entries left QUEUED are started again.
                final boolean keepQueued = StorageUtils.canResumeDownloads();

                // If we're playing the current playlist, we need to worry about the current track being streamed
                if (audioService != null) {
                    final boolean isPlaying = playlist.isSamePlaylist(audioService.getPlaylist());
                    // AudioItem.empty() stands in when another playlist is playing, so no row
                    // counts as current.
                    final AudioItem currentItem = isPlaying ? audioService.getCurrentItem() : AudioItem.empty();

                    int maxIndex = playlist.size();
                    for (int i = 0; i < maxIndex && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        boolean isCurrentItem = item.isSameAs(currentItem);
                        CacheItem.CacheState status;

                        // Now sync the state for all the downloaded items
                        if (audioCacheService.isDownloaded(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.pinned) {
                                // If we need to keep cached files for the app, see if the file still exists
                                if (!(keepPinned && isCachedFilePresent(cacheItem.fileName))) {
                                    audioCacheService.setPinned(key, false);
                                    changed = true;
                                }
                            } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                // If we need to keep cached files for the app, see if the file still exists
                                if (keepPinned && isCachedFilePresent(cacheItem.fileName)) {
                                    audioCacheService.setPinned(key, true);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
                                }
                                changed = true;
                            }
                            status = cacheItem.state;
                            if (keepQueued && status == CacheItem.CacheState.QUEUED) {
                                if (item.isCacheable() && !item.type.isLiveStream()) {
                                    audioCacheService.startDownload(item.uri, false);
                                }
                            } else if (status == CacheItem.CacheState.PLAYING || status == CacheItem.CacheState.STREAMING) {
                                // If the cache marks the item as playing, but we're not playing it, update the cache
                                if (!isPlaying || !isCurrentItem) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }
                        }

                        // The current row copies the player: STREAMING or PLAYING while it plays,
                        // PAUSED while paused. The `continue` in the idle case skips `changed`, so
                        // no redraw is triggered.
                        if (isPlaying && isCurrentItem) {
                            if (audioService.isPlaying()) {
                                if (audioService.isStreaming()) {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.STREAMING);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.PLAYING);
                                }
                            } else if (audioService.isPaused()) {
                                audioCacheService.setStatus(key, CacheItem.CacheState.PAUSED);
                            } else {
                                // Either the player hasn't started or it has finished. Do nothing.
                                continue;
                            }
                            changed = true;
                        }
                    }
                } else {
                    int maxIndex = playlist.size();
                    for (int i = 0; i < maxIndex && !isCancelled(); ++i) {
                        AudioItem item = playlist.getItem(i);
                        if (item == null) {
                            continue;
                        }
                        String key = item.uri;

                        // Now sync the state for all the downloaded items
                        if (audioCacheService.isDownloaded(key)) {
                            CacheItem cacheItem = audioCacheService.getCacheItem(key);
                            if (cacheItem.pinned) {
                                // If we need to keep cached files for the app, see if the file still exists
                                if (keepPinned && isCachedFilePresent(cacheItem.fileName)) {
                                    continue;
                                }
                                audioCacheService.setPinned(key, false);
                            } else {
                                if (cacheItem.state != CacheItem.CacheState.DOWNLOADED) {
                                    continue;
                                }
                                // If we need to keep cached files for the app, see if the file still exists
                                if (keepPinned && isCachedFilePresent(cacheItem.fileName)) {
                                    audioCacheService.setPinned(key, true);
                                } else {
                                    audioCacheService.setStatus(key, CacheItem.CacheState.NONE);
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
            // A cancelled run, as in onStop, never touches the views.
            if (!isCancelled() && changed) {
                if (recyclerView != null) {
                    final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                    if (adapter != null) {
                        adapter.notifyDataSetChanged();
                    }
                }
            }
        }

    }

    /**
     * Builds the intent the cache service fires after an autoplay download: play the given index
     * with this podcast's playlist id and the manager's action prefix, plus the title when it is
     * non-empty. It also nests a second PendingIntent, with its own request code, for the
     * manager's load request on the saved playlist file. Callers supply a fresh request code so
     * that each pending play stays separate.
     */
    static PendingIntent buildPlayIntent(final Context context, Playlist playlist, int itemPosition,
                                         String title, final int requestCode) {

        final Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, context, AudioService.class);
        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", itemPosition);
        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
        if (playlist != null) {
            playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_ID", playlist.id);
        }
        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_MANAGER_PREFIX", Podcast24164_PlaylistManager.getActionPrefix());
        if (title != null && !title.isEmpty()) {
            playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TITLE", title);
        }

        final Intent playlistIntent = Podcast24164_PlaylistManager.createLoadIntent(context, "Podcast24164_playlist.json");
        final PendingIntent playlistLoadIntent = PendingIntent.getService(context, RequestCodes.next(), playlistIntent, 0);
        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_LOAD_INTENT", playlistLoadIntent);
        return PendingIntent.getService(context, requestCode, playIntent, 0);
    }

    /**
     * Ignores every player broadcast unless the player is on this podcast's playlist.
     * STATE_CHANGED redraws the rows, POSITION_CHANGED moves the seek bar and time label, and
     * ERROR puts the message in the track title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isPlayingPlaylist()) {
                return;
            }

            if ("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action)) {
                intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
                intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                final RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    // A missing position extra falls back to 0, which resets the bar to the start.
                    final int position = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(position);
                    if (currentTimeView == null) {
                        currentTimeView = (TextView)findViewById(R.id.time_current);
                    }
                    if (currentTimeView != null) {
                        currentTimeView.setText(FormatUtils.formatDurationMillis(position));
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                if (message != null) {
                    Podcast24164.this.setTrackTitle(message);
                }
            }
        }
    }

    /**
     * Handles cache-service broadcasts, whichever playlist is playing. Status changes redraw the
     * list, deletions of items in this playlist show a toast, and errors show their message.
     */
    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE".equals(action)) {
                RecyclerView.Adapter adapter = recyclerView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED".equals(action)
                || "com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    playlist.indexOf(url);
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED".equals(action)) {
                final String url = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if (url != null && url.length() > 0 && playlist != null) {
                    // If the item was in the list, tell the user we deleted it
                    final int index = playlist.indexOf(url);
                    if (index != -1) {
                        Toast.makeText(Podcast24164.this, R.string.downloaded_file_deleted, Toast.LENGTH_LONG)
                            .show();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED".equals(action)) {
                // Only the two cache files this screen uses trigger a new sync and a redraw. Loads
                // of other podcasts' caches are ignored.
                final String cacheFilename = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILENAME");
                if (cacheFilename != null
                && (cacheFilename.equals("audio_cache.dat")
                        || cacheFilename.equals("Podcast24164_cache.dat"))) {
                    statusTask = new CacheSyncTask();
                    if (statusTask != null) {
                        statusTask.execute();
                    }
                    final RecyclerView.Adapter playlistAdapter = recyclerView.getAdapter();
                    if (playlistAdapter != null) {
                        playlistAdapter.notifyDataSetChanged();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED".equals(action)) {
            } else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR".equals(action)) {
                final String message = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                if (message != null && message.length() > 0) {
                    Toast.makeText(Podcast24164.this, message, Toast.LENGTH_LONG).show();
                }
            }
        }
    }

    /**
     * Handles answers from the playlist manager. LOADED and EXPANDED both replace `playlist`,
     * reset repeat to OFF and the order to getShuffleMode, hand the playlist to the player and
     * redraw. Only LOADED saves afterwards, because EXPAND was sent with SAVE_AFTER_EXPANDING.
     * NOT_LOADED means no cached copy exists, so a fresh expansion starts.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // Checked before `playlist` is replaced, so it compares the player's playlist with
                // the playlist this screen showed until now.
                boolean isForThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder shuffleMode = getShuffleMode();
                final Playlist loadedPlaylist = Podcast24164_PlaylistManager.getCurrentPlaylist();

                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();
                    savePlaylist();

                    if (isForThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }
            } else if ("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // The playlist was not already in our cache
                refreshPlaylist();
            } else if ("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                boolean isForThisPlaylist = audioService != null
                    && (audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist));
                final Playlist.RepeatMode repeatMode = Playlist.RepeatMode.OFF;
                final Playlist.PlayOrder shuffleMode = getShuffleMode();
                final Playlist expandedPlaylist = Podcast24164_PlaylistManager.getCurrentPlaylist();

                if (expandedPlaylist != null) {
                    playlist = expandedPlaylist;
                    playlist.repeatMode = repeatMode;
                    playlist.playOrder = shuffleMode;
                    updateServicePlaylist(playlist);

                    refreshList();

                    if (isForThisPlaylist) {
                        audioService.setPlaylist(playlist);
                        audioService.playerType = 2;
                    }
                    supportInvalidateOptionsMenu();
                }

                stopProgress();
            } else if ("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action)) {
            } else if ("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.ERROR".equals(action)) {
                final String statusName = intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS");
                if (statusName != null) {
                    // valueOf throws IllegalArgumentException for a name that is not a
                    // PlaylistStatus constant. Only an expansion error stops the spinner.
                    final PlaylistStatus status = PlaylistStatus.valueOf(statusName);
                    switch (status) {

                        case ERROR_EXPANDING:
                            stopProgress();
                            break;

                        case ERROR_LOADING:
                        case ERROR_SAVING:
                            break;
                    }
                }
            }
        }
    }

    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET".equals(action)) {
            } else if ("com.mivorio.dev596215.app562397.SetRingtoneService.ERROR".equals(action)) {
            }
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        localBroadcastManager = LocalBroadcastManager.getInstance(this);

        setToolbarTitle(R.string.Podcast24164_activity_title);

        recyclerView = (RecyclerView)findViewById(R.id.recycler);
        recyclerView.setHasFixedSize(true);
        layoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(layoutManager);

        if (themeId == -1) {
            themeId = AppUtils.getAppKey(Podcast24164.this);
        }

        // This local shadows the field. It also becomes true when a lookup in progress was
        // restored, and is used only to pick the maximum cache age below.
        boolean showingTrackInfo;

        if (savedInstanceState != null) {
            showingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            this.showingTrackInfo = showingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");

            gettingTrackInfoItem = (AudioItem)savedInstanceState.getParcelable("GettingTrackInfo");
            if (gettingTrackInfoItem != null) {
                showingTrackInfo = true;
            }

            trackInfoTitle = savedInstanceState.getString("TrackInfoTitle");
            trackInfoAlbum = savedInstanceState.getString("TrackInfoAlbum");
            trackInfoArtist = savedInstanceState.getString("TrackInfoArtist");
            trackInfoYear = savedInstanceState.getString("TrackInfoYear");
            trackInfoShoutcast = savedInstanceState.getString("TrackInfoShoutcast");
            trackInfoDescription = savedInstanceState.getString("TrackInfoDescription");
            trackInfoScrollY = savedInstanceState.getInt("TrackInfoScrollY", 0);
            statusText = savedInstanceState.getString("StatusText");
            if (statusText != null) {
                setTrackTitle(statusText);
            }

            startProgressWhenReady = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefreshAction = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            showingTrackInfo = false;
        }

        Intent intent = getIntent();
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);

            intent.getBooleanExtra("fromNotification", false);
        }
        autoStartPending = false;

        // While the manager is busy, the expandable flags are recomputed only on a fresh start. On
        // recreation they came from the bundle. The spinner is shown only for an expansion.
        if (Podcast24164_PlaylistManager.isLoading(this)) {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24164_track_types, R.array.Podcast24164_track_files);
                needRefreshAction = playlistExpandable;
            }
            if (Podcast24164_PlaylistManager.isExpanding(this)) {
                startProgress();
            }
        } else {
            playlistExpandable = Playlist.isExpandable(this, R.array.Podcast24164_track_types, R.array.Podcast24164_track_files);
            if (playlistExpandable) {
                needRefreshAction = true;
                // One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000. When track info is
                // being shown, the age becomes 0.
                long maxAgeMillis = 24 * 60 * 60 * 1000L;
                if (showingTrackInfo || this.showingTrackInfo) {
                    maxAgeMillis = 0;
                }
                final Intent loadIntent = new Intent("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.action.LOAD", null, this,
                    Podcast24164_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Podcast24164_playlist.json");
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAgeMillis);
                startService(loadIntent);
            } else {
                final Playlist.PlaylistBuilder emptyBuilder = new Playlist.PlaylistBuilder(this);
                emptyBuilder.id = "Podcast24164/podcast_playlist_562397_596215_24164";
                final Playlist.PlaylistBuilder builder = emptyBuilder.fromResources(this,
                    R.array.Podcast24164_track_files,
                    R.array.Podcast24164_track_titles,
                    R.array.Podcast24164_track_descriptions,
                    R.array.Podcast24164_track_types);
                builder.source = Playlist.PlaylistSource.MANUAL;
                builder.playOrder = getShuffleMode();
                builder.repeatMode = Playlist.RepeatMode.OFF;
                builder.ownerClassName = "com.mivorio.dev596215.app562397.Podcast24164_Episode";
                playlist = builder.build();
                refreshList();
            }
        }

        setVolumeControlStream(AudioManager.STREAM_MUSIC);

        final View contentLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();

        // Keeps the display rotation from creation time.
        final WindowManager windowManager = (WindowManager)getSystemService(Context.WINDOW_SERVICE);
        final Display display = windowManager.getDefaultDisplay();
        if (display != null) {
            displayRotation = display.getRotation();
        }
    }

    @Override
    protected void setContentView() {
        setContentView(R.layout.audio_main);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        final View contentLayout = findViewById(R.id.contentAdLayout);
        AdHelper.loadContentAd();
    }

    @Override
    protected void onDestroy() {
        if (trackInfoTask != null) {
            trackInfoTask.cancel(true);
            trackInfoTask = null;
        }
        gettingTrackInfoItem = null;
        audioService = null;
        super.onDestroy();
    }

    @Override
    protected void onPause() {
        // The scroll position and playback cursor are saved on every pause, so they are stored
        // even when the activity is never stopped.
        super.onPause();
        savePlaybackState();
        retainedForConfigChange = false;
    }

    @Override
    protected void onRestart() {
        // Ads resume only for expandable playlists.
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.resumeAds();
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
        retainedForConfigChange = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    @Override
    protected void onUserLeaveHint() {
    }

    @Override
    protected void onToolbarSwatchReady(int color, int textColor) {
        // -1 means there is no toolbar color, and the previous value is kept.
        if (color != -1) {
            toolbarColor = color;
        }
    }

    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);

        if (gettingTrackInfoItem != null) {
            outState.putParcelable("GettingTrackInfo", gettingTrackInfoItem);
        }
        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            final View scrollView = trackInfoView.findViewById(R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", startProgressWhenReady);
        outState.putBoolean("NeedRefreshAction", needRefreshAction);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    @Override
    protected void onStart() {
        super.onStart();

        playMode = PodcastPreferences.getDefaultPlayMode(this);

        if (!playerBound && !playerBindStarted) {
            playerBindStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, this, AudioService.class);
            startIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
            bindService(startIntent, audioConnection, Context.BIND_AUTO_CREATE);
        }

        if (!cacheBound && !cacheBindStarted) {
            cacheBindStarted = true;
            Intent startIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
            startService(startIntent);
            bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
        } else if (cacheBound && audioCacheService != null) {
            audioCacheService.switchTo("audio_cache.dat");
            audioCacheService.ensureLoaded("Podcast24164_cache.dat");
        }

        if (audioCacheReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED");
            filter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE");
            filter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE");
            filter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED");
            filter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED");
            filter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED");
            filter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioCacheReceiver = new AudioCacheServiceReceiver();
            if (audioCacheReceiver != null) {
                localBroadcastManager.registerReceiver(audioCacheReceiver, filter);
            }
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev596215.app562397.SetRingtoneService.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistManagerReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.broadcast.ERROR");
            filter.addCategory(Intent.CATEGORY_DEFAULT);

            playlistManagerReceiver = new PlaylistManagerReceiver();
            if (playlistManagerReceiver != null) {
                localBroadcastManager.registerReceiver(playlistManagerReceiver, filter);
            }
        }

    }

    @Override
    protected void onStop() {
        super.onStop();

        if (playlistExpandable && !Podcast24164_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }
        if (statusTask != null) {
            statusTask.cancel(true);
            statusTask = null;
        }
        if (playerBound || playerBindStarted) {
            unbindService(audioConnection);
            playerBound = false;
            playerBindStarted = false;
        }
        // The adapter loses its cache manager before the binding goes away, so rows never query a
        // released service.
        final PlaylistAdapter adapter = (PlaylistAdapter) recyclerView.getAdapter();
        if (adapter != null) {
            adapter.setCacheManager((AudioCacheManager)null);
        }

        AudioCacheService.requestSave(this, audioCacheService);

        if (cacheBound || cacheBindStarted) {
            unbindService(cacheConnection);
            cacheBound = false;
            cacheBindStarted = false;
            audioCacheService = null;
        }

        if (audioCacheReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioCacheReceiver);
            audioCacheReceiver = null;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistManagerReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistManagerReceiver);
            playlistManagerReceiver = null;
        }

        // View references are dropped so the next use looks the views up again.
        trackTitleView = null;
        seekBar = null;
        stopProgress();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.podcast_list_options_menu, menu);

        if (shareMenuVisible) {
            MenuItem shareMenuItem = menu.findItem(R.id.share);
            if (shareMenuItem != null) {
                shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                if (shareMenuItem != null) {
                    shareMenuItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
                    shareMenuItem.setIcon(R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(R.id.share);
        }

        if (needRefreshAction) {
            refreshMenuItem = menu.findItem(R.id.refresh);
            if (startProgressWhenReady) {
                startProgress();
            }
        } else {
            refreshMenuItem = null;
            menu.removeItem(R.id.refresh);
        }
        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem startCurrentTrackMenuItem = menu.findItem(R.id.goto_current_track);
        if (startCurrentTrackMenuItem != null) {
            startCurrentTrackMenuItem.setVisible(playlist != null
                && audioService != null
                && playlist.isSamePlaylist(audioService.getPlaylist())
                && playlist.getCurrentIndex() != -1);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        Intent menuIntent;
        switch (item.getItemId()) {
            case R.id.preferences:
                menuIntent = new Intent(this, PodcastPreferences.class);
                startActivity(menuIntent);
                break;

            case R.id.share:
                // Share text priority: with the player prepared, "listening to" plus the
                // now-playing text is used, unless it is the no-track placeholder, followed by the
                // current item's URI. Without a prepared player, the label of the playlist's
                // current item is used. If the text is still empty, the app name is used instead.
                String shareBody = "";
                if (audioService != null && audioService.isPrepared()) {
                    String trackText = audioService.getNowPlayingText();
                    if (trackText != null
                        && trackText.length() > 0
                        && !trackText.equals(getString(R.string.no_track))) {
                        shareBody = getString(R.string.listening_to,
                            trackText);
                    }
                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null) {
                        if (shareBody.length() > 0) {
                            shareBody += " ";
                        }
                        shareBody += audioItem.uri;
                    }
                } else {
                    if (playlist != null && playlist.getCurrentIndex() != -1) {
                        AudioItem audioItem = playlist.getCurrentItem();
                        shareBody = buildTrackLabel(audioItem);
                    }
                }
                if (shareBody.length() == 0) {
                    shareBody = getString(R.string.listening_to,
                        AppUtils.getAppName(this, themeId));
                }
                Intent sharingIntent = new Intent(android.content.Intent.ACTION_SEND);
                sharingIntent.setType("text/plain");
                sharingIntent.putExtra(android.content.Intent.EXTRA_TEXT, shareBody);
                startActivity(sharingIntent);
                break;

            case R.id.shuffle_mode_on:
            case R.id.shuffle_mode_off:
                // Shuffle items are not handled here and go to the superclass.
                handled = false;
                break;

            case R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                } else {
                    handled = false;
                }
                break;

            case R.id.refresh:
                // The scroll position is saved first, so refreshList returns to the same row after
                // the expansion.
                savePlaybackState();
                refreshPlaylist();

                getAnalyticsEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Podcast", "Refresh", "Podcast24164");
                Analytics.logEvent("Podcast", "Refresh", null);
                break;

            case R.id.stop:
                if (audioService != null) {
                    Intent startIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(startIntent);
                }
                break;

            case R.id.goto_current_track:
                // Opens the episode screen for the player's current track, the same way a row
                // click does but without the ad. If no track is current, a toast is shown instead.
                boolean validStart = false;
                int currentIndex = -1;
                if (playlist != null && audioService != null) {
                    currentIndex = playlist.getCurrentIndex();
                    validStart = playlist.isSamePlaylist(audioService.getPlaylist())
                        && currentIndex != -1;
                }
                if (validStart) {
                    Intent episodeIntent = new Intent(this, Podcast24164_Episode.class);
                    episodeIntent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    episodeIntent.putExtra("TRACK_INDEX", currentIndex);
                    Podcast24164_PlaylistManager.setCurrentPlaylist(playlist);
                    startActivity(episodeIntent);
                } else {
                    Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG)
                        .show();
                }

                break;

            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (!super.onOptionsItemSelected(item)) {
                return false;
            }
        }

        return true;
    }

    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);

        switch (id) {

            case DIALOG_TRACK_INFO:
                final View trackInfoView = this.trackInfoView;
                if (showingTrackInfo && trackInfoView != null) {
                    TextView titleTextView = (TextView)trackInfoView.findViewById(R.id.title_text);
                    if (titleTextView != null) {
                        final String text;
                        if (trackInfoTitle != null && trackInfoTitle.length() > 0) {
                            text = trackInfoTitle;
                        } else {
                            text = getString(R.string.track_has_no_title);
                        }
                        titleTextView.setText(text);
                    }
                    View headingView = trackInfoView.findViewById(R.id.artist_heading);
                    View lineView = trackInfoView.findViewById(R.id.artist_line);
                    TextView textView = (TextView)trackInfoView.findViewById(R.id.artist_text);
                    if (trackInfoArtist != null && trackInfoArtist.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoArtist);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.album_heading);
                    lineView = trackInfoView.findViewById(R.id.album_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.album_text);
                    if (trackInfoAlbum != null && trackInfoAlbum.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoAlbum);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.year_heading);
                    lineView = trackInfoView.findViewById(R.id.year_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.year_text);
                    if (trackInfoYear != null && trackInfoYear.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoYear);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }

                    headingView = trackInfoView.findViewById(R.id.shoutcast_heading);
                    lineView = trackInfoView.findViewById(R.id.shoutcast_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.shoutcast_text);
                    if (trackInfoShoutcast != null && trackInfoShoutcast.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoShoutcast);
                            textView.setVisibility(View.VISIBLE);
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                    headingView = trackInfoView.findViewById(R.id.description_heading);
                    lineView = trackInfoView.findViewById(R.id.description_line);
                    textView = (TextView)trackInfoView.findViewById(R.id.description_text);
                    if (trackInfoDescription != null && trackInfoDescription.length() > 0) {
                        if (headingView != null) {
                            headingView.setVisibility(View.VISIBLE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.VISIBLE);
                        }
                        if (textView != null) {
                            textView.setText(trackInfoDescription);
                            textView.setVisibility(View.VISIBLE);

                            final ScrollView scrollView = (ScrollView)trackInfoView.findViewById(R.id.scrollview);
                            if (scrollView != null) {
                                // The scroll is posted so it runs after layout measures the new
                                // text. An immediate scrollTo on the unmeasured view would have no
                                // effect.
                                scrollView.post(new Runnable() {
                                    public void run() {
                                        scrollView.scrollTo(0, trackInfoScrollY);
                                    }
                                });
                            }
                        }
                    } else {
                        if (headingView != null) {
                            headingView.setVisibility(View.GONE);
                        }
                        if (lineView != null) {
                            lineView.setVisibility(View.GONE);
                        }
                        if (textView != null) {
                            textView.setVisibility(View.GONE);
                        }
                    }
                }
                break;

            case PROGRESS_DIALOG_TRACK_INFO:
                // The lookup route depends on the item. A live stream gets a station query unless
                // its URL is marked bad, in which case it gets title-only info at once. An asset
                // is opened from the app's assets. Anything else gets a metadata load from its
                // URI. Each started task is stored in trackInfoTask so the progress dialog can
                // cancel it.
                final AudioItem progressItem = gettingTrackInfoItem;
                if (progressItem != null) {
                    if (progressItem.type.isLiveStream()) {
                        if (isNotLastBadUrl(progressItem.uri)) {
                            gettingTrackInfoItem = progressItem;
                            final MediaLoader.LoadCallback shoutcastCallback = new MediaLoader.LoadCallback() {

                                @Override
                                public void onInfoLoaded(MediaInfo mediaInfo) {
                                    showTrackInfo(progressItem, mediaInfo);
                                }

                                @Override
                                public void onLoadError(final String html, final int errorCode) {
                                    lastBadStatusUrl = progressItem.uri;
                                }
                            };
                            MediaLoader shoutcastInfoTask = new MediaLoader(new Podcast24164_StationInfoCallback(this, progressItem));
                            trackInfoTask = shoutcastInfoTask;
                            shoutcastInfoTask.execute(new String[]{progressItem.uri});
                            return;
                        }
                        showTrackInfo(progressItem, MediaInfo.empty());
                        return;
                    }

                    gettingTrackInfoItem = progressItem;
                    final MediaLoader.LoadCallback callback = new MediaLoader.LoadCallback() {

                        @Override
                        public void onInfoLoaded(MediaInfo mediaInfo) {
                            showTrackInfo(progressItem, mediaInfo);
                        }
                    };
                    if (progressItem.isAsset()) {
                        AssetTrackInfoTask assetTrackInfoTask = new AssetTrackInfoTask(new Podcast24164_TrackInfoCallback(this, progressItem));
                        trackInfoTask = assetTrackInfoTask;
                        try {
                            final String filename = progressItem.uri;
                            final String folder = playlist.folder;
                            // Assets of the playlist live in its folder
                            final String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                            AssetFileDescriptor afd = getAssets().openFd(path);
                            assetTrackInfoTask.execute(new AssetFileDescriptor[]{afd});
                        } catch (IOException e) {
                            e.printStackTrace();
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            if (handler != null) {
                                handler.post(new Podcast24164_TrackInfoFallback(this, progressItem));
                            }
                        }
                        return;
                    }
                    MetadataLoadTask metadataLoadTask = new MetadataLoadTask(new Podcast24164_TrackInfoCallback(this, progressItem));
                    trackInfoTask = metadataLoadTask;
                    metadataLoadTask.execute(new String[]{progressItem.uri});
                } else {
                    // A progress dialog with no item is closed with a toast.
                    if (handler != null) {
                        handler.post(new Podcast24164_TrackInfoFailure(this));
                    }
                    Analytics.logEvent("Podcast", "Show Track Info", "Error (AudioItem null)");
                }
                break;

            default:
                break;
        }
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case DIALOG_TRACK_INFO:
                LayoutInflater inflater = LayoutInflater.from(this);
                trackInfoView = inflater.inflate(R.layout.audio_track_info, null);
                return new android.support.v7.app.AlertDialog.Builder(this)
                    .setCancelable(true)
                    .setView(trackInfoView)
                    .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                        public void onClick(DialogInterface dialog, int which) {
                            showingTrackInfo = false;
                        }
                    })
                    .setOnCancelListener(new DialogInterface.OnCancelListener() {
                        public void onCancel(DialogInterface dialog) {
                            showingTrackInfo = false;
                        }
                    })
                    .create();

            case PROGRESS_DIALOG_TRACK_INFO:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                // Cancelling stops the running lookup and removes the dialog, so the next
                // showDialog builds it again. With no task running, the cancel only closes the
                // dialog.
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    public void onCancel(DialogInterface dialog) {
                        TrackInfoTask task = trackInfoTask;
                        if (task != null) {
                            task.cancel(true);
                            trackInfoTask = null;
                            gettingTrackInfoItem = null;
                            removeDialog(PROGRESS_DIALOG_TRACK_INFO);
                        }
                    }
                });
                return progressDialog;

            default:
                return super.onCreateDialog(id);
        }
    }

}
