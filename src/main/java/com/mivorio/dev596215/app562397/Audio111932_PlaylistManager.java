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

/**
 * Runs LOAD, EXPAND and SAVE one intent at a time on the IntentService worker thread. The status
 * is kept both in a field and in SharedPreferences, so the static isLoading, isSaving and
 * isExpanding checks work from any context without a service instance.
 */
public class Audio111932_PlaylistManager extends IntentService
{
	/* The current playlist. */
	private static Playlist currentPlaylist;
	
	/**
	 * Volatile because onStartCommand and onDestroy run on the main thread and cancel these while
	 * onHandleIntent uses them on the worker thread.
	 */
	private volatile Playlist.PlaylistLoader playlistLoader;
	private volatile Playlist.PlaylistExpander playlistExpander;
	/**
	 * Set by CANCEL and never cleared, so it lasts for the life of this service instance.
	 */
	private volatile boolean cancelled;
	private LocalBroadcastManager broadcastManager = null;
	
	public static final String ACTION_PREFIX = "com.mivorio.dev596215.app562397.Audio111932.PlaylistManager.";
	
	/**
	* Action to broadcast when a playlist has been loaded. Extras are <br />
	* <ul><li>the filename the playlist was loaded from</li><li>the playlist ID</li></ul>
	*/
	public static final String ACTION_PLAYLIST_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_LOADED";
	/**
	 * Action to broadcast when loading gave no playlist. Extras are <br />
	 * <ul><li>status as string (see PlaylistStatus)</li>
	 * <li>the filename the playlist was supposed to be loaded from</li></ul>
	 */
	public static final String ACTION_PLAYLIST_NOT_LOADED = ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";

	/**
	 * Action to broadcast on errors. Extras are <br />
	 * <ul><li>status as string (see PlaylistStatus)</li>
	 * <li>the filename, if known</li>
	 * <li>the playlist ID, if known</li></ul>
	 */
	public static final String ACTION_PLAYLIST_ERROR = ACTION_PREFIX + "broadcast.ERROR";

	/**
	 * Action to expand the current playlist from the string-array resources given by the *_RES_ID extras.
	 * If EXTRA_SAVE_AFTER_EXPANDING is set, the expanded playlist is saved to EXTRA_FILENAME.
	 */
	public static final String ACTION_PLAYLIST_EXPAND = ACTION_PREFIX + "action.EXPAND";
	
	/**
	* Action that broadcasts on successful expansion. Extras are <br />
	* <ul><li>the current playlist ID</li></ul>
	*/
	public static final String ACTION_PLAYLIST_EXPANDED = ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	
	/**
	* Action to use to start loading a playlist. If you leave MAX_AGE_MILLISECS out, the default (one day) is used.
	*/
	public static final String ACTION_PLAYLIST_LOAD	= ACTION_PREFIX + "action.LOAD";
	
	/**
	 * Action to broadcast when a playlist has been saved. Extras are <br />
	 * <ul><li>the filename the playlist was saved to</li></ul>
	 */
	public static final String ACTION_PLAYLIST_SAVED = ACTION_PREFIX + "broadcast.PLAYLIST_SAVED";
	
	/**
	* Action to use to start saving the playlist.
	*/
	public static final String ACTION_PLAYLIST_SAVE	= ACTION_PREFIX + "action.SAVE";
	
	/**
	* Action to cancel any current loading or expanding.
	*/
	public static final String ACTION_PLAYLIST_CANCEL = ACTION_PREFIX + "action.CANCEL";
	
	public static final String EXTRA_FILENAME = "com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME";

	/**
	 * Max age for a cached playlist in milliseconds.<br />
	 * If this is zero or less, the age of the playlist is not checked.
	 */
	public static final String EXTRA_MAX_AGE_MILLISECS = "com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS";
	
	/**
	* Every playlist has an ID of type String.
	*/
	public static final String EXTRA_PLAYLIST_ID = "com.mivorio.dev596215.app562397.PlaylistManager.extra.PLAYLIST_ID";
	
