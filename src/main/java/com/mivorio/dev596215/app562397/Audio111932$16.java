package com.mivorio.dev596215.app562397;

final class Audio111932$16
	implements MediaLoader.LoadCallback
{
	final Audio111932 activity;
	final AudioItem item;

	Audio111932$16(Audio111932 activity_Audio111932, AudioItem item_AudioItem)
	{
		activity = activity_Audio111932;
		item = item_AudioItem;
	}

	@Override
	public final void onInfoLoaded(MediaInfo mediaInfo)
	{
		Audio111932.access$3300(activity, item, mediaInfo);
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
