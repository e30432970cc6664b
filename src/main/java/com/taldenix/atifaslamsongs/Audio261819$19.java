package com.taldenix.atifaslamsongs;

import android.widget.Toast;

/**
 * Closes dialog 3 and shows a long toast when track info could not be fetched.
 */
final class Audio261819$19 implements Runnable { private final
    Audio261819 audio; 
    
    Audio261819$19(Audio261819 audio) {
    this.audio = audio;
}
    
    @Override
    public final void run() 
    {
        audio.removeDialog(3);
        Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
