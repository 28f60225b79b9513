package com.mivorio.dev596215.app562397;

final class Audio111934_StationInfoCallback
	implements MediaLoader.LoadCallback
{
	final Audio111934 activity;
	final AudioItem item;

	Audio111934_StationInfoCallback(Audio111934 activity_Audio111934, AudioItem item_AudioItem)
	{
		activity = activity_Audio111934;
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
		// Only codes -3 and -1 store the message; any other error leaves lastBadHtml as it was.
		if(i == -3 || i == -1)
		{
			activity.lastBadHtml = s;
		}
	}
}
