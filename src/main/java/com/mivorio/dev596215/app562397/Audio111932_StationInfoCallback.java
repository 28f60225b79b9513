package com.mivorio.dev596215.app562397;

final class Audio111932_StationInfoCallback
	implements MediaLoader.LoadCallback
{
	final Audio111932 activity;
	final AudioItem item;

	Audio111932_StationInfoCallback(Audio111932 activity_Audio111932, AudioItem item_AudioItem)
	{
		activity = activity_Audio111932;
		item = item_AudioItem;
	}

	@Override
	public final void onInfoLoaded(MediaInfo mediaInfo)
	{
		activity.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onLoadError(String s, int i)
	{
		// Only codes -3 and -1 store the message; any other error leaves lastBadTrackInfoHtml as
		// it was.
		if(i == -3 || i == -1)
		{
			activity.lastBadTrackInfoHtml = s;
		}
	}
}
