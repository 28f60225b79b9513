/*
 * Runs playlist work as a queued background service: load intents read a playlist file, can reject
 * it by age, and publish it. Expand intents build a fuller playlist from string-array resources
 * given by id and can then save it, and save intents write the current playlist to a file.
 * Outcomes go out as local broadcasts, and the loaded or expanded playlist is kept in a static
 * field that getCurrentPlaylist returns. Status goes both to a volatile field and to private
 * shared preferences, so static helpers such as isLoading can query progress from any
 * ContextWrapper. Cancellation arrives through onStartCommand on the main thread and sets volatile
 * flags that the worker thread checks between steps.
 */
package com.mivorio.dev596215.app562397;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import com.mivorio.dev596215.app562397.Playlist.PlaylistExpander;
import com.mivorio.dev596215.app562397.Playlist.PlaylistLoader;
import com.mivorio.dev596215.app562397.Playlist.PlaylistLoader.LoaderState;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * IntentService handles intents one at a time on its own worker thread, while onCreate,
 * onStartCommand and onDestroy run on the main thread; the volatile fields below are what the two
 * threads share.
 */
public class Audio111934_PlaylistManager extends IntentService {
	
	/**
	 * Static, so it outlives any one service instance; expand and save read it, so they need a
	 * playlist set first by a successful load, an expansion or setCurrentPlaylist.
	 */
	private static Playlist currentPlaylist;

	// Actions
	private static final String ACTION_LOAD = 
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.action.LOAD";
	private static final String ACTION_EXPAND = 
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.action.EXPAND";
	private static final String ACTION_SAVE = 
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.action.SAVE";
	private static final String ACTION_CANCEL = 
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.action.CANCEL";

	// Parameters
	private static final String EXTRA_FILENAME =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME";
	private static final String EXTRA_MAX_AGE_MILLISECS =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS";
	private static final String EXTRA_FILES_RES_ID =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID";
	private static final String EXTRA_TITLES_RES_ID =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID";
	private static final String EXTRA_DESCRIPTIONS_RES_ID =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	private static final String EXTRA_TRACK_TYPES_RES_ID =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	private static final String EXTRA_SAVE_AFTER_EXPANDING =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING";

	// Preferences
	private static final String PREF_STATUS = "STATUS";

	private static final String PREFS_NAME =
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager";

	// Broadcast action names
	private static final String BROADCAST_ERROR =
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.ERROR";
	private static final String BROADCAST_PLAYLIST_LOADED =
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_LOADED";
	private static final String BROADCAST_PLAYLIST_NOT_LOADED =
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_NOT_LOADED";
	private static final String BROADCAST_PLAYLIST_EXPANDED =
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_EXPANDED";
	private static final String BROADCAST_PLAYLIST_SAVED =
			"com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.broadcast.PLAYLIST_SAVED";

	// Broadcast parameter names
	private static final String EXTRA_PLAYLIST_ID =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.PLAYLIST_ID";
	private static final String EXTRA_STATUS =
			"com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS";

