/*
 * Routes the result of a MediaLoader request for one AudioItem back to the Audio111932 activity:
 * loaded info goes to showTrackInfo, and two kinds of failure record the failing url in
 * lastBadStatusUrl.
 */
package com.mivorio.dev596215.app562397;

final class Audio111932_StationInfoCallback
	implements MediaLoader.LoadCallback
{
	final Audio111932 activity;
	final AudioItem item;

	Audio111932_StationInfoCallback(Audio111932 activity, AudioItem item)
	{
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onInfoLoaded(MediaInfo mediaInfo)
	{
		activity.showTrackInfo(item, mediaInfo);
	}

	@Override
	public final void onLoadError(String url, int errorCode)
	{
		// Any other error leaves lastBadStatusUrl as it was.
		if(errorCode == MediaLoader.ERROR_INVALID_HTML || errorCode == MediaLoader.ERROR_UNREACHABLE)
		{
			activity.lastBadStatusUrl = url;
		}
	}
}
