package com.mivorio.dev596215.app562397;

final class Audio111929$17 implements TrackInfoListener {
    final AudioItem item;
    final Audio111929 audio;
    
    Audio111929$17(Audio111929 audio, AudioItem audiotrack) {
        this.audio = audio;
        item = audiotrack;
    }
    
    @Override
	public final void onTrackInfoLoaded(TrackMetadata trackmetadata) {
        audio.removeDialog(3);
        Audio111929.access$5300(audio);
        audio.trackInfoTitle = item.title;
        // With null metadata, artist, album and year become empty strings. Title and description
        // always come from the item, and the Shoutcast text is always cleared.
        if(trackmetadata != null) {
            audio.trackInfoArtist = trackmetadata.artist;
            audio.trackInfoAlbum = trackmetadata.album;
            audio.trackInfoYear = trackmetadata.year;
        } else {
            audio.trackInfoArtist = "";
            audio.trackInfoAlbum = "";
            audio.trackInfoYear = "";
        }
        audio.trackInfoShoutcast = "";
        audio.trackInfoDescription = item.description;
        Audio111929.access$5100(audio);
        audio.showingTrackInfo = true;
        Audio111929.access$5500(audio);
        audio.showDialog(2);
        Analytics.trackEvent("Audio", "Show Track Info", "MediaMetadata");
    }
    
}
