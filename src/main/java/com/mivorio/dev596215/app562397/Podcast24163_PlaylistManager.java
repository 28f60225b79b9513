/*
 * Runs playlist jobs on the service's worker thread: loading a saved playlist, expanding the
 * current one from string-array resources, and saving it back to a file, one intent at a time. The
 * static currentPlaylist is the shared hand-off between jobs: LOAD sets it, EXPAND reads and
 * replaces it, SAVE writes it out. Each step records a PlaylistStatus both in a field and in
 * SharedPreferences, so the static is* queries can check progress from elsewhere. Outcomes go out
 * as local broadcasts, and CANCEL is caught early in onStartCommand to stop the loader or expander
 * that is running.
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

public class Podcast24163_PlaylistManager extends IntentService
{
  /**
   * Static so it survives between service instances; assigned only from this class's worker-thread
   * paths and setCurrentPlaylist.
   */
  private static Playlist currentPlaylist;

  /**
   * Set from onStartCommand and read on the worker thread, hence volatile; once true it stays true
   * for this service instance.
   */
  private volatile boolean cancelled;
  private volatile Playlist.PlaylistExpander expander;
  private volatile Playlist.PlaylistLoader loader;
  private volatile PlaylistStatus status = PlaylistStatus.UNKNOWN;
  private LocalBroadcastManager broadcaster;

  public Podcast24163_PlaylistManager()
  {
    super(Podcast24163_PlaylistManager.class.getSimpleName());
  }

  static Intent createLoadIntent(Context context, String fileName)
  {
    // A zero max age makes loadPlaylist skip the staleness check, so a playlist loaded through
    // this intent is never reported STALE.
    Intent intent = new Intent(getActionPrefix() + "action.LOAD", null, context, Podcast24163_PlaylistManager.class);
    intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", fileName);
    intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS", 0L);
    return intent;
  }

  /**
   * Returns null when the load is cancelled or fails, when the file is missing, or when the
   * playlist is stale. On a cancel the status is left unchanged (still LOADING); a failure with
   * no exception is ERROR_LOADING.
   */
  private Playlist loadPlaylist(String fileName, long maxAgeMillis)
  {
    this.loader = new Playlist.PlaylistLoader();
    Playlist.PlaylistLoader currentLoader = this.loader;
    Playlist playlist = null;
    if (currentLoader != null)
    {
      PlaylistStatus failureStatus;
      try
      {
        // The time is taken before loading, so age is measured from the start of the load rather
        // than its end.
        long now = System.currentTimeMillis();
        this.loader.load(this, fileName);
        if (this.loader.hasFailed())
          setStatus(PlaylistStatus.ERROR_LOADING);
        if ((this.loader.isCancelled()) || (this.loader.hasFailed()))
          return playlist;
        // Worked case: with maxAgeMillis 86400000 and a timestamp 90000000 ms before now, age is
        // 90000000, which exceeds the limit, so STALE is returned; a timestamp in the future gives
        // a negative age and is also stale.
        long age = now - this.loader.timestamp;
        // A max age of zero or less means the saved playlist never goes stale.
        if ((maxAgeMillis > 0L) && ((age < 0L) || (age > maxAgeMillis)))
        {
          setStatus(PlaylistStatus.STALE);
          return null;
        }
        playlist = this.loader.createPlaylist(this);
        setStatus(PlaylistStatus.FRESH);
        // AudioService is told here, but currentPlaylist is set only later in onHandleIntent, and
        // only if no cancel arrived meanwhile.
        AudioService.onPlaylistLoaded(playlist);
        return playlist;
      }
      catch (FileNotFoundException notFound)
      {
        failureStatus = PlaylistStatus.NOT_FOUND;
      }
      catch (IOException e)
      {
        e.printStackTrace();
        failureStatus = PlaylistStatus.ERROR_LOADING;
      }
      setStatus(failureStatus);
    }
    return playlist;
  }

  public static String getActionPrefix()
  {
    return "com.mivorio.dev596215.app562397.Podcast24163.PlaylistManager.";
  }

  static void setCurrentPlaylist(Playlist playlist)
  {
    currentPlaylist = playlist;
  }

  static Playlist getCurrentPlaylist()
  {
    return currentPlaylist;
  }

  static boolean isExpanding(ContextWrapper contextWrapper)
  {
    return readStatus(contextWrapper) == PlaylistStatus.EXPANDING;
  }

  static boolean isLoading(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    // EXPANDING counts as loading here and as saving in isSaving, so both report true during an
    // expansion.
    return (currentStatus == PlaylistStatus.LOADING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  static boolean isSaving(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = readStatus(contextWrapper);
    return (currentStatus == PlaylistStatus.SAVING) || (currentStatus == PlaylistStatus.EXPANDING);
  }

  private static PlaylistStatus readStatus(ContextWrapper contextWrapper)
  {
    PlaylistStatus currentStatus = PlaylistStatus.UNKNOWN;
    SharedPreferences preferences = contextWrapper.getSharedPreferences("com.mivorio.dev596215.app562397.Podcast24163.PlaylistManager", Context.MODE_PRIVATE);
    // setStatus stores enum names, so valueOf maps them back; with no stored key the result is
    // UNKNOWN.
    if ((preferences != null) && (preferences.contains("STATUS")))
      return PlaylistStatus.valueOf(preferences.getString("STATUS", PlaylistStatus.UNKNOWN.name()));
    return currentStatus;
  }

  private void savePlaylist(Playlist playlist, String fileName)
  {
    // A null playlist or a null or empty file name skips the save and ends in ERROR_SAVING with an
    // error broadcast, as does an IOException.
    if ((playlist != null) && (fileName != null) && (!"".equals(fileName)))
    {
      setStatus(PlaylistStatus.SAVING);
      // The save runs through a loader built from the playlist and stored in this.loader, which
      // onDestroy leaves alone while the status is SAVING.
      this.loader = new Playlist.PlaylistLoader(playlist);
      if (this.loader == null)
        return;
      try
      {
        this.loader.save(this, fileName);
        setStatus(PlaylistStatus.SAVED);
        Intent intent = new Intent();
        intent.setAction(getActionPrefix() + "broadcast.PLAYLIST_SAVED");
        intent.addCategory("android.intent.category.DEFAULT");
        intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", fileName);
        this.broadcaster.sendBroadcast(intent);
        return;
      }
      catch (IOException e)
      {
        e.printStackTrace();
      }
    }
    setStatus(PlaylistStatus.ERROR_SAVING);
    broadcastError(fileName, null);
  }

  // The status is also persisted so other components can query it through readStatus().
  private void setStatus(PlaylistStatus newStatus)
  {
    this.status = newStatus;
    SharedPreferences preferences = getSharedPreferences("com.mivorio.dev596215.app562397.Podcast24163.PlaylistManager", MODE_PRIVATE);
    if (preferences != null)
    {
      SharedPreferences.Editor editor = preferences.edit();
      if (editor != null)
      {
        editor.putString("STATUS", newStatus.name());
        // commit writes synchronously, so the status is stored before the next step runs.
        editor.commit();
      }
    }
  }

  private void broadcastError(String fileName, String playlistId)
  {
    Intent intent = new Intent();
    intent.setAction(getActionPrefix() + "broadcast.ERROR");
    intent.addCategory("android.intent.category.DEFAULT");
    // The status extra reflects the last setStatus, so every caller sets the failure status before
    // broadcasting.
    intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS", this.status.name());
    if (fileName != null)
      intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", fileName);
    if (playlistId != null)
      intent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.PLAYLIST_ID", playlistId);
    this.broadcaster.sendBroadcast(intent);
  }

  @Override
  public void onCreate()
  {
    super.onCreate();
    this.broadcaster = LocalBroadcastManager.getInstance(this);
  }

  @Override
  public void onDestroy()
  {
    // A running save is not cancelled on destroy, so a write that has started can finish; only
    // loads and expansions are stopped.
    if ((this.status != PlaylistStatus.SAVING) && (this.loader != null) && ((this.loader.isPending()) || (this.loader.isRunning())))
      this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
    if ((this.expander != null) && ((this.expander.isPending()) || (this.expander.isRunning())))
      this.expander.cancel();
    super.onDestroy();
  }

  @Override
  protected void onHandleIntent(Intent intent)
  {
    if (intent == null)
      return;
    String action = intent.getAction();
    if ((getActionPrefix() + "action.LOAD").equals(action))
    {
      setStatus(PlaylistStatus.LOADING);
      String fileName = intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME");
      // Without the extra, the default of 86400000 ms treats files older than 24 hours as stale.
      long maxAgeMillis = intent.getLongExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.MAX_AGE_MILLISECS", 86400000L);
      if ((fileName != null) && (!"".equals(fileName)))
      {
        Playlist loadedPlaylist = loadPlaylist(fileName, maxAgeMillis);
        // A cancel from any source turns the outcome into CANCELLED_LOADING even if a playlist was
        // loaded, and the loaded playlist is then not made current.
        if ((!this.cancelled) && ((this.loader == null) || (!this.loader.isCancelled())) && ((this.expander == null) || (!this.expander.isCancelled())))
        {
          // The status extra tells receivers why: NOT_FOUND, STALE or ERROR_LOADING, or still
          // LOADING when the loader stopped itself.
          if (loadedPlaylist == null)
          {
            Intent notLoadedIntent = new Intent();
            notLoadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_NOT_LOADED");
            notLoadedIntent.addCategory("android.intent.category.DEFAULT");
            notLoadedIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.STATUS", this.status.name());
            notLoadedIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", fileName);
            this.broadcaster.sendBroadcast(notLoadedIntent);
            return;
          }
          Intent loadedIntent = new Intent();
          loadedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_LOADED");
          loadedIntent.addCategory("android.intent.category.DEFAULT");
          currentPlaylist = loadedPlaylist;
          loadedIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME", fileName);
          loadedIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.PLAYLIST_ID", loadedPlaylist.id);
          this.broadcaster.sendBroadcast(loadedIntent);
          return;
        }
        setStatus(PlaylistStatus.CANCELLED_LOADING);
        broadcastError(fileName, null);
        return;
      }
      // A missing or empty file name fails without touching the file system.
      setStatus(PlaylistStatus.ERROR_LOADING);
      broadcastError(fileName, null);
      return;
    }
    if ((getActionPrefix() + "action.EXPAND").equals(action))
    {
      setStatus(PlaylistStatus.EXPANDING);
      // Expansion works on the playlist made current by an earlier LOAD or EXPAND; with none it
      // fails with ERROR_EXPANDING and no ids in the broadcast.
      Playlist sourcePlaylist = currentPlaylist;
      if (sourcePlaylist != null)
      {
        String playlistId = sourcePlaylist.id;
        // Each resource id defaults to 0, so the intent has to supply all four array ids for
        // getStringArray to find them.
        int filesResId = intent.getIntExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILES_RES_ID", 0);
        int titlesResId = intent.getIntExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TITLES_RES_ID", 0);
        int descriptionsResId = intent.getIntExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.DESCRIPTIONS_RES_ID", 0);
        int trackTypesResId = intent.getIntExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.TRACK_TYPES_RES_ID", 0);
        String fileName = intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME");
        // A null file name passes the empty-string test; savePlaylist then rejects it and reports
        // ERROR_SAVING after the expansion has succeeded.
        boolean saveAfterExpanding = (!"".equals(fileName)) && (intent.getBooleanExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.SAVE_AFTER_EXPANDING", false));
        Playlist expandedPlaylist = null;
        if (this.cancelled)
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, sourcePlaylist.id);
          return;
        }
        else
        {
          Resources resources = getResources();
          if (resources != null)
          {
            // The expander is stored in a field before expanding so onStartCommand and onDestroy
            // can cancel it mid-run.
            this.expander = new Playlist.PlaylistExpander(sourcePlaylist.id, sourcePlaylist.name);
            if (this.expander != null)
            {
              String[] files = resources.getStringArray(filesResId);
              String[] titles = resources.getStringArray(titlesResId);
              String[] descriptions = resources.getStringArray(descriptionsResId);
              String[] trackTypes = resources.getStringArray(trackTypesResId);
              this.expander.author = sourcePlaylist.author;
              this.expander.description = sourcePlaylist.description;
              this.expander.summary = sourcePlaylist.summary;
              this.expander.imageUrl = sourcePlaylist.imageUrl;
              expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
            }
          }
        }
        // A cancel during expand() is checked after it returns, so the result is thrown away
        // rather than made current.
        if ((this.expander != null) && (this.expander.isCancelled()))
        {
          setStatus(PlaylistStatus.CANCELLED_EXPANDING);
          broadcastError(null, playlistId);
          return;
        }
        if (expandedPlaylist != null)
        {
          setStatus(PlaylistStatus.EXPANDED);
          AudioService.onPlaylistExpanded(expandedPlaylist);
          Intent expandedIntent = new Intent();
          expandedIntent.setAction(getActionPrefix() + "broadcast.PLAYLIST_EXPANDED");
          expandedIntent.addCategory("android.intent.category.DEFAULT");
          // The expanded playlist replaces the source as current, so a later SAVE or EXPAND works
          // on it.
          currentPlaylist = expandedPlaylist;
          expandedIntent.putExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.PLAYLIST_ID", expandedPlaylist.id);
          this.broadcaster.sendBroadcast(expandedIntent);
          if (saveAfterExpanding)
            savePlaylist(expandedPlaylist, fileName);
          return;
        }
        setStatus(PlaylistStatus.ERROR_EXPANDING);
        broadcastError(null, playlistId);
        return;
      }
      setStatus(PlaylistStatus.ERROR_EXPANDING);
      broadcastError(null, null);
      return;
    }
    if ((getActionPrefix() + "action.SAVE").equals(action))
    {
      // SAVE has no file-name default; a missing extra ends in ERROR_SAVING.
      setStatus(PlaylistStatus.SAVING);
      savePlaylist(currentPlaylist, intent.getStringExtra("com.mivorio.dev596215.app562397.PlaylistManager.extra.FILENAME"));
    }
  }

  // Cancel requests are handled here so they take effect while a queued intent is still being processed.
  @Override
  public int onStartCommand(Intent intent, int flags, int startId)
  {
    if (intent != null)
    {
      String action = intent.getAction();
      if ((getActionPrefix() + "action.CANCEL").equals(action))
      {
        // The flag covers the gap before a loader or expander exists; jobs already queued see it
        // and finish as cancelled.
        this.cancelled = true;
        if (this.loader != null)
          this.loader.state = Playlist.PlaylistLoader.LoaderState.CANCELLED;
        if (this.expander != null)
          this.expander.cancel();
        stopSelf();
      }
    }
    // The CANCEL intent is still queued by the superclass, but onHandleIntent matches no branch
    // for it and returns without changing the status.
    return super.onStartCommand(intent, flags, startId);
  }
}
