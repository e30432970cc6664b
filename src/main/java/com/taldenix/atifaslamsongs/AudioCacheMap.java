/*
 * Holds the audio cache in memory as uri to CacheItem. Readers get a fresh empty item for an
 * unknown uri without storing it, while setters create and store one through item. setItemStatus
 * tells the listener only when the status really changes. write and read define one binary form: a
 * count, then uri, path, status name, downloaded flag and progress for each item; AudioCacheSaver
 * writes that form to a file, and the Parcelable methods carry the same bytes.
 */
package com.taldenix.atifaslamsongs;

import android.net.Uri;
import android.os.Environment;
import android.os.Parcel;
import android.os.Parcelable;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

/**
 * The audio cache kept in memory, uri to CacheItem. A setter on an unknown uri adds the item. The
 * cached files live in the app's folder on external storage, which needs no Context to find.
 */
public class AudioCacheMap implements AudioCacheStore, Parcelable {
    /**
     * A shared map with no items.
     */
    static final AudioCacheMap EMPTY = new AudioCacheMap();

    private final HashMap<String, CacheItem> items = new HashMap<>();
    /**
     * The folder is built from the external storage root, so no Context is needed.
     */
    private final String cacheDir = new File(Environment.getExternalStorageDirectory(),
            "Android/data/com.taldenix.atifaslamsongs/cache/audio").getPath();
    private StatusListener listener;

    AudioCacheMap() {
    }

    /**
     * Creates and stores a CacheItem on first use, so every setter can add a uri.
     */
    private CacheItem item(String uri) {
        CacheItem item = items.get(uri);
        if (item == null) {
            item = new CacheItem();
            items.put(uri, item);
        }
        return item;
    }

    @Override
    public CacheItem getItem(String uri) {
        // An unknown uri gets a new empty item that is not stored, so changes made to it are lost.
        CacheItem item = items.get(uri);
        return item != null ? item : CacheItem.empty();
    }

    @Override
    public String getCacheDirPath() {
        return cacheDir;
    }

    @Override
    public void setStatusListener(StatusListener listener) {
        this.listener = listener;
    }

    @Override
    public void setProgress(String uri, int progress) {
        item(uri).progress = progress;
    }

    @Override
    public void setItemStatusWithProgress(String uri, int progress, CacheItem.Status status) {
        // Progress is stored before the status, so a listener that reads the item on the change
        // sees the new progress.
        setProgress(uri, progress);
        setItemStatus(uri, status);
    }

    @Override
    public void setItemStatus(String uri, CacheItem.Status status) {
        CacheItem item = item(uri);
        // Setting the same status again changes nothing and does not call the listener.
        if (item.status != status) {
            item.status = status;
            if (listener != null) {
                listener.onStatusChanged(uri, status);
            }
        }
    }

    @Override
    public void setItemPath(String uri, String path) {
        item(uri).path = path;
    }

    @Override
    public void setItemDownloaded(String uri, boolean isDownloaded) {
        item(uri).downloaded = isDownloaded;
    }

    @Override
    public boolean hasItem(String uri) {
        // True also for uris that only a setter has touched, whatever their status.
        return items.containsKey(uri);
    }

    @Override
    public boolean isDownloaded(String uri) {
        return getItem(uri).downloaded;
    }

    @Override
    public CacheItem.Status getItemStatus(String uri) {
        return getItem(uri).status;
    }

    @Override
    public String getItemPath(String uri) {
        return getItem(uri).path;
    }

    @Override
    public String getItemTempPath(String uri) {
        // For example, a path of ".../3f2a_song.mp3" gives ".../3f2a_song.mp3.part"; an unknown
        // uri has path "", giving ".part".
        return getItemPath(uri) + ".part";
    }

    @Override
    public String createItemPath(String uri) {
        // For example, ".../My Song!.mp3" has the last segment "My Song!.mp3", which becomes
        // "My_Song_.mp3", prefixed by the hex hash of the whole uri; with no last segment the name
        // is only the hash and "_".
        String name = Uri.parse(uri).getLastPathSegment();
        name = (name == null) ? "" : name.replaceAll("[^\\w.-]", "_");
        // The hash prefix keeps apart the files of different uris that share a last segment,
        // unless their hashes are equal.
        return new File(cacheDir, Integer.toHexString(uri.hashCode()) + "_" + name).getPath();
    }

    /** Writes every item, for AudioCacheSaver. */
    void write(DataOutputStream out) throws IOException {
        // Count first, so read knows how many records follow.
        out.writeInt(items.size());
        for (Map.Entry<String, CacheItem> entry : items.entrySet()) {
            out.writeUTF(entry.getKey());
            out.writeUTF(entry.getValue().path);
            // The status is stored by name and read back with valueOf, which throws
            // IllegalArgumentException for a name that is not in Status.
            out.writeUTF(entry.getValue().status.name());
            out.writeBoolean(entry.getValue().downloaded);
            out.writeInt(entry.getValue().progress);
        }
    }

    /** Reads what write wrote, for AudioCacheLoader. */
    static AudioCacheMap read(DataInputStream in) throws IOException {
        AudioCacheMap map = new AudioCacheMap();
        // A count of zero or less gives an empty map.
        for (int i = in.readInt(); i > 0; i--) {
            // A uri repeated in the stream writes over the same item.
            CacheItem item = map.item(in.readUTF());
            item.path = in.readUTF();
            item.status = CacheItem.Status.valueOf(in.readUTF());
            item.downloaded = in.readBoolean();
            item.progress = in.readInt();
        }
        return map;
    }

    @Override
    public int describeContents() {
        return 0;
    }

    /** The map travels between the services as the bytes that write makes. */
    @Override
    public void writeToParcel(Parcel dest, int flags) {
        // ByteArrayOutputStream throws no IOException, so the catch only satisfies write's
        // signature.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try {
            write(new DataOutputStream(bytes));
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        dest.writeByteArray(bytes.toByteArray());
    }

    public static final Creator<AudioCacheMap> CREATOR = new Creator<AudioCacheMap>() {
        @Override
        public AudioCacheMap createFromParcel(Parcel source) {
            try {
                return read(new DataInputStream(new ByteArrayInputStream(source.createByteArray())));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }

        @Override
        public AudioCacheMap[] newArray(int size) {
            return new AudioCacheMap[size];
        }
    };
}
