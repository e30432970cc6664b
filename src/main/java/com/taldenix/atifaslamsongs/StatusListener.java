package com.taldenix.atifaslamsongs;

/** Told of each change of a cache item's status. */
public interface StatusListener {
    /**
     * Called once for each change. One download, for example, gives QUEUED, DOWNLOADING, then
     * DOWNLOADED.
     */
    void onStatusChanged(String uri, CacheItem.Status status);
}