	/**
	* The name of one of the constants in PlaylistStatus.
	*/
	public static final String EXTRA_STATUS = "com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS";
	
	/**
	 * String-array resource ID of the track descriptions. Used by ACTION_PLAYLIST_EXPAND.
	 */
	public static final String EXTRA_DESCRIPTIONS_RES_ID = "com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID";
	
	/**
	 * String-array resource ID of the track types. Used by ACTION_PLAYLIST_EXPAND.
	 */
	public static final String EXTRA_TRACK_TYPES_RES_ID = "com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID";
	
	/**
	 * String-array resource ID of the track titles. Used by ACTION_PLAYLIST_EXPAND.
	 */
	public static final String EXTRA_TITLES_RES_ID = "com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID";
	
	/**
	 * String-array resource ID of the track files. Used by ACTION_PLAYLIST_EXPAND.
	 */
	public static final String EXTRA_FILES_RES_ID = "com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID";

	/**
	* Whether to save the expanded playlist to EXTRA_FILENAME. Used by ACTION_PLAYLIST_EXPAND.
	*/
	public static final String EXTRA_SAVE_AFTER_EXPANDING = "com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING";
	
	public Audio111932_PlaylistManager()
	{
		super("Audio111932_PlaylistManager");
	}
	
	/**
	 * A max age of 0 turns off the age check, so a cached playlist of any age is accepted.
	 */
	static Intent createLoadIntent(Context context, String pathToLoadPlaylistFrom)
	{
		Intent intent = null;
		
		intent = new Intent(Audio111932_PlaylistManager.ACTION_PLAYLIST_LOAD, null, context, Audio111932_PlaylistManager.class);
		intent.putExtra(Audio111932_PlaylistManager.EXTRA_FILENAME, pathToLoadPlaylistFrom);
		intent.putExtra(Audio111932_PlaylistManager.EXTRA_MAX_AGE_MILLISECS, 0l);
		
		return intent;
	}

	private Playlist loadPlaylist(String loadFilename, long maxAgeMediaMillisecs)
	{
		Playlist returnValue = null;
		
		playlistLoader = new Playlist.PlaylistLoader();

		if(playlistLoader != null)
		{
			try
			{
				// Taken before reading, so the time the read takes is not added to the age.
				long now = System.currentTimeMillis();
				playlistLoader.load(this, loadFilename);
				// On cancel, null is returned without a new status, so the LOADING status set by
				// the caller stays; a file with no playlist is ERROR_LOADING.
				if(playlistLoader.isCancelled() || playlistLoader.hasFailed())
				{
					returnValue = null;
					if(playlistLoader.hasFailed()) setStatus(PlaylistStatus.ERROR_LOADING);
				} else
				{
					// Example: a max age of 86,400,000 (one day) and a timestamp two days old give
					// an age of 172,800,000, so the result is STALE and null. A timestamp in the
					// future gives a negative age, which also counts as stale when a max age is
					// set.
					long age = now - playlistLoader.timestamp;
					/* The age is only checked when a max age is given. */
					if(maxAgeMediaMillisecs <= 0l || (age >= 0l && age <= maxAgeMediaMillisecs))
					{
						returnValue = playlistLoader.createPlaylist(this);
						setStatus(PlaylistStatus.FRESH);
						AudioService.onPlaylistLoaded(returnValue);
					} else
					{
						setStatus(PlaylistStatus.STALE);
					}
				}
				
			} catch(FileNotFoundException e)
			{
				// FileNotFoundException is caught first because it is a subclass of IOException; a
				// missing file reports NOT_FOUND rather than ERROR_LOADING.
				setStatus(PlaylistStatus.NOT_FOUND);
				
			} catch (IOException e)
			{
				e.printStackTrace();
				setStatus(PlaylistStatus.ERROR_LOADING);
			}
		}
		
		return returnValue;
	}
	
	/**
	 * Gets the string that all actions of this service begin with.
	 */
	public static String getActionPrefix()
	{
		return ACTION_PREFIX;
	}

