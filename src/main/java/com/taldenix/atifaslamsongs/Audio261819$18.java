package com.taldenix.atifaslamsongs;

/**
 * Fallback when no track info is fetched: the track is loaded with empty metadata, and dialog 2
 * still opens.
 */
final class Audio261819$18 implements Runnable { private final
    Audio261819 audio; 
    private final
    AudioItem item; 
    
    Audio261819$18(Audio261819 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
}
    
    @Override
    public final void run() 
    {
        audio.removeDialog(3);
        Audio261819.resetTrackState(audio);
        // Playback state is cleared before the fields are set here, but after them in the
        // track-info callback.
        Audio261819.clearPlaybackState(audio);
        audio.trackPath = item.path;
        audio.artist = "";
        audio.album = "";
        audio.year = "";
        audio.lyrics = "";
        audio.coverUrl = item.coverUrl;
        Audio261819.refreshTrackDisplay(audio);
        audio.trackLoaded = true;
        audio.showDialog(2);
    }
}
