/*
 * Runs playlist work on the IntentService worker thread: a LOAD intent reads a playlist file and
 * checks its age, EXPAND builds a fuller playlist from the current one plus four string-array
 * resources, and SAVE writes the current playlist to a file. Each step records a PlaylistStatus
 * both in a field and in SharedPreferences, so activities can poll it through the static is...
 * helpers, and reports its outcome as a local broadcast. The result sits in the static
 * currentPlaylist, so EXPAND and SAVE act on whatever an earlier load, expansion or
 * setCurrentPlaylist call left there. A CANCEL intent is caught in onStartCommand, on the main
 * thread, and flags the loader and expander that the worker checks.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Podcast24165_PlaylistManager extends IntentService {

    /**
     * Preferences file that holds the latest status under PREFS_STATUS; the static getStatus reads
     * it through any ContextWrapper, so activities see the worker's progress without binding to
     * the service.
     */
    private static final String PREFS_NAME = "com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager";
    private static final String PREFS_STATUS = "STATUS";

    private static final String ACTION_PREFIX =
            "com.mivorio.dev596215.app562397.Podcast24165.PlaylistManager.";
    // the following will contain broadcast actions
    private static final String BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
    // Extras use a prefix without the podcast's name
    private static final String EXTRA_PREFIX =
            "com.mivorio.dev596215.app562397.PlaylistManager.extra.";

    // Intent action to load a playlist
    private static final String ACTION_LOAD =
            ACTION_PREFIX + "action.LOAD";

    // Intent action to expand a playlist
    private static final String ACTION_EXPAND =
            ACTION_PREFIX + "action.EXPAND";

    // Intent action to save a playlist
    private static final String ACTION_SAVE =
            ACTION_PREFIX + "action.SAVE";

    /**
     * Not handled like the other actions: onStartCommand acts on it at once, on the main thread,
     * while the worker may still be busy.
     */
    private static final String ACTION_CANCEL =
            ACTION_PREFIX + "action.CANCEL";

    private static final String EXTRA_FILENAME =
            EXTRA_PREFIX + "FILENAME";

    private static final String EXTRA_PLAYLIST_ID =
            EXTRA_PREFIX + "PLAYLIST_ID";

    /**
     * Read by the LOAD branch; a value of 0 or less turns off the staleness check in loadPlaylist,
     * and a missing extra means one day.
     */
    private static final String EXTRA_MAX_AGE_MILLISECS =
            EXTRA_PREFIX + "MAX_AGE_MILLISECS";

    /**
     * This and the next three extras name string-array resources read by EXPAND; each defaults to
     * 0 when absent, and 0 is not a valid resource id, so Resources.getStringArray throws
     * Resources.NotFoundException, which nothing here catches.
     */
    private static final String EXTRA_FILES_RES_ID =
            EXTRA_PREFIX + "FILES_RES_ID";

    private static final String EXTRA_DESCRIPTIONS_RES_ID =
            EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";

    private static final String EXTRA_TITLES_RES_ID =
            EXTRA_PREFIX + "TITLES_RES_ID";

    private static final String EXTRA_TRACK_TYPES_RES_ID =
            EXTRA_PREFIX + "TRACK_TYPES_RES_ID";

    /**
     * Only honoured when EXTRA_FILENAME is not empty; a null filename still lets the save run, and
     * savePlaylist then reports ERROR_SAVING.
     */
    private static final String EXTRA_SAVE_AFTER_EXPANDING =
            EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";

    /**
     * Carries PlaylistStatus.name() in error and not-loaded broadcasts.
     */
    private static final String EXTRA_STATUS =
            EXTRA_PREFIX + "STATUS";

    // Broadcasts
    public static final String BROADCAST_PLAYLIST_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_LOADED";

    // The playlist failed to load
    public static final String BROADCAST_PLAYLIST_NOT_LOADED =
            BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";

    // The playlist was expanded
    public static final String BROADCAST_PLAYLIST_EXPANDED =
            BROADCAST_PREFIX + "PLAYLIST_EXPANDED";

    // The playlist was saved
    public static final String BROADCAST_PLAYLIST_SAVED =
            BROADCAST_PREFIX + "PLAYLIST_SAVED";

    /**
     * Sent by broadcastError with EXTRA_STATUS, plus EXTRA_FILENAME or EXTRA_PLAYLIST_ID when
     * known.
     */
    public static final String BROADCAST_ERROR =
            BROADCAST_PREFIX + "ERROR";

    /**
     * Volatile because the worker thread writes it while onDestroy reads it on the main thread;
     * setStatus keeps it in step with the persisted copy.
     */
    private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
    private LocalBroadcastManager broadcastManager;
    /**
     * Both volatile because onStartCommand and onDestroy, on the main thread, cancel whichever
     * instances the worker is using; each is replaced by the next load, save or expansion.
     */
    private volatile Playlist.PlaylistExpander expander;
    private volatile Playlist.PlaylistLoader playlistLoader;

    /**
     * Set only by a CANCEL intent and cleared nowhere in this class, so it stays true for the rest
     * of this service instance.
     */
    private volatile boolean cancelled;

    /**
     * Static so it outlives the service instance, which IntentService stops once its queue drains;
     * LOAD and EXPAND replace it, EXPAND and SAVE read it.
     */
    private static Playlist currentPlaylist;

    public Podcast24165_PlaylistManager() {
        // The name given to the superclass labels the worker thread.
        super("Podcast24165_PlaylistManager");
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * Creates an intent that starts this service to load the playlist stored in the given file.
     *
     * @see IntentService
     */
    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Podcast24165_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 disables the staleness check in loadPlaylist, so a file of any age loads
        // as FRESH; without this extra the LOAD branch would use one day.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * Returns the playlist only when it loaded and is fresh enough; otherwise returns null. When
     * the loader reports cancelled, the status is left unchanged, so a caller sees LOADING; when it
     * reports failed, the status is ERROR_LOADING.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMilliseconds) {
        Playlist playlist = null;
        if ((playlistLoader = new Playlist.PlaylistLoader()) != null) {
            try {
                // Taken before the load, so time spent reading the file does not add to the
                // computed age.
                long now = System.currentTimeMillis();

                // Runs synchronously on the worker thread; it may end cancelled or failed instead
                // of throwing, which the next check handles.
                playlistLoader.load(this, filename);

                if (playlistLoader.isCancelled() || playlistLoader.hasFailed()) {
                    // The loader was cancelled (no status is set here) or failed
                    if (playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
                    return null;
                }
                long age = now - playlistLoader.timestamp;

                // A negative age, meaning a modification time in the future, also counts as stale.
                // Example: max age 86,400,000 and a timestamp 90,000,000 ms old gives STALE.
                if (maxAgeMilliseconds > 0L && (age < 0L || age > maxAgeMilliseconds)) {
                    // The data we have loaded are too old
                    setStatus(PlaylistStatus.STALE);
                } else {
                    // The data we have loaded are recent enough
                    playlist = playlistLoader.createPlaylist(this);
                    // FRESH is recorded before AudioService hears of the playlist; the caller, not
                    // this method, publishes it as currentPlaylist.
                    setStatus(PlaylistStatus.FRESH);
                    // Let the audio service know about the loaded playlist
                    AudioService.onPlaylistLoaded(playlist);
                }
            } catch (FileNotFoundException fnfe) {
                // Kept apart from ERROR_LOADING so the not-loaded broadcast can tell a missing
                // file from a read error; either way null is returned.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException ioe) {
                ioe.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }

        }
        // Non-null only on the fresh path; stale, missing, failed and cancelled loads all return
        // null.
        return playlist;
    }

    static void setCurrentPlaylist(Playlist aPlaylist) {
        currentPlaylist = aPlaylist;
    }

    /**
     * Writes the playlist and announces SAVED with the filename; a null playlist, a null or empty
     * filename, or an IOException all end in ERROR_SAVING and an error broadcast.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist != null && filename != null && !"".equals(filename)) {
            // SAVING is set before the loader is swapped in because onDestroy leaves the loader
            // alone only while the status is SAVING, so a write in progress is not marked
            // cancelled.
            setStatus(PlaylistStatus.SAVING);
            // The new loader wraps the playlist for writing and is kept in the field so the cancel
            // paths can reach it.
            playlistLoader = new Playlist.PlaylistLoader(playlist);
            if (playlistLoader == null) {
                return;
            }
            try {
                playlistLoader.save(this, filename);
                setStatus(PlaylistStatus.SAVED);
                Intent savedIntent = new Intent();
                savedIntent.setAction(BROADCAST_PLAYLIST_SAVED);
                savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                savedIntent.putExtra(EXTRA_FILENAME, filename);
                broadcastManager.sendBroadcast(savedIntent);
                // Returns early so the error steps below run only for invalid input or a failed
                // write.
                return;
            } catch (IOException ioe) {
                ioe.printStackTrace();
            }

        }
        setStatus(PlaylistStatus.ERROR_SAVING);
        broadcastError(filename, null);
    }

    /**
     * Updates the field first, then persists the name with commit, which writes synchronously, so
     * getStatus from another component sees the new value once this returns.
     */
    private void setStatus(PlaylistStatus aStatus) {
        status = aStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
        if (prefs == null)
            return;
        SharedPreferences.Editor prefsEditor = prefs.edit();
        if (prefsEditor != null) {
            prefsEditor.putString(PREFS_STATUS, aStatus.name());
            prefsEditor.commit();
        }

    }

    /**
     * Reads the status field, so callers must set the status first; null arguments are simply left
     * out of the intent.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(BROADCAST_ERROR);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }

        broadcastManager.sendBroadcast(intent);
    }


    /**
     * These helpers read the persisted status, not the field, so they work from any activity
     * without a service instance.
     */
    static boolean isExpanding(ContextWrapper anActivity) {
        return getStatus(anActivity) == PlaylistStatus.EXPANDING;
    }

    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * EXPANDING counts as loading as well.
     */
    static boolean isLoading(ContextWrapper anActivity) {
        PlaylistStatus status = getStatus(anActivity);
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Also true during EXPANDING.
     */
    static boolean isSaving(ContextWrapper anActivity) {
        PlaylistStatus status = getStatus(anActivity);
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    /**
     * Falls back to UNKNOWN when nothing has been stored; a stored name that is not a
     * PlaylistStatus constant makes valueOf throw IllegalArgumentException.
     */
    private static PlaylistStatus getStatus(ContextWrapper anActivity) {
        PlaylistStatus status = PlaylistStatus.UNKNOWN;

        SharedPreferences prefs = anActivity.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
            status = PlaylistStatus.valueOf(prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // onCreate runs before any intent is delivered, so the broadcast manager is ready for
        // every branch of onHandleIntent.
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    // Cancel any loading or expanding that is still in progress
    @Override
    public void onDestroy() {
        // While saving, the loader is left running so the write is not cut short; an expander is
        // cancelled whatever the status.
        if (status != PlaylistStatus.SAVING) {
            if (playlistLoader != null && (playlistLoader.isRunning() || playlistLoader.isPending()))
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        }
        if (expander != null && (expander.isRunning() || expander.isPending()))
            expander.cancel();
        super.onDestroy();
    }

    /**
     * @param intent the intent that started this service
     * @see IntentService
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();

            if (ACTION_LOAD.equals(action)) {
                // Set before the filename check so isLoading reports true as soon as the intent is
                // handled; a missing or empty filename then changes it to ERROR_LOADING.
                setStatus(PlaylistStatus.LOADING);

                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // Defaults to one day
                long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }

                Playlist newPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Any one of three cancel signals wins over the load result: even a loaded
                // playlist is then dropped, currentPlaylist keeps its old value, and the status
                // becomes CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled()) || (expander != null && expander.isCancelled())) {
                    // We've been cancelled, either while loading or after loading had finished
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else {

                    if (newPlaylist != null) {

                        Intent loadedIntent = new Intent();
                        loadedIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        loadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // currentPlaylist is replaced before the broadcast goes out, so a receiver
                        // can fetch it with getCurrentPlaylist.
                        setCurrentPlaylist(newPlaylist);
                        loadedIntent.putExtra(EXTRA_FILENAME, filename);
                        loadedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                        broadcastManager.sendBroadcast(loadedIntent);
                    } else {
                        // newPlaylist is null: loading failed
                        Intent notLoadedIntent = new Intent();
                        notLoadedIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                        notLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // Lets receivers tell STALE, NOT_FOUND and ERROR_LOADING apart.
                        notLoadedIntent.putExtra(EXTRA_STATUS, status.name());
                        notLoadedIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastManager.sendBroadcast(notLoadedIntent);
                    }
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // A local copy keeps the expansion on one playlist even if setCurrentPlaylist runs
                // meanwhile.
                Playlist aPlaylist = currentPlaylist;
                Playlist newPlaylist = null;
                if (aPlaylist != null) {
                    String playlistId = aPlaylist.id;
                    int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);

                    int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);

                    int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);

                    int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String filename = intent.getStringExtra(EXTRA_FILENAME);
                    // Example: a null filename with the flag true gives true, because only an
                    // empty filename is excluded, and the later save ends in ERROR_SAVING; an
                    // empty filename gives false whatever the flag.
                    boolean saveAfterExpansion = !"".equals(filename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    // A cancel that arrived before this point stops the work before any resources
                    // are read.
                    if (cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, aPlaylist.id);
                        return;
                    } else if (aPlaylist != null) {
                        Resources res = getResources();
                        if (res != null) {
                            if ((expander = new Playlist.PlaylistExpander(aPlaylist.id, aPlaylist.name)) != null) {
                                String[] files = res.getStringArray(filesId);
                                String[] titles = res.getStringArray(titlesId);
                                String[] descriptions = res.getStringArray(descriptionsId);
                                String[] trackTypes = res.getStringArray(trackTypesId);
                                // Author, description, summary and image URL are copied from the
                                // current playlist so the built playlist keeps them; tracks come
                                // from the four resource arrays.
                                expander.author = aPlaylist.author;
                                expander.description = aPlaylist.description;
                                expander.summary = aPlaylist.summary;
                                expander.imageUrl = aPlaylist.imageUrl;
                                newPlaylist = expander.expand(files, titles, descriptions, trackTypes).build();

                            }
                        }

                    }
                    // Cancellation is checked first, so a cancel during expansion discards any
                    // playlist already built.
                    if (expander != null && expander.isCancelled()) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);

                    } else if (newPlaylist != null) {
                        // Order here: status EXPANDED, AudioService notified, currentPlaylist
                        // replaced and the expanded broadcast sent, then the optional save, which
                        // moves the status on to SAVED or ERROR_SAVING and sends its own
                        // broadcast.
                        setStatus(PlaylistStatus.EXPANDED);
                        // AudioService receives the expanded playlist.
                        AudioService.onPlaylistExpanded(newPlaylist);
                        if (newPlaylist != null) {
                            Intent expandedIntent = new Intent();
                            expandedIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            expandedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            setCurrentPlaylist(newPlaylist);
                            expandedIntent.putExtra(EXTRA_PLAYLIST_ID, newPlaylist.id);
                            broadcastManager.sendBroadcast(expandedIntent);
                        }
                        if (saveAfterExpansion) {
                            // Save the expanded playlist to filename (this also broadcasts the result of saving)
                            savePlaylist(newPlaylist, filename);
                        }
                    } else {
                        // newPlaylist is null: expansion failed
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
                } else {
                    // aPlaylist is null
                    setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
                }

            } else if (ACTION_SAVE.equals(action)) {
                // Status is set here and again inside savePlaylist; a null currentPlaylist or
                // filename ends in ERROR_SAVING.
                setStatus(PlaylistStatus.SAVING);
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
                // Cancelling is handled in onStartCommand
            }
        }
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // Runs on the main thread when the intent arrives, before it is queued, so a cancel takes
        // effect while the worker is still busy with an earlier intent; the loader is flagged
        // directly and the expander through cancel().
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            cancelled = true;
            if (playlistLoader != null) {
                playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
            }
            if (expander != null) {
                expander.cancel();
            }
            stopSelf();
        }
        // The CANCEL intent is still handed to the superclass and queued; if it reaches
        // onHandleIntent it does nothing.
        return super.onStartCommand(intent, flags, startId);
    }
}
