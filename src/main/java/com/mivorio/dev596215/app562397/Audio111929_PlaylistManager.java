/*
 * Loads, expands and saves playlists on an IntentService worker thread, one intent at a time, and
 * reports each outcome through local broadcasts. Status lives both in a volatile field and in
 * private SharedPreferences, so the static isLoading, isSaving and isExpanding helpers can read it
 * from other components through any context. The loaded or expanded playlist is kept in the static
 * currentPlaylist, which the expand and save actions read, so they need an earlier successful load
 * or a call to setCurrentPlaylist. Cancel requests are caught in onStartCommand on the main thread
 * and flag the loader and expander that the worker checks.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;

import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio111929_PlaylistManager extends IntentService {
	// constants---------------------------------------------------------------
	
	private static final String INTENT_PREFIX = "com.mivorio.dev596215.app562397.Audio111929.PlaylistManager.";
	/**
	 * Extra keys use this prefix rather than INTENT_PREFIX, so receivers must read extras through
	 * these exact constants.
	 */
	private static final String EXTRA_PREFIX = "com.mivorio.dev596215.app562397.PlaylistManager.extra.";

	/**
	 * Name of the private preferences file; the status is stored in it under PREFS_STATUS as the
	 * enum constant's name.
	 */
	private static final String PREFERENCES = "com.mivorio.dev596215.app562397.Audio111929.PlaylistManager";
	private static final String PREFS_STATUS = "STATUS";
	
	private static final String ACTION_LOAD = INTENT_PREFIX + "action.LOAD";
	private static final String ACTION_EXPAND = INTENT_PREFIX + "action.EXPAND";
	private static final String ACTION_SAVE= INTENT_PREFIX + "action.SAVE";
	private static final String ACTION_CANCEL = INTENT_PREFIX + "action.CANCEL";

	/**
	 * These are sent through LocalBroadcastManager with CATEGORY_DEFAULT, so only receivers in
	 * this process get them.
	 */
	private static final String BROADCAST_PLAYLIST_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED = INTENT_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED = INTENT_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED = INTENT_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String BROADCAST_ERROR = INTENT_PREFIX + "broadcast.ERROR";

	private static final String EXTRA_FILENAME = EXTRA_PREFIX + "FILENAME";
	/**
	 * A value of zero or less turns the age check off; when the extra is missing, onHandleIntent
	 * uses the one-day default.
	 */
	private static final String EXTRA_MAX_AGE_MILLISECS = EXTRA_PREFIX + "MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String EXTRA_PLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING = EXTRA_PREFIX + "SAVE_AFTER_EXPANDING";
	private static final String EXTRA_STATUS = EXTRA_PREFIX + "STATUS";

	// one day
	private static final long DEFAULT_MAX_AGE_MILLISECS = 86400000L;
	
	// fields------------------------------------------------------------------
	
	private android.support.v4.content.LocalBroadcastManager broadcastManager;
	private static Playlist currentPlaylist = null;
	/**
	 * These are volatile because the worker thread writes them while onStartCommand and onDestroy
	 * read or change them on the main thread.
	 */
	private volatile Playlist.PlaylistExpander expander;
	private volatile Playlist.PlaylistLoader loader;
	private volatile boolean cancelled;
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;

	// construction/destruction -----------------------------------------------
	
	public Audio111929_PlaylistManager() {
		super("Audio111929_PlaylistManager");
	}
	
	// methods-----------------------------------------------------------------
	
	static Intent createLoadIntent(final Context ctx, final String filename) {
		final Intent intent = new Intent(ACTION_LOAD, null, ctx, Audio111929_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);	// 0 : always load (never check)
		return intent;
	}
	
	/**
	 * The loader field is replaced first, so a cancel arriving during the load reaches this
	 * loader. Returns null when the playlist is stale, missing, failed or cancelled. A cancelled
	 * load leaves the status at LOADING for the caller to change; a failed one is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(final String filename, final long maxAgeMillis) {
		loader = new Playlist.PlaylistLoader();
		Playlist p = null;
		if (loader != null) {
			try {
				// The time is taken before the load. With a timestamp of 1000 and a now of 5000,
				// the age is 4000, which passes the one-day limit. A timestamp later than now
				// gives a negative age, and that counts as STALE.
				final long now = System.currentTimeMillis();
				loader.load(this, filename);
				if (!loader.isCancelled() && !loader.hasFailed()) {
					final long age = now - loader.timestamp;
					if (maxAgeMillis <= 0 || (age >= 0L && age <= maxAgeMillis)) {
						p = loader.createPlaylist(this);
						// FRESH is set here, but onHandleIntent may still replace it with
						// CANCELLED_LOADING if a cancel arrived meanwhile.
						setStatus(PlaylistStatus.FRESH);
						// hand the loaded playlist to the audio service
						AudioService.onPlaylistLoaded(p);
					} else {
						// the playlist is too old
						setStatus(PlaylistStatus.STALE);
					}
				} else if (loader.hasFailed()) {
					// the loader found no playlist in the file
					setStatus(PlaylistStatus.ERROR_LOADING);
				}
			} catch (FileNotFoundException e) {
				// FileNotFoundException is caught before IOException, its superclass, so a missing
				// file is reported as NOT_FOUND and not as ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
			} catch(IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return p;
	}
	
	/**
	 * Broadcast actions begin with this same prefix, so a receiver can match them by it.
	 */
	public static String getActionPrefix() {
		return INTENT_PREFIX;
	}
	
	/**
	 * This lets the expand and save actions work on a playlist that was not loaded by this
	 * service.
	 */
	static void setCurrentPlaylist(final Playlist p) {
		currentPlaylist = p;
	}
	
	private void savePlaylist(final Playlist p, final String filename) {
		// A null playlist, or a null or empty filename, gives ERROR_SAVING and an error broadcast,
		// and nothing is written.
		if (p == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		} else {
			setStatus(PlaylistStatus.SAVING);
		}
		// The loader field is replaced so that onDestroy sees the save; onDestroy leaves it
		// running while the status is SAVING.
		loader = new Playlist.PlaylistLoader(p);
		if (loader != null) {
			try {
				loader.save(this, filename);
				// The success broadcast carries only the filename.
				setStatus(PlaylistStatus.SAVED);
				final Intent intent = 
					new Intent(BROADCAST_PLAYLIST_SAVED);
				intent.addCategory(Intent.CATEGORY_DEFAULT);
				intent.putExtra(EXTRA_FILENAME, filename);
				broadcastManager.sendBroadcast(intent);
			} catch (IOException e) {
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_SAVING);
				broadcastError(filename, null);
				return;
			}
		}
	}
	
	private void setStatus(final PlaylistStatus status) {
		this.status = status;
        // commit() writes synchronously, so a getStatus call made right after this returns already
        // sees the new value.
        final SharedPreferences prefs = getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        if (prefs != null) {
        	final SharedPreferences.Editor editor = prefs.edit();
        	if (editor != null) {
        		editor.putString(PREFS_STATUS, status.name());
        		editor.commit();
        	}
        }
	}
	
	private void broadcastError(final String filename, final String playlistId) {
		final Intent intent = new Intent(BROADCAST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// The broadcast carries the current status, so callers set the status before calling this.
		intent.putExtra(EXTRA_STATUS, status.name());
		if (filename != null) {
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistId != null) {
			intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(intent);
	}
	
	// static methods----------------------------------------------------------
	
	static boolean isExpanding(ContextWrapper context) {
		return getStatus(context) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		// EXPANDING counts as loading here and also as saving in isSaving.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper context) {
		final PlaylistStatus status = getStatus(context);
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	// static support methods--------------------------------------------------
	
	private static PlaylistStatus getStatus(ContextWrapper context) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        final SharedPreferences prefs = context.getSharedPreferences(PREFERENCES, MODE_PRIVATE);
        // With no stored key the result is UNKNOWN. A stored name that matches no constant makes
        // valueOf throw IllegalArgumentException.
        if (prefs != null && prefs.contains(PREFS_STATUS)) {
        	status = PlaylistStatus.valueOf(
        			prefs.getString(PREFS_STATUS, PlaylistStatus.UNKNOWN.name()));
        }
        return status;
	}
	
	// implementation of inherited methods-------------------------------------
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager exists only from here on, so every broadcast helper relies on
		// onCreate having run.
		broadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
	}
	
	@Override
	public void onDestroy() {
		// ask for cancellation of the loader or the expander
		// if they're in the middle of something
		if (status != PlaylistStatus.SAVING && loader != null && (loader.isPending() || loader.isRunning())) {
			// Only a pending or running load is marked CANCELLED; the worker notices this through
			// loader.isCancelled().
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		if (expander != null && (expander.isPending() || expander.isRunning())) {
			expander.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(final Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
			if (ACTION_LOAD.equals(action)) {
				// LOADING is set before anything else, so isLoading is true for the whole load,
				// including the failure paths.
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				final long maxAgeMillisecs =
						intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DEFAULT_MAX_AGE_MILLISECS);
				if (filename != null && !"".equals(filename)) {
					final Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Any one of the three signals (the service flag, a cancelled loader, or a
					// cancelled expander) turns the result into CANCELLED_LOADING, replacing
					// FRESH, STALE or an error status.
					if (!cancelled && (loader == null || !loader.isCancelled()) && (expander == null || !expander.isCancelled())) {
						if (p != null) {
							if (p != null) {
								final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_LOADED);
								broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// The static playlist is set before the broadcast, so receivers
								// calling getCurrentPlaylist get the new one.
								currentPlaylist = p;
								broadcastIntent.putExtra(EXTRA_FILENAME, filename);
								broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, p.id);
								broadcastManager.sendBroadcast(broadcastIntent);
							}
						} else {
							final Intent broadcastIntent = new Intent(BROADCAST_PLAYLIST_NOT_LOADED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status sent here tells the receiver why loading failed, for
							// example STALE, NOT_FOUND or ERROR_LOADING; after a cancelled load it
							// stays LOADING.
							broadcastIntent.putExtra(EXTRA_STATUS, status.name());
							broadcastIntent.putExtra(EXTRA_FILENAME, filename);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
					} else {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
				}
			} else if (ACTION_EXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// Working on a snapshot keeps the same playlist in use even if setCurrentPlaylist
				// runs during the expand.
				final Playlist p = currentPlaylist;
				if (p != null) {
					final String playlistId = p.id;
					// A missing resource id defaults to 0, and Resources.getStringArray(0) throws
					// NotFoundException, so callers must supply all four ids.
					final int filesId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					final int titlesId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					final int descriptionsId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					final int trackTypesId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					final String filename = intent.getStringExtra(EXTRA_FILENAME);
					// A null filename makes !"".equals(null) true, so only the extra decides;
					// savePlaylist then reports ERROR_SAVING for the null name.
					final boolean saveAfterExpanding =
							!"".equals(filename)
							&& intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
					Playlist expandedPlaylist = null;
					if (cancelled) {
						// no need to expand
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, p.id);
						return;
					} else if (p != null) {
						final Resources resources = this.getResources();
						if (resources != null) {
							// The expander is stored in the field before expanding so that a
							// cancel from onStartCommand can reach it while expand runs.
							expander = new Playlist.PlaylistExpander(p.id, p.name);
							if (expander != null) {
								final String[] filenames = resources.getStringArray(filesId);
								final String[] titles = resources.getStringArray(titlesId);
								final String[] descriptions = resources.getStringArray(descriptionsId);
								final String[] trackTypes = resources.getStringArray(trackTypesId);
								// carry the current playlist's channel fields over to the expander
								final Playlist.PlaylistExpander builder = expander;
								// The channel fields are carried over before the tracks are
								// expanded; a feed's own values replace them. The tracks come
								// from the arrays alone.
								builder.description = p.description;
								builder.imageUrl = p.imageUrl;
								builder.creator = p.creator;
								builder.infoUrl = p.infoUrl;
								expandedPlaylist = builder.expand(filenames, titles, descriptions, trackTypes).build();
							}
						}
					}
					// This is checked after the build because cancel() can arrive from the main
					// thread while expand runs.
					if (expander != null && expander.isCancelled()) {
						// cancelled while expanding
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (expandedPlaylist != null) {
						setStatus(PlaylistStatus.EXPANDED);
						// The audio service gets the expanded playlist before the broadcast goes
						// out and before currentPlaylist is replaced.
						AudioService.onPlaylistExpanded(expandedPlaylist);
						if (expandedPlaylist != null) {
							final Intent broadcastIntent = 
									new Intent(BROADCAST_PLAYLIST_EXPANDED);
							broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
							currentPlaylist = expandedPlaylist;
							broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
							broadcastManager.sendBroadcast(broadcastIntent);
						}
						// The save runs on this same worker thread, and its SAVING then SAVED or
						// ERROR_SAVING status replaces EXPANDED.
						if (saveAfterExpanding) {
							// this is already a background service
							savePlaylist(expandedPlaylist, filename);
						}
					} else {
						// The expand produced no playlist, for example when getResources()
						// returned null.
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					// There was no current playlist to expand.
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (ACTION_SAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent.getStringExtra(EXTRA_FILENAME);
				// A null currentPlaylist ends in ERROR_SAVING and an error broadcast from
				// savePlaylist.
				savePlaylist(currentPlaylist, filename);
			} else if (ACTION_CANCEL.equals(action)) {
				// cancellation is handled in onStartCommand
			}
		}
	}

	@Override
	public int onStartCommand(final Intent intent, final int flags, final int startId) {
		// This runs on the main thread as soon as the cancel is delivered. Intents are handled one
		// at a time, so a cancel waiting in the queue behind a long load would otherwise come too
		// late.
		if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			// Stopping the service leads to onDestroy, which checks the loader and expander again.
			stopSelf();
		}
		// The cancel intent is still queued through super, and onHandleIntent ignores it.
		return super.onStartCommand(intent, flags, startId);
	}
	
}
