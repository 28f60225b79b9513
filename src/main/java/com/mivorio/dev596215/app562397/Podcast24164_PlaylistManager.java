/*
 * Runs playlist loading, expansion from string-array resources, and saving on the IntentService
 * worker thread, and reports each outcome through local broadcasts. Work requests arrive as action
 * intents in onHandleIntent, which calls loadPlaylist or savePlaylist and keeps the result in the
 * static currentPlaylist. That field is shared across service instances, and an expand request
 * reads it, so an expand needs a prior load or setCurrentPlaylist. Every state change goes through
 * setStatus, which also persists the status to SharedPreferences so that the static
 * isLoading/isSaving/isExpanding queries can read it from any context. A CANCEL intent is handled
 * in onStartCommand, so it takes effect while queued work is still running.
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

public class Podcast24164_PlaylistManager extends IntentService {
	
	private static final String ACTION_PREFIX = "com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager.";
	
	private static final String PREFS_NAME = "com.mivorio.dev596215.app562397.Podcast24164.PlaylistManager";
	
	private static final String EXTRA_PREFIX = "com.mivorio.dev596215.app562397.PlaylistManager.extra.";
	
	private static final String ACTION_LOAD = ACTION_PREFIX + "action.LOAD";
	private static final String ACTION_SAVE = ACTION_PREFIX + "action.SAVE";
	private static final String ACTION_EXPAND = ACTION_PREFIX + "action.EXPAND";
	private static final String ACTION_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	private static final String ACTION_BROADCAST_PREFIX = ACTION_PREFIX + "broadcast.";
	private static final String ACTION_PLAYLIST_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_LOADED";
	private static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_BROADCAST_PREFIX + "PLAYLIST_NOT_LOADED";
	private static final String ACTION_PLAYLIST_SAVED = ACTION_BROADCAST_PREFIX + "PLAYLIST_SAVED";
	private static final String ACTION_PLAYLIST_EXPANDED = ACTION_BROADCAST_PREFIX + "PLAYLIST_EXPANDED";
	private static final String ACTION_ERROR = ACTION_BROADCAST_PREFIX + "ERROR";
	
	/**
	 * Written on the worker thread and read from the main thread in onStartCommand and onDestroy,
	 * hence volatile; each load or save request replaces it.
	 */
	private volatile Playlist.PlaylistLoader loader;
	private volatile Playlist.PlaylistExpander expander;
	
	/**
	 * Set only by a CANCEL intent and never cleared, so once cancelled, every later LOAD or EXPAND
	 * in this service instance reports a cancellation.
	 */
	private volatile boolean cancelled;	
	
	private LocalBroadcastManager broadcastManager;
	
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	/**
	 * Static, so it outlives a single service instance; LOAD and EXPAND replace it, and SAVE and
	 * EXPAND read it.
	 */
	private static Playlist currentPlaylist = null;

	public Podcast24164_PlaylistManager() {
		super("Podcast24164_PlaylistManager");
	}

	static Intent createLoadIntent(Context context, String filename) {
		Intent result = new Intent(ACTION_LOAD, null, context, Podcast24164_PlaylistManager.class);
		result.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		
		// onHandleIntent falls back to a one-day limit only when this extra is absent, so intents
		// built here always skip the staleness check.
		long maxAgeMillisecs = 0; // 0 disables the age check
		result.putExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", maxAgeMillisecs);
		return result;
	}
	
	/**
	 * Returns null when the load is cancelled, fails, is stale or the file is missing or
	 * unreadable. On cancel no status is set here, so it stays LOADING; a failure is ERROR_LOADING.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
		Playlist result = null;
		
		loader = new Playlist.PlaylistLoader();
		if (loader != null) {
			PlaylistStatus errorStatus = null;
			try {
				// The time is taken before load runs, so the age includes the time spent loading;
				// for example, a timestamp 25 hours old against the one-day limit gives 90000000 >
				// 86400000, which is STALE.
				long now = System.currentTimeMillis();
				loader.load(this, filename);
				
				// A failed load is marked here, before the early return, because the catch blocks
				// below only set status for exceptions.
				if (loader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				if (loader.isCancelled() || loader.hasFailed()) return null;
				
				// timestamp is read after load, so it reflects the file just read.
				long playlistAge = now - loader.timestamp;
				
				// a negative age or one above the limit counts as stale
				if ((maxAgeMillisecs > 0) && 
						((playlistAge < 0) || (playlistAge > maxAgeMillisecs))) {
					setStatus(PlaylistStatus.STALE);
					return null;
				}
				
				result = loader.createPlaylist(this);
				setStatus(PlaylistStatus.FRESH);
				
				AudioService.onPlaylistLoaded(result);
			} catch (FileNotFoundException e) {
				errorStatus = PlaylistStatus.NOT_FOUND;
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_LOADING;
			}
			if (errorStatus != null) {
				setStatus(errorStatus);
			}
		}
		return result;
	}
	
	public static String getActionPrefix() {
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist p) {
		currentPlaylist = p;
	}
	
	/**
	 * A null playlist or a null or empty filename sets ERROR_SAVING and sends an ACTION_ERROR
	 * broadcast carrying the filename; a success sends PLAYLIST_SAVED carrying the filename.
	 */
	private void savePlaylist(Playlist p, String filename) {
		PlaylistStatus errorStatus = null;
		
		if ((p == null) || (filename == null) || "".equals(filename)) {
			errorStatus = PlaylistStatus.ERROR_SAVING;
		}
		else {
			setStatus(PlaylistStatus.SAVING);

			// save current playlist with the specified filename
			loader = new Playlist.PlaylistLoader(p);
			if (null == loader) {
				return;
			}
			
			try { 
				loader.save(this, filename);
				setStatus(PlaylistStatus.SAVED);
				
				Intent i = new Intent();
				i.setAction(ACTION_PLAYLIST_SAVED);
				i.addCategory(Intent.CATEGORY_DEFAULT);
				i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
				broadcastManager.sendBroadcast(i);
				
			} catch (IOException e) {
				e.printStackTrace();
				errorStatus = PlaylistStatus.ERROR_SAVING;
			}
		}
		
		if (errorStatus != null) {
			setStatus(errorStatus);
			broadcastError(filename, null);
		}
	}
	
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
		// The status is mirrored into preferences with commit, a synchronous write, so a caller of
		// the static queries sees the new value as soon as this returns.
		SharedPreferences prefs = getSharedPreferences(PREFS_NAME, MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	private void broadcastError(String filename, String playlistId) {
		Intent i = new Intent();
		i.setAction(ACTION_ERROR);
		i.addCategory(Intent.CATEGORY_DEFAULT);
		// The error broadcast carries whatever status was set last, so callers must call setStatus
		// before this method.
		i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
		if (filename != null) {
			i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
		}
		if (playlistId != null) {
			i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", playlistId);
		}
		broadcastManager.sendBroadcast(i);
	}
	
	static boolean isExpanding(ContextWrapper wrapper) {
		return (getStatus(wrapper) == PlaylistStatus.EXPANDING);
	}
	
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}
	
	/**
	 * EXPANDING counts as loading here and also as saving in isSaving, because an expand may end
	 * with a save.
	 */
	static boolean isLoading(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.LOADING) || 
					(status == PlaylistStatus.EXPANDING));
	}
	
	static boolean isSaving(ContextWrapper wrapper) {
		PlaylistStatus status = getStatus(wrapper);
		return ((status == PlaylistStatus.SAVING) || 
					(status == PlaylistStatus.EXPANDING));
	}
	
	/**
	 * Without a stored STATUS the result is UNKNOWN; otherwise the stored enum name is parsed
	 * back.
	 */
	private static PlaylistStatus getStatus(ContextWrapper wrapper) {
		PlaylistStatus result = PlaylistStatus.UNKNOWN;
		SharedPreferences prefs = 
				wrapper.getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
		if ((prefs != null) && prefs.contains("STATUS")) {
			result = PlaylistStatus.valueOf(
					prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));					
		}
		return result;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		// The broadcast manager is created here, so every send in this class depends on onCreate
		// having run first.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	@Override 
	public void onDestroy() {	
		// A pending or running loader is cancelled unless a save is in progress, so a save in
		// progress is left to finish.
		if ((status != PlaylistStatus.SAVING) && (loader != null) && (loader.isRunning() || loader.isPending())) {
			loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
		}
		
		if ((expander != null) && (expander.isRunning() || expander.isPending())) {
			expander.cancel();
		}
		
		super.onDestroy();	
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			final String action = intent.getAction();
	    	if (ACTION_LOAD.equals(action)) {	
	    		// LOADING is set before the filename is checked, so even an empty request briefly
	    		// reports LOADING.
	    		setStatus(PlaylistStatus.LOADING);
				final String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME"); 
				final long maxAgeMillisecs = intent.getLongExtra(EXTRA_PREFIX + "MAX_AGE_MILLISECS", 
						86400000L); // one day
				if ((filename == null) || ("".equals(filename))) {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);	
				}
				else {
					Playlist p = loadPlaylist(filename, maxAgeMillisecs);
					// Cancellation is checked before the result, because loadPlaylist returns null
					// on cancel while leaving the status at LOADING; it is turned into
					// CANCELLED_LOADING here.
					if (cancelled || 
							((loader != null) && loader.isCancelled()) ||
							((expander != null) && expander.isCancelled())) {
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(filename, null);	
					}					
					else if (p == null) {
						Intent i = new Intent();
						i.setAction(ACTION_PLAYLIST_NOT_LOADED);
						i.addCategory(Intent.CATEGORY_DEFAULT);
						// Status here is STALE, NOT_FOUND or ERROR_LOADING.
						i.putExtra(EXTRA_PREFIX + "STATUS", status.name());
						i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
						broadcastManager.sendBroadcast(i);
					}
					else {
						if (null != p) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_LOADED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The loaded playlist becomes the shared current playlist before the
							// broadcast, so a receiver that reacts by requesting an expand finds
							// it.
							currentPlaylist = p;
							
							i.putExtra(EXTRA_PREFIX + "FILENAME", filename);
							i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", p.id);
							broadcastManager.sendBroadcast(i);
						}
					}
				}
	    	}
	    	else if (ACTION_EXPAND.equals(action)) {
	    		setStatus(PlaylistStatus.EXPANDING);
	    		Playlist plOriginal = currentPlaylist;
	    		// The id is captured before expansion so that error broadcasts can still name the
	    		// original playlist.
	    		final String plId = plOriginal != null ? 
	    				plOriginal.id : null;
	    		Playlist plExpanded = null;
	    		if (plOriginal != null) {
					// Missing resource extras default to id 0.
					final int filesResId = 
							intent.getIntExtra(EXTRA_PREFIX + "FILES_RES_ID", 0);
					final int titlesResId = 
							intent.getIntExtra(EXTRA_PREFIX + "TITLES_RES_ID", 0);		
					final int descriptionsResId = 
							intent.getIntExtra(EXTRA_PREFIX + "DESCRIPTIONS_RES_ID", 0);
					final int trackTypesResId = 
							intent.getIntExtra(EXTRA_PREFIX + "TRACK_TYPES_RES_ID", 0);
					final String filename = 
							intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
					// A null filename passes this check; it is then rejected inside savePlaylist
					// with ERROR_SAVING after the expansion succeeds.
					final boolean saveAfterExpanding = !"".equals(filename) &&
							intent.getBooleanExtra(EXTRA_PREFIX + "SAVE_AFTER_EXPANDING", false);	
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plOriginal.id);	
						return;
					}
					else if (plOriginal != null) {
						final Resources resources = getResources();
						if (resources != null) {
							expander = new Playlist.PlaylistExpander(plOriginal.id, plOriginal.name);
							if (expander != null) {
								final String[] files =
										resources.getStringArray(filesResId);
								final String[] titles =
										resources.getStringArray(titlesResId);
								final String[] descriptions =
										resources.getStringArray(descriptionsResId);
								final String[] trackTypes = 
										resources.getStringArray(trackTypesResId);
								
								// The expander copies the original's metadata, so the expanded
								// playlist keeps its author, description, summary and image.
								expander.author = plOriginal.author;
								expander.description = plOriginal.description;
								expander.summary = plOriginal.summary;
								expander.imageUrl = plOriginal.imageUrl;

								plExpanded = expander.expand(files, titles, descriptions,
										trackTypes).build();
							}		
						}
					}

					// Cancellation is checked after expand returns, so a cancel that arrives
					// mid-expansion discards the built playlist instead of publishing it.
					if ((expander != null) && expander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, plId);	
					}
					else if (plExpanded != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService receives the expanded playlist.
						AudioService.onPlaylistExpanded(plExpanded);
						
						if (null != plExpanded) {
							Intent i = new Intent();
							i.setAction(ACTION_PLAYLIST_EXPANDED);
							i.addCategory(Intent.CATEGORY_DEFAULT);

							// The expanded playlist replaces the original, so a later SAVE writes
							// the expanded version.
							currentPlaylist = plExpanded;

							i.putExtra(EXTRA_PREFIX + "PLAYLIST_ID", plExpanded.id);
							broadcastManager.sendBroadcast(i);
						}
									
						if (saveAfterExpanding) {
							// The save runs only after the EXPANDED broadcast, so receivers see
							// PLAYLIST_EXPANDED before PLAYLIST_SAVED or an error.
							savePlaylist(plExpanded, filename);
						}
					}
					else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, plId);	
					}
	    		}
	    		else {
	    			setStatus(PlaylistStatus.ERROR_EXPANDING);
	    			broadcastError(null, null);	
	    		}
	    	}
	    	else if (ACTION_SAVE.equals(action)) {
	    		// SAVING is set before the arguments are checked, so invalid input moves the
	    		// status from SAVING to ERROR_SAVING inside savePlaylist.
	    		setStatus(PlaylistStatus.SAVING);
	    		savePlaylist(currentPlaylist, 
	    				intent.getStringExtra(EXTRA_PREFIX + "FILENAME"));
	    	}
	    	else if (ACTION_CANCEL.equals(action)) {
	    		// handled in onStartCommand
	    	}
		}
	}
	
	@Override 
	public int onStartCommand(Intent intent, int flags, int startId) {	
		// onStartCommand runs on the main thread, unlike onHandleIntent, so the cancel flags reach
		// a load or expand already running on the worker thread instead of waiting behind it in
		// the queue.
		if ((intent != null) && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
			if (loader != null) {
				loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
			}
			if (expander != null) {
				expander.cancel();
			}
			stopSelf();
		}
		// The cancel intent is still passed on and queued, where onHandleIntent treats it as a
		// no-op.
		return super.onStartCommand(intent, flags, startId);
	}

}
