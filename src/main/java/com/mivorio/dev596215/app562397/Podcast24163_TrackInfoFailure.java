/*
 * Handles a failed track-info fetch for Podcast24163 by removing the progress dialog and showing a
 * long toast; trackInfoTask and gettingTrackInfoItem are left as they were.
 */
package com.mivorio.dev596215.app562397;

import android.widget.Toast;

final class Podcast24163_TrackInfoFailure
  implements Runnable
{
  final Podcast24163 podcast;

  Podcast24163_TrackInfoFailure(Podcast24163 podcast)
  {
    this.podcast = podcast;
  }

  @Override
  public final void run()
  {
    this.podcast.removeDialog(Podcast24163.PROGRESS_DIALOG_TRACK_INFO);
    Toast.makeText(this.podcast, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
