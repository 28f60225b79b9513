/*
 * Passes a MediaLoader result for one item to Audio111929. Loaded info goes to showTrackInfo. An
 * invalid-HTML or unreachable error stores the failing URL in lastBadStatusUrl.
 */
package com.mivorio.dev596215.app562397;

final class Audio111929_StationInfoCallback implements MediaLoader.LoadCallback {
    final AudioItem item;
    final Audio111929 audio;
    
    Audio111929_StationInfoCallback(Audio111929 audio, AudioItem item) {
        this.audio = audio;
        this.item = item;
    }
    
    @Override
    public final void onInfoLoaded(MediaInfo mediaInfo) {
        audio.showTrackInfo(item, mediaInfo);
    }
    
    @Override
    public final void onLoadError(String url, int errorCode) {
        // Any other code leaves lastBadStatusUrl as it was.
        if(errorCode == MediaLoader.ERROR_INVALID_HTML || errorCode == MediaLoader.ERROR_UNREACHABLE) 
            audio.lastBadStatusUrl = url;
    }
}
