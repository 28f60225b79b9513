/*
 * Ends a track-info request with no dialog. Unlike the fallback, it leaves currentTask and
 * pendingTrack as they were.
 */
package com.mivorio.dev596215.app562397;

import android.widget.Toast;

final class Audio111932_TrackInfoFailure
	implements Runnable
{
	final Audio111932 activity;

	Audio111932_TrackInfoFailure(Audio111932 activity)
	{
		this.activity = activity;
	}

	/**
	 * Dismisses dialog 3 and shows a long toast.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