	/**
	 * Mirrored into shared preferences by setStatus; this in-memory copy is what broadcasts and
	 * onDestroy read.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	private volatile PlaylistLoader playlistLoader;
	private volatile PlaylistExpander playlistExpander;
	/**
	 * Set only by ACTION_CANCEL in onStartCommand and never cleared in this class, so once set it
	 * stays true for the rest of this service instance.
	 */
	private volatile boolean cancelled;
	

	
	/**
	 * Max age 0 means no age limit in loadPlaylist; the larger default in onHandleIntent applies
	 * only when this extra is absent.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(ACTION_LOAD, null, context, Audio111934_PlaylistManager.class);
		intent.putExtra(EXTRA_FILENAME, filename);
		intent.putExtra(EXTRA_MAX_AGE_MILLISECS, (long) 0);
		return intent;
	}
		
	/**
	 * Returns a playlist only when the loader neither failed nor was cancelled and the age check
	 * passes; otherwise returns null with the reason left in status (STALE, NOT_FOUND or
	 * ERROR_LOADING). A cancelled load returns null without changing status, leaving the caller to
	 * detect it. The loader is kept in the field so onStartCommand and onDestroy can cancel it
	 * mid-load.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMillis) {
		Playlist playlist = null;
        //Open and load from the named file
		if ((playlistLoader = new PlaylistLoader()) != null) {
			try {
				// Taken before load runs, so the time spent reading the file does not count toward
				// the playlist's age.
				long now = System.currentTimeMillis();
		    	playlistLoader.load(this, filename);
		    	if (!playlistLoader.isCancelled() && !playlistLoader.hasFailed()) {
					long age = now - playlistLoader.timestamp;
		            // Checking with req age only if > 0
		    		if (maxAgeMillis > 0 && (age < 0 || age > maxAgeMillis)) {
		    			playlist = null;							
		    			setStatus(PlaylistStatus.STALE);
		    		} else {
		    			playlist = playlistLoader.createPlaylist(this);
		    			setStatus(PlaylistStatus.FRESH);
						// AudioService is told about the new playlist before onHandleIntent sends
						// the LOADED broadcast.
						AudioService.onPlaylistLoaded(playlist);
					}
		    	} else if (playlistLoader.hasFailed()) {
		    		setStatus(PlaylistStatus.ERROR_LOADING);
		    	}
			} catch (FileNotFoundException e) {
			    playlist = null;							
			    setStatus(PlaylistStatus.NOT_FOUND);
			} catch (IOException e) {
			    playlist = null;							
				e.printStackTrace();
			    setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		return playlist;
	}

	/**
	 * Every action and broadcast name in this class starts with this prefix, so receivers can
	 * match on it.
	 */
	public static String getActionPrefix() {
		return "com.mivorio.dev596215.app562397.Audio111934.PlaylistManager.";
	}

	static void setCurrentPlaylist(Playlist newCurrentPlaylist) {
		Audio111934_PlaylistManager.currentPlaylist = newCurrentPlaylist;
	}
	
	/**
	 * A null playlist or a null or empty filename ends as ERROR_SAVING with an error broadcast.
	 * Otherwise the playlist is wrapped in a new PlaylistLoader that replaces the field, so a
	 * later cancel targets the save. Success ends in SAVED and a PLAYLIST_SAVED broadcast carrying
	 * the filename.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
		} else {
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new PlaylistLoader(playlist);
			if (playlistLoader != null) {
				try {
			    	playlistLoader.save(this, filename);
			    	setStatus(PlaylistStatus.SAVED);
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction(BROADCAST_PLAYLIST_SAVED);
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra(EXTRA_FILENAME, filename);
					broadcastManager.sendBroadcast(broadcastIntent);
				} catch (IOException e) {
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}

	/**
	 * The field is set first, then the enum name is persisted with commit, which writes
	 * synchronously so another component reading status right after sees the new value.
	 */
	private void setStatus(PlaylistStatus newStatus) {
		status = newStatus;
        SharedPreferences prefs = getSharedPreferences(PREFS_NAME, Context.MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor editor = prefs.edit();
            if (editor != null) {
                editor.putString(PREF_STATUS, newStatus.name());
                editor.commit();
            }
        }
	}

