package com.taldenix.atifaslamsongs;

import android.content.Intent;

import java.io.File;
import java.util.HashMap;

/** The callbacks of songs asked of the cache, each waiting for the cache's answer about its uri. */
final class ItemCallbacks {
    /** Told when a song is in the cache, or why it is not. */
    interface ItemCallback {
        void onItemReady(TrackItem trackItem);

        /** code is -1 for a failed download and -3 for no network. */
        void onItemError(String message, int code);
    }

    /**
     * One callback per uri. A later put replaces the earlier one.
     */
    private final HashMap<String, ItemCallback> callbacks = new HashMap<>();

    void put(String uri, ItemCallback callback) {
        callbacks.put(uri, callback);
    }

    /**
     * Hands AudioCacheService's DOWNLOADED, ALREADY_IN_CACHE or ERROR broadcast to the callback
     * that waits for its song. Returns whether one did.
     */
    boolean dispatch(Intent intent) {
        String action = intent.getAction();
        if (AudioCacheService.INTENT_FILTER_ERROR_BROADCAST.equals(action)) {
            // Error answers are keyed by EXTRA_FILE, others by EXTRA_FROM_URI. Removing the entry
            // means each callback fires at most once.
            ItemCallback callback = callbacks.remove(intent.getStringExtra(AudioCacheService.EXTRA_FILE));
            if (callback != null) {
                callback.onItemError(intent.getStringExtra(FileDownloader.EXTRA_ERROR_MESSAGE), -1);
            }
            // False when no callback was waiting for that uri.
            return callback != null;
        }
        // Any action other than ERROR is treated as the song being ready.
        ItemCallback callback = callbacks.remove(intent.getStringExtra(AudioCacheService.EXTRA_FROM_URI));
        if (callback != null) {
            callback.onItemReady(new TrackItem(new File(intent.getStringExtra(AudioCacheService.EXTRA_TO_PATH)),
                    intent.getBooleanExtra(AudioCacheService.EXTRA_AUTOPLAY, false)));
        }
        return callback != null;
    }
}
