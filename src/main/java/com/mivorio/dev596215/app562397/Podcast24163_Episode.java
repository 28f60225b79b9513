/*
 * Shows one podcast episode taken from a shared playlist and controls its playback, download and
 * cache state through two bound services: an audio player and an audio cache. onStart binds both
 * services and registers three local broadcast receivers, and onStop undoes all of it, so the
 * service references and receivers only live between those two callbacks. Clicks, the context menu
 * and the options menu lead into startPlayback, pausePlayback or direct cache calls. Broadcasts
 * from the services update the seek bar, the status text, the play/pause buttons and which menu
 * items are visible. The playlist and trackIndex fields are the shared state that every check
 * compares with the service's playlist and current index.
 */
package com.mivorio.dev596215.app562397;

import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.graphics.Color;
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

public class Podcast24163_Episode extends MivorioActivity 
{
	// ------------------------------------------------------------------------
	private static MivorioActivity.ActivityHelper parentChecker = new MivorioActivity.ActivityHelper();

  /**
   * -1 means not resolved yet. onCreate looks it up once from the activity index, and showTrack
   * uses it to build the analytics category label.
   */
  int episodeId                 = -1;
	
  /**
   * Gates the download entries in the context menu and in onPrepareOptionsMenu.
   * updateDownloadItems does not read it, so a change here does not reach that path.
   */
  private static boolean downloadEnabled      = true;
	
	/**
	 * Index into playlist of the episode on screen; -1 means nothing is shown. Only showTrack sets
	 * it after confirming an item exists, except onCreate, which restores it from the saved
	 * "Track" value.
	 */
	private int trackIndex                      = -1;
	private boolean showShare                   = true;
	/**
	 * Overwritten in onStart from the podcast preferences. The Play button and the Play menu entry
	 * use it, while the Stream menu entry always passes STREAM.
	 */
	private PlayMode playerMode               = PlayMode.STREAM;
	/**
	 * Can be swapped for the audio service's own playlist instance when isSamePlaylist matches, so
	 * getCurrentIndex and getCurrentItem then report the service's live position.
	 */
	private Playlist playlist;
	/**
	 * The menu item references stay null until onCreateOptionsMenu captures them, which is why
	 * each updater checks them for null before use.
	 */
	private MenuItem gotoTrackItem;
	private MenuItem downloadItem;
	private MenuItem cancelDownloadItem;
	private MenuItem deleteItem;
	/**
	 * Flipped by the blink runnable on each tick so the current time view alternates between
	 * visible and invisible while paused.
	 */
	private boolean flashVisible;
	private ProgressBar downloadProgressBar;
	private LocalBroadcastManager broadcastManager;

	// Views of the player controls
  private TextView statusView;
	private TextView currentTimeView;
	private TextView totalTimeView;
	private SeekBar seekBar;
	
	
	/**
	 * Starting tint only; applyIconColor replaces it during onCreate and again when the toolbar
	 * swatch is ready.
	 */
	private int iconColor                 = 0xDFFFFFFF;

  
	private View buttonsView;
	private ImageButton playButton;
	private ImageButton pauseButton;
	
	/**
	 * Set from the toolbar swatch and painted behind the controls and the episode header.
	 */
	private int accentColor;

  /**
   * The bound flag is set only once onServiceConnected has a live service. The requested flag is
   * set before bindService, so onStart does not bind twice while a connection is pending, and
   * onStop unbinds when either flag is set.
   */
  private AudioService audioService;
  private boolean audioBound;
  private boolean audioBindRequested;
  /**
   * Same pairing as the audio service fields. cacheBound becomes true on connect even when the
   * referent yields null, so code must still null-check audioCache.
   */
  private AudioCacheService audioCache;
  private boolean cacheBound;
  private boolean cacheBindRequested;
	
	// Receivers for getting notifications from the audio service and cache service
	private AudioServiceReceiver audioReceiver;
	private AudioCacheServiceReceiver cacheReceiver;
	private FileDownloaderReceiver downloadReceiver;

	/**
	 * Created once so updateControlButtons can switch buttonsView between the two listeners as
	 * playback starts and stops.
	 */
	private PlayClickListener playClickListener = new PlayClickListener();
	private PauseClickListener pauseClickListener = new PauseClickListener();
	
	// Class for getting notifications from the audio service
  public class AudioServiceReceiver extends BroadcastReceiver 
  {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			// All five actions come from the filter registered in onStart; any other action falls
			// through with no effect.
			String action = intent.getAction();
	    
			// A state change counts for this screen only when the player type is 2, a playlist is
			// loaded, the playlist's current index equals the shown track, and the broadcast item
			// matches that entry. In every other case the controls drop back to idle, so when
			// another episode plays this page shows Play with the seek bar at zero.
			if ("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED".equals(action))
			{
				String playbackState = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATE");
				int playerType = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 0);
				AudioItem currentItem = (AudioItem)intent.getParcelableExtra("com.mivorio.dev596215.app562397.extra.CURRENT_ITEM");

