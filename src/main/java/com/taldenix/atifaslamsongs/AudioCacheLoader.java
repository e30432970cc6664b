/*
 * Reads the cache map from the named private file on the service's worker thread and broadcasts
 * LOADED with the map as a parcelable extra. It broadcasts ERROR when the name is null or empty or
 * the read fails, and both broadcasts carry the file name back.
 */
package com.taldenix.atifaslamsongs;

import android.app.IntentService;
import android.content.Intent;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/** Reads the AudioCacheMap that AudioCacheSaver wrote to the app-private file FILENAME. */
public class AudioCacheLoader extends IntentService {
    public AudioCacheLoader() {
        super("AudioCacheLoader");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        if (intent == null) {
            return;
        }
        String fileName = intent.getStringExtra(AudioCacheSaver.EXTRA_FILENAME);
        // Starts as ERROR, and the action switches to LOADED only after AudioCacheMap.read
        // returns.
        Intent broadcast = new Intent("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.ERROR");
        if (fileName != null && fileName.length() > 0) {
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(openFileInput(fileName)))) {
                broadcast.putExtra(AudioCacheSaver.EXTRA_AUDIO_CACHE, AudioCacheMap.read(in));
                broadcast.setAction("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.LOADED");
            } catch (IOException e) {
                // ERROR tells: on a first run there is no file yet
            }
        }
        // The receivers' filters need the default category, and the file name lets them tell which
        // request this answers.
        broadcast.addCategory(Intent.CATEGORY_DEFAULT);
        broadcast.putExtra(AudioCacheSaver.EXTRA_FILENAME, fileName);
        sendBroadcast(broadcast);
    }
}
