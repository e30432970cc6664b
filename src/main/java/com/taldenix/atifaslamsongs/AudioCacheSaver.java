/*
 * Writes the parceled cache map to the named private file on the service's worker thread, with
 * mode 0 (MODE_PRIVATE, which replaces any old content). It then broadcasts SAVED, or ERROR when
 * the map or the name is missing or the write fails, and the broadcast carries the file name back.
 */
package com.taldenix.atifaslamsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/** Writes the AudioCacheMap it is given to the app-private file FILENAME. */
public class AudioCacheSaver extends IntentService {
    /**
     * These extra keys are shared with AudioCacheLoader, which reads the file written here.
     */
    static final String EXTRA_FILENAME = "com.taldenix.atifaslamsongs.extra.FILENAME";
    static final String EXTRA_AUDIO_CACHE = "com.taldenix.atifaslamsongs.extra.AUDIO_CACHE";

    public AudioCacheSaver() {
        super("AudioCacheSaver");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(EXTRA_FILENAME);
        AudioCacheMap map = intent.getParcelableExtra(EXTRA_AUDIO_CACHE);
        // Stays ERROR unless map.write finishes; the action name is built from it.
        String result = "ERROR";
        if (map != null && fileName != null && fileName.length() > 0) {
            try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(openFileOutput(fileName, 0)))) {
                map.write(out);
                result = "SAVED";
            } catch (IOException e) {
                e.printStackTrace();
            }
        }
        Intent broadcast = new Intent("com.taldenix.atifaslamsongs.AudioCacheSaver.broadcast." + result);
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        // The file name lets a receiver match the broadcast to its request.
        broadcast.putExtra(EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