				if (playerType == 2 
				    && Podcast24163_Episode.this.playlist != null
				    && currentItem != null
				    && Podcast24163_Episode.this.playlist.getCurrentIndex() == Podcast24163_Episode.this.trackIndex
				    && currentItem.isSameAs(Podcast24163_Episode.this.playlist.getCurrentItem()))
				{
          // Enum.valueOf needs the extra to be an exact constant name; a null or unknown string
          // throws instead of returning a default.
          AudioService.PlaybackState state = AudioService.PlaybackState.valueOf(playbackState);
					Podcast24163_Episode.this.handleStateChanged(state);
					
					// If changed to Playing, update goto current track item
					if (AudioService.PlaybackState.valueOf(playbackState) == AudioService.PlaybackState.Playing)
						Podcast24163_Episode.this.updateGotoTrackItem();
				}
				else
				{
          Podcast24163_Episode.this.resetSeekBar();
          Podcast24163_Episode.this.updateControlButtons(false);
          Podcast24163_Episode.this.stopFlashing();
				}
      }
			else if ("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED".equals(action))
			{
				// Position updates are matched by file URI rather than by playlist index, so they
				// apply even when the service holds a different playlist instance for the same
				// file.
				String file = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");
				
				if (Podcast24163_Episode.this.isCurrentFile(file))
				{
					// The position is in milliseconds, the same unit as the seek bar's max that
					// showTrack sets as duration times 1000.
					int seekPosition = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.SEEK_POSITION", 0);
					if (Podcast24163_Episode.this.getSeekBar() != null)
					{
					  // getSeekBar has just filled the seekBar field, so the direct field access
					  // is non-null here.
					  Podcast24163_Episode.this.seekBar.setProgress(seekPosition);
            Podcast24163_Episode.this.setCurrentTime(FormatUtils.formatDurationMillis(seekPosition));
					}
					
          // Update seek position in cache
          if (Podcast24163_Episode.this.audioCache != null)
            Podcast24163_Episode.this.audioCache.setProgress(file, seekPosition);
        }
			}
			else if ("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED".equals(action))
			{
        // Now playing text is not shown here
			}
			else if ("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED".equals(action))
			{
				// The page follows the service to its new track. When the index is the -1 default,
				// or no item exists, showTrack returns without changing anything.
				int trackIndex = intent.getIntExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", -1);
				if (trackIndex != Podcast24163_Episode.this.trackIndex)
					Podcast24163_Episode.this.showTrack(trackIndex);
			}
			else if ("com.mivorio.dev596215.app562397.broadcast.ERROR".equals(action))
      {
        // Errors are shown only while the audio service is bound; once unbound, the status text is
        // left as it is.
        if (Podcast24163_Episode.this.audioService == null)
          return;
        
        Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
      }
		}
	}
  
	// Class for getting notifications from the file downloader
  public class FileDownloaderReceiver extends BroadcastReceiver 
  {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			// Byte counts come from the downloader. A known total (greater than 0) shows "x of y"
			// text and the progress bar in kilobytes. An unknown total (0, also the default when
			// the extra is missing) shows only the running size, and the bar is left as it was.
			if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS".equals(action))
			{
				String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
				// Only events for the displayed episode's URI are handled. The length check
				// matters because getCurrentFileName returns an empty string when no track is
				// shown.
				if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
				{
					long progressBytes = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.PROGRESS_BYTES", 0);
					long totalBytes = intent.getLongExtra("com.mivorio.dev596215.app562397.extra.TOTAL_BYTES", 0);
					
					if (totalBytes > 0)
					{
            String downloadStatus = FormatUtils.formatSizeWithTotal(context, progressBytes, totalBytes, context.getString(R.string.downloading_x_of_y_bytesize));
            Podcast24163_Episode.this.setStatusMessage(downloadStatus);
            Podcast24163_Episode.this.setDownloadProgress(FormatUtils.toKiloBytes(progressBytes), FormatUtils.toKiloBytes(totalBytes));
					}
					else
					{
            String downloadStatus = FormatUtils.formatSize(context, progressBytes, context.getString(R.string.downloading_x_bytesize));
            Podcast24163_Episode.this.setStatusMessage(downloadStatus);
          }
					// The Download and Cancel menu items depend on the cache state, which changes
					// as the download starts, so they are re-evaluated on every progress tick.
					Podcast24163_Episode.this.updateDownloadItems();
				}
			}
			else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
        {
          // Cancelled and failed downloads both hide the bar and refresh the menu, so Download can
          // reappear once canDownload allows it again.
          Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
          Podcast24163_Episode.this.hideDownloadProgress();
          Podcast24163_Episode.this.updateDownloadItems();
        }
      }
			else if ("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
        {
          // A non-empty service message is shown through the error_message format; otherwise the
          // generic ERROR label is used.
          String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            Podcast24163_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
          
          Podcast24163_Episode.this.hideDownloadProgress();
          Podcast24163_Episode.this.updateDownloadItems();
        }
      }
    }
	}
	
	// Class for getting notifications from the cache service
  public class AudioCacheServiceReceiver extends BroadcastReceiver 
  {
		@Override
		public void onReceive(Context context, Intent intent) 
		{
			String action = intent.getAction();

			if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED".equals(action))
			{
				// If main cache loaded, or this podcast's cache file loaded, then update download items
				String fileName = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILENAME");
				// The two names are the shared cache file and this podcast's cache file, the same
				// pair that cacheConnection and onStart load. Loading either one can change
				// whether a cached copy exists.
				if (fileName != null)
					if (fileName.equals("audio_cache.dat") || fileName.equals("Podcast24163_cache.dat"))
						Podcast24163_Episode.this.updateDownloadItems();
			}
      else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING".equals(action))
      {
        // Queuing or starting a download only changes menu visibility; the progress text comes
        // from the downloader receiver.
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
          Podcast24163_Episode.this.updateDownloadItems();
      }
      else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED".equals(action) || "com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE".equals(action))
      {
        // A fresh download and an already-cached file are handled alike. The bar is hidden, the
        // menu is refreshed, the status shows DOWNLOADED, and cacheFile stores that state together
        // with the playback position when the service is playing this file.
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
        {
          Podcast24163_Episode.this.hideDownloadProgress();
          Podcast24163_Episode.this.updateDownloadItems();
          Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.DOWNLOADED);
          Podcast24163_Episode.this.cacheFile(fromUri, CacheItem.CacheState.DOWNLOADED);
        }
      }
			else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
        {
          // The deleted message stays up for 4500 ms before the delayed task replaces it with the
          // real state.
          Podcast24163_Episode.this.setStatusMessage(context.getString(R.string.status_deleted));
          if (Podcast24163_Episode.this.uiHandler != null)
          {
            // The runnable reads the service and cache when it runs, not when it is posted, so it
            // reflects playback that started or stopped during the delay. Order of preference:
            // playing, paused, then the cache status.
            Podcast24163_Episode.this.uiHandler.postDelayed(new Runnable() {
              @Override
              public void run() {
                if (Podcast24163_Episode.this.audioService != null)
                {
                  if (Podcast24163_Episode.this.audioService.isPlaying())
                    Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.PLAYING);
                  else if (Podcast24163_Episode.this.audioService.isPaused())
                    Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.PAUSED);
                  else if (Podcast24163_Episode.this.audioCache != null)
                    Podcast24163_Episode.this.setStatusState(Podcast24163_Episode.this.audioCache.getStatus(Podcast24163_Episode.this.getCurrentFileName()));
                }
                else
                {
                  if (Podcast24163_Episode.this.audioCache != null)
                    Podcast24163_Episode.this.setStatusState(Podcast24163_Episode.this.audioCache.getStatus(Podcast24163_Episode.this.getCurrentFileName()));
                }
                
                // Runs after the delay because the Delete item should hide and Download reappear
                // once the cached copy is gone.
                Podcast24163_Episode.this.updateDownloadItems();
              }
            }, 4500);
          }
          
          // Shown even when uiHandler is null, so the user always learns the file was deleted.
          Toast.makeText(Podcast24163_Episode.this, context.getString(R.string.downloaded_file_deleted), Toast.LENGTH_LONG).show();
        }
      }
		  else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
        {
          // A cancel from the cache service only updates status and menu; hiding the progress bar
          // is left to the downloader's own CANCELLED event.
          Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.CANCELLED);
          Podcast24163_Episode.this.updateDownloadItems();
        }
      }
		  else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR".equals(action))
      {
        String fromUri = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FROM_URI");
        if (fromUri != null && fromUri.length() > 0 && fromUri.equals(Podcast24163_Episode.this.getCurrentFileName()))
        {
          String errorMessage = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.ERROR_MESSAGE");
          if (errorMessage != null && errorMessage.length() > 0)
            Podcast24163_Episode.this.setStatusMessage(context.getString(R.string.error_message, errorMessage));
          else
            Podcast24163_Episode.this.setStatusState(CacheItem.CacheState.ERROR);
          
          Podcast24163_Episode.this.updateDownloadItems();
        }
      }
		  else if ("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE".equals(action))
		  {
		    // Status changes carry the file under the FILE extra, not FROM_URI, unlike the other
		    // cache broadcasts.
		    String filename = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.FILE");
		    if (filename != null && filename.length() > 0 && filename.equals(Podcast24163_Episode.this.getCurrentFileName()))
		    {
		      String status = intent.getStringExtra("com.mivorio.dev596215.app562397.extra.STATUS");
		      if (status != null)
		      {
		        // Same valueOf rule as the playback state: the STATUS extra must name a CacheState
		        // constant exactly.
		        CacheItem.CacheState cacheState = CacheItem.CacheState.valueOf(status);
		        Podcast24163_Episode.this.setStatusState(cacheState);
		        
            Podcast24163_Episode.this.updateDownloadItems();
		      }
		    }
		  }
		}
  }

	/**
	 * Binding flow: unwrap the service, refresh the seek bar, then reconcile our playlist with the
	 * service's playlist, or adopt the service's playlist when we have none.
	 */
	private ServiceConnection audioConnection = new ServiceConnection()
	{
	  @Override
	  public void onServiceConnected(ComponentName className, IBinder service)
	  {
      // The service object comes from the binder's referent. When that yields null the callback
      // returns early and audioBound stays false.
      Podcast24163_Episode.this.audioService = (AudioService)((WeakBinder) service).referent.get();
	    if (Podcast24163_Episode.this.audioService == null)
        return;
      
      Podcast24163_Episode.this.audioBound = true;
      
      // Runs before the playlist reconciliation below, so the bar shows the service's position as
      // soon as it is bound.
      Podcast24163_Episode.this.refreshSeekBar();
      
	    // If we have a playlist
	    if (Podcast24163_Episode.this.playlist != null)
	    {
	      // Three outcomes. If the service holds the same playlist, we adopt its instance. If it
	      // is busy with another playlist (Preparing, Playing or Paused), it is left alone. If it
	      // holds another playlist that is idle, or no playlist, ours is handed over and the
	      // player type is set to 2.
	      Playlist audioPlaylist = Podcast24163_Episode.this.audioService.getPlaylist();
        if (audioPlaylist != null && audioPlaylist.size() != 0)
        {
          if (Podcast24163_Episode.this.playlist.isSamePlaylist(audioPlaylist))
          {
            // Switch to audio service playlist
            Podcast24163_Episode.this.playlist = audioPlaylist;
          }
          else if (audioPlaylist.playbackState == AudioService.PlaybackState.Preparing
              || audioPlaylist.playbackState == AudioService.PlaybackState.Playing
              || audioPlaylist.playbackState == AudioService.PlaybackState.Paused)
          {
            // The audio service's playlist is in use, leave it as it is
          }
          else
          {
            // Player type 2 is the value the receivers check before they treat STATE_CHANGED as
            // ours, so it must be set along with the playlist.
            Podcast24163_Episode.this.audioService.setPlaylist(Podcast24163_Episode.this.playlist);
            Podcast24163_Episode.this.audioService.playerType = 2;
          }
        }
        else
        {
          // The audio service has no playlist, share ours
          Podcast24163_Episode.this.audioService.setPlaylist(Podcast24163_Episode.this.playlist);
          Podcast24163_Episode.this.audioService.playerType = 2;
        }

	      // Ensure our options menu shows appropriate items
        Podcast24163_Episode.this.supportInvalidateOptionsMenu();
        
        // If the current track is paused, then flash
        if (audioService != null)
        {
          // Reopening the screen on a paused episode restarts the blinking time, but only if the
          // service's current item is this same entry.
          if (Podcast24163_Episode.this.playlist != null &&
              Podcast24163_Episode.this.playlist.getCurrentIndex() == Podcast24163_Episode.this.trackIndex)
          {
            if (Podcast24163_Episode.this.audioService.state == AudioService.PlaybackState.Paused)
            {
              AudioItem playingItem = Podcast24163_Episode.this.playlist.getCurrentItem();
              if (playingItem != null && playingItem.isSameAs(Podcast24163_Episode.this.audioService.getCurrentItem()))
                Podcast24163_Episode.this.startFlashing();
            }
          }
        }
      }
	    else
	    {
  	    // Otherwise, let's see if the audio service has information about a currently playing item
  	    Playlist currPlaylist = audioService.getPlaylist();
  	    if (currPlaylist != null && currPlaylist.size() > 0)
  	    {
  	      if (Podcast24163_Episode.this.audioService.getPlayerType() == 2)
  	      {
            String ownClassName = Podcast24163_Episode.this.getClass().getName();
            if (ownClassName.equals(currPlaylist.ownerClassName)
                || ownClassName.contains(currPlaylist.ownerName))
  	        {
  	          Podcast24163_Episode.this.playlist = currPlaylist;
              // Shows the service's current index, so the page opens on the episode that is
              // playing.
              Podcast24163_Episode.this.showTrack(Podcast24163_Episode.this.playlist.getCurrentIndex());
  	        }
  	      }
  	    }
	    }
    }
  
    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // audioBindRequested is left set; the binding stays registered, so onServiceConnected can
      // run again if the service is restarted, and onStop still unbinds.
      Podcast24163_Episode.this.audioBound = false;
      Podcast24163_Episode.this.audioService = null;
    }
	};

	private ServiceConnection cacheConnection = new ServiceConnection()
  {
    @Override
    public void onServiceConnected(ComponentName className, IBinder service)
    {
      // Same unwrapping as the audio connection, but cacheBound is set before the null check.
      Podcast24163_Episode.this.audioCache = (AudioCacheService)((WeakBinder) service).referent.get();

      Podcast24163_Episode.this.cacheBound = true;
      
      if (Podcast24163_Episode.this.audioCache != null)
      {
        // Load the generic cache file and the cache file of this podcast
        Podcast24163_Episode.this.audioCache.switchTo("audio_cache.dat");
        Podcast24163_Episode.this.audioCache.ensureLoaded("Podcast24163_cache.dat");

        if (Podcast24163_Episode.this.playlist != null)
        {
          AudioItem audioItem = Podcast24163_Episode.this.playlist.getItem(Podcast24163_Episode.this.trackIndex);
          if (audioItem != null)
          {
            // Once the cache is connected, its status for the shown episode replaces whatever
            // status text was there before.
            Podcast24163_Episode.this.refreshCacheState(audioItem.uri);
            
            // When the service is already on this exact track, refreshSeekBar shows the live
            // position. The saved progress is restored only otherwise, so a stale value cannot
            // overwrite the live one.
            boolean currItemPlaying = (Podcast24163_Episode.this.audioService != null
                && Podcast24163_Episode.this.playlist.isSamePlaylist(Podcast24163_Episode.this.audioService.getPlaylist())
                && Podcast24163_Episode.this.audioService.currentIndex == Podcast24163_Episode.this.trackIndex);

            if (!currItemPlaying)
              Podcast24163_Episode.this.restoreSavedProgress(audioItem.uri);
          }
          
          // Called whenever a playlist exists, even without a current item, so the menu hides its
          // download items consistently.
          Podcast24163_Episode.this.updateDownloadItems();
        }
      }
    }

    @Override
    public void onServiceDisconnected(ComponentName className)
    {
      // Dropping the reference makes every cache-dependent path fall back to its null branch, for
      // example Download sending a DOWNLOAD intent instead.
      Podcast24163_Episode.this.cacheBound = false;
      Podcast24163_Episode.this.audioCache = null;
    }
  };
  
	private void bindAudioService(Intent intent)
	{
	  // Starting the service before binding keeps it running after onStop unbinds, so playback
	  // continues when the screen closes.
	  startService(intent);
	  if (!Podcast24163_Episode.this.audioBound)
	  {
	    audioBindRequested = true;
	    // The PLAY intent is delivered through startService above. Binding with it is only for
	    // getting the service reference, and onServiceConnected then refreshes the controls.
	    Podcast24163_Episode.this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
	  }
	  else
	  {
	    // Already bound, so only the seek bar needs refreshing. The state and position broadcasts
	    // update the rest.
	    refreshSeekBar();
	  }
	}

	/**
	 * Start playing the current track
	 */
	private void startPlayback(PlayMode playerType)
	{
	  // Make sure there is a playlist and it contains the track
	  if (this.playlist == null || !this.playlist.isValidIndex(this.trackIndex))
	  {
	    // No playlist, or an index outside it, makes the call a silent no-op. No status or toast
	    // is shown.
	    return;
    }

    // Give the playlist to the audio service
    if (this.audioService != null)
    {
      // The playlist goes to the service before any PLAY intent, so the TRACK_INDEX sent below
      // refers to this playlist.
      this.audioService.setPlaylist(this.playlist);
      this.audioService.playerType = 2;
      this.audioService.setActive(true);
	  }
    
    // Get the current item
    AudioItem playItem = this.playlist.getItem(trackIndex);
    if (playItem == null)
    {
      return;
    }

  	// The item's URI is the key for every cache call and for the file filters in the receivers.
  	String fileName = playItem.uri;
  	
	  // Three routes. Live streams and local files play directly. Cacheable non-asset items depend
	  // on the cache. Any other item reaches neither branch, so nothing is started.
	  if (playItem.type.isLiveStream() || playItem.isLocalFile())
	  {
      // It's a streaming or local item, play it directly
      Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
      playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", this.trackIndex);
      playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);

      // The seek bar position in milliseconds becomes the start point. It is also saved to the
      // cache, so a restart resumes from the same place.
      int seekTo = this.getSeekPosition();
      playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
      if (this.audioCache != null)
        this.audioCache.setProgress(playItem.uri, seekTo);

      this.setStatusState(CacheItem.CacheState.PLAYING);
      this.bindAudioService(playIntent);
	  }
	  else if (!playItem.isAsset() && playItem.isCacheable())
	  {
      // It's an http track, first determine if it is in the cache
      if (audioCache == null)
      {
        // The http route cannot decide between cached, stream and download without the cache
        // service, so it stops with a toast.
        Toast.makeText(this, R.string.error_unable_to_access_cache, Toast.LENGTH_LONG).show();
        return;
      }
      
      if (audioCache.hasCachedCopy(fileName))
      {
        // It's already in our cache, start playback
        Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", this.trackIndex);
        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);

        int seekTo = this.getSeekPosition();
        playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
        this.audioCache.setProgress(playItem.uri, seekTo);

        // A cached copy normally shows PLAYING. STREAMING is shown instead when the service is
        // already streaming this same file, because the running playback is still a stream.
        CacheItem.CacheState playingState = CacheItem.CacheState.PLAYING;
        if (this.audioService != null 
          && this.isCurrentFile(this.audioService.getCurrentItem().uri)
          && this.audioService.isStreaming())
        {
          playingState = CacheItem.CacheState.STREAMING;
        }
        this.setStatusState(playingState);
        this.bindAudioService(playIntent);
      }
      else 
      {
        // An uncached item streams in STREAM mode. In any other mode it is downloaded first and
        // played from the cache when the download completes.
        if (playerType == PlayMode.STREAM)
        {
          // Start streaming the item
          Intent playIntent = new Intent("com.mivorio.dev596215.app562397.audio.action.PLAY", null, this.getApplicationContext(), AudioService.class);
          playIntent.putExtra("com.mivorio.dev596215.app562397.extra.TRACK_INDEX", this.trackIndex);
          playIntent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
  
          int seekTo = this.getSeekPosition();
          playIntent.putExtra("com.mivorio.dev596215.app562397.extra.SEEK_TO", seekTo);
          this.audioCache.setProgress(playItem.uri, seekTo);
          
          // The mirror of the cached case: an uncached item shows STREAMING, unless the service is
          // already playing this file from local storage.
          CacheItem.CacheState playingState = CacheItem.CacheState.STREAMING;
          if (this.audioService != null 
            && this.isCurrentFile(this.audioService.getCurrentItem().uri)
            && this.audioService.isPlayingLocal())
          {
            playingState = CacheItem.CacheState.PLAYING;
          }
          this.setStatusState(playingState);
          this.bindAudioService(playIntent);
        }
        else
        {
          // Otherwise start the download so we'll play when it is complete
          
          if (!this.canDownload(fileName))
            return;
          
          if (fileName == null || fileName.length() <= 0)
          {
            return;
          }
          
          // External storage must be mounted, because the download is written there.
          if (!StorageUtils.isStorageAvailable())
          {
            Toast.makeText(this, R.string.error_external_storage_not_available, Toast.LENGTH_LONG).show();
            return;
          }
  
          int seekTo = this.getSeekPosition();
          audioCache.setProgress(playItem.uri, seekTo);
          
          // The PendingIntent replays this playlist and track when fired, so the finished download
          // can start playback of the same episode.
          PendingIntent playIntent = Podcast24163.buildPlayIntent(this, this.playlist, this.trackIndex, playItem.title, RequestCodes.next());
          // A refused queue request only shows a toast; the status text and menu items are left
          // unchanged.
          boolean queued = this.audioCache.queueDownload(fileName, false, true, playIntent);
          if (!queued)
            Toast.makeText(this, R.string.error_unable_to_start_download, Toast.LENGTH_LONG).show();
        }
      }
	  }
	}
	
	/**
	 * Update the display of the play/pause buttons based on whether playback is active.
	 */
	private void updateControlButtons(boolean isPlaying)
	{
	  // The views are looked up lazily because this can run from a broadcast before or after the
	  // controls were inflated.
	  if (this.playButton == null)
	    this.playButton = (ImageButton)this.findViewById(R.id.play);
	  
	  if (this.pauseButton == null)
	    this.pauseButton = (ImageButton)this.findViewById(R.id.pause);
	  
	  if (this.buttonsView == null)
	    this.buttonsView = this.findViewById(R.id.buttons);
	      
	  // The container's listener is switched along with the icons, so tapping the controls area
	  // pauses while playing and plays otherwise.
	  if (this.buttonsView != null)
	    this.buttonsView.setOnClickListener(isPlaying ? this.pauseClickListener : this.playClickListener);
	  
	  if (this.playButton != null)
	    this.playButton.setVisibility(isPlaying ? View.GONE : View.VISIBLE);
	  if (this.pauseButton != null)
	    this.pauseButton.setVisibility(isPlaying ? View.VISIBLE : View.GONE);
	}
	
	/**
	 * Show the specified track
	 * 
	 * @param index The index (track number) to show
	 */
	private void showTrack(int index)
	{
		// Returns with no changes when there is no playlist or no item at index, so trackIndex
		// only ever holds an index that has an item.
		if (this.playlist == null)
			return;
		
		AudioItem item = this.playlist.getItem(index);
		if (item == null)
			return;
		
    // Track the track index
    this.trackIndex = index;
		
		String title = item.title;
		String description = item.description;

		String date = "";
		// A parsed pubDate becomes relative text such as "3 days ago", to minute precision with
		// abbreviated units and months. A date that fails to parse is shown as the raw string. An
		// empty pubDate hides the date line.
		if (item.pubDate != null && item.pubDate.length() > 0)
		{
			Date useDate = DateParser.parse(item.pubDate);
  		Date now = new Date();
	    
			if (useDate != null)
			{
			  // Display the date relative to today's date
        date = DateUtils.getRelativeTimeSpanString(useDate.getTime(), now.getTime(), DateUtils.MINUTE_IN_MILLIS, DateUtils.FORMAT_ABBREV_RELATIVE | DateUtils.FORMAT_ABBREV_MONTH).toString();
			}
			else
			{
        date = item.pubDate;
			}
		}
		
    TextView titleText = (TextView)this.findViewById(R.id.title_text);
    if (titleText != null)
      titleText.setText(title);
    
    TextView trackText = (TextView)this.findViewById(R.id.track_text);
    // The position shown is 1-based: trackIndex 0 in a 12-item playlist passes 1 and 12 to the
    // x_of_y string.
    if (this.trackIndex != -1 && this.playlist != null)
    {
      String trackString = this.getString(R.string.x_of_y, this.trackIndex + 1, this.playlist.size());
      if (trackText != null)
      {
        trackText.setText(trackString);
        trackText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (trackText != null)
      {
        trackText.setVisibility(View.GONE);
      }
    }
    
    TextView dateText = (TextView)this.findViewById(R.id.date_text);
    if (date != null && date.length() > 0)
    {
      if (dateText != null)
      {
        dateText.setText(date);
        dateText.setVisibility(View.VISIBLE);
      }
    }
    else
    {
      if (dateText != null)
        dateText.setVisibility(View.GONE);
    }
    
		TextView artistText;
		
		// A null description shows the no_description text rather than an empty view.
		TextView descriptionText = (TextView)this.findViewById(R.id.description_text);
		if (descriptionText != null)
		  descriptionText.setText(description == null ? this.getString(R.string.no_description) : description);
		
		TextView artistHeading = (TextView)this.findViewById(R.id.artist_heading);
    View artistLine = this.findViewById(R.id.artist_line);
    artistText = (TextView)this.findViewById(R.id.artist_text);

		String artist = "";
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
		
	  // Get the filename
    String fileName = item.uri;

    // The status comes from the cache. The download bar is hidden unless the file is downloading,
    // so a bar left from a previous episode does not linger.
    this.refreshCacheState(fileName);
    CacheItem.CacheState cacheState = (this.audioCache != null ? this.audioCache.getStatus(fileName) : CacheItem.CacheState.NONE);
    if (cacheState != CacheItem.CacheState.DOWNLOADING)
      this.hideDownloadProgress();
    
    // Restores the saved position for this episode before the duration-based max is set below.
    this.restoreSavedProgress(item.uri);
		
		int duration = item.duration;
		// The item duration is in seconds and the seek bar works in milliseconds, so 1800 seconds
		// gives a max of 1,800,000. A zero or unknown duration leaves the previous max and total
		// time in place.
		if (duration > 0)
    {
      this.setTotalTime(FormatUtils.formatDuration(duration));
      if (this.getSeekBar() != null)
        this.seekBar.setMax(duration * 1000);
    }
		  
		// Both menu refreshes run after trackIndex changes, because the goto and download items
		// depend on which episode is shown.
		this.updateGotoTrackItem();
    this.updateDownloadItems();
    
    // Mirrors handleStateChanged, so a newly shown track picks up the service's current state
    // without waiting for a broadcast.
    if (this.audioService != null)
    {
      this.updateControlButtons(this.audioService.isPlaying());
      
      AudioService.PlaybackState playbackState = this.audioService.getState();
      if (playbackState == AudioService.PlaybackState.Playing)
      {
        this.refreshSeekBar();
        this.stopFlashing();
        this.setStatusState(this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.PLAYING));
      }
      else if (playbackState == AudioService.PlaybackState.Paused)
      {
        this.startFlashing();
        this.setStatusState(CacheItem.CacheState.PAUSED);
      }
      else if (playbackState == AudioService.PlaybackState.Stopped)
      {
        this.resetSeekBar();
        this.stopFlashing();
        this.setStatusState(this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.STOPPED));
      }
      else if (playbackState == AudioService.PlaybackState.Preparing)
      {
        // If the track is preparing and it's a non-cached item then show the buffering status
        this.stopFlashing();
        if (this.playlist != null)
        {
          AudioItem playingItem = this.playlist.getItem(this.trackIndex);
          if (playingItem != null && playingItem.isCacheable())
          {
            if (this.audioCache == null || !this.audioCache.hasCachedCopy(playingItem.uri))
            {
              this.setStatusMessage(this.getString(R.string.buffering));
            }
          }
        }
      }
    }
		
		// Send an analytics event for this track selection
		this.getActivityTitleForAnalytics();
		// The category includes the label of the activity looked up from episodeId, so events are
		// grouped per podcast screen.
		Analytics.sendEvent("Podcast (" + AppUtils.getActivityLabel(this, this.episodeId) + ")", "Show Track", title);
	}
	
	private boolean isCurrentFile(String fileName)
	{
	  // Null or empty names never match, and getCurrentFileName returns an empty string when no
	  // track is shown, so nothing matches then.
	  if (fileName != null && fileName.length() > 0 && fileName.equals(this.getCurrentFileName()))
	    return true;
	  else
	    return false;
	}
	
	private void pausePlayback()
	{
	  // Does nothing unless the service is on our playlist and on the shown track, so pausing from
	  // this screen never pauses another episode.
	  if (audioService == null || this.playlist == null)
	    return;
	  
    // If it's our playlist and track that is playing, then pause... 
    if (this.playlist.isSamePlaylist(this.audioService.getPlaylist()) && this.audioService.currentIndex == this.trackIndex) 
    {
      // Marks the cache entry PAUSED before sending the PAUSE intent, so the stored status matches
      // even if the screen stops right away.
      if (audioCache != null)
        audioCache.setStatus(getCurrentFileName(), CacheItem.CacheState.PAUSED);
      startService(new Intent("com.mivorio.dev596215.app562397.audio.action.PAUSE", null, this.getApplicationContext(), AudioService.class));
    }
	}
  
  private boolean isCurrentTrackActive()
  {
    // True only when the service has our playlist and its current index is the shown track. It is
    // stricter than isPlaylistActive.
    return (audioService != null 
        && this.playlist != null
        && this.playlist.isSamePlaylist(audioService.getPlaylist()) 
        && this.audioService.currentIndex == this.trackIndex);
  }
  
  private boolean canDownload(String fileName)
  {
    // No bound cache means no download offer at all. Otherwise the file is downloadable in any
    // state other than queued, downloading, downloaded or playing, for example CANCELLED or ERROR.
    if (audioCache == null)
      return false;
    
    CacheItem.CacheState state = audioCache.getStatus(fileName);
    
    return (state != CacheItem.CacheState.QUEUED
        && state != CacheItem.CacheState.DOWNLOADING
        && state != CacheItem.CacheState.DOWNLOADED
        && state != CacheItem.CacheState.PLAYING);
  }
  
  private boolean isDownloadQueued(String fileName)
  {
    // Queued and downloading both count, so Cancel is offered from the moment a download is
    // queued.
    if (audioCache == null)
      return false;
    CacheItem.CacheState state = audioCache.getStatus(fileName);
    
    return (state == CacheItem.CacheState.QUEUED
        || state == CacheItem.CacheState.DOWNLOADING);
  }
  
  private boolean isPlaylistActive()
  {
    // Any track of our playlist counts. Stop and Rewind use this check, so they act even when
    // another episode of the same playlist is the one playing.
    return (audioService != null 
        && this.playlist != null
        && this.playlist.isSamePlaylist(audioService.getPlaylist()));
  }
  
  /**
	 * Reset the seek bar and the current time.
	 */
	private void resetSeekBar()
	{
	  // Sets the bar and the time to zero but leaves the saved cache progress untouched.
	  if (this.getSeekBar() != null)
	    this.getSeekBar().setProgress(0);
	  this.setCurrentTime("0:00");
	}
	
	private int getSeekPosition()
	{
	  // Returns 0 when the seek bar is missing, so playback then starts from the beginning.
	  if (this.getSeekBar() != null)
	    return this.getSeekBar().getProgress();
	  else
	    return 0;
	}
	
	private void refreshSeekBar()
	{
	  // The view is looked up again on every call because onStop clears the seekBar field. Nothing
	  // happens until the audio service is bound.
	  this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
	  if (this.seekBar == null || this.audioService == null)
	    return;
	  
    boolean currItemPlaying = (this.playlist != null &&
                              this.playlist.isSamePlaylist(this.audioService.getPlaylist()) &&
                              this.audioService.currentIndex == this.trackIndex);
    
	  // Note: it's possible for either the current track or the current file to be playing, and them to be different items

	  // If the audio service has this track loaded, 
	  // refresh the seek bar based on the audio service info
	  if (this.audioService.isPrepared() && currItemPlaying)
	  {
      // Duration and position from the service are in milliseconds, so the max here replaces the
      // value showTrack derived from the item duration.
      this.seekBar.setMax(this.audioService.getDuration());

      int seekPosition = this.audioService.getPosition();
      String currentTime = "0:00";
      if (seekPosition > 0)
      {
        this.seekBar.setProgress(seekPosition);
        currentTime = FormatUtils.formatDurationMillis(seekPosition);
      }
      else
      {
        this.seekBar.setProgress(0);
      }
      this.setCurrentTime(currentTime);
      
      int durationMillis = this.audioService.getDuration();
      currentTime = "0:00";
      if (durationMillis > 0)
      {
        currentTime = FormatUtils.formatDurationMillis(durationMillis);
      }
      this.setTotalTime(currentTime);
      
      if (this.audioService.isPlaying())
      {
        // Update progress every second
        this.seekBar.postDelayed(this.progressRunnable, 1000);
      }
	  }
	  else
	  {
      // Use the saved position of the current item
      AudioItem item = null;
      if (this.playlist != null)
      {
        item = this.playlist.getItem(this.trackIndex);
      }
	    
	    if (this.audioCache != null && item != null)
      {
	      // Shows the last saved position of a track that is not playing, so the user sees where
	      // playback will resume.
	      int seekPos = this.audioCache.getProgress(item.uri);

        String currentTime = "0:00";
        if (seekPos > 0)
  	    {
          this.seekBar.setProgress(seekPos);
          currentTime = FormatUtils.formatDurationMillis(seekPos);
        }
	      else
	      {
          this.seekBar.setProgress(0);
        }
	      this.setCurrentTime(currentTime);
      }
	    else
	    {
	      this.seekBar.setProgress(0);
	    }
	  }
    
    // The listener is replaced on each refresh; it always reads the current fields, so it follows
    // track changes.
    this.seekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
      @Override
      public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
        // Only user drags count. Programmatic setProgress calls from broadcasts and the runnable
        // are ignored, so they do not feed back into seekTo.
        if (fromUser && Podcast24163_Episode.this.audioService != null)
        {
          boolean currItemPlaying = (Podcast24163_Episode.this.playlist != null &&
                                    Podcast24163_Episode.this.playlist.isSamePlaylist(Podcast24163_Episode.this.audioService.getPlaylist()) &&
                                    Podcast24163_Episode.this.audioService.currentIndex == Podcast24163_Episode.this.trackIndex);

          // Only actually seek if this track is being played... in all other cases we just save off the position
          if (currItemPlaying)
            Podcast24163_Episode.this.audioService.seekTo(progress);
          
          Podcast24163_Episode.this.setCurrentTime(FormatUtils.formatDurationMillis(progress));
          if (Podcast24163_Episode.this.audioCache != null)
            Podcast24163_Episode.this.audioCache.setProgress(Podcast24163_Episode.this.getCurrentFileName(), progress);
        }
      }

      @Override
      public void onStartTrackingTouch(SeekBar seekBar) {
      }

      @Override
      public void onStopTrackingTouch(SeekBar seekBar) {
      }
    });
    // The pause icon is shown only when the service is playing this track, not merely playing
    // something.
    this.updateControlButtons(this.audioService.isPlaying() && currItemPlaying);
	}

  private String getCurrentFileName()
  {
    // Returns the shown item's URI, or an empty string when there is no playlist or no item at
    // trackIndex.
    if (this.playlist != null)
    {
      AudioItem item = this.playlist.getItem(this.trackIndex);
      if (item != null)
      {
        return item.uri;
      }
    }
    
    return "";
  }
	
  private void refreshCacheState(String fileName)
  {
    if (this.audioCache != null)
    {
      // Writes the cache's status label into the status text; without a bound cache the text is
      // left as it is.
      CacheItem.CacheState state = this.audioCache.getStatus(fileName);
      this.setStatusState(state);
    }
  }
  
  private void restoreSavedProgress(String fileName)
  {
    if (this.audioCache != null)
    {
      // Only a positive saved position is applied, so 0 or a missing entry leaves the bar where it
      // is.
      int savedProgress = this.audioCache.getProgress(fileName);
      if (savedProgress > 0 && this.getSeekBar() != null)
      {
        this.seekBar.setProgress(savedProgress);
        this.setCurrentTime(FormatUtils.formatDurationMillis(savedProgress));
      }
    }
  }

  private void updateGotoTrackItem()
  {
    // Nothing can be updated until onCreateOptionsMenu has captured the item.
    if (this.gotoTrackItem != null)
    {
      // Only show if
      // 1) we've got an instantiated audio service; 2) a track has been displayed; 
      // 3) our playlist is the active one; 
      // 4) we're not showing the current track
      
      boolean gotoTrackVisible = this.gotoTrackItem.isVisible();
      boolean gotoTrackVisibleShow = false;
      
      if (this.audioService != null)
        if (this.trackIndex != -1)
          if (this.isPlaylistActive())
            if (!(this.playlist != null && this.playlist.getCurrentIndex() == this.trackIndex))
              gotoTrackVisibleShow = true;
      
      // The menu is invalidated only when visibility actually changes, so frequent state
      // broadcasts do not rebuild the menu each time.
      if (gotoTrackVisible != gotoTrackVisibleShow)
      {
        this.gotoTrackItem.setVisible(gotoTrackVisibleShow);
        
        this.supportInvalidateOptionsMenu();
      }
    }
  }

  private void updateDownloadItems()
	{
	  boolean updateOptionsMenu = false;
		
    // Both the cache and a playlist are needed to judge the item; without them every download item
    // is hidden.
    if (this.audioCache != null && this.playlist != null)
		{
			String fileName = this.getCurrentFileName();
			
			// Download and Cancel require an http item that is not cached yet; Delete needs a cached copy.
			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
			
			// Determine if ANY of the download items should be visible
			boolean anyEnabled = (audioItem != null 
			                  && audioItem.isCacheable() 
			                  && !this.audioCache.hasCachedCopy(fileName));
			
      // Determine if the Download item should be made visible, based on status
      if (this.downloadItem != null)
      {
        boolean itemVisible = this.downloadItem.isVisible();
        boolean itemVisibleShow = (anyEnabled && this.canDownload(fileName));
        if (itemVisible != itemVisibleShow)
        {
          this.downloadItem.setVisible(itemVisibleShow);
          updateOptionsMenu = true;
        }
      }
	    
      if (this.cancelDownloadItem != null)
      {
        boolean cancelVisible = this.cancelDownloadItem.isVisible();
        // Cancel is shown here only while the state is DOWNLOADING. onPrepareOptionsMenu also
        // shows it for QUEUED, so the two paths can differ until the menu is prepared again.
        boolean cancelVisibleShow = (anyEnabled && this.audioCache != null && this.audioCache.getStatus(fileName) == CacheItem.CacheState.DOWNLOADING);
        if (cancelVisible != cancelVisibleShow)
        {
          this.cancelDownloadItem.setVisible(cancelVisibleShow);
          updateOptionsMenu = true;
        }
      }

      if (this.deleteItem != null)
      {
        boolean deleteVisible = this.deleteItem.isVisible();
        // Delete depends only on a cached copy existing, independent of anyEnabled.
        boolean deleteVisibleShow = this.audioCache.hasCachedCopy(this.getCurrentFileName());
        if (deleteVisible != deleteVisibleShow)
        {
          this.deleteItem.setVisible(deleteVisibleShow);
          updateOptionsMenu = true;
        }
      }
		}
		else
		{
      if (this.downloadItem != null)
      {
        if (this.downloadItem.isVisible())
        {
          this.downloadItem.setVisible(false);
          updateOptionsMenu = true;
        }
      }
      
      if (this.cancelDownloadItem != null)
      {
        if (this.cancelDownloadItem.isVisible())
        {
          this.cancelDownloadItem.setVisible(false);
          updateOptionsMenu = true;
        }
      }

      if (this.deleteItem != null)
      {
        if (this.deleteItem.isVisible())
        {
          this.deleteItem.setVisible(false);
          updateOptionsMenu = true;
        }
      }
		}
		
		// One invalidate covers all three items, and it happens only when at least one of them
		// changed.
		if (updateOptionsMenu)
			this.supportInvalidateOptionsMenu();
	}
  
  /**
	 * Make the current display item flash, indicating that it is paused.
	 */
	private void startFlashing()
	{
	  // blinkHandler is assigned at construction, so the null check only protects against later
	  // reassignment.
	  if (this.blinkHandler != null)
	  {
	    this.blinkHandler.start();
	  }
	}
  
  /**
   * Stop flashing the current display item 
   */
  private void stopFlashing()
  {
    // Stopping requires the time view, because stopping must also make it visible again: the blink
    // may have left it INVISIBLE.
    if (this.blinkHandler != null && this.currentTimeView != null)
    {
      this.blinkHandler.stop();
      // Make sure CurrentTime text view is always visible
      this.currentTimeView.setVisibility(View.VISIBLE);
    }
  }
  
  /**
   * Handle a state changed notification
   * 
   * @param state the new playback state
   */
	private void handleStateChanged(AudioService.PlaybackState state)
	{
	  // The buttons show Pause only for Playing. Preparing, Paused and Stopped all show Play.
	  this.updateControlButtons(state == AudioService.PlaybackState.Playing);
	  
	  CacheItem.CacheState cacheState;

    if (state == AudioService.PlaybackState.Playing)
    {
      this.refreshSeekBar();
      this.stopFlashing();
      // For Playing and Stopped a real cache state is preferred over the default. A downloaded
      // file that is playing shows the DOWNLOADED label, and a file with no cache entry shows
      // PLAYING.
      cacheState = this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.PLAYING);
      this.setStatusState(cacheState);
    }
    else if (state == AudioService.PlaybackState.Paused)
    {
      this.startFlashing();
      cacheState = CacheItem.CacheState.PAUSED;
      this.setStatusState(cacheState);
    }
    else if (state == AudioService.PlaybackState.Stopped)
    {
      this.resetSeekBar();
      this.stopFlashing();
      cacheState = this.resolveCacheState(this.getCurrentFileName(), CacheItem.CacheState.STOPPED);
      this.setStatusState(cacheState);
    }
    else if (state == AudioService.PlaybackState.Preparing)
    {
      // Preparing shows "buffering" only for cacheable items without a cached copy. Otherwise the
      // previous status text stays.
      this.stopFlashing();

      // If the track is preparing and it's a non-cached item then show the buffering status
      if (this.playlist != null)
      {
        AudioItem playingItem = this.playlist.getItem(this.trackIndex);
        if (playingItem != null && playingItem.isCacheable())
        {
          if (this.audioCache == null || !this.audioCache.hasCachedCopy(playingItem.uri))
          {
            this.setStatusMessage(this.getString(R.string.buffering));
          }
        }
      }
    }
	}
	
  private static void addMenuItem(ContextMenu menu, int id, int titleId)
  {
    // Checks for an existing item first, so rebuilding the context menu never adds the same id
    // twice.
    MenuItem menuItem = menu.findItem(id); 
    if (menuItem == null)
      menu.add(0, id, 0, titleId);
  }
	
  /**
   * Ids 11 to 19 belong to the context menu and are dispatched in onContextItemSelected; any other
   * id goes to the superclass.
   */
  private static final int MENU_ITEM_PLAY_AND_DOWNLOAD  = 11;
  private static final int MENU_ITEM_DOWNLOAD           = 12;
  private static final int MENU_ITEM_CANCEL_DOWNLOAD    = 13;
  private static final int MENU_ITEM_STREAM             = 14;
  private static final int MENU_ITEM_PLAY               = 15;
  private static final int MENU_ITEM_PAUSE              = 16;
  private static final int MENU_ITEM_STOP               = 17;
  private static final int MENU_ITEM_REWIND             = 18;
  private static final int MENU_ITEM_DELETE             = 19;
  
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) 
	{
		super.onCreateContextMenu(menu, v, menuInfo);
		
		// The header is set even when the conditions below add no items.
		if (menu == null)
		  return;
	  
	  menu.setHeaderTitle(R.string.audio_context_menu_title);
	  
		// Without a bound cache or a playlist the menu has only its header.
		if (this.audioCache != null && this.playlist != null)
		{
	    // If it's a downloadable item that isn't cached yet
		  AudioItem audioItem = this.playlist.getItem(this.trackIndex);
		  // This branch covers a cacheable episode that is not cached yet; the else branch covers
		  // cached or non-cacheable episodes.
		  if (audioItem != null && audioItem.isCacheable() && !this.audioCache.hasCachedCopy(this.getCurrentFileName()))
		  {
		    if (downloadEnabled && canDownload(getCurrentFileName()))
        {
		      addMenuItem(menu, MENU_ITEM_PLAY_AND_DOWNLOAD, R.string.audio_context_menu_download_and_play);
		      addMenuItem(menu, MENU_ITEM_DOWNLOAD, R.string.audio_context_menu_download);
        }

		    if (this.isDownloadQueued(this.getCurrentFileName()))
		      addMenuItem(menu, MENU_ITEM_CANCEL_DOWNLOAD, R.string.audio_context_menu_cancel_download);

	      String fileName = this.getCurrentFileName();
	      boolean isStreamable = false;
	      if (this.audioCache != null)
	      {
	        CacheItem.CacheState cacheState = this.audioCache.getStatus(fileName);
	        // Streaming is offered only when the file is not already streaming, downloading,
	        // downloaded, playing or paused. For example, QUEUED still allows streaming.
	        isStreamable = (cacheState != CacheItem.CacheState.STREAMING
	              && cacheState != CacheItem.CacheState.DOWNLOADING
	              && cacheState != CacheItem.CacheState.DOWNLOADED
	              && cacheState != CacheItem.CacheState.PLAYING
	              && cacheState != CacheItem.CacheState.PAUSED);
	      }
	      if (isStreamable)
          addMenuItem(menu, MENU_ITEM_STREAM, R.string.audio_context_menu_stream);

        if (this.isCurrentTrackActive() && this.audioService.isPlaying())
          addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);

        if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused()))
          addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
        
		  }
      else 
      {
        if (this.audioService == null)
        {
          if (!this.isCurrentTrackActive() || !this.audioService.isPlaying())
            addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
        }
        else
        {
          // For cached or non-cacheable episodes Play is offered unless this track is already
          // playing; Pause and Stop follow the service state of this track.
          if (!this.isCurrentTrackActive() || !this.audioService.isPlaying())
            addMenuItem(menu, MENU_ITEM_PLAY, R.string.audio_context_menu_play);
          
          if (this.isCurrentTrackActive() && this.audioService.isPlaying())
            addMenuItem(menu, MENU_ITEM_PAUSE, R.string.audio_context_menu_pause);
  
          if (this.isCurrentTrackActive() && (this.audioService.isPlaying() || this.audioService.isPaused()))
            addMenuItem(menu, MENU_ITEM_STOP, R.string.audio_context_menu_stop);
        }
      }

      // Rewind appears only when the shown bar has moved past zero.
      if (this.seekBar != null && this.seekBar.getProgress() > 0)
        addMenuItem(menu, MENU_ITEM_REWIND, R.string.audio_context_menu_rewind);
      
      // Delete appears in both branches whenever a cached copy exists.
      if (this.audioCache.hasCachedCopy(this.getCurrentFileName()))
        addMenuItem(menu, MENU_ITEM_DELETE, R.string.audio_context_menu_delete);
		}
	}
  
	private CacheItem.CacheState resolveCacheState(String fileName, CacheItem.CacheState defaultState)
	{
	  // NONE means the cache has no entry for the file, or no cache is bound. Only then is the
	  // caller's default used: a file the cache reports as DOWNLOADED returns DOWNLOADED even when
	  // the default is PLAYING.
	  CacheItem.CacheState cacheState = (this.audioCache != null ? this.audioCache.getStatus(fileName) : CacheItem.CacheState.NONE);
	  if (cacheState != CacheItem.CacheState.NONE)
	    return cacheState;
	  else
	    return defaultState;
	}
	
	@Override
	public boolean onContextItemSelected(MenuItem menuItem) 
	{
    switch (menuItem.getItemId())
    {
      // Queues a download that plays when it finishes. Without a bound cache, the same request
      // goes to the cache service as a DOWNLOAD intent carrying the AUTOPLAY flag and the play
      // PendingIntent.
      case MENU_ITEM_PLAY_AND_DOWNLOAD:
      {
        if (this.playlist != null)
        {
          AudioItem audioItem = this.playlist.getItem(this.trackIndex);
          if (audioItem != null)
          {
            int requestCode = RequestCodes.next();
            PendingIntent playIntent = null;
            playIntent = Podcast24163.buildPlayIntent(this, this.playlist, this.trackIndex, audioItem.title, requestCode);

            if (this.audioCache != null)
            {
              this.audioCache.queueDownload(this.getCurrentFileName(), false, true, playIntent);
            }
            else
            {
              Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
              downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", this.getCurrentFileName());
              downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", true);
              downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY_INTENT", playIntent);
              startService(downloadIntent);
            }

            // Send an analytics event for this track selection
            this.getActivityTitleForAnalytics();
            Analytics.sendEvent("Podcast Episode", "Play", "Podcast24163");
          }
        }
        return true;
      }
        
      // A plain download with autoplay off. The fallback intent carries the same URI extra as the
      // play-and-download case.
      case MENU_ITEM_DOWNLOAD:
        if (this.audioCache != null)
        {
          this.audioCache.startDownload(this.getCurrentFileName(), false);
        }
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", this.getCurrentFileName());
          downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;

      // Cancelling needs the bound cache; there is no intent fallback, so the tap does nothing
      // while unbound.
      case MENU_ITEM_CANCEL_DOWNLOAD:
      {
        if (this.audioCache != null)
        {
          this.audioCache.cancelDownload(this.getCurrentFileName());
        }
        return true;
      }

      case MENU_ITEM_STREAM:
      {
        // Stream forces streaming regardless of the preferred play mode.
        PlayMode playerType = PlayMode.STREAM;
        this.startPlayback(playerType);
        
        // Send an analytics event for this track selection
        this.getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast24163");

        return true;
      }
        
      case MENU_ITEM_PLAY:
      {
        // Play follows the user's default mode from preferences, the same as the Play button.
        PlayMode playerType = this.playerMode;
        this.startPlayback(playerType);
        
        // Send an analytics event for this track selection
        this.getActivityTitleForAnalytics();
        Analytics.sendEvent("Podcast Episode", "Play", "Podcast24163");

        return true;
      }
        
      case MENU_ITEM_PAUSE:
      {
        // If it's our playlist and track that is playing, then pause... 
        if (this.isCurrentTrackActive())
        {
          // pausePlayback repeats the active-track check, so this outer check only avoids the
          // call.
          this.pausePlayback();
        }
        return true;
      }
      
      case MENU_ITEM_STOP:
      {
        // Stop acts when any track of our playlist is active, not only the shown one.
        if (this.isPlaylistActive())
          startService(new Intent("com.mivorio.dev596215.app562397.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
        return true;
      }
      
      case MENU_ITEM_REWIND:
      {
        if (this.isPlaylistActive())
        {
          // The rewind seeks the service and clears the saved progress of the playlist's current
          // item, which may differ from the shown episode. The shown bar is reset only when the
          // shown episode is the active one.
          this.audioService.seekTo(0);
          
          if (this.audioCache != null && this.playlist != null)
          {
            AudioItem item = this.playlist.getCurrentItem();
            if (item != null)
              this.audioCache.setProgress(item.uri, 0);
          }
          
          if (this.getSeekBar() != null && this.isCurrentTrackActive())
          {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
        }
        return true;
      }
      
      case MENU_ITEM_DELETE:
      {
        if (this.audioCache != null)
        {
          // Delete goes through the bound cache when available, or as a DELETE intent otherwise;
          // in both cases the DELETED broadcast updates the page.
          this.audioCache.deleteFile(this.getCurrentFileName());
        }
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", this.getCurrentFileName());
          startService(deleteIntent);
        }
        return true;
      }
      
      default:
        return super.onContextItemSelected(menuItem);
    }
	}
	
	/**
	 * Class to handle the Play button click.
	 *
	 */
	private final class PlayClickListener implements View.OnClickListener 
	{
		@Override
		public void onClick(View view) 
		{
		  // Reads playerMode at click time, so a preference change picked up in onStart takes
		  // effect without recreating the listener.
		  PlayMode playerType = Podcast24163_Episode.this.playerMode;
		  Podcast24163_Episode.this.startPlayback(playerType);

      // Send an analytics event for this track selection
      Podcast24163_Episode.this.getActivityTitleForAnalytics();
      Analytics.sendEvent("Podcast Episode", "Play", "Podcast24163");
		}
	}
	
  /**
   * Class to handle the Pause button click.
   *
   */
  private final class PauseClickListener implements View.OnClickListener 
  {
    @Override
    public void onClick(View view) 
    {
      // A pause click on a track that is not active does nothing, because pausePlayback checks the
      // playlist and index.
      Podcast24163_Episode.this.pausePlayback();
    }
  }

  @Override
  public void onCreate(Bundle savedInstanceState) 
  {
    super.onCreate(savedInstanceState);
    
    // Obtain the local broadcast manager instance
    this.broadcastManager = LocalBroadcastManager.getInstance(this);

    this.setToolbarTitle(R.string.Podcast24163_activity_title);
    
		// Inflate the embedded audio controls view
		ViewStub stub = (ViewStub)this.findViewById(R.id.music_controls);
		if (stub != null)
		{
			// With an inflated id of NO_ID, the inflated controls keep the id from their own
			// layout rather than taking the stub's id.
			stub.setLayoutResource(R.layout.episode_controls);
			stub.setInflatedId(View.NO_ID);
			
			View inflatedView = stub.inflate();
			if (inflatedView == null)
				stub.setVisibility(View.GONE);
		}

    if (playButton == null)
      playButton = (ImageButton)this.findViewById(R.id.play);
    if (playButton != null)
    {
      playButton.setOnClickListener(this.playClickListener);
      // Registering the buttons and the container for the context menu makes a long press open the
      // audio menu built in onCreateContextMenu.
      this.registerForContextMenu(playButton);
    }

    if (pauseButton == null)
      pauseButton = (ImageButton)this.findViewById(R.id.pause);
    if (pauseButton != null)
    {
      pauseButton.setOnClickListener(this.pauseClickListener);
      this.registerForContextMenu(pauseButton);
    }
    
    if (buttonsView == null)
      buttonsView = this.findViewById(R.id.buttons);
    if (buttonsView != null)
      this.registerForContextMenu(buttonsView);
    
    // Looked up only while still -1, so the index is resolved once per instance.
    if (episodeId == -1)
      episodeId = AppUtils.getActivityIndex(this, "com.mivorio.dev596215.app562397.Podcast24163"); 
    
		// After process death the saved index is restored; it is shown here only when a playlist
		// is already set, otherwise onStart shows it.
		if (savedInstanceState != null)
		{
		  this.trackIndex = savedInstanceState.getInt("Track");
			if (this.playlist != null && this.trackIndex != -1)
				this.showTrack(this.trackIndex);
		}

		if (this.playlist != null && this.trackIndex == -1)
	  {
	    Intent intent = this.getIntent();
	    if (intent != null)
	    {
	      // -1 when the extra is missing; showTrack then returns without showing anything.
	      int audioTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
        this.playlist = Podcast24163_PlaylistManager.getCurrentPlaylist();
        this.showTrack(audioTrackIndex);
      }
    }
    
		this.findViewById(R.id.contentAdLayout);
		AdHelper.loadAds();
		
		// Hardware volume keys adjust the music stream while this screen is in front, even before
		// playback starts.
		this.setVolumeControlStream(AudioManager.STREAM_MUSIC);
		
		// White is the sentinel for "use the toolbar theme's text color" in applyIconColor.
		this.applyIconColor(Color.WHITE);
  }
  
  private void applyIconColor(int newColor)
  {
    // Without an explicit color, use the title color of the toolbar theme
    boolean autoColor = newColor == Color.WHITE;
    // White is not applied literally: it means resolve the primary text color of the toolbar
    // theme. If that theme attribute does not resolve (0), iconColor keeps its previous value. Any
    // other color is used as given.
    if (autoColor)
    {
      int attr = ThemeUtils.resolveThemeId(this, R.attr.toolbar_theme);
      if (attr != 0)
      {
        newColor = ThemeUtils.getPrimaryTextColor(ThemeUtils.createThemedContext(this, attr));
        this.iconColor = newColor;
      }
    }
    else
    {
      this.iconColor = newColor;
    }
    
    // The same color tints the play and pause icons and the status, time, track and date texts, so
    // all controls match.
    ImageView playButton = (ImageView)this.findViewById(R.id.play);
    if (playButton != null)
      playButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);
    ImageView pauseButton = (ImageView)this.findViewById(R.id.pause);
    if (pauseButton != null)
      pauseButton.setColorFilter(this.iconColor, PorterDuff.Mode.SRC_IN);

    TextView currentTimeText = (TextView)this.findViewById(R.id.time_current);
    if (currentTimeText != null)
      currentTimeText.setTextColor(iconColor);
    TextView statusText = (TextView)this.findViewById(R.id.status_text);
    if (statusText != null)
      statusText.setTextColor(iconColor);
    TextView totalTimeText = (TextView)this.findViewById(R.id.time_total);
    if (totalTimeText != null)
      totalTimeText.setTextColor(iconColor);
    TextView trackText = (TextView)this.findViewById(R.id.track_text);
    if (trackText != null)
      trackText.setTextColor(iconColor);
    TextView dateText = (TextView)this.findViewById(R.id.date_text);
    if (dateText != null)
      dateText.setTextColor(iconColor);
  }
  
  @Override
  protected void onToolbarSwatchReady(int swatchColor, int titleTextColor)
  {
    // A white swatch leaves the backgrounds unchanged, but the title text color is still applied
    // to the icons and texts.
    if (swatchColor != Color.WHITE)
    {
      accentColor = swatchColor;
  
      LinearLayout musicControlsLayout = (LinearLayout)this.findViewById(R.id.music_controls);
      if (musicControlsLayout != null)
        musicControlsLayout.setBackgroundColor(accentColor);
      LinearLayout episodeHeaderLayout = (LinearLayout)this.findViewById(R.id.episode_header);
      if (episodeHeaderLayout != null)
        episodeHeaderLayout.setBackgroundColor(accentColor);
    }
    
    this.applyIconColor(titleTextColor);
  }

  @Override
  protected void onDestroy() 
  {
    super.onDestroy();
  }

  @Override
  protected void onStart() 
  {
    // Order matters: the playlist is set before showTrack, the services are bound before the
    // receivers start listening, and refreshSeekBar runs last.
    super.onStart();

    // If there is no playlist yet, use the current one
    if (this.playlist == null)
      this.playlist = Podcast24163_PlaylistManager.getCurrentPlaylist();

	  if (this.playlist != null)
	  {
	    // A trackIndex kept from before, or restored from saved state, takes priority over the
	    // launch intent's TRACK_INDEX.
	    if (this.trackIndex != -1)
	    {
	      this.showTrack(this.trackIndex);
	    }
	    else
	    {
	      Intent intent = this.getIntent();
	      if (intent != null)
	      {
	        int audioTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
	        if (audioTrackIndex != -1)
	        {
	          this.showTrack(audioTrackIndex);
	        }
	      }
	    }
	  }

    this.playerMode = PodcastPreferences.getDefaultPlayMode(this);
    
    // Bind to the audio service if necessary
    if (!this.audioBound && !this.audioBindRequested)
    {
      this.audioBindRequested = true;
      Intent intent = new Intent("com.mivorio.dev596215.app562397.audio.action.START", null, this.getApplicationContext(), AudioService.class);
      intent.putExtra("com.mivorio.dev596215.app562397.extra.PLAYER_TYPE", 2);
      this.bindService(intent, audioConnection, Context.BIND_AUTO_CREATE);
    }
    
    // Bind to the cache service if necessary
    if (!this.cacheBound && !this.cacheBindRequested)
    {
      this.cacheBindRequested = true;
      // The cache service is both started and bound, with BIND_IMPORTANT, so it is raised to
      // foreground importance while this screen is bound.
      Intent startIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.START", null, this.getApplicationContext(), AudioCacheService.class);
      startService(startIntent);
      this.bindService(startIntent, cacheConnection, Context.BIND_AUTO_CREATE | Context.BIND_IMPORTANT);
    }
    else
    {
      // Already bound from an earlier start, so only the cache files are reloaded;
      // onServiceConnected does this on a first connection.
      if (this.cacheBound && this.audioCache != null)
      {
        // Load the generic cache file and the cache file of this podcast
        this.audioCache.switchTo("audio_cache.dat");
        this.audioCache.ensureLoaded("Podcast24163_cache.dat");
      }
    }
    
    // Register for notifications from the audio service
    if (this.audioReceiver == null)
    {
      IntentFilter audioFilter = new IntentFilter("com.mivorio.dev596215.app562397.broadcast.STATE_CHANGED");
      audioFilter.addAction("com.mivorio.dev596215.app562397.broadcast.NOW_PLAYING_TEXT_CHANGED");
      audioFilter.addAction("com.mivorio.dev596215.app562397.broadcast.POSITION_CHANGED");
      audioFilter.addAction("com.mivorio.dev596215.app562397.broadcast.TRACK_CHANGED");
      audioFilter.addAction("com.mivorio.dev596215.app562397.broadcast.ERROR");
      audioFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.audioReceiver = new AudioServiceReceiver();
      if (this.audioReceiver != null)
        this.broadcastManager.registerReceiver(this.audioReceiver, audioFilter);
    }

    // Register for notifications from the file downloader
    if (this.downloadReceiver == null)
    {
      IntentFilter downloadFilter = new IntentFilter("com.mivorio.dev596215.app562397.FileDownloader.broadcast.DOWNLOADED");
      downloadFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.PROGRESS");
      downloadFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.CANCELLED");
      downloadFilter.addAction("com.mivorio.dev596215.app562397.FileDownloader.broadcast.ERROR");
      downloadFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.downloadReceiver = new FileDownloaderReceiver();
      if (this.downloadReceiver != null)
        this.broadcastManager.registerReceiver(this.downloadReceiver, downloadFilter);
    }

    // Register for notifications from the cache service
    if (this.cacheReceiver == null)
    {
      IntentFilter cacheFilter = new IntentFilter("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.STATUS_CHANGE");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.LOADED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DOWNLOADING");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ALREADY_IN_CACHE");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.DELETED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.CANCELLED");
      cacheFilter.addAction("com.mivorio.dev596215.app562397.AudioCache.broadcast.ERROR");
      cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
      this.cacheReceiver = new AudioCacheServiceReceiver();
      if (this.cacheReceiver != null)
        this.broadcastManager.registerReceiver(this.cacheReceiver, cacheFilter);
    }
    
    // If the audio service is still connecting this returns early; onServiceConnected calls it
    // again once bound.
    this.refreshSeekBar();
}

  @Override
  protected void onStop() 
  {
    // The cache save request is sent before audioCache is cleared below, so it still receives the
    // bound instance.
    super.onStop();
    
    // Save the cache data
    AudioCacheService.requestSave(this, audioCache);
    
    // Unbind from the audio service
    if (this.audioBound || this.audioBindRequested) 
    {
      // Unbinding while only requested is needed too, because bindService was already called; the
      // request flags are cleared so the next onStart binds again.
      this.unbindService(this.audioConnection);
      this.audioBound = false;
      this.audioBindRequested = false;
      this.audioService = null;
    }
    
    // Unbind from the cache service
    if (this.cacheBound || this.cacheBindRequested) 
    {
      this.unbindService(this.cacheConnection);
      this.cacheBound = false;
      this.cacheBindRequested = false;
      this.audioCache = null;
    }
    
    // Unregister for notifications from the audio service
    if (this.audioReceiver != null)
    {
      // Unregistering here keeps broadcasts from reaching the page while stopped; onStart
      // registers fresh receivers.
      this.broadcastManager.unregisterReceiver(this.audioReceiver);
      this.audioReceiver = null;
    }

    // Unregister for notifications from the file downloader
    if (this.downloadReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.downloadReceiver);
      this.downloadReceiver = null;
    }

    // Unregister for notifications from the cache service
    if (this.cacheReceiver != null)
    {
      this.broadcastManager.unregisterReceiver(this.cacheReceiver);
      this.cacheReceiver = null;
    }

    // Clearing the cached views makes the lazy getters and refreshSeekBar look them up again on
    // the next start.
    this.statusView = null;
    this.seekBar = null;
  }

  @Override
  protected String getActivityTitleForAnalytics()
  {
    return this.getString(R.string.Podcast24163_activity_title);
  }

  @Override
  protected String getActivityTypeForAnalytics()
  {
    return "Podcast Episode";
  }
  
  @Override
  protected boolean isToolbarEnabled()
  {
    return true;
  }

  @Override
  protected boolean isDetailActivity()
  {
    return true;
  }

  @Override
  protected boolean getHandleCustomWindowColor()
  {
    return false;
  }

  @Override
  protected void setContentView()
  {
    setContentView(R.layout.audio_episode_main);
  }
  
  @Override
  protected boolean isParentReachable()
  {
    // Delegates to the shared helper with the "material" key.
    boolean parentReachable = parentChecker.isParentReachable(this, "material");
    return parentReachable;
  }
  
  @Override
  public void onDelayedAdLoad()
  {
    super.onDelayedAdLoad();
    
    this.findViewById(R.id.contentAdLayout);
    AdHelper.loadAds();
  }

  @Override
  public String[] getParentClassNamesArray()
  {
    // The parent candidates come from a resource array of class names.
    return this.getResources().getStringArray(R.array.activity_000_classes);
  }

  @Override
  public void onBackPressed()
  {
    this.finish();
    super.onBackPressed();
  }
   
  @Override
  public boolean onCreateOptionsMenu(Menu menu) 
  {
    MenuInflater inflater = this.getMenuInflater();
    inflater.inflate(R.menu.podcast_episode_options_menu, menu);
    // The items are captured so the update methods can toggle them without a Menu reference.
    this.gotoTrackItem = menu.findItem(R.id.goto_current_track);
    this.downloadItem = menu.findItem(R.id.download);
    this.cancelDownloadItem = menu.findItem(R.id.cancel_download);
    this.deleteItem = menu.findItem(R.id.delete);
    // Share is pinned to the toolbar with its own icon; when sharing is off the item is removed
    // from the menu.
    if (showShare)
    {
      MenuItem shareItem = menu.findItem(R.id.share);
      if (shareItem != null)
      {
        shareItem.setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        if (shareItem != null)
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
    
    // The three-argument superclass overload finishes the menu; its result is what this method
    // returns.
    return super.onCreateOptionsMenu(inflater, menu, true);
  }

  @Override
  public boolean onPrepareOptionsMenu(Menu menu) 
  {
    if (this.gotoTrackItem != null)
    {
      if (this.playlist != null && audioService != null)
      {
        // Goto is shown when the service holds our playlist, the playlist has a current index, and
        // that index is not the shown episode.
        boolean showGotoTrack = this.playlist.isSamePlaylist(audioService.getPlaylist());
        int minTrack = this.playlist.getCurrentIndex();
        this.gotoTrackItem.setVisible(showGotoTrack && minTrack != -1 && minTrack != this.trackIndex);
      }
      else
      {
        this.gotoTrackItem.setVisible(false);
      }
    }
    
    // If downloading is enabled...
    if (downloadEnabled && this.audioCache != null && this.playlist != null)
    {
      String fileName = this.getCurrentFileName();
      
      AudioItem audioItem = this.playlist.getItem(this.trackIndex);
      boolean isDownloadableTrackType = (audioItem != null && audioItem.isCacheable() && !this.audioCache.hasCachedCopy(fileName));

      if (this.downloadItem != null)
      {
        boolean showDownload = (isDownloadableTrackType && this.canDownload(fileName));
        this.downloadItem.setVisible(showDownload);
      }
      
      if (this.cancelDownloadItem != null)
      {
        boolean showCancelDownload = (isDownloadableTrackType && isDownloadQueued(fileName));
        this.cancelDownloadItem.setVisible(showCancelDownload);
      }

      if (this.deleteItem != null)
      {
        boolean showDelete = this.audioCache.hasCachedCopy(this.getCurrentFileName());
        this.deleteItem.setVisible(showDelete);
      }
    }
    else
    {
      if (this.downloadItem != null)
      {
        this.downloadItem.setVisible(false);
      }

      if (this.cancelDownloadItem != null)
      {
        this.cancelDownloadItem.setVisible(false);
      }
      
      if (this.deleteItem != null)
      {
        this.deleteItem.setVisible(false);
      }
    }
    
    return super.onPrepareOptionsMenu(menu);
  }

  @Override
  public boolean onOptionsItemSelected(MenuItem item) 
  {
    switch (item.getItemId()) 
    {
      // Jumps to the episode the playlist marks as current; without a current index (-1) a toast
      // is shown instead.
      case R.id.goto_current_track:
        if (this.playlist != null)
        {
          int minTrack = this.playlist.getCurrentIndex();
          if (minTrack != -1)
            this.showTrack(minTrack);
          else
            Toast.makeText(this, R.string.no_current_track, Toast.LENGTH_LONG).show();
        }
        else
        {
          Toast.makeText(this, R.string.error_no_playlist, Toast.LENGTH_LONG).show();
        }
        return true;

      // Same as the context menu's download: a plain download without autoplay.
      case R.id.download:
      {
        if (this.audioCache != null)
        {
          this.audioCache.startDownload(this.getCurrentFileName(), false);
        }
        else
        {
          Intent downloadIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DOWNLOAD", null, this.getApplicationContext(), AudioCacheService.class);
          downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", this.getCurrentFileName());
          downloadIntent.putExtra("com.mivorio.dev596215.app562397.extra.AUTOPLAY", false);
          startService(downloadIntent);
        }
        return true;
      }
      
      case R.id.cancel_download:
      {
        if (this.audioCache != null)
        {
          this.audioCache.cancelDownload(this.getCurrentFileName());
        }
        return true;
      }
      
      case R.id.delete:
      {
        if (this.audioCache != null)
        {
          this.audioCache.deleteFile(this.getCurrentFileName());
        }
        else
        {
          Intent deleteIntent = new Intent("com.mivorio.dev596215.app562397.AudioCache.action.DELETE", null, this.getApplicationContext(), AudioCacheService.class);
          deleteIntent.putExtra("com.mivorio.dev596215.app562397.extra.FROM_URI", this.getCurrentFileName());
          startService(deleteIntent);
        }
        return true;
      }

      // Identical to the context menu rewind: seek the service to 0, clear the current item's
      // saved progress, and reset the shown bar only when this track is active.
      case R.id.rewind:
      {
        if (this.isPlaylistActive())
        {
          this.audioService.seekTo(0);
          
          if (this.audioCache != null && this.playlist != null)
          {
            AudioItem currentItem = this.playlist.getCurrentItem();
            if (currentItem != null)
              this.audioCache.setProgress(currentItem.uri, 0);
          }
          
          if (this.getSeekBar() != null && this.isCurrentTrackActive())
          {
            this.seekBar.setProgress(0);
            this.setCurrentTime("0:00");
          }
        }
        return true;
      }

      case R.id.stop:
      {
        if (this.isPlaylistActive())
          startService(new Intent("com.mivorio.dev596215.app562397.audio.action.STOP", null, this.getApplicationContext(), AudioService.class));
        return true;
      }
      
      // Builds "title (artist, album, date) uri" from whatever fields are present. For example,
      // with artist "Host", no album and a parseable date, this gives "Ep 5 (Host, date) uri";
      // with none of the three it gives "Ep 5 uri".
      case R.id.share:
      {
        String shareText = "";
    		// Falls back to the window title when there is no playlist.
    		String track = this.getTitle().toString();

        if (this.playlist != null)
	  		{
	  			AudioItem audioItem = this.playlist.getItem(this.trackIndex);
	  			if (audioItem != null)
	  			{
	  				String title = audioItem.title;
	  				String artist = audioItem.artist;
	  				String album = audioItem.album;
	  				String pubDate = audioItem.pubDate;

	  				boolean hasArtist = (artist != null && artist.length() > 0);
	  				boolean hasAlbum = (album != null && album.length() > 0);
	  				boolean hasPubDate = (pubDate != null && pubDate.length() > 0);
	  				
	  				if (hasArtist || hasAlbum || hasPubDate)
	  				{
	  					// Parentheses are added as soon as any of the three fields is non-empty,
	  					// even if the date then fails to parse and adds nothing.
	  					title += " (";
	  					
	  					Date date;
	  					
	  					if (hasArtist)
	  					{
	  						title += artist;
	  						if (hasAlbum)
	  							title += ", " + album;
	  						if (hasPubDate)
	  						{
	  							date = DateParser.parse(pubDate);
	  							if (date != null)
	  								title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	  						}
	  					}
	  					else if (hasAlbum)
	  					{
	  						title += album;
	  						if (hasPubDate)
	  						{
	  							date = DateParser.parse(pubDate);
	  							if (date != null)
	  								title += ", " + DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	  						}
	  					}
	  					else if (hasPubDate)
	  					{
	  						date = DateParser.parse(pubDate);
	  						if (date != null)
		  						title += DateUtils.formatDateTime(this, date.getTime(), DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
	  					}
	  					
	              title += ")";
	          }
	  				
						title += " ";
	          title += audioItem.uri;
	          shareText = title;
	  			}
        	
        	track = shareText;
	  		}
        
        Intent sendIntent = new Intent(Intent.ACTION_SEND);
        sendIntent.setType("text/plain");
        // The composed text goes into the listening_to string and is sent as plain text through
        // the system share chooser.
        sendIntent.putExtra(Intent.EXTRA_TEXT, this.getString(R.string.listening_to, track));
        this.startActivity(sendIntent);
        return true;
      }
      
      case R.id.preferences:
      {
        // Preferences open in their own screen; the new default play mode is read in onStart when
        // this screen returns.
        Intent intent = new Intent(this, PodcastPreferences.class);
        this.startActivity(intent);
        return true;
      }
      
      default:
        return super.onOptionsItemSelected(item);
    }
  }

  @Override
  public void onSaveInstanceState(Bundle savedInstanceState) 
  {
    // Save UI state changes to the savedInstanceState.
    // This bundle will be passed to onCreate if the process is
    // killed and restarted.
    super.onSaveInstanceState(savedInstanceState);
    // The restored value is read back in onCreate under the same "Track" key.
    savedInstanceState.putInt("Track", this.trackIndex);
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
  protected void onRestoreInstanceState(Bundle savedInstanceState) 
  {
    super.onRestoreInstanceState(savedInstanceState);
  }
  
  @Override
  protected void onNewIntent(Intent intent)
  {
    if (intent != null)
    {
      // setIntent makes later getIntent calls, such as the one in onStart, see this intent instead
      // of the launch intent.
      this.setIntent(intent);

      // The playlist is replaced only when the manager has one, so a null result keeps the current
      // playlist.
      Playlist newPlaylist = Podcast24163_PlaylistManager.getCurrentPlaylist();
      if (newPlaylist != null)
        this.playlist = newPlaylist;

      int audioTrackIndex = intent.getIntExtra("TRACK_INDEX", -1);
      // A missing TRACK_INDEX keeps the episode already on screen.
      if (audioTrackIndex != -1)
      {
  	    this.showTrack(audioTrackIndex);
      }
    }
  }
  
  // Updates the seek bar once a second while the current track plays
private Runnable progressRunnable = new Runnable() {
  @Override
  public void run() 
  {
      // The loop stops by itself once the bar is cleared in onStop or the service is unbound.
      if (Podcast24163_Episode.this.seekBar != null && Podcast24163_Episode.this.audioService != null)
      {
        if (Podcast24163_Episode.this.audioService.isPlaying() || Podcast24163_Episode.this.audioService.isPaused())
        {
          // Let's see if the current track is right
          boolean currItemPlaying = (Podcast24163_Episode.this.playlist != null
                                    && Podcast24163_Episode.this.playlist.isSamePlaylist(Podcast24163_Episode.this.audioService.getPlaylist())
                                    && Podcast24163_Episode.this.audioService.currentIndex == Podcast24163_Episode.this.trackIndex);
          // If I'm playing it, update current position
          if (currItemPlaying)
          {
            int currPosition = Podcast24163_Episode.this.audioService.getPosition();
            if (currPosition > 0)
            {
              Podcast24163_Episode.this.seekBar.setProgress(currPosition);
              Podcast24163_Episode.this.setCurrentTime(FormatUtils.formatDurationMillis(currPosition));
            }
            else
            {
              Podcast24163_Episode.this.seekBar.setProgress(0);
              Podcast24163_Episode.this.setCurrentTime("0:00");
            }
          }
          
          // Paused does not repost, so pausing ends the loop; refreshSeekBar starts it again when
          // playing resumes.
          if (Podcast24163_Episode.this.audioService.isPlaying())
          {
            // Update progress every second
            Podcast24163_Episode.this.seekBar.postDelayed(progressRunnable, 1000);
          }
        }
      }
    }
  };
  
  /**
   * Created during construction on the main thread, so posted runnables such as the delayed status
   * restore run on the UI thread.
   */
  private final Handler uiHandler = new Handler();
  
  // Toggles the visibility of the current time while paused
  private BlinkController blinkHandler = new BlinkController(new Runnable() {
    @Override
    public void run() 
    {
      if (Podcast24163_Episode.this.currentTimeView != null)
      {
        Podcast24163_Episode.this.currentTimeView.setVisibility(Podcast24163_Episode.this.flashVisible ? View.VISIBLE : View.INVISIBLE);
        Podcast24163_Episode.this.flashVisible = !Podcast24163_Episode.this.flashVisible;
      }
    }
  });
  
  private ProgressBar getDownloadProgressBar()
  {
    // Looked up once and cached; onStop does not clear this view, unlike the seek bar.
    if (this.downloadProgressBar == null)
      this.downloadProgressBar = (ProgressBar)this.findViewById(R.id.download_progress);
    
    return this.downloadProgressBar;
  }

  private SeekBar getSeekBar()
  {
    // Lazily filled; refreshSeekBar also reassigns the field directly from the layout.
    if (this.seekBar == null)
      this.seekBar = (SeekBar)this.findViewById(R.id.seekbar);
    
    return this.seekBar;
  }

  private void setTotalTime(String text)
  {
    // The view is cached after the first lookup; all text updates go through here.
    if (this.totalTimeView == null)
      this.totalTimeView = (TextView)this.findViewById(R.id.time_total);
    
    if (this.totalTimeView != null)
      this.totalTimeView.setText(text);
  }

  private void setCurrentTime(String text)
  {
    // The same view the blink runnable toggles, so the time text and the flashing share one
    // reference.
    if (this.currentTimeView == null)
      this.currentTimeView = (TextView)this.findViewById(R.id.time_current);
    
    if (this.currentTimeView != null)
      this.currentTimeView.setText(text);
  }

  private void setStatusMessage(String text)
  {
    if (this.statusView == null)
      this.statusView = (TextView)this.findViewById(R.id.status_text);
    
    if (this.statusView != null)
      this.statusView.setText(text);
  }

  private void setStatusState(CacheItem.CacheState state)
  {
    if (this.statusView == null)
      this.statusView = (TextView)this.findViewById(R.id.status_text);
    
    if (this.statusView != null)
    {
      // STOPPED and READY clear the status text; every other state shows its label.
      if (state == CacheItem.CacheState.STOPPED
          || state == CacheItem.CacheState.READY)
      {
        this.statusView.setText("");
      }
      else
      {
        this.statusView.setText(state.getLabel(this));
      }
    }
  }

  private void setDownloadProgress(int kiloBytes, int totalKiloBytes)
  {
    if (this.getDownloadProgressBar() != null)
    {
      // The max is set before the progress so the value fits the new range. The bar hides when the
      // download is complete: 500 of 1000 KB shows it, 1000 of 1000 hides it.
      this.downloadProgressBar.setMax(totalKiloBytes);
      this.downloadProgressBar.setProgress(kiloBytes);
      this.downloadProgressBar.setVisibility(kiloBytes < totalKiloBytes ? View.VISIBLE : View.GONE);
    }
  }
  
  private void hideDownloadProgress()
  {
    // Uses the lazy getter, so hiding works even before any progress has been shown.
    if (this.getDownloadProgressBar() != null)
      this.downloadProgressBar.setVisibility(View.GONE);
  }

  /**
   * Store the state of a cached file, together with the playback position if it is known.
   */
  private void cacheFile(String fileName, CacheItem.CacheState state)
  {
    if (fileName != null && this.audioCache != null && this.playlist != null)
    {
      int position;
      // Without a bound audio service playing this file the position is -1, and only the state
      // is stored.
      if (this.audioService != null && fileName.equals(this.audioService.getCurrentItem().uri))
        position = this.audioService.getPosition();
      else
        position = -1;

      // Only -1 means the position is unknown. A position of 0 is still stored together with the
      // state.
      if (position != -1)
        this.audioCache.setProgressWithStatus(fileName, position, state);
      else
        this.audioCache.setStatus(fileName, state);
    }
  }

}
