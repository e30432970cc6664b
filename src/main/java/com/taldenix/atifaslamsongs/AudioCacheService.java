/*
 * Runs as a background Android service that owns an audio cache store, tracking per-URI status,
 * file path and a downloaded flag, and answers every store call by delegating to it. Requests come
 * in through onStartCommand actions or through the bound interface. Downloads, cache saving and
 * cache loading are handed to separate services, and three inner receivers turn their result
 * broadcasts into store updates and outgoing broadcasts tagged CATEGORY_DEFAULT. The cache, the
 * pending save and load names, the saving flag and the queued load name are shared by all paths. A
 * load asked for while a save is running is held back until that save ends, and onDestroy saves to
 * the last loaded file before it drops the cache.
 */
package com.taldenix.atifaslamsongs;

import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Handler;
import android.os.IBinder;

import java.io.File;
import java.util.ArrayList;

/**
 * Each store method null-checks cache before delegating, because onDestroy sets it to null. In
 * that case they fall back to an empty item, Status.NONE, an empty string or false, and the
 * setters do nothing.
 */
public class AudioCacheService extends Service implements AudioCacheStore {
    /**
     * The ACTION_ values are the commands onStartCommand dispatches on. The INTENT_FILTER_ values
     * are the actions of the broadcasts this service sends, and the EXTRA_ keys are shared by
     * both.
     */
    public static final String
            EXTRA_FROM_URI = "com.taldenix.atifaslamsongs.extra.FROM_URI",
            EXTRA_TO_PATH = "com.taldenix.atifaslamsongs.extra.TO_PATH",
            ACTION_START_CACHE = "com.taldenix.atifaslamsongs.AudioCache.action.START",
            ACTION_ADD = "com.taldenix.atifaslamsongs.AudioCache.action.SET_ITEM",
            ACTION_DOWNLOAD = "com.taldenix.atifaslamsongs.AudioCache.action.DOWNLOAD",
            ACTION_DELETE = "com.taldenix.atifaslamsongs.AudioCache.action.DELETE",
            ACTION_SAVE = "com.taldenix.atifaslamsongs.AudioCache.action.SAVE_CACHE",
            ACTION_LOAD = "com.taldenix.atifaslamsongs.AudioCache.action.LOAD_CACHE",
            EXTRA_AUTOPLAY = "com.taldenix.atifaslamsongs.extra.AUTOPLAY",
            EXTRA_FILE = "com.taldenix.atifaslamsongs.extra.FILE",
            INTENT_FILTER_DOWNLOADING_BROADCAST =
                    "com.taldenix.atifaslamsongs.AudioCache.broadcast.DOWNLOADING",
            INTENT_FILTER_DOWNLOADED_BROADCAST = "com.taldenix.atifaslamsongs.AudioCache.broadcast.DOWNLOADED",
            INTENT_FILTER_DELETED_BROADCAST = "com.taldenix.atifaslamsongs.AudioCache.broadcast.DELETED",
            INTENT_FILTER_CANCELLED_BROADCAST = "com.taldenix.atifaslamsongs.AudioCache.broadcast.CANCELLED",
            INTENT_FILTER_ERROR_BROADCAST = "com.taldenix.atifaslamsongs.AudioCache.broadcast.ERROR",
            INTENT_FILTER_SAVED_BROADCAST =
                    "com.taldenix.atifaslamsongs.AudioCache.broadcast.SAVED",
            INTENT_FILTER_LOADED_BROADCAST =
                    "com.taldenix.atifaslamsongs.AudioCache.broadcast.LOADED",
            INTENT_FILTER_STATUS_CHANGE_BROADCAST =
                    "com.taldenix.atifaslamsongs.AudioCache.broadcast.STATUS_CHANGE",
            INTENT_FILTER_ALREADY_IN_CACHE_BROADCAST =
                    "com.taldenix.atifaslamsongs.AudioCache.broadcast.ALREADY_IN_CACHE";
    /**
     * Used by save and load whenever the incoming FILENAME extra is null or empty.
     */
    private static final String KEY_DEFAULT_CACHE_FILENAME = "com.taldenix.atifaslamsongs_cache.dat";
    private FileDownloaderReceiver downloaderReceiver;
    private StatusListener statusListener;
    /**
     * Names the save now in flight. Saver broadcasts for any other name are ignored, and saveCache
     * skips a second request for this same name.
     */
    private String pendingSaveName;
    /**
     * While true, loadCache only records the name in queuedLoadName, so a load never overlaps a
     * running save.
     */
    private boolean saving;
    private AudioCacheSaverReceiver saverReceiver;
    /**
     * Names the load now in flight. Loader broadcasts for any other name are ignored, and
     * loadCache skips a repeat request for it.
     */
    private String pendingLoadName;
    private boolean loading;
    private AudioCacheLoaderReceiver loaderReceiver;
    /**
     * Set only when a load succeeds. onDestroy saves the cache back under this name, and while it
     * is still empty that save is skipped.
     */
    String loadedFileName = "";
    /**
     * Holds the most recent load deferred by a running save, so a later request overwrites an
     * earlier one. The saver receiver starts this load once the save ends.
     */
    String queuedLoadName = "";
    /**
     * Replaced wholesale by a successful load and set to null in onDestroy, which is why every use
     * here checks it first.
     */
    AudioCacheStore cache;
    private final Handler handler = new Handler();
    /**
     * Gives the service a usable store even before onCreate runs.
     */
    public AudioCacheService() {
        cache = new AudioCacheMap();
    }
    @Override
    public final CacheItem getItem(String uri) {
        return cache != null ? cache.getItem(uri) : CacheItem.empty();
    }
    @Override
    public final String getCacheDirPath() {
        return cache != null ? cache.getCacheDirPath() : "";
    }
    @Override
    public final void setStatusListener(StatusListener listener) {
        this.statusListener = listener;
    }
    @Override
    public final void setProgress(final String uri, final int progress) {
        if (cache != null) {
            cache.setProgress(uri, progress);
        }
    }

