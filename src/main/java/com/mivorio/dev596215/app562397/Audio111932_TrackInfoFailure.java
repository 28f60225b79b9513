package com.mivorio.dev596215.app562397;

import android.widget.Toast;

final class Audio111932_TrackInfoFailure
	implements Runnable
{
	final Audio111932 activity;

	Audio111932_TrackInfoFailure(Audio111932 activity_Audio111932)
	{
		activity = activity_Audio111932;
	}

	/**
	 * Dismisses dialog 3 and shows a long toast; duration 1 is Toast.LENGTH_LONG.
	 */
	@Override
	public final void run()
	{
		activity.removeDialog(3);
		Toast.makeText(activity, R.string.unable_to_get_track_info, 1).show();
	}
}
