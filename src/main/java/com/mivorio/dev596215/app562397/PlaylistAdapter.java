/*
 * Binds a Playlist to RecyclerView rows. Items come from the playlist by position.
 * onBindViewHolder fills each row's optional views from the AudioItem, from the playlist's current
 * index and playbackState, and, when a cache manager is set, from that cache's status and saved
 * progress for the item's uri. Row listeners are attached once per holder in onCreateViewHolder
 * and read the row's position only when tapped. setPlaylist and setCacheManager both redraw every
 * row, so either can be swapped at any time.
 */
package com.mivorio.dev596215.app562397;

import android.content.Context;
import android.support.v7.widget.RecyclerView;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

/**
 * The rows of a playlist, each from the given row layout: title, description, an icon for the
 * player state on the current track and, where there is a cache, the track's cache state and saved
 * position. A tap goes to the EpisodeClickListener, a long press builds the row's context menu
 * through the EpisodeMenuListener.
 */
public class PlaylistAdapter extends RecyclerView.Adapter<PlaylistAdapter.RowHolder> {

  /**
   * Receives the adapter position at tap time. This can be RecyclerView.NO_POSITION (-1) when the
   * row has no current position, so implementations must check it.
   */
  public interface EpisodeClickListener {
    void onEpisodeClick(int position);
  }

  public interface EpisodeMenuListener {
    void onCreateEpisodeContextMenu(ContextMenu menu, int position);
  }

  /**
   * Looks up its five views once per inflated row. Any of them can be null when the row layout
   * lacks that id, and onBindViewHolder checks each one before use.
   */
  static class RowHolder extends RecyclerView.ViewHolder {
    final TextView title;
    final TextView description;
    final ImageView state;
    final TextView status;
    final TextView progress;

    RowHolder(View view) {
      super(view);
      title = (TextView) view.findViewById(R.id.row_title);
      description = (TextView) view.findViewById(R.id.row_description);
      state = (ImageView) view.findViewById(R.id.row_state);
      status = (TextView) view.findViewById(R.id.row_status);
      progress = (TextView) view.findViewById(R.id.row_progress);
    }
  }

  private final Context context;
  private final EpisodeClickListener clickListener;
  private final EpisodeMenuListener menuListener;
  private final int rowLayout;
  private Playlist playlist;
  private AudioCacheManager cacheManager;

  /**
   * Without a cache manager, rows show no cache status or saved position until setCacheManager
   * supplies one.
   */
  public PlaylistAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                         Playlist playlist, int rowLayout) {
    this(context, clickListener, menuListener, playlist, null, rowLayout);
  }

  public PlaylistAdapter(Context context, EpisodeClickListener clickListener, EpisodeMenuListener menuListener,
                         Playlist playlist, AudioCacheManager cacheManager, int rowLayout) {
    this.context = context;
    this.clickListener = clickListener;
    this.menuListener = menuListener;
    this.playlist = playlist;
    this.cacheManager = cacheManager;
    this.rowLayout = rowLayout;
  }

  /**
   * notifyDataSetChanged redraws every row, because the new playlist's size and items can differ
   * entirely from the old one.
   */
  public void setPlaylist(Playlist playlist) {
    this.playlist = playlist;
    notifyDataSetChanged();
  }

  /**
   * The cache the rows read their state from; null for none.
   */
  public void setCacheManager(AudioCacheManager cacheManager) {
    this.cacheManager = cacheManager;
    notifyDataSetChanged();
  }

  /**
   * The track at the position (an AudioItem), or null.
   */
  public Object getItem(int position) {
    // Covers both a missing playlist and an out-of-range position, so onBindViewHolder can skip
    // such a row instead of throwing.
    if (playlist == null || !playlist.isValidIndex(position)) {
      return null;
    }
    return playlist.getItem(position);
  }

  @Override
  public int getItemCount() {
    // Zero rows while no playlist is set.
    return playlist != null ? playlist.size() : 0;
  }

  @Override
  public RowHolder onCreateViewHolder(ViewGroup parent, int viewType) {
    // The holder is final so the listeners below can ask it for its position when tapped. A
    // position captured here would go stale once the row is recycled for another item.
    final RowHolder holder = new RowHolder(LayoutInflater.from(context).inflate(rowLayout, parent, false));
    holder.itemView.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        if (clickListener != null) {
          clickListener.onEpisodeClick(holder.getAdapterPosition());
        }
      }
    });
    holder.itemView.setOnCreateContextMenuListener(new View.OnCreateContextMenuListener() {
      @Override
      public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        if (menuListener != null) {
          menuListener.onCreateEpisodeContextMenu(menu, holder.getAdapterPosition());
        }
      }
    });
    return holder;
  }

  @Override
  public void onBindViewHolder(RowHolder holder, int position) {
    // A null item returns at once, leaving whatever the recycled row last displayed.
    AudioItem item = (AudioItem) getItem(position);
    if (item == null) {
      return;
    }
    if (holder.title != null) {
      holder.title.setText(item.title);
    }
    if (holder.description != null) {
      setText(holder.description, item.description);
    }
    if (holder.state != null) {
      // 0 stands for no icon. Only the current row gets one: the play icon while Preparing or
      // Playing, the pause icon while Paused. Every other row hides the icon as INVISIBLE, so the
      // layout keeps its space.
      int icon = 0;
      if (playlist.isCurrentIndex(position) && playlist.playbackState != null) {
        switch (playlist.playbackState) {
          case Preparing:
          case Playing:
            icon = R.drawable.audio_ic_play;
            break;
          case Paused:
            icon = R.drawable.audio_ic_pause;
            break;
          default:
            break;
        }
      }
      if (icon != 0) {
        holder.state.setImageResource(icon);
        holder.state.setVisibility(View.VISIBLE);
      }
      else {
        holder.state.setVisibility(View.INVISIBLE);
      }
    }
    // These defaults apply when no cache manager is set: state NONE and position -1, which the
    // progress check below treats as no saved position.
    CacheItem.CacheState cacheState = CacheItem.CacheState.NONE;
    int savedPosition = -1;
    if (cacheManager != null) {
      cacheState = cacheManager.getStatus(item.uri);
      savedPosition = cacheManager.getProgress(item.uri);
    }
    if (holder.status != null) {
      // A null state from the cache shows an empty status, which setText then hides.
      setText(holder.status, cacheState != null ? cacheState.getLabel(context) : "");
    }
    if (holder.progress != null) {
      // Only a positive saved position is shown. For example 0 and -1 both hide the view, while
      // 65000 is passed to formatDurationMillis for display.
      setText(holder.progress, savedPosition > 0 ? FormatUtils.formatDurationMillis(savedPosition) : "");
    }
  }

  // Shows the text, or hides the view when there is none
  private static void setText(TextView view, String text) {
    view.setText(text);
    // GONE, unlike INVISIBLE, gives up the view's space, so a row with no text here collapses that
    // line.
    view.setVisibility(text != null && text.length() > 0 ? View.VISIBLE : View.GONE);
  }
}
