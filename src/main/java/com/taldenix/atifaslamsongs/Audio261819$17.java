package com.taldenix.atifaslamsongs;

/**
 * When track info arrives, closes dialog 3, resets state and fills the track fields, then opens
 * dialog 2.
 */
final class Audio261819$17 implements TrackInfoCallback { private final 
    Audio261819 audio; 
    private final
    AudioItem item; 
    
    Audio261819$17(Audio261819 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
}
    
    @Override
    public final void onTrackInfoLoaded(TrackInfo trackinfo) 
    {
        audio.removeDialog(3);
        Audio261819.resetTrackState(audio);
        audio.trackPath = item.path;
        // A null result still counts as loaded; the artist, album and year fields are set to empty
        // strings, never left null.
        if(trackinfo != null)
        {
            audio.artist = trackinfo.artist;
            audio.album = trackinfo.album;
            audio.year = trackinfo.year;
        } else
        {
            audio.artist = "";
            audio.album = "";
            audio.year = "";
        }
        audio.lyrics = "";
        audio.coverUrl = item.coverUrl;
        Audio261819.refreshTrackDisplay(audio);
        // The loaded flag is set after the display refresh, so during the refresh the track still
        // reads as not loaded.
        audio.trackLoaded = true;
        Audio261819.clearPlaybackState(audio);
        audio.showDialog(2);
    }
}
