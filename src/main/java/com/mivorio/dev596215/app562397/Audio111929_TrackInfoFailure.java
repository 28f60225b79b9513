/*
 * A Runnable that closes dialog 3 on Audio111929 and shows a long toast saying the track info
 * could not be fetched.
 */
package com.mivorio.dev596215.app562397;

import android.widget.Toast;

final class Audio111929_TrackInfoFailure implements Runnable {
    final Audio111929 audio;
    
    Audio111929_TrackInfoFailure(Audio111929 audio) {
        this.audio = audio;
    }
    
    @Override
	public final void run() {
        audio.removeDialog(3);
        // The track info fields are left as they were.
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
