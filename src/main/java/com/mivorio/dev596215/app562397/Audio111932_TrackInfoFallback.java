/*
 * Shows the track-info dialog from the AudioItem alone, clearing currentTask and pendingTrack as
 * the metadata path does.
 */
package com.mivorio.dev596215.app562397;

final class Audio111932_TrackInfoFallback
	implements Runnable
{
	final Audio111932 activity;
	final AudioItem item;

	 Audio111932_TrackInfoFallback(Audio111932 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	/**
	 * Used when the track's metadata can't be read. Title and description come from the item, and
	 * every other field is cleared before showDialog(2).
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.pendingTrack = null;
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so the dialog opens scrolled to the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.showDialog(2);
		// The label records that this dialog came from the fallback, not from read metadata.
		Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
	}
}
