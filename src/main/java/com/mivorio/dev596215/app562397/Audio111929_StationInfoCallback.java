package com.mivorio.dev596215.app562397;

final class Audio111929_StationInfoCallback implements MediaLoader.LoadCallback {
    final AudioItem item;
    final Audio111929 audio;
    
    Audio111929_StationInfoCallback(Audio111929 audio, AudioItem audiotrack) {
        this.audio = audio;
        item = audiotrack;
    }
    
    @Override
    public final void onInfoLoaded(MediaInfo mediainfo) {
        audio.showTrackInfo(item, mediainfo);
    }
    
    @Override
    public final void onLoadError(String s, int i) {
        // Only failure codes -3 and -1 store the message; any other code leaves lastBadHtml
        // as it was.
        if(i == -3 || i == -1) 
            audio.lastBadHtml = s;
    }
}