    @Override
    public final void setItemStatusWithProgress(
            final String uri, final int progress, final CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatusWithProgress(uri, progress, status);
        }
    }

    @Override
    public final void setItemStatus(final String uri, final CacheItem.Status status) {
        if (cache != null) {
            cache.setItemStatus(uri, status);
        }
    }

    @Override
    public final void setItemPath(final String uri, final String path) {
        if (cache != null) {
            cache.setItemPath(uri, path);
        }
    }

    @Override
    public final void setItemDownloaded(final String uri, final boolean isDownloaded) {
        if (cache != null) {
            cache.setItemDownloaded(uri, isDownloaded);
        }
    }

    /**
     * Returns true if the file is already cached and announced, or if the downloader service was
     * started. Returns false if cache is null, the URI is empty, or no network is available. For
     * example, with overwrite false, isDownloaded true but the file gone from disk, the shortcut
     * is skipped and a fresh download is queued.
     */
    public final boolean requestDownload(
            final String fromUri, final boolean overwrite, final boolean autoPlay) {
        if (cache == null || fromUri == null || fromUri.length() <= 0) {
            return false;
        }
        // overwrite only decides whether this shortcut may be taken. It is not what gets passed on
        // to the downloader.
        if (!overwrite && cache.isDownloaded(fromUri)) {
            String path = cache.getItemPath(fromUri);
            // If the stored path is empty or the file was removed, exists() is false and the
            // method falls through to download the file again.
            if (new File(path).exists()) {
                cache.setItemStatus(fromUri, CacheItem.Status.READY);
                Intent intent = new Intent();
                intent.setAction(INTENT_FILTER_ALREADY_IN_CACHE_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FROM_URI, fromUri);
                intent.putExtra(EXTRA_TO_PATH, path);
                intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                sendBroadcast(intent);
                return true;
            }
        }
        // Without a network the item status is left untouched and false is returned.
        if (NetworkUtils.isNetworkAvailable()) {
            // QUEUED is set before the download service starts, so listeners see the item waiting
            // before any DOWNLOADING broadcast arrives.
            cache.setItemStatus(fromUri, CacheItem.Status.QUEUED);
            // The result of mkdirs is ignored. The directory only has to exist before the
            // downloader writes into it.
            new File(cache.getCacheDirPath()).mkdirs();
            // The new path is stored first and then read back on the next lines, so the path the
            // downloader receives is the same one the cache reports.
            String toPath = cache.createItemPath(fromUri);
            cache.setItemPath(fromUri, toPath);
            Intent intent = new Intent(this, FileDownloader.class);
            intent.putExtra(EXTRA_FROM_URI, fromUri);
            intent.putExtra(EXTRA_TO_PATH, cache.getItemPath(fromUri));
            intent.putExtra("com.taldenix.atifaslamsongs.extra.ACCEPT_HEADER", "audio/*");
            intent.putExtra(EXTRA_AUTOPLAY, autoPlay);
            intent.putExtra("com.taldenix.atifaslamsongs.extra.OVERWRITE", false);
            ArrayList<String> types = new ArrayList<>();
            types.add("text/html");
            intent.putStringArrayListExtra("com.taldenix.atifaslamsongs.extra.UNACCEPTABLE_MIME_TYPES", types);
            startService(intent);
            return true;
        }
        return false;
    }

    @Override
    public final boolean hasItem(final String uri) {
        return cache != null && cache.hasItem(uri);
    }

    @Override
    public final boolean isDownloaded(final String uri) {
        return cache != null && cache.isDownloaded(uri);
    }

    @Override
    public final CacheItem.Status getItemStatus(final String uri) {
        return cache != null ? cache.getItemStatus(uri) : CacheItem.Status.NONE;
    }

    @Override
    public final String getItemPath(final String uri) {
        return cache != null ? cache.getItemPath(uri) : "";
    }

    @Override
    public final String getItemTempPath(final String uri) {
        return cache != null ? cache.getItemTempPath(uri) : "";
    }

    @Override
    public final String createItemPath(final String uri) {
        return cache != null ? cache.createItemPath(uri) : "";
    }

    /**
     * Handles the three outcomes of a save: SAVED, CANCELLED and ERROR. Each outcome then clears
     * the saving state and starts any load that was deferred.
     */
    public class AudioCacheSaverReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldenix.atifaslamsongs.AudioCacheSaver.broadcast.SAVED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
                // Comparing against pendingSaveName drops broadcasts about other or older saves,
                // so they cannot clear the state of the save in flight.
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    Intent savedIntent = new Intent();
                    savedIntent.setAction(INTENT_FILTER_SAVED_BROADCAST);
                    savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    savedIntent.putExtra("com.taldenix.atifaslamsongs.extra.FILENAME", fileName);
                    sendBroadcast(savedIntent);
                    // saving must be cleared before the queued load is started below; otherwise
                    // loadCache would only put the name back into the queue.
                    saving = false;
                    pendingSaveName = "";
                    // Order is loadCache first, then clearing the queue. loadCache also clears the
                    // queue itself when the name matches, so the second clear covers the case
                    // where the load is skipped.
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.taldenix.atifaslamsongs.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastCancelled(fileName);
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            } else if ("com.taldenix.atifaslamsongs.AudioCacheSaver.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingSaveName)) {
                    broadcastError();
                    saving = false;
                    pendingSaveName = "";
                    if (queuedLoadName != null && queuedLoadName.length() > 0) {
                        loadCache(queuedLoadName);
                        queuedLoadName = "";
                    }
                }
            }
        }
    }

    /**
     * Handles loader results. Only LOADED changes the cache. CANCELLED and ERROR just broadcast
     * and reset the loading state, leaving the current cache and loadedFileName as they were.
     */
    public class AudioCacheLoaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            final String action = intent.getAction();
            if ("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.LOADED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    // Recording the name here makes onDestroy write the cache back to the same
                    // file it was read from.
                    loadedFileName = fileName;
                    // The loaded store replaces the current one outright. Its parcelable extra
                    // must be an AudioCacheMap, matching what saveCache sends.
                    cache = (AudioCacheMap) intent.getParcelableExtra("com.taldenix.atifaslamsongs.extra.AUDIO_CACHE");
                    if (fileName.equals(queuedLoadName)) {
                        queuedLoadName = "";
                    }
                    // Attaches the same forwarding listener that onCreate installs, so status
                    // changes on the newly loaded store still produce STATUS_CHANGE broadcasts and
                    // reach statusListener.
                    cache.setStatusListener(new StatusListener() {
                        @Override
                        public final void onStatusChanged(final String uri, final CacheItem.Status status) {
                            broadcastStatusChange(uri, status);
                            if (statusListener != null) {
                                statusListener.onStatusChanged(uri, status);
                            }
                        }
                    });
                    Intent cacheLoadIntent = new Intent();
                    cacheLoadIntent.setAction(INTENT_FILTER_LOADED_BROADCAST);
                    cacheLoadIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    cacheLoadIntent.putExtra("com.taldenix.atifaslamsongs.extra.FILENAME", fileName);
                    sendBroadcast(cacheLoadIntent);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
                String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
                // A cancelled load goes out as the shared CANCELLED broadcast, with the same
                // FILENAME extra that a cancelled save uses.
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastCancelled(fileName);
                    loading = false;
                    pendingLoadName = "";
                }
            } else if ("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.ERROR".equals(action)) {
                final String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
                if (fileName != null && fileName.equals(pendingLoadName)) {
                    broadcastError();
                    loading = false;
                    pendingLoadName = "";
                }
            }
        }
    }

    /**
     * Nothing happens if the name is empty, cache is null, or a save under the same name is
     * already pending. The cache travels to the saver service as a parcelable AudioCacheMap, and
     * the pending state is set before startService.
     */
    final void saveCache(final String fileName) {
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingSaveName)) {
            Intent intent = new Intent(this, AudioCacheSaver.class);
            intent.putExtra("com.taldenix.atifaslamsongs.extra.AUDIO_CACHE", (AudioCacheMap) cache);
            intent.putExtra("com.taldenix.atifaslamsongs.extra.FILENAME", fileName);
            saving = true;
            pendingSaveName = fileName;
            startService(intent);
        }
    }

    /**
     * The saving check comes before any other check, so even an empty name is queued during a
     * save. Example: saveCache("a") then loadCache("b") leaves queuedLoadName as "b", and the
     * SAVED broadcast for "a" then calls loadCache("b"), which starts the loader.
     */
    final void loadCache(final String fileName) {
        if (saving) {
            queuedLoadName = fileName;
            return;
        }
        // Requires a non-null cache, so no load can start after onDestroy. A repeat request for
        // the name already loading is dropped.
        if (fileName != null && fileName.length() > 0 && cache != null && !fileName.equals(pendingLoadName)) {
            Intent intent = new Intent(this, AudioCacheLoader.class);
            intent.putExtra("com.taldenix.atifaslamsongs.extra.FILENAME", fileName);
            loading = true;
            pendingLoadName = fileName;
            startService(intent);
            // A queued request that has now actually started is removed from the queue, so the
            // saver receiver will not start it a second time.
            if (fileName.equals(queuedLoadName)) {
                queuedLoadName = "";
            }
        }
    }

    /**
     * Turns downloader broadcasts into item status changes plus this service's own broadcasts.
     * URIs the cache does not hold are ignored, so a download whose item has disappeared changes
     * nothing.
     */
    public class FileDownloaderReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if ("com.taldenix.atifaslamsongs.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // DOWNLOADING is announced with both the source URI and the target path.
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADING);
                    Intent downloadingIntent = new Intent();
                    downloadingIntent.setAction(INTENT_FILTER_DOWNLOADING_BROADCAST);
                    downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    downloadingIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    downloadingIntent.putExtra(EXTRA_TO_PATH, toPath);
                    sendBroadcast(downloadingIntent);
                }
            }
            if ("com.taldenix.atifaslamsongs.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
                final String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    final String toPath = intent.getStringExtra(EXTRA_TO_PATH);
                    // The downloaded flag is set before the status becomes DOWNLOADED. The
                    // autoplay flag given to requestDownload is passed through the downloader and
                    // forwarded here unchanged.
                    cache.setItemDownloaded(fromUri, true);
                    cache.setItemStatus(fromUri, CacheItem.Status.DOWNLOADED);
                    boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
                    Intent finishedIntent = new Intent();
                    finishedIntent.setAction(INTENT_FILTER_DOWNLOADED_BROADCAST);
                    finishedIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    finishedIntent.putExtra(EXTRA_FROM_URI, fromUri);
                    finishedIntent.putExtra(EXTRA_TO_PATH, toPath);
                    finishedIntent.putExtra(EXTRA_AUTOPLAY, autoPlay);
                    sendBroadcast(finishedIntent);
                }
            } else if ("com.taldenix.atifaslamsongs.FileDownloader.broadcast.CANCELLED".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.Status.CANCELLED);
                }
            } else if ("com.taldenix.atifaslamsongs.FileDownloader.broadcast.ERROR".equals(action)) {
                String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
                if (fromUri != null && fromUri.length() > 0 && cache.hasItem(fromUri)) {
                    cache.setItemStatus(fromUri, CacheItem.Status.ERROR);
                    String errorMessage = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.ERROR_MESSAGE");
                    // With a message, the error broadcast carries that text and the URI in
                    // EXTRA_FILE. Without one, the generic error is sent, whose EXTRA_FILE is
                    // empty.
                    if (errorMessage != null && errorMessage.length() > 0) {
                        Intent errorIntent = new Intent();
                        errorIntent.setAction(INTENT_FILTER_ERROR_BROADCAST);
                        errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
                        errorIntent.putExtra("com.taldenix.atifaslamsongs.extra.ERROR_MESSAGE", errorMessage);
                        errorIntent.putExtra(EXTRA_FILE, fromUri);
                        sendBroadcast(errorIntent);
                    } else {
                        broadcastError();
                    }
                }
            }
        }
    }
    /**
     * Returns true whenever the guard passes, even if the path is empty and nothing is done, or
     * the delete is still running. It returns false when cache is null, the URI is empty, no
     * network is available, or the item is not marked downloaded.
     */
    public final boolean deleteItem(final String uri) {
        if (cache != null && uri != null && uri.length() > 0 && NetworkUtils.isNetworkAvailable() && cache.isDownloaded(uri)) {
            final String path = cache.getItemPath(uri);
            if (path != null && path.length() > 0) {
                if (new File(path).exists()) {
                    // FileDeleteTask is run with the path, and its callback reports success or
                    // failure. Success resets the item and broadcasts DELETED; failure broadcasts
                    // ERROR with a formatted message.
                    new FileDeleteTask(new FileDeleteTask.DeleteCallback() {
                        @Override
                        public final void onDeleteFinished(boolean success) {
                            if (success) {
                                // The service's delegates, as onDestroy may have cleared the cache meanwhile.
                                setItemDownloaded(uri, false);
                                setItemStatus(uri, CacheItem.Status.READY);
                                Intent intent = new Intent();
                                intent.setAction(INTENT_FILTER_DELETED_BROADCAST);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                intent.putExtra(EXTRA_FROM_URI, uri);
                                intent.putExtra(EXTRA_TO_PATH, path);
                                sendBroadcast(intent);
                            } else {
                                Intent intent = new Intent();
                                intent.setAction(INTENT_FILTER_ERROR_BROADCAST);
                                intent.addCategory(Intent.CATEGORY_DEFAULT);
                                // The error text comes from the unable_to_delete_file string
                                // resource, formatted with the file path.
                                intent.putExtra("com.taldenix.atifaslamsongs.extra.ERROR_MESSAGE", getString(R.string.unable_to_delete_file, path));
                                intent.putExtra(EXTRA_FILE, uri);
                                sendBroadcast(intent);
                            }
                        }
                    }).execute(path);
                } else {
                    // When the file is already gone, the item is reset at once. No DELETED
                    // broadcast is sent in this branch.
                    cache.setItemDownloaded(uri, false);
                    cache.setItemStatus(uri, CacheItem.Status.READY);
                }
            }
            return true;
        }
        return false;
    }


    /**
     * Shared by the saver and loader receivers. Listeners can only tell which operation was
     * cancelled from the file name.
     */
    final void broadcastCancelled(final String fileName) {
        Intent intent = new Intent();
        intent.setAction(INTENT_FILTER_CANCELLED_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.atifaslamsongs.extra.FILENAME", fileName);
        sendBroadcast(intent);
    }

    /**
     * EXTRA_FILE is sent as an empty string, so this generic error names no item. The downloader
     * error path sends the URI instead.
     */
    final void broadcastError() {
        Intent intent = new Intent();
        intent.setAction(INTENT_FILTER_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_FILE, "");
        sendBroadcast(intent);
    }

    /**
     * The status is sent as its enum name, a String, which a receiver can map back with
     * CacheItem.Status.valueOf.
     */
    final void broadcastStatusChange(final String uri, final CacheItem.Status status) {
        Intent intent = new Intent();
        intent.setAction(INTENT_FILTER_STATUS_CHANGE_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra("com.taldenix.atifaslamsongs.extra.STATUS", status.name());
        intent.putExtra(EXTRA_FILE, uri);
        sendBroadcast(intent);
    }


    @Override
    public IBinder onBind(Intent intent) {
        // A new binder wrapping this service is returned for each bind, so clients can call the
        // public methods directly.
        return new LocalBinder<>(this);
    }

    /**
     * Swaps a null or EMPTY store for a fresh AudioCacheMap, then installs the forwarding
     * listener. Each of the three receivers is registered only if not already present, and its
     * pending state is reset.
     */
    @Override
    public void onCreate() {
        if (cache == null || cache == AudioCacheMap.EMPTY) {
            cache = new AudioCacheMap();
        }
        cache.setStatusListener(new StatusListener() {
            @Override
            public final void onStatusChanged(final String uri, final CacheItem.Status status) {
                broadcastStatusChange(uri, status);
                if (statusListener != null) {
                    statusListener.onStatusChanged(uri, status);
                }
            }
        });
        if (downloaderReceiver == null) {
            // All three filters require CATEGORY_DEFAULT, so only broadcasts carrying that
            // category are delivered to these receivers.
            IntentFilter listTypeIntentFilter = new IntentFilter("com.taldenix.atifaslamsongs.FileDownloader.broadcast.DOWNLOADED");
            listTypeIntentFilter.addAction("com.taldenix.atifaslamsongs.FileDownloader.broadcast.DOWNLOADING");
            listTypeIntentFilter.addAction("com.taldenix.atifaslamsongs.FileDownloader.broadcast.CANCELLED");
            listTypeIntentFilter.addAction("com.taldenix.atifaslamsongs.FileDownloader.broadcast.ERROR");
            listTypeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            downloaderReceiver = new FileDownloaderReceiver();
            if (downloaderReceiver != null) {
                registerReceiver(downloaderReceiver, listTypeIntentFilter);
            }
        }
        if (saverReceiver == null) {
            IntentFilter listTypeIntentFilter = new IntentFilter("com.taldenix.atifaslamsongs.AudioCacheSaver.broadcast.SAVED");
            listTypeIntentFilter.addAction("com.taldenix.atifaslamsongs.AudioCacheSaver.broadcast.CANCELLED");
            listTypeIntentFilter.addAction("com.taldenix.atifaslamsongs.AudioCacheSaver.broadcast.ERROR");
            listTypeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            saverReceiver = new AudioCacheSaverReceiver();
            if (saverReceiver != null) {
                registerReceiver(saverReceiver, listTypeIntentFilter);
                saving = false;
                pendingSaveName = "";
            }
        }
        if (loaderReceiver == null) {
            IntentFilter listTypeIntentFilter = new IntentFilter("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.LOADED");
            listTypeIntentFilter.addAction("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.CANCELLED");
            listTypeIntentFilter.addAction("com.taldenix.atifaslamsongs.AudioCacheLoader.broadcast.ERROR");
            listTypeIntentFilter.addCategory(Intent.CATEGORY_DEFAULT);

            loaderReceiver = new AudioCacheLoaderReceiver();
            if (loaderReceiver != null) {
                registerReceiver(loaderReceiver, listTypeIntentFilter);
                loading = false;
                pendingLoadName = "";
            }
        }
    }

    /**
     * Receivers are unregistered first, so late saver or loader broadcasts can no longer change
     * state during teardown.
     */
    @Override
    public void onDestroy() {
        if (downloaderReceiver != null) {
            unregisterReceiver(downloaderReceiver);
            downloaderReceiver = null;
        }
        if (saverReceiver != null) {
            unregisterReceiver(saverReceiver);
            saverReceiver = null;
            saving = false;
            pendingSaveName = "";
        }
        if (loaderReceiver != null) {
            unregisterReceiver(loaderReceiver);
            loaderReceiver = null;
            loading = false;
            pendingLoadName = "";
        }
        // This save must come before cache is set to null, because saveCache does nothing when
        // cache is null. It only starts if a load succeeded earlier, since loadedFileName starts
        // empty.
        saveCache(loadedFileName);
        if (cache != null) {
            // The listener is detached so the old store no longer calls back into this destroyed
            // service.
            cache.setStatusListener(null);
        }
        cache = null;
    }

    /**
     * ACTION_START_CACHE and ACTION_ADD do no work here; starting the service with them only runs
     * onCreate if it is not yet running. START_NOT_STICKY tells the system not to restart the
     * service after it is killed.
     */
    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        String action = intent.getAction();
        if (action.equals(ACTION_START_CACHE)) {
            // nothing to do
        } else if (action.equals(ACTION_ADD)) {
            // nothing to do
        } else if (action.equals(ACTION_DOWNLOAD)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            boolean overwrite = intent.getBooleanExtra("com.taldenix.atifaslamsongs.extra.OVERWRITE", false);
            boolean autoPlay = intent.getBooleanExtra(EXTRA_AUTOPLAY, false);
            requestDownload(fromUri, overwrite, autoPlay);
        } else if (action.equals(ACTION_DELETE)) {
            String fromUri = intent.getStringExtra(EXTRA_FROM_URI);
            deleteItem(fromUri);
        } else if (action.equals(ACTION_SAVE)) {
            String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
            // A missing or empty name falls back to the default cache file, and the load branch
            // below does the same.
            if (fileName == null || fileName.length() == 0) {
                fileName = KEY_DEFAULT_CACHE_FILENAME;
            }
            saveCache(fileName);
        } else if (action.equals(ACTION_LOAD)) {
            String fileName = intent.getStringExtra("com.taldenix.atifaslamsongs.extra.FILENAME");
            if (fileName == null || fileName.length() == 0) {
                fileName = KEY_DEFAULT_CACHE_FILENAME;
            }
            loadCache(fileName);
        }
        return START_NOT_STICKY;
    }

    @Override
    public boolean onUnbind(Intent intent) {
        // Returning true makes Android call onRebind, rather than onBind, when clients bind again
        // after all have unbound.
        return true;
    }
}