	/**
	 * Error broadcasts carry the current status name, so receivers learn the cause from the status
	 * rather than from the action; filename and playlist id are added only when non-null.
	 */
	private void broadcastError(String filename, String playlistID) {
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction(BROADCAST_ERROR);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra(EXTRA_STATUS, this.status.name());
		if (filename != null) {
			broadcastIntent.putExtra(EXTRA_FILENAME, filename);
		}
		if (playlistID != null) {
			broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, playlistID);
		}
		broadcastManager.sendBroadcast(broadcastIntent);
	}

	/**
	 * Used by clients to determine if an expansion is in progress.
	 */
	static boolean isExpanding(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		return status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used by clients to get the latest current playlist.
	 */
	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	/**
	 * Used by clients to determine if a load is in progress.
	 */
	static boolean isLoading(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as loading, so callers see a busy state throughout an expansion.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Used by clients to determine if a save is in progress.
	 */
	static boolean isSaving(ContextWrapper contextWrapper) {
		PlaylistStatus status = getStatus(contextWrapper);
		// EXPANDING also counts as saving, since an expansion can be followed by a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}

	/**
	 * Reads the persisted status rather than the instance field, so it works without a running
	 * service; with no stored value it returns UNKNOWN.
	 */
	private static PlaylistStatus getStatus(ContextWrapper contextWrapper) {
		PlaylistStatus status = PlaylistStatus.UNKNOWN;
        SharedPreferences prefs = contextWrapper.getSharedPreferences(PREFS_NAME, 
                Context.MODE_PRIVATE);
        if (prefs != null && prefs.contains(PREF_STATUS)) {
			String statusName = prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name());
			status = PlaylistStatus.valueOf(statusName);
        }
		return status;
	}

	
	//=========================================================================
	// Overrides
	
	private LocalBroadcastManager broadcastManager;

    public Audio111934_PlaylistManager() {
        super("Audio111934_PlaylistManager");
    }
    
    /**
     * broadcastManager is set only here, and the service lifecycle runs onCreate before any intent
     * is handled, so every broadcast helper can use it.
     */
    @Override
    public void onCreate() {
    	super.onCreate();
        //Initialize broadcast manager
        broadcastManager = LocalBroadcastManager.getInstance(this);
    }
    
    /**
     * While a save runs the loader is left alone so the write can finish; otherwise a pending or
     * running loader is marked CANCELLED directly. A pending or running expander is cancelled in
     * either case.
     */
    @Override
    public void onDestroy() {
    	if (status != PlaylistStatus.SAVING) {
	    	if (playlistLoader != null && (playlistLoader.isPending() || playlistLoader.isRunning())) {
	    		playlistLoader.state = LoaderState.CANCELLED;
	    	}
    	}
        if (playlistExpander != null && (playlistExpander.isPending() || playlistExpander.isRunning())) {
            playlistExpander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Each branch first sets an in-progress status so the static is* queries see it before work
     * starts, then ends with broadcasts describing the outcome.
     */
    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            final String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
            	setStatus(PlaylistStatus.LOADING);
                final String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default limit is used only when the intent lacks the extra; createLoadIntent
                // always supplies 0.
                final long maxAgeMillis = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, 86400000L);
                Playlist loadedPlaylist = null;
                if (filename != null && !"".equals(filename)) {
                	loadedPlaylist = loadPlaylist(filename, maxAgeMillis);
                // Cancellation is checked after loading and takes priority over the result, so a
                // playlist loaded just before a cancel is not made current and is reported as
                // CANCELLED_LOADING.
                if (cancelled || (playlistLoader != null && playlistLoader.isCancelled())
        			|| (playlistExpander != null && playlistExpander.isCancelled())) {
                	setStatus(PlaylistStatus.CANCELLED_LOADING);
                	broadcastError(filename, null);
                } else {
                // Null here means loadPlaylist left STALE, NOT_FOUND or ERROR_LOADING in status,
                // and that status travels in the NOT_LOADED broadcast.
                if (loadedPlaylist == null) {
                    Intent broadcastIntent = new Intent();
                    broadcastIntent.setAction(BROADCAST_PLAYLIST_NOT_LOADED);
                    broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    broadcastIntent.putExtra(EXTRA_STATUS, status.name());
                    broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                    broadcastManager.sendBroadcast(broadcastIntent);
                } else {
                    //Send an Intent containing the path if there was no error
                    if (loadedPlaylist != null) {
                        Intent broadcastIntent = new Intent();
                        broadcastIntent.setAction(BROADCAST_PLAYLIST_LOADED);
                        broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        // The static playlist is replaced before the broadcast is sent, so a
                        // receiver calling getCurrentPlaylist gets this playlist.
                        Audio111934_PlaylistManager.setCurrentPlaylist(loadedPlaylist);
                        broadcastIntent.putExtra(EXTRA_FILENAME, filename);
                        broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
                        broadcastManager.sendBroadcast(broadcastIntent);
                    }
                }
            	}
                } else {
                	// A null or empty filename skips loading entirely.
                	setStatus(PlaylistStatus.ERROR_LOADING);
                	broadcastError(filename, null);
                }
            } else if (ACTION_EXPAND.equals(action)) {
            	setStatus(PlaylistStatus.EXPANDING);
            	// With no current playlist the expansion fails at once with ERROR_EXPANDING.
            	Playlist playlist = Audio111934_PlaylistManager.currentPlaylist;
            	if (playlist == null) {
                	setStatus(PlaylistStatus.ERROR_EXPANDING);
                    broadcastError(null, null);
            	} else {
                	String playlistId = playlist.id;
            		String[] files = null;
            		String[] titles = null;
            		String[] descriptions = null;
            		String[] trackTypes = null;
                	int filesResId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                	int titlesResId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                	int descriptionsResId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                	int trackTypesResId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
        			String filename = intent.getStringExtra(EXTRA_FILENAME);
        			// An empty filename turns saving off, but a null filename passes this test, so
        			// savePlaylist later reports ERROR_SAVING for it.
        			boolean saveAfterExpanding = !"".equals(filename) 
        					&& intent.getBooleanExtra(
        							EXTRA_SAVE_AFTER_EXPANDING, false);
            		Resources resources = null;
                	Playlist expandedPlaylist = null;
                    // An early cancel returns before any resource is read or an expander is
                    // created.
                    if (cancelled) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlist.id);
                        return;
                    } else {
                		// The expander is stored in the field before expand runs so onStartCommand
                		// can cancel it mid-expansion; description, image URL, creator and info
                		// URL are copied onto it from the source playlist.
                		if (playlist != null && (resources = getResources()) != null && (playlistExpander = new PlaylistExpander(playlist.id, playlist.name)) != null) {
                			files = resources.getStringArray(filesResId);
                			titles = resources.getStringArray(titlesResId);
                    		descriptions = resources.getStringArray(descriptionsResId);
                    		trackTypes = resources.getStringArray(trackTypesResId);
                    		playlistExpander.description = playlist.description;
                    		playlistExpander.imageUrl = playlist.imageUrl;
                    		playlistExpander.creator = playlist.creator;
                    		playlistExpander.infoUrl = playlist.infoUrl;
                			expandedPlaylist = playlistExpander.expand(files, titles, descriptions, trackTypes).build();
                		}
                    }
                    // Expander cancellation is checked before the result, so a cancel during
                    // expand reports CANCELLED_EXPANDING even if a playlist was built.
                    if (playlistExpander != null && playlistExpander.isCancelled()) {
                    	setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, playlistId);
                    } else if (expandedPlaylist != null) {
                		setStatus(PlaylistStatus.EXPANDED);
						AudioService.onPlaylistExpanded(expandedPlaylist);
                        if (expandedPlaylist != null) {
                            Intent broadcastIntent = new Intent();
                            broadcastIntent.setAction(BROADCAST_PLAYLIST_EXPANDED);
                            broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
                            Audio111934_PlaylistManager.setCurrentPlaylist(expandedPlaylist);
                            broadcastIntent.putExtra(EXTRA_PLAYLIST_ID, 
                            		expandedPlaylist.id);
                            broadcastManager.sendBroadcast(broadcastIntent);
                        }
                        // Saving follows the EXPANDED broadcast, so receivers get
                        // PLAYLIST_EXPANDED first and then PLAYLIST_SAVED or an error.
                        if (saveAfterExpanding) {
                        	savePlaylist(expandedPlaylist, filename);
                        }
                    } else {
                    	setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, playlistId);
                    }
            	}
            } else if (ACTION_SAVE.equals(action)) {
            	// savePlaylist sets SAVING again and reports its own errors, including a null
            	// current playlist.
            	setStatus(PlaylistStatus.SAVING);
            	savePlaylist(Audio111934_PlaylistManager.currentPlaylist, 
            			intent.getStringExtra(EXTRA_FILENAME));
            } else if (ACTION_CANCEL.equals(action)) {
            	// Do nothing here since cancellation is handled in onStartCommand
            }
        }
    }

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so a cancel reaches
	 * work already running on the worker thread instead of waiting behind it. The loader is
	 * stopped by setting its state, the expander through cancel, and stopSelf asks the service to
	 * stop. The cancel intent still goes to super, which queues it for onHandleIntent.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
			cancelled = true;
        	if (playlistLoader != null) {
        		playlistLoader.state = LoaderState.CANCELLED;
        	}
        	if (playlistExpander != null) {
        		playlistExpander.cancel();
        	}
        	stopSelf();
        }
		return super.onStartCommand(intent, flags, startId);
	}
    
}
