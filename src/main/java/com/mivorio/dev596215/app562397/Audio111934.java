/*
 * Shows one audio playlist, drives a bound playback service from it, and offers per-track actions
 * such as info, sharing, cache downloads and setting ringtone, notification or alarm sounds. The
 * playlist is built from resource arrays, or loaded and expanded by Audio111934_PlaylistManager,
 * whose result arrives by local broadcast and is merged with the service's own playlist. onStart
 * binds the service and registers local receivers, and onStop undoes both; in between, service
 * broadcasts drive the seek bar, labels and buttons. Track info goes through dialog 3, which
 * starts a background lookup, and dialog 2, which shows the trackInfo fields saved across
 * recreation.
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
import android.support.v4.view.MenuItemCompat;
import android.support.v7.app.AlertDialog;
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

public class Audio111934 extends MivorioActivity implements View.OnClickListener, PlaylistAdapter.EpisodeClickListener,
        PlaylistAdapter.EpisodeMenuListener, PlaylistCallbacks.PlaylistChangeListener, PlaylistCallbacks.PlaylistEventListener {
    private static boolean defaultEnabled = true;
    /**
     * Shared by every instance; isParentReachable hands it this activity and the string
     * "material".
     */
    private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();
    /**
     * Last light swatch color from onToolbarSwatchReady, used as the background of the music
     * controls.
     */
    private int toolbarColor;
    /**
     * Text last passed to setTrackTitle. It is kept even when the title view is missing, so it can
     * be saved and restored. Several checks compare it with the no_track string to decide whether
     * the service's text may replace it.
     */
    private String statusText;
    /**
     * Set from the binder in onServiceConnected and cleared only in onDestroy, so it stays set
     * after onServiceDisconnected; most uses check it for null first.
     */
    private AudioService audioService;
    /**
     * Registered in onStart and set back to null in onStop, so the null test in onStart registers
     * it again on every start.
     */
    private AudioServiceReceiver audioServiceReceiver;
    /**
     * Set by cacheConnection's connect and disconnect callbacks.
     */
    private boolean cacheBound;
    /**
     * Taken from the binder in cacheConnection. The context menu and CacheSyncTask call it
     * directly when it is set, and otherwise send intents to AudioCacheService.
     */
    private AudioCacheService cacheService;
    private SetRingtoneReceiver ringtoneReceiver;
    private PlaylistManagerReceiver playlistReceiver;
    /**
     * Obtained in onCreate. onStart and onStop use it to register and unregister the receivers, so
     * it must exist before the first onStart.
     */
    private LocalBroadcastManager localBroadcastManager;
    /**
     * Cancelled and dropped in onStop so its background pass ends with the screen.
     */
    private CacheSyncTask cacheSyncTask;
    /**
     * Content view of dialog 2, inflated once in onCreateDialog; onPrepareDialog fills it and
     * onSaveInstanceState reads its scroll position.
     */
    private View trackInfoView;
    /**
     * Vertical scroll of the info dialog's description. It is saved in onSaveInstanceState, reset
     * to 0 for each new lookup, and applied after the description is laid out.
     */
    int trackInfoScrollY;
    /**
     * The trackInfo strings are the content of dialog 2. fillTrackInfo or the metadata listener
     * fills them before showDialog(2), and all of them go through the saved state so a recreated
     * screen shows the same dialog. A null or empty value hides that section.
     */
    String trackInfoTitle;
    String trackInfoAlbum;
    String trackInfoArtist;
    String trackInfoYear;
    String trackInfoShoutcast;
    String trackInfoDescription;
    /**
     * Track whose info is being looked up, or null. It is saved as a parcelable, and a non-null
     * value after recreation counts as a lookup in progress when onCreate picks the playlist cache
     * age.
     */
    AudioItem pendingTrack;
    /**
     * Running info lookup. The progress dialog's cancel listener and onDestroy cancel it, and each
     * finished path sets it back to null.
     */
    TrackInfoTask currentTask;
    /**
     * Uri of the last live stream whose status lookup returned nothing. isNotLastBadUrl compares
     * against it, so that stream is shown at once without a new query. Volatile makes a write from
     * another thread visible to the UI thread.
     */
    volatile String lastBadStatusUrl;
    /**
     * True when the resource arrays describe a playlist that Audio111934_PlaylistManager must
     * expand. It picks the load path in onCreate, triggers a save in onStop and an ad refresh in
     * onRestart, and survives recreation.
     */
    private boolean playlistExpandable;
    /**
     * Set in onCreate only for a fresh launch that does not come from a notification. Whichever of
     * refreshPlaylistView or onServiceConnected first finds both playlist and service ready plays
     * track 0 and clears it. autoPlayTrack takes priority over it.
     */
    private boolean startPlaybackPending;
    /**
     * Set in onRetainCustomNonConfigurationInstance and reset in onPause.
     */
    private boolean configChanging;
    protected RecyclerView playlistView;
    protected LinearLayoutManager playlistLayoutManager;
    /**
     * The refresh menu entry; null until onCreateOptionsMenu runs, or when that entry was removed.
     */
    private MenuItem refreshItem;
    /**
     * True when a spinner was asked for before refreshItem existed; onCreateOptionsMenu then
     * starts it. Saved under StartProgressWhenActionReady.
     */
    private boolean refreshSpinning;
    /**
     * Keeps the refresh entry in the options menu; it is set only for expandable playlists.
     */
    private boolean needRefresh;
    /**
     * True while dialog 2 is meant to be visible. Its OK and cancel handlers clear it, and it goes
     * through the saved state.
     */
    boolean showingTrackInfo;
    /**
     * The screen's playlist. It may be replaced by the service's copy on connect or by the
     * manager's copy on load, so nothing should hold on to an older reference.
     */
    private Playlist playlist;
    private AudioCacheManager cacheManager;
    /**
     * These views are found lazily on first use. onStop drops titleView and seekBar. playTrack
     * drops titleView, which makes updateServiceUi take the service's now-playing text again.
     */
    private SeekBar seekBar;
    private TextView currentTimeView;
    private TextView totalTimeView;
    private TextView titleView;
    private ImageButton playButton;
    private ImageButton pauseButton;
    /**
     * -1 until onCreate replaces it with AppUtils.getAppKey; passed to AppUtils.getAppName for the
     * fallback share text.
     */
    int appColor = -1;
    /**
     * Ringtone request held across the rationale dialog, the permission prompt and the system
     * settings screen. The type is 1 for ringtone, 2 for notification and 3 for alarm, with -1 for
     * none. The type also serves as the permission request code.
     */
    private int pendingType = -1;
    private int pendingIndex = -1;
    /**
     * Read from PodcastPreferences on each onStart.
     */
    private PlayMode playbackType = PlayMode.STREAM;
    /**
     * Reused so that a new message replaces the one on screen instead of queueing behind it.
     */
    private Toast toast = null;
    /**
     * Start values until applyToolbarTheme sets accent and tint from the theme or a swatch.
     */
    private int accentColor = -536870913;
    private int tintColor = -536870913;
    /**
     * serviceBinding marks a bindService call whose callback has not arrived yet. onStart binds
     * only when both flags are false. onStop unbinds when either is true and then clears both, so
     * each bind is matched by one unbind.
     */
    private boolean serviceBound = false;
    private boolean serviceBinding = false;
    /**
     * Gates for the context menu entries and the share option; all of them are true here.
     */
    private boolean ringtoneMenuEnabled = true;
    private boolean notificationMenuEnabled = true;
    private boolean alarmMenuEnabled = true;
    private boolean shareMenuEnabled = true;
    private boolean shareOptionEnabled = true;
    /**
     * Flipped on each blink tick; the next tick shows the time label when it is true and hides it
     * when it is false.
     */
    private boolean blinkState = false;
    /**
     * Created with the activity on its thread, so runnables posted to it touch dialogs on that
     * thread even when a lookup callback arrives from another thread.
     */
    private final Handler handler = new Handler();
    /**
     * Display rotation read in onCreate.
     */
    private int rotation = -1;
    /**
     * Track index from the AutoPlayTrack extra, with -1 for none; consumed once, by
     * refreshPlaylistView or by onServiceConnected.
     */
    private int autoPlayTrack = -1;
    private ServiceConnection playerConnection = new ServiceConnection() {
        // Takes the service from the binder's referent; the null checks below allow it to be null.
        // If the service already holds a non-empty copy of this same playlist, the screen adopts
        // that copy. If it holds nothing, it gets the screen's playlist. A different non-empty
        // playlist is left alone. Any pending auto-play then runs, with autoPlayTrack ahead of
        // startPlaybackPending.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            audioService = (AudioService) ((WeakBinder) binder).referent.get();
            serviceBound = true;
            updateServiceUi();
            // A paused track from this playlist brings back the blinking time label on a newly
            // connected screen.
            if (audioService != null && isServiceTrackActive()
                    && audioService.getState() == AudioService.PlaybackState.Paused) {
                startBlinking();
            }
            if (playlist != null && audioService != null) {
                Playlist servicePlaylist = audioService.getPlaylist();
                if (servicePlaylist != null && servicePlaylist.size() != 0) {
                    if (playlist.isSamePlaylist(servicePlaylist)) {
                        // From here on the screen and the service share one playlist object.
                        playlist = servicePlaylist;
                        audioService.errorCount = 0;
                        audioService.setPlayWhenReady(false);
                        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
                        if (adapter != null) {
                            adapter.setPlaylist(servicePlaylist);
                        }
                    }
                } else {
                    audioService.setPlaylist(playlist);
                    audioService.errorCount = 0;
                    audioService.setPlayWhenReady(false);
                }
                // autoPlayTrack wins over startPlaybackPending. Both flags are cleared, so a later
                // refreshPlaylistView does not play again.
                if (autoPlayTrack >= 0) {
                    playTrack(autoPlayTrack);
                    autoPlayTrack = -1;
                    startPlaybackPending = false;
                } else if (startPlaybackPending) {
                    playTrack(0);
                    startPlaybackPending = false;
                }
            }
            // Runs even without a playlist, because getShuffleMode and getRepeatMode fall back to
            // preferences and the service.
            updateModeIndicators();
        }

        // Only the flag is cleared; audioService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            serviceBound = false;
        }
    };
    private ServiceConnection cacheConnection = new ServiceConnection() {
        // Sets cacheBound and then calls switchTo and ensureLoaded with two data file names, in
        // that order, on the service object taken from the binder.
        @Override
        public final void onServiceConnected(ComponentName name, IBinder binder) {
            cacheService = (AudioCacheService) ((WeakBinder) binder).referent.get();
            cacheBound = true;
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Audio111934_cache.dat");
        }

        // cacheManager is cleared, while cacheService keeps its last value.
        @Override
        public final void onServiceDisconnected(ComponentName name) {
            cacheBound = false;
            cacheManager = null;
        }
    };
    /**
     * Each tick flips the time label. Starting from blinkState false, the first tick hides it and
     * the second shows it again. BlinkController decides when ticks happen, and stopBlinking
     * restores visibility.
     */
    private BlinkController blinkTask = new BlinkController(new Runnable() {
        @Override
        public final void run() {
            if (currentTimeView != null) {
                if (blinkState) {
                    currentTimeView.setVisibility(View.VISIBLE);
                } else {
                    currentTimeView.setVisibility(View.INVISIBLE);
                }
                blinkState = !blinkState;
            }
        }
    });
    /**
     * Refreshes the seek bar and current time, then schedules itself again after 1000 ms only
     * while the service reports playing. The loop therefore ends by itself once playback stops or
     * pauses.
     */
    private Runnable progressUpdater = new Runnable() {
        @Override
        public final void run() {
            if (audioService != null) {
                if (seekBar != null) {
                    int position = audioService.getPosition();
                    if (position != -1) {
                        seekBar.setProgress(position);
                        setCurrentTime(FormatUtils.formatDurationMillis(position));
                    } else {
                        // A -1 position goes to the bar unchanged, where ProgressBar clamps it to
                        // the bottom of its range, and the label shows 0:00.
                        seekBar.setProgress(position);
                        setCurrentTime("0:00");
                    }
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                }
            }
        }
    };

    /**
     * Builds the share text for one track. With a title, the album, artist and year are appended
     * in parentheses, separated by commas, and empty ones are skipped: title Song, no album,
     * artist Band, year 1999 gives Song (Band, 1999). A shareable link adds a space and the uri.
     * Without a title only the uri is used, and with neither the inner text stays empty. The
     * result is always wrapped in the listening_to string.
     */
    private String buildTrackText(AudioItem audioItem) {
        String nowPlaying = "";
        if (audioItem != null) {
            String trackTitle = audioItem.title;
            if (trackTitle != null && trackTitle.length() > 0) {
                String albumTitle = audioItem.album;
                String trackArtist = audioItem.artist;
                String trackYear = audioItem.year;
                boolean hasAlbum = albumTitle != null && albumTitle.length() > 0;
                boolean hasArtist = trackArtist != null && trackArtist.length() > 0;
                boolean hasYear = trackYear != null && trackYear.length() > 0;
                if(hasAlbum || hasArtist || hasYear) {
                    nowPlaying = trackTitle + " (";
                    if (hasAlbum) {
                        nowPlaying += albumTitle;
                        if (hasArtist) {
                            nowPlaying += ", " + trackArtist;
                        }
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasArtist) {
                        nowPlaying += trackArtist;
                        if (hasYear) {
                            nowPlaying += ", " + trackYear;
                        }
                    } else if (hasYear) {
                        nowPlaying += trackYear;
                    }
                    nowPlaying += ")";
                } else {
                    nowPlaying = trackTitle;
                }
                // The link goes after the parenthesis, so Song (Band) with uri u becomes Song
                // (Band) u.
                if (audioItem.isShareableLink()) {
                    if (nowPlaying.length() > 0) {
                        nowPlaying += " ";
                    }
                    nowPlaying += audioItem.uri;
                }
            } else {
                trackTitle = audioItem.uri;
                if (trackTitle != null && trackTitle.length() > 0) {
                    nowPlaying = audioItem.uri;
                }
            }
        }

        String shareText = getString(com.mivorio.dev596215.app562397.R.string.listening_to, nowPlaying);
        return shareText;
    }

    /**
     * Continues a ringtone request once system settings may be written. Without storage permission
     * it stores the request and either shows a rationale dialog or asks straight away. The type is
     * the request code, so onRequestPermissionsResult can finish the request. With permission,
     * type 1, 2 or 3 maps to RINGTONE, NOTIFICATION or ALARM, and the pending request is cleared.
     */
    private void setRingtoneWithPermission(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        if (ContextCompat.checkSelfPermission(this, "android.permission.WRITE_EXTERNAL_STORAGE") != PackageManager.PERMISSION_GRANTED) {
            // The rationale dialog comes first only when the platform says an explanation should
            // be shown; its positive button then makes the same request as the direct path.
            if (ActivityCompat.shouldShowRequestPermissionRationale(this, "android.permission.WRITE_EXTERNAL_STORAGE")) {
                showPermissionDialog(getString(com.mivorio.dev596215.app562397.R.string.file_save_permission_request),
                        new DialogInterface.OnClickListener() {
                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // Any other button drops the pending request.
                        switch (which) {
                            case DialogInterface.BUTTON_POSITIVE:
                                // pendingType was set from type at the top, so this request code
                                // matches the direct path.
                                ActivityCompat.requestPermissions(Audio111934.this,
                                        new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, pendingType);
                                return;
                            case DialogInterface.BUTTON_NEGATIVE:
                            default:
                                pendingType = -1;
                                pendingIndex = -1;
                                return;
                        }
                    }
                }, new DialogInterface.OnCancelListener() {
                    // Back or a tap outside the dialog also drops the request.
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        pendingType = -1;
                        pendingIndex = -1;
                    }
                });
                return;
            }
            // Without a rationale the prompt appears at once, and its result arrives in
            // onRequestPermissionsResult.
            ActivityCompat.requestPermissions(this, new String[]{"android.permission.WRITE_EXTERNAL_STORAGE"}, type);
            return;
        }
        // For example, type 2 from the context menu's notification entry becomes
        // TYPE_NOTIFICATION.
        switch (type) {
            case 1:
                setRingtoneFor(index, RingtoneManager.TYPE_RINGTONE);
                break;
            case 2:
                setRingtoneFor(index, RingtoneManager.TYPE_NOTIFICATION);
                break;
            case 3:
                setRingtoneFor(index, RingtoneManager.TYPE_ALARM);
                break;
            default:
                break;
        }
        // Cleared even for an unknown type, so no later result reuses a stale index.
        pendingType = -1;
        pendingIndex = -1;
    }

    // Fills the track info fields for a stream, using its server status when available.
    private void fillTrackInfo(AudioItem audioItem, MediaInfo info) {
        String shoutcastText;
        // Only an object other than the shared MediaInfo.empty() instance counts as status info,
        // because the comparison is by reference. The song title goes under the track title after
        // a blank line: Radio, a blank line, then Tune. The status text lists online or offline,
        // listener counts, peak, maximum and bitrate, one per line.
        if (info != null && info != MediaInfo.empty()) {
            String lineSeparator = System.getProperty("line.separator");
            trackInfoTitle = info.getSongTitle().length() > 0
                    ? audioItem.title + lineSeparator + lineSeparator + info.getSongTitle() : audioItem.title;
            shoutcastText = new StringBuilder()
                    .append(getString(info.status != 0 ? com.mivorio.dev596215.app562397.R.string.metadata_status_online
                    : com.mivorio.dev596215.app562397.R.string.metadata_status_offline)).append(lineSeparator)
                    .append(getString(com.mivorio.dev596215.app562397.R.string.metadata_current_listeners,
                    Integer.valueOf(info.currentListeners), Integer.valueOf(info.uniqueListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev596215.app562397.R.string.metadata_peak_listeners,
                    Integer.valueOf(info.peakListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev596215.app562397.R.string.metadata_max_listeners,
                    Integer.valueOf(info.maxListeners))).append(lineSeparator)
                    .append(getString(com.mivorio.dev596215.app562397.R.string.metadata_bitrate,
                    Integer.valueOf(info.bitrate))).toString();
        } else {
            trackInfoTitle = audioItem.title;
            shoutcastText = "";
        }
        trackInfoShoutcast = shoutcastText;
        // Artist, album and year are set empty, so onPrepareDialog hides those sections for
        // streams.
        trackInfoArtist = "";
        trackInfoAlbum = "";
        trackInfoYear = "";
        trackInfoDescription = audioItem.description;
    }

    /**
     * Shows dialog 2 for a finished lookup, from any thread. The task and pending track are
     * cleared at once. The rest is posted to the handler, so on the activity's thread the progress
     * dialog is removed, the fields filled, the scroll reset and dialog 2 shown. The analytics
     * label depends on whether the uri matches lastBadStatusUrl.
     */
    void showTrackInfo(final AudioItem audioItem, final MediaInfo info) {
        currentTask = null;
        pendingTrack = null;
        if (handler != null) {
            handler.post(new Runnable() {
                @Override
                public final void run() {
                    // Drops the managed progress dialog before the info dialog appears.
                    removeDialog(3);
                    fillTrackInfo(audioItem, info);
                    trackInfoScrollY = 0;
                    showingTrackInfo = true;
                    showDialog(2);
                    Analytics.trackDetail("Audio", "Show Track Info", isNotLastBadUrl(audioItem.uri) ? "Valid 7.html" : "Invalid 7.html");
                }
            });
        }
    }

    /**
     * Shows the shuffle state on its button. SEQUENTIAL sets the plain icon with the tint color.
     * SHUFFLE keeps the current icon and uses the accent color. Any other value resets the icon
     * with the tint color.
     */
    private void updateShuffleIndicator(Playlist.PlayOrder order) {
        ImageButton button = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.indicator_shuffle);
        if (button != null) {
            int color;
            switch (order) {
                case SEQUENTIAL:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev596215.app562397.R.drawable.ic_shuffle_black_24dp));
                    color = tintColor;
                    break;
                case SHUFFLE:
                    color = accentColor;
                    break;
                default:
                    button.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev596215.app562397.R.drawable.ic_shuffle_black_24dp));
                    button.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            button.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a play order to the screen's playlist, shuffling it for SHUFFLE, and then to the
     * service's playlist. The service's list is shuffled only when there is no screen playlist or
     * containsSameTracks reports no match. The order is stored as its enum name under
     * PLAYLIST_MODE, which getShuffleMode reads back with valueOf. Menu callers pass null to skip
     * the toast.
     */
    private void setShuffleMode(Playlist.PlayOrder order, String message) {
        if (playlist != null) {
            playlist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE) {
                playlist.shuffle();
            }
        }
        Playlist servicePlaylist;
        if (audioService != null) {
            servicePlaylist = audioService.getPlaylist();
        } else {
            servicePlaylist = null;
        }
        if (servicePlaylist != null) {
            servicePlaylist.playOrder = order;
            if (order == Playlist.PlayOrder.SHUFFLE && (playlist != null ? !servicePlaylist.containsSameTracks(playlist) : true)) {
                servicePlaylist.shuffle();
            }
        }
        updateShuffleIndicator(order);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("PLAYLIST_MODE", order.name());
                // commit writes synchronously, so the stored value is in place before the next
                // getShuffleMode.
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Shows the repeat state. OFF uses the repeat icon with the tint, ONE_TRACK the repeat-one
     * icon with the accent, ALL_TRACKS the repeat icon with the accent, and any other value the
     * repeat icon with the tint. The filter set after the switch replaces the theme color set in
     * the ALL_TRACKS branch.
     */
    private void updateRepeatIndicator(Playlist.RepeatMode mode) {
        ImageView view = (ImageView) findViewById(com.mivorio.dev596215.app562397.R.id.indicator_repeat);
        if (view != null) {
            int color;
            switch (mode) {
                case OFF:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev596215.app562397.R.drawable.ic_repeat_black_24dp));
                    color = tintColor;
                    break;
                case ONE_TRACK:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev596215.app562397.R.drawable.ic_repeat_one_black_24dp));
                    color = accentColor;
                    break;
                case ALL_TRACKS:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev596215.app562397.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(ThemeUtils.getThemeColor(this, com.mivorio.dev596215.app562397.R.attr.colorPrimary));
                    color = accentColor;
                    break;
                default:
                    view.setImageDrawable(getResources()
                            .getDrawable(com.mivorio.dev596215.app562397.R.drawable.ic_repeat_black_24dp));
                    view.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
                    return;
            }
            view.setColorFilter(color, PorterDuff.Mode.SRC_IN);
        }
    }

    /**
     * Applies a repeat mode to the service first, then to the screen's playlist, the indicator,
     * and preferences under REPEAT_MODE, which getRepeatMode reads back by enum name.
     */
    private void setRepeatMode(Playlist.RepeatMode mode, String message) {
        if (audioService != null) {
            audioService.setRepeatMode(mode);
        }
        if (playlist != null) {
            playlist.repeatMode = mode;
        }
        updateRepeatIndicator(mode);
        SharedPreferences preferences = getAudioPreferences();
        if (preferences != null) {
            SharedPreferences.Editor editor = preferences.edit();
            if (editor != null) {
                editor.putString("REPEAT_MODE", mode.name());
                editor.commit();
            }
        }
        if (message != null && message.length() > 0) {
            showToast(message);
        }
    }

    /**
     * Both buttons share one listener, which tells them apart by the which argument. The cancel
     * listener covers back and taps outside the dialog, which press no button.
     */
    private void showPermissionDialog(String message, DialogInterface.OnClickListener listener,
            DialogInterface.OnCancelListener cancelListener) {
        new AlertDialog.Builder(this).setMessage(message).setPositiveButton(android.R.string.ok, listener).setNegativeButton(android.R.string.cancel, listener).setOnCancelListener(cancelListener).create().show();
    }

    /**
     * The pause button shows only when playing is true and the service holds this screen's
     * playlist; in every other case the play button shows. For example, audio playing from another
     * screen's playlist leaves play visible here.
     */
    private void updatePlayPauseButtons(boolean playing) {
        boolean showPause = playing && isServiceTrackActive();
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.play);
        }
        if (playButton != null) {
            if (showPause) {
                playButton.setVisibility(View.GONE);
            } else {
                playButton.setVisibility(View.VISIBLE);
            }
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.pause);
        }
        if (pauseButton != null) {
            if (showPause) {
                pauseButton.setVisibility(View.VISIBLE);
                return;
            }
            pauseButton.setVisibility(View.GONE);
        }
    }

    /**
     * Returns false for a null uri, so a stream without a uri is handled like one whose status
     * lookup failed.
     */
    private boolean isNotLastBadUrl(String url) {
        return url != null && !url.equals(lastBadStatusUrl);
    }

    /**
     * Asks for access to write system settings and holds the request meanwhile. The positive
     * button opens the system screen for this package with request code 50, which onActivityResult
     * resumes. The negative button, any other button, or cancelling drops the request.
     */
    private void requestWriteSettings(int type, int index) {
        pendingType = type;
        pendingIndex = index;
        showPermissionDialog(getString(com.mivorio.dev596215.app562397.R.string.write_settings_permission_request),
                new DialogInterface.OnClickListener() {
            @Override
            public final void onClick(DialogInterface dialog, int which) {
                switch (which) {
                    case DialogInterface.BUTTON_POSITIVE: {
                        Intent intent = new Intent("android.settings.action.MANAGE_WRITE_SETTINGS");
                        intent.setData(Uri.parse("package:com.mivorio.dev596215.app562397"));
                        startActivityForResult(intent, 50);
                        return;
                    }
                    case DialogInterface.BUTTON_NEGATIVE:
                    default:
                        pendingType = -1;
                        pendingIndex = -1;
                        return;
                }
            }
        }, new DialogInterface.OnCancelListener() {
            @Override
            public final void onCancel(DialogInterface dialog) {
                pendingType = -1;
                pendingIndex = -1;
            }
        });
    }

    // Hands the given playlist to the service, keeping the service's current track selected in it.
    private void syncServicePlaylist(Playlist newPlaylist) {
        if (audioService != null && newPlaylist != null) {
            Playlist servicePlaylist = audioService.getPlaylist();
            if (servicePlaylist != null) {
                Playlist.isDebugEnabled();
                // If the service's list is not the screen's current playlist, it must be the same
                // playlist for the handover to go on; otherwise the method returns and the service
                // keeps its own list. The service's index is kept when that slot still holds the
                // service's current item. If not, the item is found again in the new list, first
                // by item and then by uri. For example, if index 3 now holds another track and the
                // item sits at 5, index 5 is selected.
                if (!servicePlaylist.isIdenticalTo(playlist)) {
                    if (!servicePlaylist.isSamePlaylist(newPlaylist)) {
                        return;
                    }
                    int index = servicePlaylist.getCurrentIndex();
                    if (index == -1 || !AudioItem.areSame(servicePlaylist.getItem(index), audioService.getCurrentItem())) {
                        AudioItem currentItem = audioService.getCurrentItem();
                        if (currentItem != null) {
                            index = newPlaylist.indexOf(currentItem);
                            if (index == -1) {
                                index = newPlaylist.indexOf(currentItem.uri);
                            }
                        } else {
                            index = -1;
                        }
                    }
                    // An index of -1 or one out of range leaves the new list's own current index.
                    if (newPlaylist.isValidIndex(index)) {
                        newPlaylist.setCurrentIndex(index);
                    }
                }
                // The service's playback state is copied over before the handover; without a
                // service playlist the new list is set as it is.
                newPlaylist.playbackState = audioService.getState();
            }
            audioService.setPlaylist(newPlaylist);
            audioService.errorCount = 0;
        }
    }

    /**
     * Null or empty messages are ignored. One Toast is created with empty text and reused, and
     * setText plus show replace its message.
     */
    private void showToast(String message) {
        if (message != null && message.length() > 0) {
            if (toast == null) {
                toast = Toast.makeText(this, "", Toast.LENGTH_SHORT);
            }
            if (toast != null) {
                toast.setText(message);
                toast.show();
            }
        }
    }

    /**
     * Sets the accent and tint colors for the player controls. A color of -1 takes the toolbar
     * theme's primary text color as the accent when that theme resolves, and otherwise keeps the
     * current accent. Any other color becomes the accent. The tint is the theme's secondary text
     * color derived from the accent, or the accent itself when there is no theme. Play, pause,
     * prev, next, the title and both time labels get the accent. Shuffle and repeat get the tint
     * until their indicators are next updated.
     */
    private void applyToolbarTheme(int color) {
        if (color == -1) {
            int themeId = ThemeUtils.resolveThemeId(this, com.mivorio.dev596215.app562397.R.attr.toolbar_theme);
            if (themeId != 0) {
                color = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, themeId));
                accentColor = color;
            }
        } else {
            accentColor = color;
        }
        tintColor = accentColor;
        int themeId = ThemeUtils.resolveThemeId(this, com.mivorio.dev596215.app562397.R.attr.toolbar_theme);
        if (themeId != 0) {
            tintColor = ThemeUtils.getSecondaryTextColor(ThemeUtils.createThemedContext(this, themeId), accentColor);
        }
        ImageView play = (ImageView) findViewById(com.mivorio.dev596215.app562397.R.id.play);
        if (play != null) {
            play.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView pause = (ImageView) findViewById(com.mivorio.dev596215.app562397.R.id.pause);
        if (pause != null) {
            pause.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        TextView trackTitle = (TextView) findViewById(com.mivorio.dev596215.app562397.R.id.track_title);
        if (trackTitle != null) {
            trackTitle.setTextColor(accentColor);
        }
        TextView timeCurrent = (TextView) findViewById(com.mivorio.dev596215.app562397.R.id.time_current);
        if (timeCurrent != null) {
            timeCurrent.setTextColor(accentColor);
        }
        ImageView prev = (ImageView) findViewById(com.mivorio.dev596215.app562397.R.id.prev);
        if (prev != null) {
            prev.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView next = (ImageView) findViewById(com.mivorio.dev596215.app562397.R.id.next);
        if (next != null) {
            next.setColorFilter(accentColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView shuffle = (ImageView) findViewById(com.mivorio.dev596215.app562397.R.id.indicator_shuffle);
        if (shuffle != null) {
            shuffle.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        ImageView repeat = (ImageView) findViewById(com.mivorio.dev596215.app562397.R.id.indicator_repeat);
        if (repeat != null) {
            repeat.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
        }
        TextView timeTotal = (TextView) findViewById(com.mivorio.dev596215.app562397.R.id.time_total);
        if (timeTotal != null) {
            timeTotal.setTextColor(accentColor);
        }
    }

    /**
     * Sends one track to SetRingtoneService after checks in this order: external storage mounted,
     * a playlist, a valid index with an item, not a live stream, and telephony when the type is
     * the phone ringtone. Each failed check shows a long toast and stops. The service gets the
     * item, the playlist folder and the RingtoneManager type, and reports back through the
     * broadcasts that SetRingtoneReceiver is registered for.
     */
    private void setRingtoneFor(int position, int type) {
        // mounted is the value of Environment.MEDIA_MOUNTED, the state in which external storage
        // can be read and written.
        if ("mounted".equals(Environment.getExternalStorageState())) {
            if (playlist != null) {
                AudioItem audioItem;
                if (playlist.isValidIndex(position)) {
                    audioItem = playlist.getItem(position);
                } else {
                    audioItem = null;
                }
                if (audioItem != null) {
                    if (audioItem.type.isLiveStream()) {
                        Toast.makeText(this,
                                getString(com.mivorio.dev596215.app562397.R.string.unable_to_set_live_stream, getRingtoneTypeName(type)), Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    // The phone ringtone is refused on devices without telephony.
                    if (!hasTelephony() && type == RingtoneManager.TYPE_RINGTONE) {
                        Toast.makeText(this, com.mivorio.dev596215.app562397.R.string.unable_to_set_ringtone_on_wifi, Toast.LENGTH_LONG)
                                .show();
                        return;
                    }
                    Intent intent = new Intent(this, SetRingtoneService.class);
                    intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_ITEM", audioItem);
                    intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.AUDIO_FOLDER", playlist.folder);
                    intent.putExtra("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_TYPE", type);
                    startService(intent);
                    return;
                }
                Toast.makeText(this, com.mivorio.dev596215.app562397.R.string.error_could_not_get_selected_item, Toast.LENGTH_LONG)
                        .show();
                return;
            }
            Toast.makeText(this, com.mivorio.dev596215.app562397.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            return;
        }
        Toast.makeText(this,
                getString(com.mivorio.dev596215.app562397.R.string.unable_to_set_no_external_storage, getRingtoneTypeName(type)), Toast.LENGTH_LONG).show();
    }

    private void setTotalTime(String time) {
        if (totalTimeView == null) {
            totalTimeView = (TextView) findViewById(com.mivorio.dev596215.app562397.R.id.time_total);
        }
        if (totalTimeView != null) {
            totalTimeView.setText(time);
        }
    }

    /**
     * Starts playback of one row. The screen's index moves even if playback cannot start. The rest
     * needs an adapter item at that position and a service. The playlist is handed over and a play
     * intent with the index is sent to the service. Dropping titleView makes the next
     * updateServiceUi take the service's now-playing text. When unbound, it binds with the same
     * intent and leaves the UI refresh to onServiceConnected.
     */
    private void playTrack(int position) {
        if (playlist != null) {
            playlist.setCurrentIndex(position);
        }
        // playlistView is used without a null check, so this needs onCreate to have run.
        PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
        if ((adapter != null ? (AudioItem) adapter.getItem(position) : null) != null && audioService != null) {
            audioService.setPlaylist(playlist);
            audioService.errorCount = 0;
            audioService.setPlayWhenReady(false);
            Intent intent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
            intent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", position);
            startService(intent);
            titleView = null;
            if (!serviceBound) {
                serviceBinding = true;
                bindService(intent, playerConnection, Context.BIND_AUTO_CREATE);
                return;
            }
            updateServiceUi();
        }
    }

    private void setCurrentTime(String time) {
        if (currentTimeView == null) {
            currentTimeView = (TextView) findViewById(com.mivorio.dev596215.app562397.R.id.time_current);
        }
        if (currentTimeView != null) {
            currentTimeView.setText(time);
        }
    }

    /**
     * Returns audio_event.
     */
    private static String getEventName() {
        return "Audio".toLowerCase() + "_event";
    }

    /**
     * Accepts only the three RingtoneManager types; anything else throws IllegalArgumentException.
     */
    private String getRingtoneTypeName(int type) {
        int nameId;
        // Alarm is tested first; the switch then covers the other two types.
        if (type != RingtoneManager.TYPE_ALARM) {
            switch (type) {
                case RingtoneManager.TYPE_RINGTONE:
                    nameId = com.mivorio.dev596215.app562397.R.string.ringtone;
                    break;
                case RingtoneManager.TYPE_NOTIFICATION:
                    nameId = com.mivorio.dev596215.app562397.R.string.notification_sound;
                    break;
                default:
                    throw new IllegalArgumentException("Invalid type: " + type);
            }
        } else {
            nameId = com.mivorio.dev596215.app562397.R.string.alarm_sound;
        }
        return getString(nameId);
    }

    /**
     * statusText is written before the view lookup, so a title set while the view is missing is
     * still saved and restored.
     */
    private void setTrackTitle(String title) {
        statusText = title;
        if (titleView == null) {
            titleView = (TextView) findViewById(com.mivorio.dev596215.app562397.R.id.track_title);
        }
        if (titleView != null) {
            titleView.setText(title);
        }
    }

    /**
     * Asks the manager to rebuild the playlist from the resource arrays. A template with the id,
     * the stored order and repeat mode, and the owner class is registered as the manager's current
     * playlist. The EXPAND intent then carries the four array ids and the JSON file name, with
     * saving after expansion. The spinner starts here, and PlaylistManagerReceiver's EXPANDED
     * branch or its ERROR_EXPANDING case stops it.
     */
    private void loadPlaylist() {
        Intent intent = new Intent("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.action.EXPAND", null,
                getApplicationContext(), Audio111934_PlaylistManager.class);
        Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
        playlistBuilder.id = "Audio111934/playlist_562397_596215_111934";
        playlistBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
        playlistBuilder.playOrder = getShuffleMode();
        playlistBuilder.repeatMode = getRepeatMode();
        playlistBuilder.ownerClassName = getClass().getName();
        Audio111934_PlaylistManager.setCurrentPlaylist(playlistBuilder.build());
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID",
                com.mivorio.dev596215.app562397.R.array.Audio111934_track_files);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID",
                com.mivorio.dev596215.app562397.R.array.Audio111934_track_titles);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID",
                com.mivorio.dev596215.app562397.R.array.Audio111934_track_descriptions);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID",
                com.mivorio.dev596215.app562397.R.array.Audio111934_track_types);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Audio111934_playlist.json");
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING", true);
        startService(intent);
        startRefreshAnimation();
    }

    /**
     * Shows the screen's playlist, creating the adapter once and swapping its playlist afterwards,
     * then scrolls to the stored first row. Pending auto-play runs only when the service is
     * stopped, or paused on another playlist. Java binds && before ||, so a service paused on this
     * same playlist is left alone. autoPlayTrack is always consumed here; with only
     * startPlaybackPending, track 0 plays under the same rule. Without a service, both flags stay
     * for onServiceConnected.
     */
    private void refreshPlaylistView() {
        if (playlistView == null) {
            return;
        }
        if (playlistView.getAdapter() == null) {
            playlistView.setAdapter(new PlaylistAdapter(this, this, this, playlist,
                    com.mivorio.dev596215.app562397.R.layout.audio_list_row_audio111934));
        } else {
            PlaylistAdapter adapter = (PlaylistAdapter) playlistView.getAdapter();
            if (adapter != null) {
                adapter.setPlaylist(playlist);
            }
        }
        SharedPreferences preferences = getPreferences(MODE_PRIVATE);
        if (preferences != null) {
            // listIndex is the first fully visible row stored by savePlaybackState, with row 0 as
            // the default.
            int listIndex = preferences.getInt("listIndex", 0);
            if (playlistLayoutManager != null) {
                playlistLayoutManager.scrollToPosition(listIndex);
            }
        }
        if (playlist != null && audioService != null) {
            if (autoPlayTrack >= 0) {
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(autoPlayTrack);
                }
                autoPlayTrack = -1;
            } else {
                if (!startPlaybackPending) {
                    return;
                }
                boolean samePlaylist = playlist.isSamePlaylist(audioService.getPlaylist());
                if (audioService.isStopped() || audioService.isPaused() && !samePlaylist) {
                    playTrack(0);
                }
            }
            startPlaybackPending = false;
        }
    }

    /**
     * Shuffle and repeat settings use this named file, while list position and player state use
     * the activity's own getPreferences file.
     */
    private SharedPreferences getAudioPreferences() {
        return getSharedPreferences("com.mivorio.dev596215.app562397.AudioActivity", MODE_PRIVATE);
    }

    /**
     * Reads the stored repeat mode, OFF when nothing is stored. valueOf throws
     * IllegalArgumentException for a stored name that is not a RepeatMode constant. The fallback
     * chain to the playlist, the service and then OFF runs only if preferences come back null.
     */
    private Playlist.RepeatMode getRepeatMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.RepeatMode mode;
        if (preferences != null) {
            mode = Playlist.RepeatMode.valueOf(preferences.getString("REPEAT_MODE", Playlist.RepeatMode.OFF.name()));
        } else {
            mode = null;
        }
        if (mode == null) {
            if (playlist != null) {
                return playlist.repeatMode;
            }
            if (audioService != null) {
                return audioService.getRepeatMode();
            }
            mode = Playlist.RepeatMode.OFF;
        }
        return mode;
    }

    /**
     * Same scheme as getRepeatMode, for the play order under PLAYLIST_MODE, with SEQUENTIAL as the
     * default.
     */
    private Playlist.PlayOrder getShuffleMode() {
        SharedPreferences preferences = getAudioPreferences();
        Playlist.PlayOrder order;
        if (preferences != null) {
            order = Playlist.PlayOrder.valueOf(preferences.getString("PLAYLIST_MODE", Playlist.PlayOrder.SEQUENTIAL.name()));
        } else {
            order = null;
        }
        if (order == null) {
            if (playlist != null) {
                return playlist.playOrder;
            }
            if (audioService != null) {
                return audioService.getPlayOrder();
            }
            order = Playlist.PlayOrder.SEQUENTIAL;
        }
        return order;
    }

    /**
     * Stores the first fully visible row, or 0 when none is fully visible, plus the playlist's
     * playback state name and current index. It runs on every onPause and before a refresh.
     */
    private void savePlaybackState() {
        if (playlistLayoutManager != null) {
            int firstVisible = playlistLayoutManager.findFirstCompletelyVisibleItemPosition();
            if (firstVisible == -1) {
                firstVisible = 0;
            }
            SharedPreferences preferences = getPreferences(MODE_PRIVATE);
            if (preferences != null) {
                SharedPreferences.Editor editor = preferences.edit();
                if (editor != null) {
                    editor.putInt("listIndex", firstVisible);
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
     * True only when a service exists and its playlist is the same playlist as the screen's. It
     * gates UI updates, seeks, service broadcasts and prev/next routing.
     */
    private boolean isServiceTrackActive() {
        return audioService != null && playlist != null && playlist.isSamePlaylist(audioService.getPlaylist());
    }

    /**
     * Before API 23 the write settings permission is granted at install, so no runtime check is
     * made.
     */
    private boolean canWriteSettings() {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            return Settings.System.canWrite(this);
        }
        return true;
    }

    private boolean hasTelephony() {
        TelephonyManager telephonyManager = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
        // A missing TelephonyManager counts as telephony present. PHONE_TYPE_NONE means the
        // device cannot ring for calls.
        return telephonyManager == null || telephonyManager.getPhoneType() != TelephonyManager.PHONE_TYPE_NONE;
    }

    /**
     * Shows the spinner if the refresh entry exists. Otherwise it sets refreshSpinning so
     * onCreateOptionsMenu starts the spinner once the entry is made. The flag therefore stays true
     * only while the start is deferred.
     */
    private void startRefreshAnimation() {
        boolean pending;
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, com.mivorio.dev596215.app562397.R.layout.refresh_progress);
            pending = false;
        } else {
            pending = true;
        }
        refreshSpinning = pending;
    }

    /**
     * Puts the seek bar and the current time label back to zero.
     */
    private void resetSeekBar() {
        if (seekBar == null) {
            seekBar = (SeekBar) findViewById(com.mivorio.dev596215.app562397.R.id.seekbar);
        }
        if (seekBar != null) {
            seekBar.setProgress(0);
        }
        setCurrentTime("0:00");
    }

    /**
     * Removes the spinner and any deferred start request.
     */
    private void stopRefreshAnimation() {
        if (refreshItem != null) {
            MenuItemCompat.setActionView(refreshItem, (View) null);
        }
        refreshSpinning = false;
    }

    /**
     * Brings the controls in line with the service, looking up the seek bar on every call. When
     * the service holds this playlist the bar is enabled. Once the service is prepared, the bar
     * takes the duration as its maximum, the labels show position and duration, and the one-second
     * updater starts while playing. Otherwise the controls reset, the title shows no_track,
     * blinking stops and the list redraws.
     */
    private void updateServiceUi() {
        seekBar = (SeekBar) findViewById(com.mivorio.dev596215.app562397.R.id.seekbar);
        if (seekBar != null) {
            if (audioService != null && isServiceTrackActive()) {
                seekBar.setEnabled(true);
                if (audioService.isPrepared()) {
                    seekBar.setMax(audioService.getDuration());
                    // The service text replaces the title only when no title view is cached or the
                    // title is still empty or no_track, so an error message set by a broadcast
                    // stays.
                    if (titleView == null || statusText == null
                            || statusText.equals(getString(com.mivorio.dev596215.app562397.R.string.no_track))) {
                        setTrackTitle(audioService.getNowPlayingText());
                    }
                    int position = audioService.getPosition();
                    String time;
                    if (position != -1) {
                        seekBar.setProgress(position);
                        time = FormatUtils.formatDurationMillis(position);
                    } else {
                        seekBar.setProgress(0);
                        time = "0:00";
                    }
                    setCurrentTime(time);
                    int duration = audioService.getDuration();
                    // A duration of -1 shows 0:00.
                    setTotalTime(duration != -1 ? FormatUtils.formatDurationMillis(duration) : "0:00");
                    if (audioService.isPlaying()) {
                        seekBar.postDelayed(progressUpdater, 1000L);
                    }
                } else {
                    seekBar.setProgress(0);
                }
                // A new listener is set on each call. User drags seek only while the service still
                // holds this playlist, but the label follows the drag either way.
                seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public final void onProgressChanged(SeekBar bar, int progress, boolean fromUser) {
                        if (fromUser && audioService != null) {
                            if (isServiceTrackActive()) {
                                audioService.seekTo(progress);
                            }
                            setCurrentTime(FormatUtils.formatDurationMillis(progress));
                        }
                    }

                    @Override
                    public final void onStartTrackingTouch(SeekBar bar) {}

                    @Override
                    public final void onStopTrackingTouch(SeekBar bar) {}
                });
                updatePlayPauseButtons(audioService.isPlaying());
                return;
            }
            seekBar.setEnabled(false);
            seekBar.setProgress(0);
            updatePlayPauseButtons(false);
            setCurrentTime("0:00");
            setTotalTime("0:00");
            setTrackTitle(getString(com.mivorio.dev596215.app562397.R.string.no_track));
            stopBlinking();
            // playlistView must exist here, so this path relies on onCreate having run.
            RecyclerView.Adapter adapter = playlistView.getAdapter();
            if (adapter != null) {
                adapter.notifyDataSetChanged();
            }
        }
    }

    /**
     * The intent carries only the file name, so the playlist itself reaches the manager through
     * setCurrentPlaylist before the SAVE intent is sent.
     */
    private void savePlaylist() {
        Intent intent = new Intent("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.action.SAVE", null,
                this, Audio111934_PlaylistManager.class);
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Audio111934_playlist.json");
        Audio111934_PlaylistManager.setCurrentPlaylist(playlist);
        startService(intent);
    }

    private void startBlinking() {
        if (blinkTask != null) {
            blinkTask.start();
        }
    }

    /**
     * Needs a known time label. It makes the label visible again, so stopping during a hidden
     * phase does not leave it hidden.
     */
    private void stopBlinking() {
        if (blinkTask != null && currentTimeView != null) {
            blinkTask.stop();
            currentTimeView.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Redraws both indicators from the stored modes.
     */
    private void updateModeIndicators() {
        updateShuffleIndicator(getShuffleMode());
        updateRepeatIndicator(getRepeatMode());
    }

    /**
     * Ignores negative positions, plays the row and records a Play event.
     */
    @Override
    public final void onEpisodeClick(int position) {
        if (position < 0) {
            return;
        }

        playTrack(position);
        getEventName();
        getActivityTitleForAnalytics();
        Analytics.trackEvent("Audio", "Play", "Audio111934");
    }

    /**
     * Adds per-row entries whose group id names the action and whose item id carries the row;
     * onContextItemSelected reads both back. The groups are 6 info, 1 ringtone, 2 notification, 3
     * alarm and 4 share. Info appears only for a non-null item and ringtone only with telephony,
     * and an invalid index adds nothing.
     */
    @Override
    public final void onCreateEpisodeContextMenu(ContextMenu menu, int position) {
        if (playlist != null && playlist.isValidIndex(position)) {
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                menu.setHeaderTitle(audioItem.title);
                menu.add(6, position, 0, com.mivorio.dev596215.app562397.R.string.audio_context_menu_track_info);
            } else {
                menu.setHeaderTitle(com.mivorio.dev596215.app562397.R.string.audio_context_menu_title);
            }
            if (ringtoneMenuEnabled && hasTelephony()) {
                menu.add(1, position, 0, com.mivorio.dev596215.app562397.R.string.audio_context_menu_ringtone);
            }
            if (notificationMenuEnabled) {
                menu.add(2, position, 0, com.mivorio.dev596215.app562397.R.string.audio_context_menu_notification_sound);
            }
            if (alarmMenuEnabled) {
                menu.add(3, position, 0, com.mivorio.dev596215.app562397.R.string.audio_context_menu_alarm_sound);
            }
            if (shareMenuEnabled) {
                menu.add(4, position, 0, com.mivorio.dev596215.app562397.R.string.audio_context_menu_share);
            }
        }
    }

    @Override
    protected String getActivityTitleForAnalytics() {
        return getString(com.mivorio.dev596215.app562397.R.string.Audio111934_activity_title);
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
        return getResources().getStringArray(com.mivorio.dev596215.app562397.R.array.activity_000_classes);
    }

    @Override
    protected boolean isDetailActivity() {
        return false;
    }

    /**
     * Passes this activity and "material" to the shared helper.
     */
    @Override
    protected boolean isParentReachable() {
        return parentChecker.isParentReachable(this, "material");
    }

    @Override
    protected boolean isToolbarEnabled() {
        return true;
    }

    /**
     * Request 50 comes back from the system write settings screen. If access is now granted and
     * the pending request is complete, it goes on to the storage permission step. Without access
     * the request is dropped. super runs in every case.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 50) {
            if (canWriteSettings()) {
                if (pendingType != -1 && pendingIndex != -1) {
                    setRingtoneWithPermission(pendingType, pendingIndex);
                }
            } else {
                pendingType = -1;
                pendingIndex = -1;
            }
        }
        super.onActivityResult(requestCode, resultCode, data);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
    }

    /**
     * Routes the player buttons by view id. Play hands the screen's playlist to the service and
     * plays its current index, or 0 without a playlist. Prev and next go to the service when it
     * holds this playlist; otherwise they only move the screen's cursor and redraw the list.
     * Shuffle toggles between SEQUENTIAL and SHUFFLE. Repeat cycles OFF, ONE_TRACK, ALL_TRACKS and
     * back to OFF, each with a toast.
     */
    @Override
    public void onClick(View v) {
        if (v == null) {
            return;
        }

        int id = v.getId();
        if (id == com.mivorio.dev596215.app562397.R.id.play) {
            if (audioService != null) {
                audioService.setPlaylist(playlist);
                audioService.errorCount = 0;
                Intent playIntent = new Intent(audioService.getPlayAction(), null, this, audioService.getClass());
                playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", playlist != null ? playlist.getCurrentIndex() : 0);
                playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                startService(playIntent);
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Play", "Audio111934");
            }
        } else if (id == com.mivorio.dev596215.app562397.R.id.pause) {
            if (audioService != null) {
                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                startService(pauseIntent);
            }
        } else if (id == com.mivorio.dev596215.app562397.R.id.stop) {
            if (audioService != null) {
                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                startService(stopIntent);
            }
        } else if (id == com.mivorio.dev596215.app562397.R.id.prev) {
            if (isServiceTrackActive()) {
                Intent prevIntent = new Intent(audioService.getPrevAction(), null, this, audioService.getClass());
                startService(prevIntent);
            } else if (playlist != null) {
                playlist.previous();
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev596215.app562397.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev596215.app562397.R.id.next) {
            if (isServiceTrackActive()) {
                Intent nextIntent = new Intent(audioService.getNextAction(), null, this, audioService.getClass());
                startService(nextIntent);
            } else if (playlist != null) {
                playlist.next(Playlist.PlayTrigger.MANUAL);
                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else {
                Toast.makeText(this, com.mivorio.dev596215.app562397.R.string.error_no_playlist, Toast.LENGTH_LONG).show();
            }
        } else if (id == com.mivorio.dev596215.app562397.R.id.indicator_shuffle) {
            if (getShuffleMode() == Playlist.PlayOrder.SEQUENTIAL) {
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, getString(com.mivorio.dev596215.app562397.R.string.audio_shuffle_is_on));
            } else {
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, getString(com.mivorio.dev596215.app562397.R.string.audio_shuffle_is_off));
            }
        } else if (id == com.mivorio.dev596215.app562397.R.id.indicator_repeat) {
            Playlist.RepeatMode repeatMode = getRepeatMode();
            switch (repeatMode) {
                case OFF:
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, getString(com.mivorio.dev596215.app562397.R.string.repeating_current_song));
                    break;
                case ONE_TRACK:
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, getString(com.mivorio.dev596215.app562397.R.string.repeating_all_songs));
                    break;
                case ALL_TRACKS:
                    setRepeatMode(Playlist.RepeatMode.OFF, getString(com.mivorio.dev596215.app562397.R.string.repeat_is_off));
                    break;
                default:
                    break;
            }
        }
    }

    /**
     * Handles the row menu. The item id is the row, and -1 goes to super. Group 6 stores the track
     * and shows progress dialog 3, whose prepare step starts the lookup. Groups 1 to 3 check
     * settings access first, and group 4 shares. Other groups go to the inner switch. There, break
     * menuGroups ends handling without analytics, while a plain break reaches the Play event
     * below. Groups with no case go to super.
     */
    @Override
    public boolean onContextItemSelected(MenuItem item) {
        int position = item.getItemId();
        if (position == -1) {
            return super.onContextItemSelected(item);
        }

        int groupId = item.getGroupId();
        if (groupId != 6) {
            Intent shareIntent = null;
            boolean needsRefresh = false;
            menuGroups:
            switch (groupId) {
                case 1:
                    if (ringtoneMenuEnabled) {
                        // Without settings access, requestWriteSettings holds the request and
                        // onActivityResult continues it.
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(1, position);
                            return true;
                        }
                        requestWriteSettings(1, position);
                        return true;
                    }
                    // A disabled entry falls out of the switch and still returns true.
                    break;
                case 2:
                    if (notificationMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(2, position);
                            return true;
                        }
                        requestWriteSettings(2, position);
                        return true;
                    }
                    break;
                case 3:
                    if (alarmMenuEnabled) {
                        if (canWriteSettings()) {
                            setRingtoneWithPermission(3, position);
                            return true;
                        }
                        requestWriteSettings(3, position);
                        return true;
                    }
                    break;
                case 4:
                    if (shareMenuEnabled) {
                        int errorId;
                        if (playlist != null) {
                            AudioItem audioItem = playlist.getItem(position);
                            if (audioItem != null) {
                                String shareText = buildTrackText(audioItem);
                                // Empty text falls back to listening_to with the app name.
                                if (shareText.length() == 0) {
                                    shareText = getString(com.mivorio.dev596215.app562397.R.string.listening_to,
                                            AppUtils.getAppName(this, appColor));
                                }
                                shareIntent = new Intent("android.intent.action.SEND");
                                shareIntent.setType("text/plain");
                                shareIntent.putExtra("android.intent.extra.TEXT", shareText);
                            } else {
                                errorId = com.mivorio.dev596215.app562397.R.string.error_could_not_get_selected_item;
                                Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                            }
                        } else {
                            errorId = com.mivorio.dev596215.app562397.R.string.error_no_playlist;
                            Toast.makeText(this, errorId, Toast.LENGTH_LONG).show();
                        }
                        if (shareIntent != null) {
                            startActivity(shareIntent);
                            return true;
                        }
                    }
                    break;
                default:
                    switch (groupId) {
                        // Group 11 downloads the track and plays it afterwards. The play intent
                        // names AudioService, the row, the playlist id, the manager prefix, the
                        // title, and a PendingIntent that reloads the playlist JSON. The download
                        // is queued straight on the bound cache service, or sent as a DOWNLOAD
                        // intent with AUTOPLAY.
                        case 11:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    // Each PendingIntent gets its own request code from
                                    // RequestCodes.next, because the platform matches
                                    // PendingIntents that differ only in their extras as the same
                                    // one.
                                    int requestCode = RequestCodes.next();
                                    Playlist currentPlaylist = playlist;
                                    String title = audioItem.title;
                                    Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, this, AudioService.class);
                                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", position);
                                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                                    if (currentPlaylist != null) {
                                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_ID", currentPlaylist.id);
                                    }
                                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_MANAGER_PREFIX", Audio111934_PlaylistManager.getActionPrefix());
                                    if (title != null && !title.isEmpty()) {
                                        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TITLE", title);
                                    }
                                    Intent loadIntent = Audio111934_PlaylistManager.createLoadIntent(this, "Audio111934_playlist.json");
                                    playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYLIST_LOAD_INTENT", PendingIntent.getService(this, RequestCodes.next(), loadIntent, 0));
                                    PendingIntent autoplayIntent = PendingIntent.getService(this, requestCode, playIntent, 0);
                                    if (autoplayIntent != null) {
                                        if (cacheService != null) {
                                            cacheService.queueDownload(audioItem.uri, false, true, autoplayIntent);
                                            // This break leaves only the inner switch, so the Play
                                            // event below is recorded.
                                            break;
                                        }
                                        Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                        cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItem.uri);
                                        cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
                                        cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", autoplayIntent);
                                        startService(cacheIntent);
                                        break;
                                    }
                                    Toast.makeText(this, com.mivorio.dev596215.app562397.R.string.error_unable_to_start_audio_service, Toast.LENGTH_LONG).show();
                                    return true;
                                }
                            }
                            break menuGroups;
                        // Group 12 downloads without auto-play, through the bound cache service or
                        // a DOWNLOAD intent with AUTOPLAY false. Live streams and items that are
                        // not cacheable are skipped.
                        case 12:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null && audioItem.isCacheable() && !audioItem.type.isLiveStream()) {
                                    if (cacheService != null) {
                                        cacheService.startDownload(audioItem.uri, false);
                                        return true;
                                    }
                                    Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
                                    downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItem.uri);
                                    downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
                                    startService(downloadIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        // Group 13 cancels a download and needs the bound cache service; otherwise
                        // nothing happens.
                        case 13:
                            if (playlist != null && cacheService != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    cacheService.cancelDownload(audioItem.uri);
                                    return true;
                                }
                            }
                            break menuGroups;
                        // Groups 14 and 15 both play the row and then record the Play event.
                        case 14:
                        case 15:
                            playTrack(position);
                            break;
                        // Groups 16 and 17 pause or stop only when the row is the current track of
                        // the playlist the service holds.
                        case 16:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.errorCount = 0;
                                audioService.setPlayWhenReady(false);
                                Intent pauseIntent = new Intent(audioService.getPauseAction(), null, this, audioService.getClass());
                                startService(pauseIntent);
                                return true;
                            }
                            break menuGroups;
                        case 17:
                            if (audioService != null && playlist != null
                                    && playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                audioService.errorCount = 0;
                                audioService.setPlayWhenReady(false);
                                Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                                startService(stopIntent);
                                return true;
                            }
                            break menuGroups;
                        // Group 18 rewinds. The current service track seeks to 0 and its cache
                        // progress resets, while other rows only reset cache progress, and only
                        // when a cache service exists. The list redraws when anything changed.
                        case 18:
                            if (audioService != null && playlist != null) {
                                if (playlist.isSamePlaylist(audioService.getPlaylist()) && playlist.isCurrentIndex(position)) {
                                    audioService.errorCount = 0;
                                    audioService.setPlayWhenReady(false);
                                    audioService.seekTo(0);
                                    if (cacheService != null) {
                                        cacheService.setProgress(playlist.getUri(position), 0);
                                    }
                                    needsRefresh = true;
                                } else if (cacheService != null) {
                                    cacheService.setProgress(playlist.getUri(position), 0);
                                    needsRefresh = true;
                                }
                                if (needsRefresh) {
                                    RecyclerView.Adapter adapter = playlistView.getAdapter();
                                    if (adapter != null) {
                                        adapter.notifyDataSetChanged();
                                        return true;
                                    }
                                }
                            }
                            break menuGroups;
                        // Group 19 deletes the cached file, through the service when it is bound
                        // or a DELETE intent otherwise.
                        case 19:
                            if (playlist != null) {
                                AudioItem audioItem = playlist.getItem(position);
                                if (audioItem != null) {
                                    if (cacheService != null) {
                                        cacheService.deleteFile(audioItem.uri);
                                        return true;
                                    }
                                    Intent cacheIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
                                    cacheIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", audioItem.uri);
                                    startService(cacheIntent);
                                    return true;
                                }
                            }
                            break menuGroups;
                        default:
                            return super.onContextItemSelected(item);
                    }
                    // Reached only through a plain break inside the inner switch, from groups 11,
                    // 14 and 15.
                    getEventName();
                    getActivityTitleForAnalytics();
                    Analytics.trackEvent("Audio", "Play", "Audio111934");
                    return true;
            }
        } else if (playlist != null) {
            // Group 6 stores the track as pendingTrack, and showDialog(3) shows the progress
            // dialog; onPrepareDialog starts the lookup that ends in dialog 2.
            AudioItem audioItem = playlist.getItem(position);
            if (audioItem != null) {
                audioItem.type.isLiveStream();
                pendingTrack = audioItem;
                showDialog(3);
            }
        }

        return true;
    }

    /**
     * Sets up the screen. The music controls stub is inflated and the buttons are wired to
     * onClick, then saved state restores the dialog fields, the title and the refresh flags. If
     * the manager is idle, an expandable playlist is loaded from its JSON file with a maximum age
     * of 86400000 ms (24 hours), or 0 while a track info dialog is being restored. Otherwise the
     * playlist is built from the resource arrays at once. If the manager is busy, no load starts
     * here.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        localBroadcastManager = LocalBroadcastManager.getInstance(this);
        setToolbarTitle(com.mivorio.dev596215.app562397.R.string.Audio111934_activity_title);
        ViewStub view = (ViewStub) findViewById(com.mivorio.dev596215.app562397.R.id.music_controls);
        if (view != null) {
            view.setLayoutResource(com.mivorio.dev596215.app562397.R.layout.music_controls);
            // View.NO_ID leaves the id declared in the inflated layout in place.
            view.setInflatedId(View.NO_ID);
            if (view.inflate() == null) {
                view.setVisibility(View.GONE);
            }
        }
        if (playButton == null) {
            playButton = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.play);
        }
        if (playButton != null) {
            playButton.setOnClickListener(this);
        }
        if (pauseButton == null) {
            pauseButton = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.pause);
        }
        if (pauseButton != null) {
            pauseButton.setOnClickListener(this);
        }
        ImageButton prev = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.prev);
        if (prev != null) {
            prev.setOnClickListener(this);
        }
        ImageButton next = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.next);
        if (next != null) {
            next.setOnClickListener(this);
        }
        ImageButton indicatorShuffle = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.indicator_shuffle);
        if (indicatorShuffle != null) {
            indicatorShuffle.setOnClickListener(this);
        }

        ImageButton indicatorRepeat = (ImageButton) findViewById(com.mivorio.dev596215.app562397.R.id.indicator_repeat);
        if (indicatorRepeat != null) {
            indicatorRepeat.setOnClickListener(this);
        }
        playlistView = (RecyclerView) findViewById(com.mivorio.dev596215.app562397.R.id.recycler);
        playlistView.setHasFixedSize(true);
        playlistLayoutManager = new LinearLayoutManager(this);
        playlistView.setLayoutManager(playlistLayoutManager);
        // Only the -1 placeholder is replaced.
        if (appColor == -1) {
            appColor = AppUtils.getAppKey(this);
        }
        boolean gettingTrackInfo;
        if (savedInstanceState != null) {
            gettingTrackInfo = savedInstanceState.getBoolean("ShowingTrackInfo");
            showingTrackInfo = gettingTrackInfo;
            lastBadStatusUrl = savedInstanceState.getString("LastBad7Html");
            pendingTrack = savedInstanceState.getParcelable("GettingTrackInfo");
            // A saved pending track counts as a lookup in progress.
            if (pendingTrack != null) {
                gettingTrackInfo = true;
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

            refreshSpinning = savedInstanceState.getBoolean("StartProgressWhenActionReady");
            needRefresh = savedInstanceState.getBoolean("NeedRefreshAction");
            playlistExpandable = savedInstanceState.getBoolean("PlaylistIsExpandable");
        } else {
            gettingTrackInfo = false;
        }

        Intent intent = getIntent();
        boolean fromNotification = false;
        if (intent != null) {
            autoPlayTrack = intent.getIntExtra("AutoPlayTrack", -1);
            fromNotification = intent.getBooleanExtra("fromNotification", false);
        }

        // For example, a fresh launch gives true, while a launch from a notification or any
        // recreation gives false.
        startPlaybackPending = savedInstanceState == null && !fromNotification;
        if (!Audio111934_PlaylistManager.isLoading(this)) {
            playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev596215.app562397.R.array.Audio111934_track_types, com.mivorio.dev596215.app562397.R.array.Audio111934_track_files);
            if (playlistExpandable) {
                needRefresh = true;
                long maxAge = !showingTrackInfo && !gettingTrackInfo ? 86400000L : 0L;

                Intent loadIntent = new Intent("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.action.LOAD", null, this, Audio111934_PlaylistManager.class);
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", "Audio111934_playlist.json");
                loadIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS", maxAge);
                startService(loadIntent);
            } else {
                Playlist.PlaylistBuilder playlistBuilder = new Playlist.PlaylistBuilder(this);
                playlistBuilder.id = "Audio111934/playlist_562397_596215_111934";
                Playlist.PlaylistBuilder resourceBuilder = playlistBuilder.fromResources(this,
                        com.mivorio.dev596215.app562397.R.array.Audio111934_track_files,
                        com.mivorio.dev596215.app562397.R.array.Audio111934_track_titles,
                        com.mivorio.dev596215.app562397.R.array.Audio111934_track_descriptions,
                        com.mivorio.dev596215.app562397.R.array.Audio111934_track_types);
                resourceBuilder.source = Playlist.PlaylistSource.AUTOMATIC;
                resourceBuilder.playOrder = getShuffleMode();
                resourceBuilder.repeatMode = getRepeatMode();
                resourceBuilder.ownerClassName = this.getClass().getName();
                playlist = resourceBuilder.build();
                // With the playlist ready, the list appears, and pending auto-play may start if
                // the service is already bound.
                refreshPlaylistView();
            }
        } else {
            if (savedInstanceState == null) {
                playlistExpandable = Playlist.isExpandable(this, com.mivorio.dev596215.app562397.R.array.Audio111934_track_types, com.mivorio.dev596215.app562397.R.array.Audio111934_track_files);
                // On recreation, the saved needRefresh and playlistExpandable values stand.
                needRefresh = playlistExpandable;
            }

            if (Audio111934_PlaylistManager.isExpanding(this)) {
                startRefreshAnimation();
            }
        }

        // The volume keys adjust media volume on this screen.
        setVolumeControlStream(AudioManager.STREAM_MUSIC);
        findViewById(com.mivorio.dev596215.app562397.R.id.contentAdLayout);
        AdHelper.load();
        Display display = ((WindowManager) getSystemService(Context.WINDOW_SERVICE)).getDefaultDisplay();
        if (display != null) {
            rotation = display.getRotation();
        }

        // -1 selects theme colors until onToolbarSwatchReady supplies a swatch.
        applyToolbarTheme(-1);
    }

    /**
     * Builds the two managed dialogs. Dialog 2 keeps its inflated view in trackInfoView for
     * onPrepareDialog, and both OK and cancel clear showingTrackInfo so it is not restored. Dialog
     * 3 is an indeterminate progress dialog. Cancelling it cancels a running lookup and removes
     * the dialog; with no lookup running, the cancel does nothing more.
     */
    @Override
    protected Dialog onCreateDialog(int id) {
        switch (id) {
            case 2:
                trackInfoView = LayoutInflater.from(this).inflate(com.mivorio.dev596215.app562397.R.layout.audio_track_info, null);
                return new AlertDialog.Builder(this)
                        .setCancelable(true)
                        .setView(trackInfoView)
                        .setPositiveButton(android.R.string.ok, new DialogInterface.OnClickListener() {
                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                showingTrackInfo = false;
                            }
                        })
                        .setOnCancelListener(new DialogInterface.OnCancelListener() {
                            @Override
                            public final void onCancel(DialogInterface dialog) {
                                showingTrackInfo = false;
                            }
                        })
                        .create();
            case 3:
                ProgressDialog progressDialog = new ProgressDialog(this);
                progressDialog.setMessage(getString(com.mivorio.dev596215.app562397.R.string.getting_track_info));
                progressDialog.setIndeterminate(true);
                progressDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public final void onCancel(DialogInterface dialog) {
                        if (currentTask != null) {
                            currentTask.cancel(true);
                            currentTask = null;
                            pendingTrack = null;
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
     * Share stays as an action when there is room, or is removed when disabled. The refresh entry
     * stays only when needRefresh is set, and a spinner requested earlier starts now that the
     * entry exists.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        MenuInflater inflater = this.getMenuInflater();
        inflater.inflate(com.mivorio.dev596215.app562397.R.menu.audio_list_options_menu, menu);
        if (shareOptionEnabled) {
            MenuItem shareItem = menu.findItem(com.mivorio.dev596215.app562397.R.id.share);
            if (shareItem != null) {
                shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                if (shareItem != null) {
                    shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_IF_ROOM);
                    shareItem.setIcon(com.mivorio.dev596215.app562397.R.drawable.ic_share_black_24dp);
                }
            }
        } else {
            menu.removeItem(com.mivorio.dev596215.app562397.R.id.share);
        }

        if (needRefresh) {
            refreshItem = menu.findItem(com.mivorio.dev596215.app562397.R.id.refresh);
            if (refreshSpinning) {
                startRefreshAnimation();
            }
        } else {
            refreshItem = null;
            menu.removeItem(com.mivorio.dev596215.app562397.R.id.refresh);
        }

        return super.onCreateOptionsMenu(inflater, menu, true);
    }

    @Override
    public void onDelayedAdLoad() {
        super.onDelayedAdLoad();
        findViewById(com.mivorio.dev596215.app562397.R.id.contentAdLayout);
        AdHelper.load();
    }

    /**
     * Cancels any lookup and drops the pending track and the service reference before super.
     */
    @Override
    protected void onDestroy() {
        if (currentTask != null) {
            currentTask.cancel(true);
            currentTask = null;
        }

        pendingTrack = null;
        audioService = null;
        super.onDestroy();
    }

    /**
     * goto_current_track always answers with the no_current_track toast. Refresh stores the list
     * position, starts expansion and records analytics. Repeat entries need a playlist. Share
     * builds text from the prepared service, adding the link for shareable items, or else from the
     * playlist's current item, and falls back to the app name. Shuffle entries set the order but
     * still return false, so super also sees them.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled;
        switch (item.getItemId()) {
            case com.mivorio.dev596215.app562397.R.id.goto_current_track:
                Toast.makeText(this, com.mivorio.dev596215.app562397.R.string.no_current_track, Toast.LENGTH_LONG).show();
                handled = true;
                break;
            case com.mivorio.dev596215.app562397.R.id.refresh:
                savePlaybackState();
                loadPlaylist();
                getEventName();
                getActivityTitleForAnalytics();
                Analytics.trackEvent("Audio", "Refresh", "Audio111934");
                Analytics.trackDetail("Audio", "Refresh", null);
                handled = true;
                break;
            case com.mivorio.dev596215.app562397.R.id.repeat_mode_all:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ALL_TRACKS, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev596215.app562397.R.id.repeat_mode_off:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.OFF, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev596215.app562397.R.id.repeat_mode_single:
                if (playlist != null) {
                    setRepeatMode(Playlist.RepeatMode.ONE_TRACK, null);
                    handled = true;
                    break;
                }
                handled = false;
                break;
            case com.mivorio.dev596215.app562397.R.id.share:
                String nowPlaying = "";
                if (audioService != null && audioService.isPrepared()) {
                    String audioNowPlaying = audioService.getNowPlayingText();
                    // The no_track placeholder is never shared as a title.
                    if (audioNowPlaying != null && audioNowPlaying.length() > 0 && !audioNowPlaying.equals(getString(com.mivorio.dev596215.app562397.R.string.no_track))) {
                        nowPlaying = getString(com.mivorio.dev596215.app562397.R.string.listening_to, audioNowPlaying);
                    }

                    AudioItem audioItem = audioService.getCurrentItem();
                    if (audioItem != null && audioItem.isShareableLink()) {
                        if (nowPlaying.length() > 0) {
                            nowPlaying += " ";
                        }

                        nowPlaying += audioItem.uri;
                    }
                } else if (playlist != null && playlist.getCurrentIndex() != -1) {
                    nowPlaying = buildTrackText(playlist.getCurrentItem());
                }

                String shareText = nowPlaying;
                if (shareText.length() == 0) {
                    shareText = this.getString(com.mivorio.dev596215.app562397.R.string.listening_to, AppUtils.getAppName(this, appColor));
                }

                Intent intent = new Intent("android.intent.action.SEND");
                intent.setType("text/plain");
                intent.putExtra("android.intent.extra.TEXT", shareText);
                startActivity(intent);
                handled = true;
                break;
            case com.mivorio.dev596215.app562397.R.id.shuffle_mode_off:
                setShuffleMode(Playlist.PlayOrder.SEQUENTIAL, null);
                handled = false;
                break;
            case com.mivorio.dev596215.app562397.R.id.shuffle_mode_on:
                setShuffleMode(Playlist.PlayOrder.SHUFFLE, null);
                handled = false;
                break;
            case com.mivorio.dev596215.app562397.R.id.stop:
                if (audioService != null) {
                    Intent stopIntent = new Intent(audioService.getStopAction(), null, this, audioService.getClass());
                    startService(stopIntent);
                }
                handled = true;
                break;
            default:
                handled = false;
                break;
        }

        if (!handled) {
            if (super.onOptionsItemSelected(item)) {
                return true;
            } else {
                return false;
            }
        } else {
            return true;
        }
    }

    /**
     * Stores list position and player state on each pause.
     */
    @Override
    protected void onPause() {
        super.onPause();
        savePlaybackState();
        configChanging = false;
    }

    /**
     * Fills a managed dialog each time it is shown. For dialog 2, each section's heading, divider
     * and text show only when its text is non-empty, and the title falls back to
     * track_has_no_title. For dialog 3, the lookup starts: live streams query their status unless
     * the uri failed last time, assets are read from the app's assets, and other tracks go to
     * MetadataLoadTask.
     */
    @Override
    protected void onPrepareDialog(int id, Dialog dialog) {
        super.onPrepareDialog(id, dialog);
        if (id == 2) {
            if (showingTrackInfo && trackInfoView != null) {
                TextView titleText = (TextView) trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.title_text);
                if (titleText != null) {
                    titleText.setText(trackInfoTitle != null && trackInfoTitle.length() > 0
                            ? trackInfoTitle
                            : getString(com.mivorio.dev596215.app562397.R.string.track_has_no_title));
                }

                View artistHeading = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.artist_heading);
                View artistLine = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.artist_line);
                TextView artistText = (TextView) trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.artist_text);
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
                } else {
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

                View albumHeading = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.album_heading);
                View albumLine = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.album_line);
                TextView albumText = (TextView) trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.album_text);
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
                } else {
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

                View yearHeading = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.year_heading);
                View yearLine = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.year_line);
                TextView yearText = (TextView) trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.year_text);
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
                } else {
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

                View shoutcastHeading = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.shoutcast_heading);
                View shoutcastLine = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.shoutcast_line);
                TextView shoutcastText = (TextView) trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.shoutcast_text);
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
                } else {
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

                View descriptionHeading = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.description_heading);
                View descriptionLine = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.description_line);
                TextView descriptionText = (TextView) trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.description_text);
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
                        final ScrollView scrollView = (ScrollView) trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.scrollview);
                        if (scrollView != null) {
                            // Posted so it runs after the text is laid out; scrolling earlier
                            // would meet a view with nothing to scroll.
                            scrollView.post(new Runnable() {
                                @Override
                                public final void run() {
                                    scrollView.scrollTo(0, trackInfoScrollY);
                                }
                            });
                        }
                    }
                } else {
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
        } else if (id == 3) {
            final AudioItem trackItem = pendingTrack;
            if (trackItem != null) {
                if (trackItem.type.isLiveStream()) {
                    // A uri that failed last time gets no new query and is shown at once with
                    // empty status.
                    if (isNotLastBadUrl(trackItem.uri)) {
                        pendingTrack = trackItem;
                        MediaLoader.LoadCallback streamListener = new MediaLoader.LoadCallback() {
                            @Override
                            public final void onInfoLoaded(MediaInfo info) {
                                // Remember streams without a status page so they are not queried again.
                                if (info == null || info == MediaInfo.empty()) {
                                    lastBadStatusUrl = trackItem.uri;
                                }
                                showTrackInfo(trackItem, info);
                            }
                        };
                        // The task gets an Audio111934_StationInfoCallback built from this
                        // activity and the track. currentTask lets the cancel listener and
                        // onDestroy stop it.
                        MediaLoader task = new MediaLoader(new Audio111934_StationInfoCallback(this, trackItem));
                        currentTask = task;
                        task.execute(new String[]{trackItem.uri});
                        return;
                    }
                    showTrackInfo(trackItem, MediaInfo.empty());
                    return;
                }
                pendingTrack = trackItem;
                TrackInfoListener listener = new TrackInfoListener() {
                    // When the metadata arrives, the progress dialog goes away. The title comes
                    // from the tags or else from the item, artist, album and year come from the
                    // tags, and the stream status is cleared. Dialog 2 then shows from the top.
                    @Override
                    public final void onTrackInfoLoaded(TrackMetadata trackInfo) {
                        currentTask = null;
                        pendingTrack = null;
                        removeDialog(3);
                        trackInfoTitle = trackInfo.title != null && trackInfo.title.length() > 0
                                ? trackInfo.title : trackItem.title;
                        trackInfoAlbum = trackInfo.album;
                        trackInfoArtist = trackInfo.artist;
                        trackInfoYear = trackInfo.year;
                        trackInfoShoutcast = "";
                        trackInfoDescription = trackItem.description;
                        trackInfoScrollY = 0;
                        showingTrackInfo = true;
                        showDialog(2);
                    }

                    // A failed read shows the track's own title and description.
                    @Override
                    public final void onTrackInfoError() {
                        showTrackInfo(trackItem, MediaInfo.empty());
                    }
                };
                if (trackItem.isAsset()) {
                    AssetTrackInfoTask task = new AssetTrackInfoTask(listener);
                    currentTask = task;
                    try {
                        String filename = trackItem.uri;
                        String folder = playlist != null ? playlist.folder : null;
                        // Asset tracks sit under the playlist folder when one is set. For example,
                        // folder "audio" and file "a.mp3" open "audio/a.mp3". After recreation an
                        // expandable playlist may not be loaded yet; the file name alone then
                        // fails to open and the fallback below shows the track without its info.
                        String path = folder != null && !"".equals(folder) ? folder + "/" + filename : filename;
                        task.execute(new AssetFileDescriptor[]{getAssets().openFd(path)});
                        return;
                    } catch (IOException e) {
                        e.printStackTrace();
                        currentTask = null;
                        pendingTrack = null;
                        if (handler != null) {
                            handler.post(new Audio111934_TrackInfoFallback(this, trackItem));
                        }
                        return;
                    }
                }
                MetadataLoadTask task = new MetadataLoadTask(listener);
                currentTask = task;
                task.execute(new String[]{trackItem.uri});
                return;
            }
            // A missing track leaves nothing to look up; the progress dialog is removed, with a
            // toast, after this prepare call returns.
            if (handler != null) {
                handler.post(new Audio111934_TrackInfoFailure(this));
            }

            Analytics.trackDetail("Audio", "Show Track Info", "Error (AudioItem null)");
        }
    }

    /**
     * Checks the submenu entry that matches the stored shuffle order and repeat mode; a mode other
     * than ONE_TRACK or ALL_TRACKS checks repeat_mode_off.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu) {
        MenuItem shuffleMenuItem = menu.findItem(com.mivorio.dev596215.app562397.R.id.shuffle_mode);
        if (shuffleMenuItem != null) {
            SubMenu shuffleModeMenu = shuffleMenuItem.getSubMenu();
            if (shuffleModeMenu != null) {
                Playlist.PlayOrder mode = getShuffleMode();
                MenuItem menuItem = shuffleModeMenu.findItem(mode == Playlist.PlayOrder.SEQUENTIAL ? com.mivorio.dev596215.app562397.R.id.shuffle_mode_off : com.mivorio.dev596215.app562397.R.id.shuffle_mode_on);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        MenuItem repeatMenuItem = menu.findItem(com.mivorio.dev596215.app562397.R.id.repeat_mode);
        if (repeatMenuItem != null) {
            SubMenu repeatModeMenu = repeatMenuItem.getSubMenu();
            if (repeatModeMenu != null) {
                Playlist.RepeatMode mode = getRepeatMode();
                int menuItemId = com.mivorio.dev596215.app562397.R.id.repeat_mode_off;
                switch (mode) {
                    case ONE_TRACK:
                        menuItemId = com.mivorio.dev596215.app562397.R.id.repeat_mode_single;
                        break;
                    case ALL_TRACKS:
                        menuItemId = com.mivorio.dev596215.app562397.R.id.repeat_mode_all;
                        break;
                    default:
                        break;
                }

                MenuItem menuItem = repeatModeMenu.findItem(menuItemId);
                if (menuItem != null) {
                    menuItem.setChecked(true);
                }
            }
        }

        return super.onPrepareOptionsMenu(menu);
    }

    /**
     * Codes 1 to 3 come from setRingtoneWithPermission and select the sound type, with
     * pendingIndex giving the row. A denial, or the empty result array returned for an interrupted
     * request, does nothing. The pending request is cleared after every result, including codes
     * passed to super.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        switch (requestCode) {
            case 1:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_RINGTONE);
                }
                break;
            case 2:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_NOTIFICATION);
                }
                break;
            case 3:
                if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    setRingtoneFor(pendingIndex, RingtoneManager.TYPE_ALARM);
                }
                break;
            default:
                super.onRequestPermissionsResult(requestCode, permissions, grantResults);
                break;
        }

        pendingType = -1;
        pendingIndex = -1;
    }

    /**
     * Ads refresh on restart only for expandable playlists.
     */
    @Override
    protected void onRestart() {
        super.onRestart();
        if (playlistExpandable) {
            AdHelper.refresh();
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

    /**
     * Marks that the instance is going through a configuration change; onPause resets the mark.
     */
    @Override
    public Object onRetainCustomNonConfigurationInstance() {
        configChanging = true;
        return super.onRetainCustomNonConfigurationInstance();
    }

    /**
     * Writes the keys that onCreate reads back. The scroll offset is read from the live dialog and
     * written only while dialog 2 shows; otherwise onCreate's default of 0 applies.
     */
    @Override
    public void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        if (pendingTrack != null) {
            outState.putParcelable("GettingTrackInfo", pendingTrack);
        }

        outState.putString("LastBad7Html", lastBadStatusUrl);
        outState.putBoolean("ShowingTrackInfo", showingTrackInfo);
        if (showingTrackInfo && trackInfoView != null) {
            View scrollView = trackInfoView.findViewById(com.mivorio.dev596215.app562397.R.id.scrollview);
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
        outState.putBoolean("StartProgressWhenActionReady", refreshSpinning);
        outState.putBoolean("NeedRefreshAction", needRefresh);
        outState.putBoolean("PlaylistIsExpandable", playlistExpandable);
        outState.putString("StatusText", statusText);
    }

    /**
     * Reads the default play mode and binds the service with a START intent when neither bound nor
     * binding. It registers each of the three local receivers once, then refreshes the controls;
     * with no service yet, they show the no-track state.
     */
    @Override
    protected void onStart() {
        super.onStart();
        playbackType = PodcastPreferences.getDefaultPlayMode(this);
        if (!serviceBound && !serviceBinding) {
            serviceBinding = true;
            Intent serviceIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, this, AudioService.class);
            serviceIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
            bindService(serviceIntent, playerConnection, Context.BIND_AUTO_CREATE);
        }

        if (audioServiceReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
            filter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            audioServiceReceiver = new AudioServiceReceiver();
            if (audioServiceReceiver != null) {
                localBroadcastManager.registerReceiver(audioServiceReceiver, filter);
            }
        }

        if (ringtoneReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET");
            filter.addAction("com.mivorio.dev596215.app562397.SetRingtoneService.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            ringtoneReceiver = new SetRingtoneReceiver();
            if (ringtoneReceiver != null) {
                localBroadcastManager.registerReceiver(ringtoneReceiver, filter);
            }
        }

        if (playlistReceiver == null) {
            IntentFilter filter = new IntentFilter("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_LOADED");
            filter.addAction("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED");
            filter.addAction("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_SAVED");
            filter.addAction("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_EXPANDED");
            filter.addAction("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.ERROR");
            filter.addCategory("android.intent.category.DEFAULT");
            playlistReceiver = new PlaylistManagerReceiver();
            if (playlistReceiver != null) {
                localBroadcastManager.registerReceiver(playlistReceiver, filter);
            }
        }

        updateServiceUi();
    }

    /**
     * Saves an expandable playlist unless the manager is already saving, cancels the cache pass,
     * and unbinds when bound or binding. It unregisters and nulls the receivers so onStart
     * registers them again, drops the cached seek bar and title views, and stops the spinner.
     */
    @Override
    protected void onStop() {
        super.onStop();
        if (playlistExpandable && !Audio111934_PlaylistManager.isSaving(this)) {
            savePlaylist();
        }

        if (cacheSyncTask != null) {
            cacheSyncTask.cancel(true);
            cacheSyncTask = null;
        }

        if (serviceBound || serviceBinding) {
            unbindService(playerConnection);
            serviceBound = false;
            serviceBinding = false;
        }

        if (audioServiceReceiver != null) {
            localBroadcastManager.unregisterReceiver(audioServiceReceiver);
            audioServiceReceiver = null;
        }

        if (ringtoneReceiver != null) {
            localBroadcastManager.unregisterReceiver(ringtoneReceiver);
            ringtoneReceiver = null;
        }

        if (playlistReceiver != null) {
            localBroadcastManager.unregisterReceiver(playlistReceiver);
            playlistReceiver = null;
        }

        titleView = null;
        seekBar = null;
        stopRefreshAnimation();
    }

    /**
     * A light color of -1 leaves the controls background alone. The vibrant color goes to
     * applyToolbarTheme, where -1 means theme colors.
     */
    @Override
    protected void onToolbarSwatchReady(int lightVibrantColor, int vibrantColor) {
        if (lightVibrantColor != -1) {
            toolbarColor = lightVibrantColor;
            LinearLayout layout = (LinearLayout) findViewById(com.mivorio.dev596215.app562397.R.id.music_controls);
            if (layout != null) {
                layout.setBackgroundColor(toolbarColor);
            }
        }

        applyToolbarTheme(vibrantColor);
    }

    @Override
    protected void onUserLeaveHint() {
    }

    /**
     * Sets audio_main as the layout.
     */
    @Override
    protected void setContentView() {
        setContentView(com.mivorio.dev596215.app562397.R.layout.audio_main);
    }

    /**
     * Registered in onStart for the RINGTONE_SET and ERROR results of SetRingtoneService.
     */
    public class SetRingtoneReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!"com.mivorio.dev596215.app562397.SetRingtoneService.RINGTONE_SET".equals(action)) {
                "com.mivorio.dev596215.app562397.SetRingtoneService.ERROR".equals(action);
            }
        }
    }

    /**
     * Receives the playlist manager's results. LOADED and EXPANDED first note whether the service
     * holds no playlist or this same one. They then adopt the manager's playlist with the stored
     * modes, which override whatever it carried, sync it to the service, redraw the list and
     * indicators, and hand it over again when the note was true. LOADED also saves the list and
     * refreshes the controls, and EXPANDED stops the spinner. NOT_LOADED starts an expansion, and
     * an ERROR with ERROR_EXPANDING stops the spinner.
     */
    public class PlaylistManagerReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            boolean isPlaying;
            if ("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_LOADED".equals(action)) {
                // isPlaying is true when the service has no playlist or the same playlist,
                // whatever its playback state; it is taken before playlist is replaced.
                isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.PlayOrder loadedOrderMode = getShuffleMode();
                Playlist loadedPlaylist = Audio111934_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playOrder = loadedOrderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    savePlaylist();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }

                    updateServiceUi();
                    if (audioService != null && isServiceTrackActive() && audioService.getState() == AudioService.PlaybackState.Paused) {
                        startBlinking();
                    }
                }
            } else if ("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
                // Without a loaded file, the playlist is rebuilt by expansion from the resource
                // arrays.
                loadPlaylist();
            } else if ("com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_EXPANDED".equals(action)) {
                isPlaying = false;
                if (audioService != null) {
                    isPlaying = audioService.getPlaylist() == null || audioService.getPlaylist().isSamePlaylist(playlist);
                }

                Playlist.RepeatMode loadedRepeatMode = getRepeatMode();
                Playlist.PlayOrder loadedOrderMode = getShuffleMode();
                Playlist loadedPlaylist = Audio111934_PlaylistManager.getCurrentPlaylist();
                if (loadedPlaylist != null) {
                    playlist = loadedPlaylist;
                    playlist.repeatMode = loadedRepeatMode;
                    playlist.playOrder = loadedOrderMode;
                    syncServicePlaylist(playlist);
                    refreshPlaylistView();
                    updateModeIndicators();
                    if (isPlaying) {
                        audioService.setPlaylist(playlist);
                        audioService.errorCount = 0;
                    }
                }

                stopRefreshAnimation();
            } else if (!"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_SAVED".equals(action) && "com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.ERROR".equals(action)) {
                String statusString = intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS");
                if (statusString != null) {
                    PlaylistStatus status = PlaylistStatus.valueOf(statusString);
                    switch (status) {
                        case ERROR_EXPANDING:
                            stopRefreshAnimation();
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

    public class AudioCacheServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
        }
    }

    /**
     * Applies playback service broadcasts to the controls, and ignores all of them while the
     * service holds another playlist. STATE_CHANGED maps each state to buttons, title, seek bar
     * and blinking, then redraws the list. POSITION_CHANGED moves the bar and the label.
     * NOW_PLAYING_TEXT_CHANGED sets the title, and ERROR shows its message as the title.
     */
    public class AudioServiceReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (!isServiceTrackActive()) {
                return;
            }

            if ("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action)) {
                String stateName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
                intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
                // valueOf needs the extra to name a PlaybackState constant; otherwise it throws.
                AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(stateName);
                switch (state) {
                    case Preparing:
                        if (audioService != null) {
                            setTrackTitle(audioService.getNowPlayingText());
                        }
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        if (seekBar != null) {
                            seekBar.setProgress(0);
                        }

                        setCurrentTime("0:00");
                        break;
                    // Stopped clears the title unless it already reads no_track.
                    case Stopped:
                        resetSeekBar();
                        updatePlayPauseButtons(false);
                        stopBlinking();
                        if (statusText != null && !statusText.equals(getString(com.mivorio.dev596215.app562397.R.string.no_track))) {
                            setTrackTitle("");
                        }
                        break;
                    case Playing:
                        // updateServiceUi also restarts the one-second progress updater.
                        updateServiceUi();
                        updatePlayPauseButtons(true);
                        stopBlinking();
                        break;
                    // Paused shows the play button and starts the blinking time label.
                    case Paused:
                        updatePlayPauseButtons(false);
                        startBlinking();
                        break;
                    default:
                        break;
                }

                RecyclerView.Adapter adapter = playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action)) {
                if (seekBar != null) {
                    int seekPosition = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
                    seekBar.setProgress(seekPosition);
                    setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
                }
            } else if ("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action)) {
                // Empty text becomes no_track. While the service is stopped and the title is
                // anything other than no_track, the title is cleared instead. For example, new
                // text Song while stopped under the old title Tune gives an empty title, while
                // under no_track it gives Song.
                String nowPlayingText = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.NOW_PLAYING_TEXT");
                String text;
                if (nowPlayingText != null && nowPlayingText.length() != 0) {
                    text = nowPlayingText;
                    if (audioService != null && audioService.getState() == AudioService.PlaybackState.Stopped) {
                        text = nowPlayingText;
                        if (statusText != null) {
                            text = nowPlayingText;
                            if (!statusText.equals(getString(com.mivorio.dev596215.app562397.R.string.no_track))) {
                                text = "";
                            }
                        }
                    }
                } else {
                    text = getString(com.mivorio.dev596215.app562397.R.string.no_track);
                }

                setTrackTitle(text);
            } else if ("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action)) {
            } else if ("com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action)) {
                String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                if (errorMessage != null) {
                    setTrackTitle(errorMessage);
                }
            }
        }
    }

    /**
     * Reconciles the cache service's records with the files on disk and with the player's current
     * track, in the background, and returns whether anything changed; onPostExecute then redraws
     * the list. The activity field must be set before execute, because doInBackground reads it at
     * once. Each loop stops early once the task is cancelled.
     */
    final class CacheSyncTask extends AsyncTask {
        Audio111934 activity;

        @Override
        protected final Object doInBackground(Object[] params) {
            boolean changed = false;
            if (activity.playlist != null && activity.cacheService != null) {
                boolean cacheEnabled = StorageUtils.isStorageAvailable();
                boolean keepQueued = StorageUtils.canResumeDownloads();
                // With a service, each downloaded item is checked against its file, stale queued,
                // playing or streaming states are fixed, and the current track's state is set from
                // the service. Without one, only the file checks run.
                if (activity.audioService != null) {
                    boolean isServiceActive = activity.playlist.isSamePlaylist(activity.audioService.getPlaylist());
                    // When the service holds another playlist, comparing with AudioItem.empty()
                    // makes no row the current item.
                    AudioItem currentItem = isServiceActive ? activity.audioService.getCurrentItem() : AudioItem.empty();
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            boolean isCurrentItem = item.isSameAs(currentItem);
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                // A pinned item whose file is missing is unpinned, and when
                                // storage is unavailable every pinned item is. A downloaded item
                                // that is not pinned becomes pinned if its file exists and NONE
                                // otherwise. Both cases count as a change.
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }

                                CacheItem.CacheState cacheState = cacheItem.state;
                                // Queued downloads restart only when downloads can resume and the
                                // item is cacheable and not live. A row marked playing or
                                // streaming that is not the service's current track becomes
                                // STOPPED.
                                if (keepQueued && cacheState == CacheItem.CacheState.QUEUED) {
                                    if (item.isCacheable() && !item.type.isLiveStream()) {
                                        activity.cacheService.startDownload(item.uri, false);
                                    }
                                } else if ((cacheState == CacheItem.CacheState.PLAYING || cacheState == CacheItem.CacheState.STREAMING) && (!isServiceActive || !isCurrentItem)) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STOPPED);
                                    changed = true;
                                }
                            }

                            // The current track's state follows the service: STREAMING or PLAYING
                            // while playing, PAUSED while paused, and unchanged when stopped.
                            if (isServiceActive && isCurrentItem) {
                                if (activity.audioService.isPlaying()) {
                                    if (activity.audioService.isStreaming()) {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.STREAMING);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PLAYING);
                                    }

                                    changed = true;
                                } else if (activity.audioService.isPaused()) {
                                    activity.cacheService.setStatus(fromUri, CacheItem.CacheState.PAUSED);
                                    changed = true;
                                }
                            }
                        }
                    }
                } else {
                    // Without a service the same file checks run, and no playback states are
                    // touched.
                    int count = activity.playlist.size();
                    for (int i = 0; i < count && !this.isCancelled(); i++) {
                        AudioItem item = activity.playlist.getItem(i);
                        if (item != null) {
                            String fromUri = item.uri;
                            if (activity.cacheService.isDownloaded(fromUri)) {
                                CacheItem cacheItem = activity.cacheService.getCacheItem(fromUri);
                                if (cacheItem.pinned) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (!fileExists) {
                                        activity.cacheService.setPinned(fromUri, false);
                                        changed = true;
                                    }
                                } else if (cacheItem.state == CacheItem.CacheState.DOWNLOADED) {
                                    boolean fileExists = false;
                                    if (cacheEnabled && activity.cacheService != null && cacheItem.fileName != null && cacheItem.fileName.length() > 0) {
                                        File cacheFile = new File(activity.cacheService.getFilePath(cacheItem.fileName));
                                        if (cacheFile.exists()) {
                                            fileExists = true;
                                        }
                                    }

                                    if (fileExists) {
                                        activity.cacheService.setPinned(fromUri, true);
                                    } else {
                                        activity.cacheService.setStatus(fromUri, CacheItem.CacheState.NONE);
                                    }

                                    changed = true;
                                }
                            }
                        }
                    }
                }
            } else if (activity.playlist != null) {
                AudioCacheService service = activity.cacheService;
            }

            return changed;
        }

        @Override
        protected final void onCancelled() {
        }

        /**
         * A cancelled task or an unchanged cache leaves the list as it is; the Boolean from
         * doInBackground is unboxed here.
         */
        @Override
        protected final void onPostExecute(Object cacheChanged) {
            Boolean changed = (Boolean) cacheChanged;
            if (!this.isCancelled() && changed && activity.playlistView != null) {
                RecyclerView.Adapter adapter = activity.playlistView.getAdapter();
                if (adapter != null) {
                    adapter.notifyDataSetChanged();
                }
            }
        }
    }
}
