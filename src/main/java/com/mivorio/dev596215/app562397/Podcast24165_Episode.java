/*
 * Shows one episode of a podcast playlist with play and pause controls, a seek bar, a status line
 * and download, cancel and delete actions for the episode's cached copy. In onStart it takes the
 * playlist from Podcast24165_PlaylistManager, binds AudioService and AudioCacheService, and
 * registers three local broadcast receivers; onStop undoes all of this. The service connections
 * reconcile the activity's playlist with the one the audio service holds. Each receiver handles
 * only broadcasts whose file URI matches the displayed item. showTrack sets trackIndex and redraws
 * the screen, and the menu, status and seek-bar helpers all read playlist, trackIndex,
 * audioService and cacheService.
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

import com.mivorio.dev596215.app562397.CacheItem.CacheState;

import java.util.Date;

public class Podcast24165_Episode extends MivorioActivity{
	/**
	 * Static, so every instance shares it; it is used only by isParentReachable, with the
	 * "material" key.
	 */
	private static MivorioActivity.ActivityHelper navigationChecker = new MivorioActivity.ActivityHelper();
	
	/**
	 * Static switch checked by onPrepareOptionsMenu and onCreateContextMenu before download
	 * entries are offered; when false, the download, cancel and delete options items are hidden.
	 */
	private static boolean downloadsEnabled = true;

	// Context menu item ids
	private static final int CONTEXT_MENU_DOWNLOAD = 11;
	/**
	 * CONTEXT_MENU_DOWNLOAD queues a download with a PendingIntent that plays the episode
	 * afterwards; this id starts a plain download with autoplay off.
	 */
	private static final int CONTEXT_MENU_DOWNLOAD_QUEUE = 12;
	private static final int CONTEXT_MENU_CANCEL_DOWNLOAD = 13;
	private static final int CONTEXT_MENU_STREAM = 14;
	private static final int CONTEXT_MENU_PLAY = 15;
	private static final int CONTEXT_MENU_PAUSE = 16;
	private static final int CONTEXT_MENU_STOP = 17;
	private static final int CONTEXT_MENU_REWIND = 18;
	private static final int CONTEXT_MENU_DELETE = 19;

	/**
	 * Holds -1 until onCreate resolves it through AppUtils.getActivityIndex; showTrack uses it to
	 * build the analytics label.
	 */
	int podcastId = -1;

	/**
	 * Index into playlist of the displayed episode, with -1 meaning none. showTrack changes it
	 * only after playlist.getItem returns an item for the new index. onSaveInstanceState stores it
	 * under "Track" and onCreate reads it back.
	 */
	private int trackIndex = -1;

	/**
	 * Can be replaced by the audio service's own Playlist instance when both lists are the same,
	 * so that the current index and playback state read here match the service.
	 */
	private Playlist playlist;
	private int swatchColor;

	/**
	 * When true the share action is pinned to the toolbar; when false onCreateOptionsMenu removes
	 * it.
	 */
	private boolean shareEnabled = true;

	/**
	 * These are cached by onCreateOptionsMenu and stay null until the menu is first created, so
	 * every method that toggles them checks for null first.
	 */
	private MenuItem goToTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	private TextView currentTimeText;
	private TextView totalTimeText;
	private TextView statusText;
	private SeekBar seekBar;
	private ProgressBar downloadProgress;

	/**
	 * The requested flags are set before bindService and the bound flags in onServiceConnected.
	 * onStart binds only when both are false, and onStop clears both, so each start/stop cycle
	 * binds at most once from onStart.
	 */
	private boolean audioBindRequested;
	private boolean audioBound;
	private AudioService audioService;
	private boolean cacheBindRequested;
	private boolean cacheBound;
	private AudioCacheService cacheService;

    /**
     * Replaced in onStart by the stored preference. Play taps and CONTEXT_MENU_PLAY use this
     * value, and CONTEXT_MENU_STREAM forces STREAM.
     */
    private PlayMode playMode = PlayMode.STREAM;
 
	private LocalBroadcastManager localBroadcastManager;
	/**
	 * onStart creates and registers each receiver only while its field is null; onStop unregisters
	 * it and sets the field back to null, so a receiver is registered once per visible period.
	 */
	private FileDownloaderReceiver fileDownloaderReceiver;
	private AudioServiceReceiver audioServiceReceiver;
	private AudioCacheServiceReceiver audioCacheServiceReceiver;

	/**
	 * Runs the delayed status restore that follows a DELETED cache broadcast.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Tint for the play and pause icons and the time, status, track and date texts until
	 * applyThemeColor sets it.
	 */
	private int tintColor = 0xdfffffff;
	
	/**
	 * Kept as fields so updatePlayPauseButtons can switch the click listener of the whole buttons
	 * area between play and pause.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();

	/**
	 * Runs when the audio service binds. It syncs the controls, then either hands this playlist to
	 * the service or adopts the service's list, depending on what the service is already playing.
	 */
	private ServiceConnection audioServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
            // The binder is a WeakBinder. If its referent has already been collected, the method
            // returns here and audioBound stays false.
            audioService = (AudioService) ((WeakBinder) iBinder).referent.get();
            if(audioService == null) return;
            
			audioBound = true;
			// Runs before the playlist reconciliation below, so the seek bar and buttons first
			// reflect whatever the service holds.
			syncPlaybackUi();
			
            if (playlist != null)
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // There are four cases. If the service has an empty list, it takes ours. If it has
                // the same list, we adopt its instance. If it has another list that is preparing,
                // playing or paused, it is left alone. If it has another list that is stopped,
                // ours replaces it.
                if ((servicePlaylist == null) || (servicePlaylist.size() == 0))
                {   ///The service isn't playing anything
                    //If we aren't playing anything, just set the track to the service and play
                    audioService.setPlaylist(playlist);
                    // Value 2 matches the PLAYER_TYPE extra sent in onStart and the play intents,
                    // and it is the value AudioServiceReceiver requires before it applies a
                    // STATE_CHANGED broadcast.
                    audioService.playerType = 2;
                }
                else if (playlist.isSamePlaylist(servicePlaylist))
                {
                	playlist = servicePlaylist;
                }
                else if ((servicePlaylist.playbackState == AudioService.PlaybackState.Preparing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Playing) || (servicePlaylist.playbackState == AudioService.PlaybackState.Paused))
                {   ///The service is playing another list
                    //Leave it as it is
                }
                else
                {   ///The service is in stop state
                	//Set the new track list and play
                	audioService.setPlaylist(playlist);
                    audioService.playerType = 2;
                }
                // The service is now known, so the menu is rebuilt and onPrepareOptionsMenu can
                // recompute the go-to-track item.
                supportInvalidateOptionsMenu();          
                
                //If we have a service and are set to this track, but we're paused
                if((audioService != null) && (playlist.getCurrentIndex() == trackIndex) && (audioService.state == AudioService.PlaybackState.Paused))
                {
                	AudioItem item = playlist.getCurrentItem();
                	if((item != null) && item.isSameAs(audioService.getCurrentItem()))
                	{
                    	stopBlinking();
                	}
                }
            }
            else
            {
                Playlist servicePlaylist = audioService.getPlaylist();
                // With no local playlist, the service's list is adopted only if it is non-empty,
                // has player type 2, and belongs to this activity. Ownership means the owner class
                // name equals this class name or this class name contains ownerName.
                if ((servicePlaylist != null) && (servicePlaylist.size() > 0) && (audioService.getPlayerType() == 2))
                {
                    String className = Podcast24165_Episode.this.getClass().getName();
                	if (className.equals(servicePlaylist.ownerClassName) || className.contains(servicePlaylist.ownerName))
                    {
                		playlist = servicePlaylist;
                		// Shows the service's current entry, so opening the screen without an
                		// intent lands on the episode being played.
                		showTrack(playlist.getCurrentIndex());
                    }
                }
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			// Only the service references are cleared here; audioBindRequested stays set, so
			// onStart does not bind again until onStop has unbound and reset the flags.
			audioBound = false;
			audioService = null;
		}
	};

	private ServiceConnection cacheServiceConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName componentName, IBinder iBinder)
		{
            // cacheBound is set even when the weak referent is gone, which keeps onStart from
            // requesting another bind before onStop.
            cacheService = (AudioCacheService) ((WeakBinder) iBinder).referent.get();
            cacheBound = true;

            if(cacheService == null) return;
            
            // The cache service is switched to the shared cache file and then to this podcast's
            // file. onStart repeats the same pair when already bound, and a LOADED broadcast for
            // either name refreshes the menu items.
            cacheService.switchTo("audio_cache.dat");
            cacheService.ensureLoaded("Podcast24165_cache.dat");
            
            if (playlist != null)
            {
                AudioItem item = playlist.getItem(trackIndex);
                if(item != null)
                {
                	refreshCacheStatus(item.uri);
	                // If the service is already on this playlist and index, syncPlaybackUi shows
	                // the live position, so the saved progress is not written over it.
	                boolean alreadySet = (audioService != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex);
	                if(!alreadySet)
	                	restoreSavedProgress(item.uri);
                }
        	    
        	    updateCacheMenuItems();
            }
		}

		@Override
		public void onServiceDisconnected(ComponentName componentName)
		{
			cacheBound = false;
			cacheService = null;
		}
	};

	//region Lifecycle
	@Override
	protected boolean isDetailActivity()
	{
		return true;
	}
	@Override
	protected String getActivityTitleForAnalytics()
	{
		return getString(R.string.Podcast24165_activity_title);
	}
	@Override
	protected String getActivityTypeForAnalytics()
	{
		return "Podcast Episode";
	}

	@Override
	protected void onRestoreInstanceState(Bundle state)
	{
		super.onRestoreInstanceState(state);
	}

	@Override
	public void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);

		// Must be set before onStart, which registers the receivers with it.
		localBroadcastManager = LocalBroadcastManager.getInstance(this);

		setToolbarTitle(R.string.Podcast24165_activity_title);

		// The controls layout is inflated into the music_controls stub. The play, pause, buttons
		// and seek-bar views looked up later live inside it, and if inflation returns null the
		// stub is hidden.
		ViewStub stub = (ViewStub)findViewById(R.id.music_controls);
		if(stub != null)
		{
			// With NO_ID the inflated view keeps the id from the episode_controls layout.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			View results = stub.inflate();
			if(results == null)
			{
				stub.setVisibility(View.GONE);
			}
		}

		// Each view is looked up only if not already cached. The buttons get click listeners and
		// are registered for the context menu, so a long press opens the menu built in
		// onCreateContextMenu.
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(playButton != null)
		{
			playButton.setOnClickListener(playClickListener);
			registerForContextMenu(playButton);
		}
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(pauseButton != null)
		{
			pauseButton.setOnClickListener(pauseClickListener);
			registerForContextMenu(pauseButton);
		}
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		if(buttonsView != null)
			registerForContextMenu(buttonsView);

        if(podcastId == -1)
            podcastId = AppUtils.getActivityIndex(this, "com.mivorio.dev596215.app562397.Podcast24165");

		// Only the index is restored here; onStart calls showTrack for any trackIndex other than
		// -1, so the display is filled in there.
		if(savedInstanceState != null)
		{
			trackIndex = savedInstanceState.getInt("Track");
			if ((playlist != null) && (trackIndex != -1))
				showTrack(trackIndex);
		}
		
        //Check if we have an intent and need to change track
        if ((playlist != null) && (trackIndex == -1))
        {
            Intent intent = getIntent();
            if (intent != null)
            {
            	int index = intent.getIntExtra("TRACK_INDEX", -1);
            	playlist = Podcast24165_PlaylistManager.getCurrentPlaylist();
            	showTrack(index);
            }
        }

		findViewById(R.id.contentAdLayout);
		AdHelper.refresh();

		// Volume keys adjust the music stream while this screen is in front.
		setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// -1 makes applyThemeColor resolve the tint from the toolbar theme attribute.
		applyThemeColor(-1);
	}
	@Override
	protected void onDestroy()
	{
		super.onDestroy();
	}

	@Override
	protected void onPause()
	{
		super.onPause();
	}

	@Override
	protected void onResume()
	{
		super.onResume();
	}

	@Override
	public void onSaveInstanceState(Bundle outState)
	{
		super.onSaveInstanceState(outState);
		// Read back in onCreate as the index to show after recreation.
		outState.putInt("Track", trackIndex);
	}

	@Override
	protected void onStart()
	{
		super.onStart();
        // Setup the playlist
        if (playlist == null)
            playlist = Podcast24165_PlaylistManager.getCurrentPlaylist();

        if (playlist != null)
        {
        	//Check if we have an intent and need to change track
        	if (this.trackIndex != -1)
        	{
        		showTrack(this.trackIndex);
        	}
        	else
        	{
	            Intent intent = getIntent();
	            if (intent != null)
	            {
	            	int index = intent.getIntExtra("TRACK_INDEX", -1);
	            	if (index != -1)
	            		showTrack(index);
	            }
        	}
        }

		// Re-read on every start, so a change made in PodcastPreferences takes effect when the
		// user returns.
		playMode = PodcastPreferences.getDefaultPlayMode(this);

		if(!audioBound && !audioBindRequested)
		{
			audioBindRequested = true;
            // The START action and PLAYER_TYPE 2 travel with the bind intent to the service's
            // onBind; no startService call is made for the audio service here.
            Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, getApplicationContext(), AudioService.class);
            intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
			bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
		}

		if(!cacheBound && !cacheBindRequested)
		{
			cacheBindRequested = true;
			// The cache service is started as well as bound, so it keeps running after onStop
			// unbinds. BIND_IMPORTANT raises the bound service's priority to match this foreground
			// activity.
			Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START", null, getApplicationContext(), AudioCacheService.class);
			startService(intent);
			bindService(intent, cacheServiceConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
		}
		else if(cacheBound)
		{
			if(cacheService != null)
			{
				cacheService.switchTo("audio_cache.dat");
				cacheService.ensureLoaded("Podcast24165_cache.dat");
			}
		}

		if(audioServiceReceiver == null)
		{
			// Playback broadcasts: state, now-playing text, position, track and error. Receivers
			// registered through LocalBroadcastManager get only broadcasts sent inside this app's
			// process.
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioServiceReceiver  = new AudioServiceReceiver();
			if(audioServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioServiceReceiver, intentFilter);
		}

		if(fileDownloaderReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			fileDownloaderReceiver = new FileDownloaderReceiver();
			if(fileDownloaderReceiver != null)
				localBroadcastManager.registerReceiver(fileDownloaderReceiver, intentFilter);
		}

		if(audioCacheServiceReceiver == null)
		{
			IntentFilter intentFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE");
			intentFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING");
			intentFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE");
			intentFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED");
			intentFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);

			audioCacheServiceReceiver = new AudioCacheServiceReceiver();
			if(audioCacheServiceReceiver != null)
				localBroadcastManager.registerReceiver(audioCacheServiceReceiver, intentFilter);
		}
		
		// When the audio service is not yet bound, this only refreshes the seekBar reference; the
		// full sync happens in onServiceConnected.
		syncPlaybackUi();
	}
	@Override
	protected void onStop()
	{
		super.onStop();
		// Asks the cache service to save before the connection is dropped below; cacheService may
		// already be null at this point.
		AudioCacheService.requestSave(this, cacheService); 

		// Make sure we're not listening anymore to service updates
		if(audioBound || audioBindRequested)
		{
			unbindService(audioServiceConnection);
			audioBound = false;
			audioBindRequested = false;
			audioService = null;
		}
		if(cacheBound || cacheBindRequested)
		{
			unbindService(cacheServiceConnection);
			cacheBound = false;
			cacheBindRequested = false;
			cacheService = null;
		}

		if(audioServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioServiceReceiver);
			audioServiceReceiver = null;
		}
		if(fileDownloaderReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(fileDownloaderReceiver);
			fileDownloaderReceiver = null;
		}
		if(audioCacheServiceReceiver != null)
		{
			localBroadcastManager.unregisterReceiver(audioCacheServiceReceiver);
			audioCacheServiceReceiver = null;
		}

		// Clearing these cached views makes the lazy lookups run again. A null seekBar also ends
		// the progressUpdater loop, whose run checks it before rescheduling.
		statusText = null;
		seekBar = null;
	}

	@Override
	protected boolean getHandleCustomWindowColor()
	{
		return false;
	}

	//endregion

	//region UI stuff
	@Override
	protected void setContentView()
	{
		setContentView(R.layout.audio_episode_main);
	}

	@Override
	protected boolean isToolbarEnabled()
	{
		return true;
	}
	@Override
	protected boolean isParentReachable()
	{
		return navigationChecker.isParentReachable(this, "material");
	}
	@Override
	public String[] getParentClassNamesArray()
	{
		return getResources().getStringArray(R.array.activity_000_classes);
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu)
	{
		MenuInflater inflater = getMenuInflater();
		inflater.inflate(R.menu.podcast_episode_options_menu, menu);

		// Kept so updateCacheMenuItems and updateGoToTrackItem can change visibility without
		// waiting for onPrepareOptionsMenu.
		goToTrackItem = menu.findItem(R.id.goto_current_track);
		downloadItem = menu.findItem(R.id.download);
		cancelDownloadItem = menu.findItem(R.id.cancel_download);
		deleteItem = menu.findItem(R.id.delete);
		if(shareEnabled)
		{
			MenuItem shareItem = menu.findItem(R.id.share);
			if(shareItem != null)
			{
				shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
				if(shareItem != null)
				{
					shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
					shareItem.setIcon(R.drawable.ic_share_black_24dp);
				}
			}
		}
		else
		{
			menu.removeItem(R.id.share);
		}

        return super.onCreateOptionsMenu(inflater, menu, true);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item)
	{
		// Handle item selection
		switch (item.getItemId())
		{
			case R.id.preferences:
			{
				Intent intent = new Intent(this, PodcastPreferences.class);
				startActivity(intent);

				return true;
			}

			case R.id.share:
			{
				// The text is built as "title (artist, album, date) uri", with each part added
				// only when present and the date only when DateParser can read it. For example,
				// title "Ep 5" with only an album "Series" gives "Ep 5 (Series) " followed by the
				// URI. With no playlist, the activity title is shared instead.
				String text = "";
				String title = getTitle().toString();
				if (playlist != null)
				{
					AudioItem audioItem = playlist.getItem(trackIndex);
					if (audioItem != null)
					{
						text = audioItem.title;
						boolean hasArtist = (audioItem.artist != null) && (audioItem.artist.length() > 0);
						boolean hasAlbum = (audioItem.album != null) && (audioItem.album.length() > 0);
						boolean hasDate = (audioItem.pubDate != null) && (audioItem.pubDate.length() > 0);
						if (hasArtist || hasAlbum || hasDate)
						{
							text += " (";
							Date date;
							if (hasArtist)
							{
								text += audioItem.artist;
								if (hasAlbum)
									text += ", " + audioItem.album;
								if (hasDate)
								{
									date = DateParser.parse(audioItem.pubDate);
									if (date != null)
										text += ", " + DateUtils.formatDateTime(Podcast24165_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasAlbum)
							{
								text += audioItem.album;
								if (hasDate)
								{
									date = DateParser.parse(audioItem.pubDate);
									if (date != null)
										text += ", " + DateUtils.formatDateTime(Podcast24165_Episode.this, date.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
								}
							}
							else if (hasDate)
							{
								Date releaseDate = DateParser.parse(audioItem.pubDate);
								if (releaseDate != null)
									text += DateUtils.formatDateTime(Podcast24165_Episode.this, releaseDate.getTime(), DateUtils.FORMAT_ABBREV_ALL | DateUtils.FORMAT_SHOW_DATE);
							}
							text += ")";
						}
						text += " ";
						text += audioItem.uri;
					}
					title = text;
				}
				Intent intent = new Intent(Intent.ACTION_SEND);
				intent.setType("text/plain");
				// The built text or the title is inserted into the listening_to format string and
				// sent as plain text to any app that accepts ACTION_SEND.
				intent.putExtra(Intent.EXTRA_TEXT, getString(R.string.listening_to, title));
				startActivity(intent);
				return true;
			}

			case R.id.goto_current_track:
			{
				// Jumps to the playlist's current index. With no current index (-1) or no
				// playlist, a toast shows the matching message instead.
				int messageId = 0;
				if (playlist != null)
				{
					int currentIndex = playlist.getCurrentIndex();
					if (currentIndex != -1)
					{
						showTrack(currentIndex);
						return true;
					}
					else
						messageId = R.string.no_current_track;
				}
				else
					messageId = R.string.error_no_playlist;
				Toast.makeText(this, messageId, Toast.LENGTH_LONG).show();
				return true;
			}

			case R.id.rewind:
			{
				// Works only while the service plays this playlist. The saved progress is reset
				// for the playlist's current item, while the seek bar resets only if that item is
				// the displayed episode.
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if(cacheService != null)
					{
                        if (playlist != null)
						{
							AudioItem currentItem = playlist.getCurrentItem();
							if (currentItem != null)
								cacheService.setProgress(currentItem.uri, 0);
						}
					}
					if ((getSeekBar() != null) && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case R.id.download:
			{
				if(cacheService != null)
				{
					// Uses the bound service directly. If the service is not bound, the same
					// request is sent as a DOWNLOAD intent with FROM_URI and AUTOPLAY false.
					cacheService.startDownload(getCurrentFileName(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);

					startService(intent);
				}
				return true;
			}

			case R.id.cancel_download:
			{
				// Cancelling needs the bound service; there is no intent fallback, so with no
				// binding the tap does nothing.
				if(cacheService != null)
				{
					cacheService.cancelDownload(getCurrentFileName());
				}
				return true;
			}

			case R.id.delete:
			{
				if(cacheService != null)
				{
					cacheService.deleteFile(getCurrentFileName());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFileName());

					startService(intent);
				}

				return true;
			}

			case R.id.stop:
			{
				if (isPlaylistActive())
				{
                    // Stop goes to the audio service as a STOP command intent and not a direct
                    // call.
                    Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}
			

			default:
				return super.onOptionsItemSelected(item);
		}
	}

	@Override
	public boolean onPrepareOptionsMenu(Menu menu)
	{
		// Go-to-track is shown only when the service holds this playlist and its current index is
		// set and differs from the displayed one.
		if (goToTrackItem != null)
		{
        	if ((playlist != null) && (audioService != null))
        	{
    			boolean isActive = playlist.isSamePlaylist(audioService.getPlaylist());
    			int currentTrackIndex = playlist.getCurrentIndex();
    			goToTrackItem.setVisible(isActive && (currentTrackIndex != -1) && (currentTrackIndex != trackIndex));
        	}
        	else
            	goToTrackItem.setVisible(false);

		}
		
		// isCacheable means the item is cacheable and has no cached copy yet. Download needs that
		// plus canDownload, cancel needs that plus a QUEUED or DOWNLOADING state, and delete
		// depends only on a cached copy existing.
		if(downloadsEnabled && (cacheService != null) && (playlist != null))
		{
			String fromUri = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = (item != null) && item.isCacheable() && !cacheService.hasCachedCopy(fromUri);
			
			if(downloadItem != null)
			{
				downloadItem.setVisible(isCacheable && canDownload(fromUri));
			}
			if(cancelDownloadItem != null)
			{
				cancelDownloadItem.setVisible(isCacheable && isDownloadPending(fromUri));
			}
			if(deleteItem != null)
			{
				deleteItem.setVisible(cacheService.hasCachedCopy(getCurrentFileName()));
			}
		}
		else 
		{
			if(downloadItem != null)
				downloadItem.setVisible(false);
			if(cancelDownloadItem != null)
				cancelDownloadItem.setVisible(false);
			if(deleteItem != null)
				deleteItem.setVisible(false);
		}

		return super.onPrepareOptionsMenu(menu);
	}

	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo)
	{
		// Entries are added through addMenuItemIfAbsent so each id appears at most once. The three
		// branches cover a cacheable item with no cached copy, no audio service, and everything
		// else.
		super.onCreateContextMenu(menu, v, menuInfo);

		if(menu == null) return;
		
		menu.setHeaderTitle(R.string.audio_context_menu_title);
		
		if((cacheService != null) && (playlist != null))
		{
			AudioItem item = playlist.getItem(trackIndex);
			if((item != null) && item.isCacheable() && !cacheService.hasCachedCopy(getCurrentFileName()))
			{
				if(downloadsEnabled && canDownload(getCurrentFileName()))
				{
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD, R.string.audio_context_menu_download_and_play);
					addMenuItemIfAbsent(menu, CONTEXT_MENU_DOWNLOAD_QUEUE, R.string.audio_context_menu_download);
				}
				if(isDownloadPending(getCurrentFileName()))
					addMenuItemIfAbsent(menu, CONTEXT_MENU_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

				String fromUri = getCurrentFileName();
				boolean canStream = false;
				if(cacheService != null)
				{
					// Streaming is offered only when the file is not already streaming,
					// downloading, downloaded, playing or paused; NONE or QUEUED, for example,
					// allow it.
					CacheState state = cacheService.getStatus(fromUri);
					canStream = (state != CacheState.STREAMING) && (state != CacheState.DOWNLOADING) &&
							(state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING) && (state != CacheState.PAUSED);
				}
				if(canStream)
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STREAM, R.string.audio_context_menu_stream);
				
				if(isCurrentTrackActive() && audioService.isPlaying()) 
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause); 
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}
			else if(audioService == null)
			{
				if(!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
			}
			else
			{
				if(!isCurrentTrackActive() || !audioService.isPlaying())
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PLAY, R.string.audio_context_menu_play);
				if(isCurrentTrackActive() && audioService.isPlaying()) 
					addMenuItemIfAbsent(menu, CONTEXT_MENU_PAUSE, R.string.audio_context_menu_pause);
				if(isCurrentTrackActive() && (audioService.isPlaying() || audioService.isPaused()))
					addMenuItemIfAbsent(menu, CONTEXT_MENU_STOP, R.string.audio_context_menu_stop);
			}

			// Rewind appears only when the seek bar is past 0. Delete appears only when a cached
			// copy exists.
			if((seekBar != null) && (seekBar.getProgress() > 0))
				addMenuItemIfAbsent(menu, CONTEXT_MENU_REWIND, R.string.audio_context_menu_rewind);

			if(cacheService.hasCachedCopy(getCurrentFileName()))
				addMenuItemIfAbsent(menu, CONTEXT_MENU_DELETE, R.string.audio_context_menu_delete);
		}
	}

	@Override
	public boolean onContextItemSelected(MenuItem item)
	{
		switch (item.getItemId())
		{
			case CONTEXT_MENU_DOWNLOAD:
			{
				if (playlist == null)
					return true;
				AudioItem audioItem = playlist.getItem(trackIndex);
				if (audioItem == null)
					return true;
				// A fresh request code keeps this PendingIntent from matching an earlier one,
				// because PendingIntents that share a request code and an equal intent are reused
				// with their old extras.
				int requestCode = RequestCodes.next();
				PendingIntent playIntent = Podcast24165.createPlayIntent(this, playlist, trackIndex, audioItem.title, requestCode);
				if(cacheService != null)
				{
					cacheService.queueDownload(getCurrentFileName(), false, true, playIntent);
				}
				else
				{
					// Intent fallback when the cache service is not bound: autoplay is on and the
					// same play PendingIntent is attached.
					Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
					intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", playIntent);
					startService(intent);
				}
				break;
			}

			case CONTEXT_MENU_DOWNLOAD_QUEUE:
			{
				if(cacheService != null)
				{
					cacheService.startDownload(getCurrentFileName(), false);
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFileName());
					intent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
					startService(intent);
				}
				return true;
			}

			case CONTEXT_MENU_CANCEL_DOWNLOAD:
			{
				if(cacheService != null)
					cacheService.cancelDownload(getCurrentFileName());
				return true;
			}

			case CONTEXT_MENU_STREAM:
				// Streams regardless of the preferred play mode; CONTEXT_MENU_PLAY below uses the
				// preference.
				startPlayback(PlayMode.STREAM);
				break;

			case CONTEXT_MENU_PLAY:
				startPlayback(playMode);
				break;

			case CONTEXT_MENU_PAUSE:
			{
				if (isCurrentTrackActive())
					pausePlayback();
				return true;
			}

			case CONTEXT_MENU_STOP:
			{
				if (isPlaylistActive())
				{
					Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.STOP", null, getApplicationContext(), AudioService.class);
					startService(intent);
				}
				return true;
			}

			case CONTEXT_MENU_REWIND:
			{
				if (isPlaylistActive())
				{
					audioService.seekTo(0);
					if ((cacheService != null) && (playlist != null))
					{
						AudioItem currentItem = playlist.getCurrentItem();
						if (currentItem != null)
							cacheService.setProgress(currentItem.uri, 0);
					}
					if ((getSeekBar() != null) && isCurrentTrackActive())
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				return true;
			}

			case CONTEXT_MENU_DELETE:
			{
				if(cacheService != null)
				{
					cacheService.deleteFile(getCurrentFileName());
				}
				else
				{
					Intent intent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, getApplicationContext(), AudioCacheService.class);
					intent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", getCurrentFileName());
					startService(intent);
				}
				return true;
			}

			default:
				return super.onContextItemSelected(item);
		}

		// Only the cases that break out of the switch (download-and-play, stream and play) reach
		// this analytics event. Every other case returns earlier, and so does download when the
		// playlist or item is missing.
		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast Episode", "Play", "Podcast24165");
		return true;
	}

	private static void addMenuItemIfAbsent(ContextMenu menu, int id, int stringResourceId)
	{
		// Guards against adding a second item with the same id when the menu already holds one.
		if(menu.findItem(id) == null)
			menu.add(Menu.NONE, id, Menu.NONE, stringResourceId);
	}

	@Override
	protected void onNewIntent(Intent intent)
	{
		if (intent != null)
		{
            // Stores the new intent so later getIntent calls, such as in onStart, see it. The
            // playlist is swapped only when the manager has one, and only a TRACK_INDEX other than
            // -1 changes the episode.
            setIntent(intent);
            // Setup the playlist - there is a new one
            Playlist tracklist = Podcast24165_PlaylistManager.getCurrentPlaylist();
            if (tracklist != null)
            	playlist = tracklist;

        	int index = intent.getIntExtra("TRACK_INDEX", -1);
        	if (index != -1)
        		showTrack(index);
		}
	}
	
	private void updateGoToTrackItem()
	{
		if(goToTrackItem != null)
		{
			boolean oldValue = goToTrackItem.isVisible();
			// Visible when the service holds this playlist and is on a different track than the
			// one displayed. The menu is invalidated only when visibility changes, which avoids
			// needless rebuilds on every playing-state broadcast.
			boolean newValue = (audioService != null) && (trackIndex != -1) && isPlaylistActive() && ((playlist == null) || (playlist.getCurrentIndex() != trackIndex));

			if(oldValue != newValue)
			{
				goToTrackItem.setVisible(newValue);
				supportInvalidateOptionsMenu();
			}
		}
	}
	
	/**
	 * Looks up the seek bar lazily; onStop and syncPlaybackUi reset the cached reference.
	 */
	private SeekBar getSeekBar() {
		if(seekBar == null)	
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		return seekBar;
	}
	
	private void showTrack(int trackIndex)
	{
		
        // Returns before trackIndex changes when there is no playlist or the index has no item, so
        // an out-of-range TRACK_CHANGED index leaves the current display as it is.
        if (playlist == null)
        	return;

        AudioItem item = playlist.getItem(trackIndex);
		if (item == null)
			return;
		
		this.trackIndex = trackIndex;

		String title = item.title;
		String description = item.description;

		String pubDateString = "";
		String pubDate = item.pubDate;
		if ((pubDate != null) && (pubDate.length() > 0))
		{
			Date releaseDate = DateParser.parse(pubDate);
			Date now = new Date();

			// The date is formatted relative to now at minute resolution; a date DateParser cannot
			// read is shown as the raw string.
			if (releaseDate != null)
				pubDateString = DateUtils.getRelativeTimeSpanString(releaseDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			else
				pubDateString = pubDate;
		}

		TextView titleText = (TextView)findViewById(R.id.title_text);
		if (titleText != null)
			titleText.setText(title);

		TextView trackText = (TextView)findViewById(R.id.track_text);
		if ((this.trackIndex != -1) && (playlist != null)) {
            // The position is shown 1-based: index 0 in a 5-item list reads as 1 of 5.
            String trackString = getString(R.string.x_of_y, this.trackIndex + 1, playlist.size());
			if(trackText != null) {
				trackText.setText(trackString);
				trackText.setVisibility(View.VISIBLE);
			}
		} else {
			if(trackText != null) {
				trackText.setVisibility(View.GONE);
			}
		}

		TextView dateText = (TextView)findViewById(R.id.date_text);
		if ((pubDateString != null) && (pubDateString.length() > 0)) {
			if(dateText != null) {
				dateText.setText(pubDateString);
				dateText.setVisibility(View.VISIBLE);
			}
		} else {
			if(dateText != null)
				dateText.setVisibility(View.GONE);
		}

		TextView descriptionText = (TextView)findViewById(R.id.description_text);
		if (descriptionText != null)
		{
            if (description == null)
                description = getString(R.string.no_description);

			descriptionText.setText(description);
		}

		TextView artistHeading = (TextView) findViewById(R.id.artist_heading);
		View artistLine = findViewById(R.id.artist_line);
		TextView artistText = (TextView) findViewById(R.id.artist_text);

		String artist = "";
		// The artist heading, divider and text are shown only for a non-empty artist string and
		// hidden otherwise.
		if (artist.length() > 0)
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.VISIBLE);
			if (artistLine != null)
				artistLine.setVisibility(View.VISIBLE);
			if (artistText != null)
			{
				artistText.setText(artist);
				artistText.setVisibility(View.VISIBLE);
			}
		}
		else
		{
			if (artistHeading != null)
				artistHeading.setVisibility(View.GONE);
			if (artistLine != null)
				artistLine.setVisibility(View.GONE);
			if (artistText != null)
				artistText.setVisibility(View.GONE);
		}

		refreshCacheStatus(item.uri);
		
		CacheState current = (cacheService != null) ? cacheService.getStatus(item.uri) : CacheState.NONE;
		// The download progress bar stays only while the cache reports DOWNLOADING; with no cache
		// service the state counts as NONE and the bar is hidden.
		if (current != CacheState.DOWNLOADING)
			hideDownloadProgress();
		
		// Restore Progress
		restoreSavedProgress(item.uri);
		
		// The item duration is in seconds, but the seek bar works in milliseconds: a 90 second
		// episode gets a maximum of 90000. syncPlaybackUi later replaces this with the service's
		// own duration.
		if (item.duration > 0)
        {
			setTotalTime(FormatUtils.formatDuration(item.duration));
			if(getSeekBar() != null)
				seekBar.setMax(item.duration*1000);
		}

		updateGoToTrackItem();
        updateCacheMenuItems();
        
        // These branches mirror the STATE_CHANGED handling in AudioServiceReceiver. Playing and
        // Stopped blink the time and show the cache state, falling back to PLAYING or STOPPED;
        // Paused stops blinking.
        if (audioService != null)
		{
			updatePlayPauseButtons(audioService.isPlaying());
			
			AudioService.PlaybackState state = audioService.getState();
			if (state == AudioService.PlaybackState.Playing)
			{
				syncPlaybackUi();
				
		    	startBlinking();
		    	setStatusText(getCacheStateOr(getCurrentFileName(), CacheState.PLAYING));
			}
			else if (state == AudioService.PlaybackState.Paused)
			{
		    	stopBlinking();
		    	setStatusText(CacheState.PAUSED);
			}
			else if (state == AudioService.PlaybackState.Stopped)
			{
				resetProgress();
		    	startBlinking();
	            setStatusText(getCacheStateOr(getCurrentFileName(), CacheState.STOPPED));
			}
			else if (state == AudioService.PlaybackState.Preparing)
			{
		    	startBlinking();
                Playlist playlist = this.playlist;
                if (playlist != null)
				{
					AudioItem playlistItem = playlist.getItem(this.trackIndex);
					// "Buffering" is shown only for a cacheable item that has no cached copy,
					// since a cached file plays locally.
					if ((playlistItem != null) && (playlistItem.isCacheable() && ((cacheService == null) || !cacheService.hasCachedCopy(playlistItem.uri))))
					{
						setStatusMessage(getString(R.string.buffering));
					}
				}
			}
		}

		getActivityTitleForAnalytics();
		Analytics.logEvent("Podcast (" + AppUtils.getActivityLabel(this, podcastId) + ")", "Show Track", title);
	}

	@Override
	public void onDelayedAdLoad()
	{
		super.onDelayedAdLoad();

		findViewById(R.id.contentAdLayout);
		AdHelper.refresh();
	}

	@Override
	protected void onToolbarSwatchReady(int swatchRgb, int theme)
	{
		// -1 means no swatch color, so the backgrounds stay unchanged while the text and icon tint
		// is still applied.
		if(swatchRgb != -1)
        {
        	this.swatchColor = swatchRgb;

	        LinearLayout chapterControls = (LinearLayout)findViewById(R.id.music_controls);

	        if(chapterControls != null)
	            chapterControls.setBackgroundColor(this.swatchColor);

	        LinearLayout chapterHeader = (LinearLayout)findViewById(R.id.episode_header);

	        if(chapterHeader != null)
	            chapterHeader.setBackgroundColor(this.swatchColor);
        }
		
		applyThemeColor(theme);
	}
	
	private void applyThemeColor(int theme)
	{
		// -1 means: take the color from the toolbar theme
		if(theme == -1)
		{
			// If the toolbar theme attribute resolves to 0, tintColor keeps its previous value.
			// SRC_IN recolors the icons with the tint and keeps their shape.
			int attr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
			if(attr != 0)
			{
				tintColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
			}
		}
		else
			tintColor = theme;

		ImageView play = (ImageView)findViewById(R.id.play);
		if(play != null) play.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		ImageView pause = (ImageView)findViewById(R.id.pause);
		if(pause != null) pause.setColorFilter(tintColor, PorterDuff.Mode.SRC_IN);
		TextView tv = (TextView)findViewById(R.id.time_current);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.status_text);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.time_total);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.track_text);
		if(tv != null) tv.setTextColor(tintColor);
		tv = (TextView)findViewById(R.id.date_text);
		if(tv != null) tv.setTextColor(tintColor);
	}
	//endregion

	//region AudioService Integration
	private void startAudioService(Intent intent) {
        // The play command is always sent with startService. A bind is added only when the
        // activity is not bound; otherwise the UI is synced straight away.
        startService(intent);
        if (!audioBound) {
            audioBindRequested = true;
            bindService(intent, audioServiceConnection, Context.BIND_AUTO_CREATE);
        } else {
            syncPlaybackUi();
        }
    }
	
	public class AudioServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action))
			{
                String state = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = intent.getParcelableExtra("com.mivorio.dev596215.app562397.extra.CURRENT_ITEM");
                // The broadcast applies only when it comes from player type 2 and its item matches
                // both this playlist's current item and the displayed index. Any other state
                // change resets this screen to a stopped look.
                if ((playerType == 2) && (playlist != null) && (currentItem != null) && (playlist.getCurrentIndex() == trackIndex) && currentItem.isSameAs(playlist.getCurrentItem()))
				{
					// The STATE extra must be the exact name of a PlaybackState constant;
					// Enum.valueOf throws for any other string, including null.
					AudioService.PlaybackState userState = AudioService.PlaybackState.valueOf(state);
					updatePlayPauseButtons(userState == AudioService.PlaybackState.Playing);
					if (userState == AudioService.PlaybackState.Playing)
					{
						syncPlaybackUi();
				    	startBlinking();
				    	setStatusText(getCacheStateOr(getCurrentFileName(), CacheState.PLAYING));
					}
					else if (userState == AudioService.PlaybackState.Paused)
					{
				    	stopBlinking();
				    	setStatusText(CacheState.PAUSED);
					}
					else if (userState == AudioService.PlaybackState.Stopped)
					{
						resetProgress();
				    	startBlinking();
		                setStatusText(getCacheStateOr(getCurrentFileName(), CacheState.STOPPED));
					}
					else if (userState == AudioService.PlaybackState.Preparing)
					{
				    	startBlinking();
                        Playlist playlist = Podcast24165_Episode.this.playlist;
                        if (playlist != null)
						{
							AudioItem item = playlist.getItem(trackIndex);
							if ((item != null) && (item.isCacheable() && ((cacheService == null) || !cacheService.hasCachedCopy(item.uri))))
							{
								setStatusMessage(getString(R.string.buffering));
							}
						}
					}
					// Go-to-track is refreshed only when playback starts, since that is when the
					// service's current index may have moved off the displayed episode.
					if(AudioService.PlaybackState.valueOf(state) == AudioService.PlaybackState.Playing)
						updateGoToTrackItem();
				}
				else
				{
					resetProgress();
					updatePlayPauseButtons(false);
			    	startBlinking();
				}
			}
			else if("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action))
			{
				String fileName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");
                // Positions are in milliseconds. Each update is also stored as the file's cache
                // progress, so reopening the episode resumes from it.
                if (isCurrentFile(fileName))
				{
					int seekPos = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
                    if (getSeekBar() != null)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
                    }
					if(cacheService != null)
						cacheService.setProgress(fileName, seekPos);
				}
			}
			else if("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
				// Nothing to update here
			}
			else if("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action))
			{
				int index = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", -1);
				// The service reports a new track; showTrack ignores -1 and any index the playlist
				// cannot resolve.
				if(index != trackIndex)
					showTrack(index);
			}
			else if("com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action))
			{
				if(audioService != null)
				{
					// Playback errors change the status line only while the audio service is
					// bound.
					setStatusText(CacheState.ERROR);
				}
			}
		}
	}

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                // Each branch first checks that the broadcast's FROM_URI equals the displayed
                // episode's URI, so downloads of other episodes do not touch this screen.
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName()))
				{
					long current = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.PROGRESS_BYTES", 0);
					long total = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.TOTAL_BYTES", 0);

                    // When the total is known, the status shows "x of y" and the progress bar
                    // tracks the bytes. For example, 5000000 of 20000000 bytes sets max 20000000
                    // and progress 5000000, and the bar hides once progress reaches max. With no
                    // total, only the byte count is shown.
                    if (total > 0)
                    {
                    	setStatusMessage(FormatUtils.formatSizeWithTotal(context, current, total, context.getString(R.string.downloading_x_of_y_bytesize)));

                        int progress = FormatUtils.toInt(current);
                        int max = FormatUtils.toInt(total);
                        if (downloadProgress == null)
							downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
						if(downloadProgress != null)
						{
							downloadProgress.setMax(max);
							downloadProgress.setProgress(progress);
							downloadProgress.setVisibility(progress < max ? View.VISIBLE : View.GONE);
						}
                    }
                    else
                    {
                        setStatusMessage(FormatUtils.formatSize(context, current, context.getString(R.string.downloading_x_bytesize)));
                    }
					updateCacheMenuItems();
				}				
			}
			else if("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName()))
				{
					setStatusText(CacheState.CANCELLED);
					hideDownloadProgress();
					updateCacheMenuItems();
				}
				
			}
			else if("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    final String message = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                    // A missing or empty message shows the generic ERROR label; otherwise the
                    // message is wrapped in the error_message string.
                    if ((message == null) || (message.length() <= 0)) {
                        setStatusText(CacheState.ERROR);
                    } else {
                        setStatusMessage(context.getString(R.string.error_message, message));
                    }
					hideDownloadProgress();
					updateCacheMenuItems();
				}
			}
		}
	}

	public class AudioCacheServiceReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			final String action = intent.getAction();
			if("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED".equals(action))
			{
                final String filename = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILENAME");
                // These are the two cache files selected in the cache connection and onStart;
                // loading either can change which download items apply.
                if((filename != null) && (filename.equals("audio_cache.dat") ||
                        filename.equals("Podcast24165_cache.dat")))
				{
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED".equals(action) ||
					"com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
					hideDownloadProgress();
					updateCacheMenuItems();
					setStatusText(CacheState.DOWNLOADED);
					
					if((cacheService != null) && (playlist != null))
					{
                        // -1 means no position is available (no service, or it plays another
                        // file), and then only the status is recorded.
                        int seekPos = -1;
                        // The playback position is recorded with the DOWNLOADED status only when
                        // the service is playing this same file.
                        if (audioService != null && fromUri.equals(audioService.getCurrentItem().uri))
							seekPos = audioService.getPosition();
                        if (seekPos != -1)
                            cacheService.setProgressWithStatus(fromUri, seekPos, CacheState.DOWNLOADED);
                        else
                            cacheService.setStatus(fromUri, CacheState.DOWNLOADED);
					}
				}
			}
			else if("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
					// "Deleted" is shown along with a toast. After 4500 ms the line returns to the
					// playback state if the service is bound and playing or paused, or otherwise
					// to the file's cache state.
					setStatusMessage(context.getString(R.string.status_deleted));

					if(handler != null)
					{
						handler.postDelayed(new Runnable() {
							@Override
							public void run()
							{
                                if (audioService != null) {
                                    if (audioService.isPlaying()) {
										setStatusText(CacheState.PLAYING);
                                    } else if (audioService.isPaused()) {
										setStatusText(CacheState.PAUSED);
                                    } else if (cacheService != null) {
										setStatusText(cacheService.getStatus(getCurrentFileName()));
									}
                                } else if (cacheService != null) {
									setStatusText(cacheService.getStatus(getCurrentFileName()));
								}
								updateCacheMenuItems();
							}
						}, 4500L);
					}
					
					Toast.makeText(Podcast24165_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
				}
			}
			else if("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName()))
				{
					setStatusText(CacheState.CANCELLED);
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR".equals(action))
			{
                final String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
                if ((fromUri != null) && (fromUri.length() > 0) && fromUri.equals(getCurrentFileName())) {
                    final String message = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
                    
					if((message != null) && (message.length() > 0))
					{
						setStatusMessage(context.getString(R.string.error_message, message));
					}
					else
					{
						setStatusText(CacheState.ERROR);
					}
					updateCacheMenuItems();
				}
			}
			else if("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE".equals(action))
			{
                final String file = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");
                if (file != null && (file.length() > 0) && file.equals(getCurrentFileName())) {
                    // The STATUS extra must be a CacheState constant name, because
                    // CacheState.valueOf rejects any other string.
                    final String status = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATUS");
                    if (status != null) {
                        CacheState state = CacheState.valueOf(status);
						setStatusText(state);
                        updateCacheMenuItems();
                    }
				}
			}
		}
	}
	//endregion


	//region Button Handling
	private final class PlayClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			// playMode is the default play mode read from preferences in onStart.
			startPlayback(playMode);

			getActivityTitleForAnalytics();
			Analytics.logEvent("Podcast Episode", "Play", "Podcast24165");
		}
	}
	private final class PauseClickListener implements View.OnClickListener {
		@Override
		public void onClick(View view) {
			pausePlayback();
		}
	}
	/**
	 * Besides swapping the visible button, the whole buttons area gets the matching listener, so a
	 * tap anywhere on it pauses while playing and plays otherwise.
	 */
	private void updatePlayPauseButtons(boolean isPlaying) {
		if(playButton == null)
			playButton = (ImageButton)findViewById(R.id.play);
		if(pauseButton == null)
			pauseButton = (ImageButton)findViewById(R.id.pause);
		if(buttonsView == null)
			buttonsView = findViewById(R.id.buttons);
		
		if(buttonsView != null)
  			buttonsView.setOnClickListener(isPlaying ? pauseClickListener : playClickListener);
		
		if (playButton != null)
  			playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
		if (pauseButton != null)
  			pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
  	}
  	private void startPlayback(PlayMode type) {
		// An invalid index does nothing. Local files and assets are played directly. For remote,
		// cacheable, non-live items: a cached copy plays, STREAM mode streams, and otherwise a
		// download is queued that plays when done, if canDownload allows.
		if (playlist != null && playlist.isValidIndex(trackIndex))
		{
            if (audioService != null) {
                // The service gets this playlist before the PLAY intent, so the TRACK_INDEX extra
                // refers to this list.
                audioService.setPlaylist(playlist);
                audioService.playerType = 2;
				audioService.setActive(true);
            }

			AudioItem item = playlist.getItem(trackIndex);
            if (item != null) {
				// If it is one of the local formats, intent to the service to play.
                if(item.isLocalFile() || item.isAsset()) {
                    Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
                    intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
					// The start point comes from the seek bar in milliseconds and is also saved as
					// progress, so the cache and the service start from the same position.
					int seekTo = getSeekPosition();
					intent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
					if (cacheService != null)
						cacheService.setProgress(item.uri, seekTo);
                    setStatusText(CacheState.PLAYING);
                    startAudioService(intent);
				} else {
					// Handle content that needs to be downloaded
                    if(item.type.isLiveStream() || !item.isCacheable()) {
                        // Nothing to play
                    } else {
						if (cacheService != null)
						{
							boolean alreadyExists = cacheService.hasCachedCopy(item.uri);
							if(alreadyExists)
							{
								Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
								intent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
								intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // STREAMING is shown when the service is already streaming this
                                // same file; otherwise PLAYING.
                                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isStreaming()) ? CacheState.STREAMING : CacheState.PLAYING);
								startAudioService(intent);
							}
							else if(type == PlayMode.STREAM)
							{
                                Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, getApplicationContext(), AudioService.class);
                                intent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", trackIndex);
                                intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
                                int seekTo = getSeekPosition();
                                intent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
                                cacheService.setProgress(item.uri, seekTo);
                                // The reverse check: PLAYING is shown only when the service is
                                // already playing this file from a local copy; otherwise
                                // STREAMING.
                                setStatusText(((audioService != null) && isCurrentFile(audioService.getCurrentItem().uri) && audioService.isPlayingLocal()) ? CacheState.PLAYING : CacheState.STREAMING);
								startAudioService(intent);
							}
							else if(canDownload(item.uri)) {
								String fromUri = item.uri; 
								if((fromUri != null) && (fromUri.length() > 0))
								{
									// Storage must be available before a download is queued. A
									// false return from queueDownload means the download did not
									// start and a toast says so.
									if (StorageUtils.isStorageAvailable()) {
										cacheService.setProgress(item.uri, getSeekPosition());
										PendingIntent playIntent = Podcast24165.createPlayIntent(this, playlist, trackIndex, item.title, RequestCodes.next());
										boolean didStart = cacheService.queueDownload(fromUri, false, true, playIntent);
										if (!didStart)
											Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
									} else {
										Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
									}
								}
							}
						} else { // !cacheService
							Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
						}
					}
				}
			}
		}
	}
	private void pausePlayback() {
		// Only pauses when the service is on this playlist and on the displayed index. The cache
		// status is set to PAUSED before the PAUSE command intent is sent.
		if ((audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && (audioService.currentIndex == trackIndex))
		{
			if(cacheService != null) cacheService.setStatus(getCurrentFileName(), CacheState.PAUSED);
            Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.PAUSE", null, getApplicationContext(), AudioService.class);
			startService(intent);
		}
	}
	//endregion


	//region Queries
	@Override
	public void onBackPressed()
	{
		finish();
		super.onBackPressed();
	}
	
	private boolean isDownloadPending(String fromUri)
	{
		if(cacheService == null) return false;
		
		CacheState state = cacheService.getStatus(fromUri);
		// QUEUED counts as pending here as well as DOWNLOADING, so the cancel entries cover queued
		// downloads too.
		return (state == CacheState.QUEUED) || (state == CacheState.DOWNLOADING);
	}
	private boolean isPlaylistActive()
	{
		// True when the service holds this playlist, whatever track it is on; isCurrentTrackActive
		// also requires the service's index to match trackIndex.
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
	}
	private boolean isCurrentFile(String uri)
	{
        return (uri != null) && (uri.length() > 0) && uri.equals(getCurrentFileName());
	}
	private String getCurrentFileName()
	{
		if(playlist != null)
		{
			AudioItem item = playlist.getItem(trackIndex);				
			if(item != null)
				return item.uri;
		}
		// Returned when there is no item. The receivers and isCurrentFile also require a non-empty
		// URI, so this value never matches a broadcast.
		return "";
	}
	private CacheState getCacheStateOr(String fromUri, CacheState fallback)
	{
		CacheState state;
		if(cacheService != null)
			state = cacheService.getStatus(fromUri);
		else
			state = CacheState.NONE;
		// NONE, or no cache service, falls back to the given state. For example, a file with no
		// cache entry shows PLAYING while playing, and a DOWNLOADED file shows DOWNLOADED.
		if(state != CacheState.NONE)
			return state;
		return fallback;
	}
	private void setTotalTime(String text) {
		if (totalTimeText == null)
			totalTimeText = (TextView)findViewById(R.id.time_total);
		if(totalTimeText != null)
			totalTimeText.setText(text);
	}
	private void setCurrentTime(String text) {
		if (currentTimeText == null)
			currentTimeText = (TextView)findViewById(R.id.time_current);
		if(currentTimeText != null)
			currentTimeText.setText(text);
	}
	private void setStatusMessage(String message)
	{
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null)
			statusText.setText(message);
	}
	private void setStatusText(CacheState status) {
		if (statusText == null)
			statusText = (TextView)findViewById(R.id.status_text);
		if(statusText != null) {
			// STOPPED and READY clear the line; every other state shows its label.
			if ((status == CacheState.STOPPED) || (status == CacheState.READY))
				statusText.setText("");
			else
				statusText.setText(status.getLabel(this));
		}
	}
	private void hideDownloadProgress()
	{
		if (downloadProgress == null)
			downloadProgress = (ProgressBar)findViewById(R.id.download_progress);
		if(downloadProgress != null)
			downloadProgress.setVisibility(View.GONE);
	}
	private boolean isCurrentTrackActive() {
		return (audioService != null) && (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist()) && audioService.currentIndex == trackIndex;
	}
	private int getSeekPosition() {
		return getSeekBar() != null ? seekBar.getProgress() : 0;
	}
	private void refreshCacheStatus(String fromUri) {
		if(cacheService != null)
		{
			CacheState state = cacheService.getStatus(fromUri);
			setStatusText(state);
		}
	}
	private void restoreSavedProgress(String fromUri) {
		if(cacheService != null)
		{
			// Only a positive saved position moves the seek bar; a position of 0 leaves it where
			// it is.
			int seekPos = cacheService.getProgress(fromUri);
			if((seekPos > 0) && (getSeekBar() != null))
			{
				seekBar.setProgress(seekPos);
				setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
			}
		}
	}
	private void updateCacheMenuItems() {
		boolean changed = false;
		// Applies the same rules as onPrepareOptionsMenu, except that cancel here requires
		// DOWNLOADING alone. The menu is invalidated only when at least one item actually changed.
		if((cacheService != null) && (playlist != null))
		{
			String fromUri = getCurrentFileName();
			AudioItem item = playlist.getItem(trackIndex);
			boolean isCacheable = (item != null) && item.isCacheable() && !cacheService.hasCachedCopy(fromUri);
			if(downloadItem != null)
			{
				boolean oldVisible = downloadItem.isVisible();
				boolean newVisible = isCacheable && canDownload(fromUri);
				if(oldVisible != newVisible)
				{
					downloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if(cancelDownloadItem != null)
			{
				boolean oldVisible = cancelDownloadItem.isVisible();
				boolean newVisible = isCacheable && (cacheService != null && cacheService.getStatus(fromUri) == CacheState.DOWNLOADING);
				if(oldVisible != newVisible)
				{
					cancelDownloadItem.setVisible(newVisible);
					changed = true;
				}
			}
			if(deleteItem != null) {
				boolean oldVisible = deleteItem.isVisible();
				boolean newVisible = cacheService.hasCachedCopy(getCurrentFileName());
				if(oldVisible != newVisible)
				{
					deleteItem.setVisible(newVisible);
					changed = true;
				}
			}
		}
		else
		{
			if(downloadItem != null) {
				if(downloadItem.isVisible())
				{
					downloadItem.setVisible(false);
					changed = true;
				}
			}
			if(cancelDownloadItem != null) { 
				if(cancelDownloadItem.isVisible()) {
					cancelDownloadItem.setVisible(false);
					changed = true;
				}
			}
			if(deleteItem != null) {
				if(deleteItem.isVisible()) {
					deleteItem.setVisible(false);
					changed = true;
				}
			}
		}
		
		if(changed)
		{
			supportInvalidateOptionsMenu();
		}
	}	
	private void resetProgress() {
		if(seekBar == null)	
			seekBar = (SeekBar)findViewById(R.id.seekbar);
		if(seekBar != null)
			seekBar.setProgress(0);
		// The time text is reset even when no seek bar is found.
		setCurrentTime("0:00");
	}
	private boolean canDownload(String fromUri) {
		if(cacheService == null) return false;
		
		final CacheState state = cacheService.getStatus(fromUri);
		// Downloading is refused while the file is queued, downloading, downloaded or playing;
		// other states, such as NONE or PAUSED, allow it.
		return (state != CacheState.QUEUED) && (state != CacheState.DOWNLOADING) &&
				(state != CacheState.DOWNLOADED) && (state != CacheState.PLAYING);
	}
	//endregion
	
	//region Syncing
	private void syncPlaybackUi()
	{
		// The seek bar is looked up again on every call, because onStop clears the cached
		// reference.
		seekBar = (SeekBar)findViewById(R.id.seekbar);
		if((seekBar != null) && (audioService != null))
		{
			boolean isActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
			boolean isCurrentTrack = isActive && (audioService.currentIndex == trackIndex);
			
			// The live position is used only when the service is prepared on the displayed track,
			// and the seek-bar maximum then comes from the service's duration in milliseconds.
			// Otherwise the saved cache progress is shown, or 0.
			if (audioService.isPrepared() && isCurrentTrack)
			{
				seekBar.setMax(audioService.getDuration());
				int seekPos = audioService.getPosition();
				if (seekPos > 0)
				{
					seekBar.setProgress(seekPos);
					setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
				} else {
					seekBar.setProgress(0);
					setCurrentTime("0:00");
				}
				int totalTime = audioService.getDuration();
				setTotalTime((totalTime > 0) ? FormatUtils.formatDurationMillis(totalTime) : "0:00");
				// Starts the one-second position loop only while playing; a paused service gets
				// this single update.
				if (audioService.isPlaying())
					seekBar.postDelayed(progressUpdater, 1000);
            }
			else
			{
				AudioItem audioItem = null;
                if (playlist != null)
					audioItem = playlist.getItem(trackIndex);
				if ((cacheService != null) && (audioItem != null))
				{
					int seekPos = cacheService.getProgress(audioItem.uri);
					if (seekPos > 0)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
					}
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
				}
				else
				{
					seekBar.setProgress(0);
				}
			}

			// The listener is replaced on every sync. A user drag seeks the service only when it
			// is on this track, but the position is always saved, so the next play starts there
			// through getSeekPosition.
			seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
				@Override
				public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
					if (fromUser && (audioService != null))
					{
						if(isPlaylistActive() && isCurrentTrackActive())
						{
							audioService.seekTo(progress);
						}
						
						setCurrentTime(FormatUtils.formatDurationMillis(progress));
						if(cacheService != null)
							cacheService.setProgress(getCurrentFileName(), progress);
					}
				}

				@Override
				public void onStartTrackingTouch(SeekBar seekBar) {
				}
				@Override
				public void onStopTrackingTouch(SeekBar seekBar) {
				}
			});

			// The pause button shows only when the service is playing the displayed track.
			updatePlayPauseButtons(audioService.isPlaying() && isCurrentTrack);
		}
	}
	/**
	 * Reschedules itself every 1000 ms while the service plays. A paused service gets one last
	 * update and ends the loop, and so does a null seekBar.
	 */
	private Runnable progressUpdater = new Runnable()
	{
		@Override
		public void run()
		{
			if((seekBar != null) && (audioService != null) && (audioService.isPlaying() || audioService.isPaused()))
			{
				boolean isActive = (playlist != null) && playlist.isSamePlaylist(audioService.getPlaylist());
				boolean isCurrentTrack = isActive && (audioService.currentIndex == trackIndex);
				
                if (isCurrentTrack)
				{
					int seekPos = audioService.getPosition();
					if (seekPos > 0)
					{
						seekBar.setProgress(seekPos);
						setCurrentTime(FormatUtils.formatDurationMillis(seekPos));
                    }
					else
					{
						seekBar.setProgress(0);
						setCurrentTime("0:00");
					}
                }
				if (audioService.isPlaying())
                    seekBar.postDelayed(progressUpdater, 1000);
			}
		}
	};
	//endregion
	
	//region Blinker
	private boolean timeVisible;
	/**
	 * Each tick toggles the current-time text between visible and invisible; the tick rate is set
	 * by BlinkController.
	 */
	private BlinkController blinkController = new BlinkController(new Runnable()
	{
		@Override
		public void run()
		{
			if(currentTimeText != null)
			{
				int vis = timeVisible ? View.VISIBLE : View.INVISIBLE;
				currentTimeText.setVisibility(vis);
				
				timeVisible = !timeVisible;
			}
			
		}
	});

	private void stopBlinking()
	{
		if(blinkController != null)
			blinkController.stop();
	}
	private void startBlinking()
	{
		// Blinking starts only after currentTimeText has been found by setCurrentTime. The text is
		// made visible right after start so the first tick hides it.
		if((blinkController != null) && (currentTimeText != null))
		{
			blinkController.start();
			
			currentTimeText.setVisibility(View.VISIBLE);
		}
	}
	//endregion
}
