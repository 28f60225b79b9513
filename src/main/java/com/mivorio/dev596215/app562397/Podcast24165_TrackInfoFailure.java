/*
 * Ends a track info lookup that failed outright: removes the owner's dialog 3, then shows a long
 * toast, and leaves every trackInfo field on the owner as it was.
 */
package com.mivorio.dev596215.app562397;

import android.widget.Toast;

/**
 * Dismisses dialog 3 and shows a toast in place of the track info dialog.
 */
final class Podcast24165_TrackInfoFailure implements Runnable {
   final Podcast24165 owner;

   Podcast24165_TrackInfoFailure(Podcast24165 podcast) {
      this.owner = podcast;
   }

   @Override
   public final void run() {
      this.owner.removeDialog(3);
      Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
   }
}