	static void setCurrentPlaylist(Playlist value)
	{
		currentPlaylist = value;
	}
	
	/**
	 * A null playlist, a null filename or an empty filename fail at once with ERROR_SAVING and an
	 * error broadcast.
	 */
	private void savePlaylist(Playlist playlist, String filename)
	{
		if(playlist == null || filename == null || "".equals(filename))
		{
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);

		} else
		{
			setStatus(PlaylistStatus.SAVING);
			playlistLoader = new Playlist.PlaylistLoader(playlist);

			if(playlistLoader != null)
			{
				try
				{
					playlistLoader.save(this, filename);
					setStatus(PlaylistStatus.SAVED);

					Intent intent = new Intent();
					intent.setAction(ACTION_PLAYLIST_SAVED);
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra(EXTRA_FILENAME, filename);
					
					broadcastManager.sendBroadcast(intent);
					
				} catch (IOException e)
				{
					e.printStackTrace();
					setStatus(PlaylistStatus.ERROR_SAVING);
					broadcastError(filename, null);
				}
			}
		}
	}
	
	/**
	 * Uses commit() rather than apply(), so the stored status is written before this returns and
	 * getStatus sees it. The field copy is what broadcastError and the NOT_LOADED broadcast
	 * report.
	 */
	private void setStatus(PlaylistStatus newStatus)
	{
		status = newStatus;
		
		SharedPreferences prefs = getSharedPreferences("com.mivorio.dev596215.app562397.Audio111932.PlaylistManager", android.content.Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			SharedPreferences.Editor editor = prefs.edit();
			
			if(editor != null)
			{
				editor.putString("STATUS", newStatus.name());
				editor.commit();
			}
		}
	}
	
	/**
	 * Reports the status field, so callers must call setStatus first. A null filename or id is
	 * left out of the intent.
	 */
	private void broadcastError(String filename, String id)
	{
		Intent intent = new Intent();
		intent.setAction(ACTION_PLAYLIST_ERROR);
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra(EXTRA_STATUS, status.name());
		
		if(filename != null)
		{
			intent.putExtra(EXTRA_FILENAME, filename);
		}
		
		if(id != null)
		{
			intent.putExtra(EXTRA_PLAYLIST_ID, id);
		}
		
		broadcastManager.sendBroadcast(intent);
	}

	static boolean isExpanding(ContextWrapper ctx)
	{
		return getStatus(ctx) == PlaylistStatus.EXPANDING;
	}
	
	static Playlist getCurrentPlaylist()
	{
		return currentPlaylist;
	}
	
	static boolean isLoading(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as loading.
		return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
	}
	
	static boolean isSaving(ContextWrapper ctx)
	{
		PlaylistStatus status = getStatus(ctx);
		// EXPANDING also counts as saving, since an expansion may end with a save.
		return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
	}
	
	/**
	 * Returns UNKNOWN when nothing is stored. valueOf throws IllegalArgumentException if the
	 * stored name is not a PlaylistStatus constant, so renaming a constant breaks stored values.
	 */
	private static PlaylistStatus getStatus(ContextWrapper ctx)
	{
		PlaylistStatus returnValue = PlaylistStatus.UNKNOWN;
		
		SharedPreferences prefs = ctx.getSharedPreferences("com.mivorio.dev596215.app562397.Audio111932.PlaylistManager", android.content.Context.MODE_PRIVATE);
		
		if(prefs != null)
		{
			if(prefs.contains("STATUS"))
			{
				returnValue = PlaylistStatus.valueOf(prefs.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
			}
		}
		
		return returnValue;
	}

	/**
	 * Volatile because onDestroy reads it on the main thread while the worker thread writes it.
	 */
	private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
	
	@Override
	public void onCreate()
	{
		super.onCreate();
		// onCreate runs before any onHandleIntent call, so broadcastManager is set before any
		// result is reported.
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}
	
	/**
	 * Runs when the intent queue is empty or after stopSelf from CANCEL. Any load or expansion
	 * still pending or running is cancelled.
	 */
	@Override
	public void onDestroy()
	{
		/* A running save is left to finish. */
		if(status != PlaylistStatus.SAVING)
		{
			if(playlistLoader != null)
			{
				if(playlistLoader.isPending() || playlistLoader.isRunning())
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
			}
		}
		
		// The expander is cancelled whatever the status.
		if(playlistExpander != null)
		{
			if(playlistExpander.isPending() || playlistExpander.isRunning())
			{
				playlistExpander.cancel();
			}
		}
		
		super.onDestroy();
	}
	
	@Override
	protected void onHandleIntent(Intent intent)
	{
		Playlist loadedPlaylist = null;
		
		if(intent != null)
		{
			final String action = intent.getAction();
			
			if(ACTION_PLAYLIST_LOAD.equals(action))
			{
				String goodFilename = null;
				// Default is one day: 24*60*60*1000 = 86,400,000 ms. It is used only when the
				// intent has no max-age extra.
				long maxAgeMediaMillisecs = 24*60*60*1000;
				
				/* Intent data tells what file to load from. */
				setStatus(PlaylistStatus.LOADING);
				goodFilename = intent.getStringExtra(EXTRA_FILENAME);
				maxAgeMediaMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, maxAgeMediaMillisecs);
				
				if(goodFilename != null && !"".equals(goodFilename))
				{
					loadedPlaylist = loadPlaylist(goodFilename, maxAgeMediaMillisecs);
					
					// Any of the three cancel signals counts, whether it was set by CANCEL or by
					// onDestroy.
					if(!cancelled && (playlistLoader == null || !playlistLoader.isCancelled()) && (playlistExpander == null || !playlistExpander.isCancelled()))
					{
						// Not cancelled: report the result.
						if(loadedPlaylist != null)
						{
							Intent playlistRetrievedIntent = new Intent();
							playlistRetrievedIntent.setAction(ACTION_PLAYLIST_LOADED);
							playlistRetrievedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							
							// currentPlaylist is only replaced on a load that succeeded and was
							// not cancelled.
							currentPlaylist = loadedPlaylist;
							playlistRetrievedIntent.putExtra(EXTRA_FILENAME, goodFilename);
							playlistRetrievedIntent.putExtra(EXTRA_PLAYLIST_ID, loadedPlaylist.id);
							broadcastManager.sendBroadcast(playlistRetrievedIntent);
						} else
						{
							Intent playlistNotLoadedIntent = new Intent();
							playlistNotLoadedIntent.setAction(ACTION_PLAYLIST_NOT_LOADED);
							playlistNotLoadedIntent.addCategory(Intent.CATEGORY_DEFAULT);
							// The status tells why: STALE, NOT_FOUND or ERROR_LOADING.
							playlistNotLoadedIntent.putExtra(EXTRA_STATUS, status.name());
							playlistNotLoadedIntent.putExtra(EXTRA_FILENAME, goodFilename);
							broadcastManager.sendBroadcast(playlistNotLoadedIntent);
						}
					} else
					{
						// Cancelled while loading.
						setStatus(PlaylistStatus.CANCELLED_LOADING);
						broadcastError(goodFilename, null);
					}
				} else
				{
					// A missing or empty filename fails without reading anything.
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(goodFilename, null);
				}
			} else if(ACTION_PLAYLIST_EXPAND.equals(action))
			{
				setStatus(PlaylistStatus.EXPANDING);
				
				// Expansion works on the playlist already loaded. With none, it ends in
				// ERROR_EXPANDING with no ID.
				Playlist myPlaylist = currentPlaylist;
				if(myPlaylist != null)
				{
					// Kept so error broadcasts still carry the ID of the playlist being expanded.
					String playlistId = myPlaylist.id;
					int filesResourceId = 0;
					int titlesResourceId = 0;
					int descriptionsResourceId = 0;
					int tracktypesResourceId = 0;
					String filenameToUse = null;
					boolean saveAfterExpanding = false;

					/* Missing resource IDs default to 0. */
					filesResourceId = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
					titlesResourceId = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
					descriptionsResourceId = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
					tracktypesResourceId = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
					filenameToUse = intent.getStringExtra(Audio111932_PlaylistManager.EXTRA_FILENAME);

					// A missing filename is null, which passes this test; savePlaylist then ends
					// in ERROR_SAVING.
					if(!"".equals(filenameToUse) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false))
					{
						// Saving after expansion was requested.
						saveAfterExpanding = true;
					}

					Playlist expandedPlaylist = null;

					if(cancelled)
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, myPlaylist.id);
						return;
					} else
					{
						if(myPlaylist != null)
						{
							Resources allResources = getResources();
							
							if(allResources != null)
							{
								playlistExpander = new Playlist.PlaylistExpander(myPlaylist.id, myPlaylist.name);
								
								if(playlistExpander != null)
								{
									// getStringArray throws Resources.NotFoundException for ID 0,
									// so all four resource extras are needed.
									String[] filesToExpand = allResources.getStringArray(filesResourceId);
									String[] titles = allResources.getStringArray(titlesResourceId);
									String[] descriptions = allResources.getStringArray(descriptionsResourceId);
									String[] tracktypes = allResources.getStringArray(tracktypesResourceId);
									
									playlistExpander.description = myPlaylist.description;
									playlistExpander.imageUrl = myPlaylist.imageUrl;
									playlistExpander.creator = myPlaylist.creator;
									playlistExpander.infoUrl = myPlaylist.infoUrl;
									expandedPlaylist = playlistExpander.expand(filesToExpand, titles, descriptions, tracktypes).build();
								}
							}
						}
					}

					// A cancel during expansion overrides any result, even a finished one.
					if(playlistExpander != null && playlistExpander.isCancelled())
					{
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else
					{
						if(expandedPlaylist != null)
						{
							setStatus(PlaylistStatus.EXPANDED);
							AudioService.onPlaylistExpanded(expandedPlaylist);
							
							if(expandedPlaylist != null)
							{
								Intent playlistRetrievedIntent = new Intent();
								playlistRetrievedIntent.setAction(ACTION_PLAYLIST_EXPANDED);
								playlistRetrievedIntent.addCategory(Intent.CATEGORY_DEFAULT);
								// Replaced before the broadcast, so receivers calling
								// getCurrentPlaylist get the expanded playlist.
								currentPlaylist = expandedPlaylist;
								playlistRetrievedIntent.putExtra(EXTRA_PLAYLIST_ID, expandedPlaylist.id);
								broadcastManager.sendBroadcast(playlistRetrievedIntent);
							}
							
							// The status then moves from EXPANDED to SAVING, and then to SAVED or
							// ERROR_SAVING.
							if(saveAfterExpanding)
							{
								savePlaylist(expandedPlaylist, filenameToUse);
							}
						} else
						{
							setStatus(PlaylistStatus.ERROR_EXPANDING);
							broadcastError(null, playlistId);
						}
					}
				} else
				{
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if(ACTION_PLAYLIST_SAVE.equals(action))
			{
				setStatus(PlaylistStatus.SAVING);
				savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
			} else if(ACTION_PLAYLIST_CANCEL.equals(action))
			{
				// Cancelling is handled in onStartCommand.
			}
		}
	}
	
	/**
	 * Runs on the main thread as each intent arrives, so CANCEL takes effect while onHandleIntent
	 * is still busy. The intent still goes to super and is queued.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		if(intent != null)
		{
			if(ACTION_PLAYLIST_CANCEL.equals(intent.getAction()))
			{
				cancelled = true;
				
				if(playlistLoader != null)
				{
					playlistLoader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
				}
				
				if(playlistExpander != null)
				{
					playlistExpander.cancel();
				}
				
				// stopSelf leads to onDestroy, which also cancels pending or running work.
				stopSelf();
			}
		}
		
		return super.onStartCommand(intent, flags, startId);
	}
}
