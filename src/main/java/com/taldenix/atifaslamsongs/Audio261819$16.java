package com.taldenix.atifaslamsongs;

/**
 * Callback for an item lookup: on success it hands the item to the activity, on failure it may
 * record the message.
 */
final class Audio261819$16 implements ItemCallbacks.ItemCallback { private final
    Audio261819 audio; 
    private final
    AudioItem item; 
    
    Audio261819$16(Audio261819 audio, AudioItem audioItem) {
    this.audio = audio;
    this.item = audioItem;
}
    
    @Override
    public final void onItemReady(TrackItem trackItem) 
    {
        Audio261819.applyTrackItem(audio, item, trackItem);
    }
    
    @Override
    public final void onItemError(String s, int i) 
    {
        // Only error codes -3 and -1 store the message; any other code is dropped without a trace.
        switch (i) {
            case -3:
            case -1:
                audio.errorMessage = s;
                break;
            default:
                break;
        }
    }
}
