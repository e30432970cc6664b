package com.taldenix.atifaslamsongs;

/** One song of the audio cache. */
public class CacheItem {
    /**
     * Names are written to the saved cache, so renaming a constant breaks reading older files.
     */
    public enum Status { NONE, READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

    String path = "";
    Status status = Status.NONE;
    boolean downloaded;
    int progress;

    /** A fresh item that is in no cache: no path, status NONE, not downloaded. */
    static CacheItem empty() {
        return new CacheItem();
    }
}
