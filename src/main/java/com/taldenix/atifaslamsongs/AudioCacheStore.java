package com.taldenix.atifaslamsongs;

/**
 * The audio cache: for each song uri, a CacheItem with its local path, status and downloaded flag.
 */
public interface AudioCacheStore {
    /**
     * In AudioCacheMap, setters add an unknown uri while getters never do.
     */
    CacheItem getItem(String uri);

    /** The folder that holds the cached files. */
    String getCacheDirPath();

    void setStatusListener(StatusListener listener);

    void setProgress(String uri, int progress);

    void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status);

    void setItemStatus(String uri, CacheItem.Status status);

    void setItemPath(String uri, String path);

    void setItemDownloaded(String uri, boolean isDownloaded);

    boolean hasItem(String uri);

    boolean isDownloaded(String uri);

    CacheItem.Status getItemStatus(String uri);

    String getItemPath(String uri);

    /**
     * Where a download is written before it is whole.
     */
    String getItemTempPath(String uri);

    /** A path inside the cache folder for the file of uri. */
    String createItemPath(String uri);
}
