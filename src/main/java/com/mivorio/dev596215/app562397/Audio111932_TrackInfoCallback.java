package com.mivorio.dev596215.app562397;

final class Audio111932_TrackInfoCallback
	implements TrackInfoListener
{
	final Audio111932 activity;
	final AudioItem item;

	 Audio111932_TrackInfoCallback(Audio111932 activity_Audio111932, AudioItem item_AudioItem)
	{
		activity = activity_Audio111932;
		item = item_AudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackMetadata metadata_TrackMetadata)
	{
		activity.removeDialog(3);
		activity.currentTask = null;
		activity.trackInfoTitle = item.title;
		// Null metadata clears artist, album and year, so none of them keeps a value from an
		// earlier track.
		if(metadata_TrackMetadata != null)
		{
			activity.trackInfoArtist = metadata_TrackMetadata.artist;
			activity.trackInfoAlbum = metadata_TrackMetadata.album;
			activity.trackInfoYear = metadata_TrackMetadata.year;
		} else
		{
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.trackInfoScrollY = 0;
		activity.showingTrackInfo = true;
		activity.pendingTrack = null;
		// Every track-info field is assigned before showDialog(2). This path never fills the
		// Shoutcast field, so it is cleared.
		activity.showDialog(2);
		Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
	}
}
