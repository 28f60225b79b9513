/*
 * Fills the Audio111934 activity's track-info fields from the TrackMetadata read for one
 * AudioItem, then opens dialog 2. Title and description always come from the item. Before that, it
 * closes dialog 3 and clears currentTask and pendingTrack.
 */
package com.mivorio.dev596215.app562397;

final class Audio111934_TrackInfoCallback
	implements TrackInfoListener
{
	final Audio111934 activity;
	final AudioItem item;

	 Audio111934_TrackInfoCallback(Audio111934 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata)
	{
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year, so none of them keeps a value from an
		// earlier track.
		if(metadata != null)
		{
			activity.trackInfoArtist = metadata.artist;
			activity.trackInfoAlbum = metadata.album;
			activity.trackInfoYear = metadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		// Reset so each newly shown track opens at the top.
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		// Every track-info field is assigned before showDialog(2). This path never fills the
		// Shoutcast field, so it is cleared.
		activity.showDialog(2);
		// Logged after the dialog is requested; the label tells this path apart from the
		// fallback's "Error (AssetFileDescriptor)".
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
