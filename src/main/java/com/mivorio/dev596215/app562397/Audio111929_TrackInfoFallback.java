/*
 * A Runnable that replaces dialog 3 with dialog 2 for an item whose metadata could not be read. It
 * clears the running task and the pending item first, so nothing treats the lookup as still
 * running.
 */
package com.mivorio.dev596215.app562397;

final class Audio111929_TrackInfoFallback implements Runnable {
    final AudioItem item;
    final Audio111929 audio;
    
    Audio111929_TrackInfoFallback(Audio111929 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    /**
     * This shows track info with only the item's title and description, leaving every other field
     * blank.
     */
    @Override
	public final void run() {
        audio.removeDialog(3);
        audio.trackInfoTask = null;
        audio.pendingTrackItem = null;
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        // The scroll offset is reset so the dialog does not open at the position saved for an
        // earlier track.
        audio.trackInfoScrollY = 0;
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
