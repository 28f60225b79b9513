package com.mivorio.dev596215.app562397;

final class Audio111929$18 implements Runnable {
    final AudioItem item;
    final Audio111929 audio;
    
    Audio111929$18(Audio111929 audio, AudioItem audiotrack) {
        this.audio = audio;
        item = audiotrack;
    }
    
    /**
     * This shows track info with only the item's title and description, leaving every other field
     * blank.
     */
    @Override
	public final void run() {
        audio.removeDialog(3);
        Audio111929.access$5300(audio);
        Audio111929.access$5500(audio);
        audio.trackInfoTitle = item.title;
        audio.trackInfoArtist = "";
        audio.trackInfoAlbum = "";
        audio.trackInfoYear = "";
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio111929.access$5100(audio);
        audio.showingTrackInfo = true;
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "Error (AssetFileDescriptor)");
    }
}
