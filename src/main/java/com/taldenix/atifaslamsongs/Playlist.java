package com.taldenix.atifaslamsongs;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A playlist and its tracks. PlaylistBuilder makes one from the song arrays; PlaylistLoader saves
 * one to an app-private file and reads it back.
 */
public class Playlist {
    final String playlistId;
    final String title;
    final String description;
    final String subtitle;
    final String tag;
    final String coverUrl;
    final List<AudioItem> tracks;

    private Playlist(String playlistId, String title, String description, String subtitle, String tag,
            String coverUrl, List<AudioItem> tracks) {
        this.playlistId = playlistId;
        this.title = title;
        this.description = description;
        this.subtitle = subtitle;
        this.tag = tag;
        this.coverUrl = coverUrl;
        this.tracks = tracks;
    }

    /** The playlist that loader read. */
    Playlist(PlaylistLoader loader, Context context) {
        // The playlist takes the loader's own track list, not a copy, so the two share it from
        // here on.
        this(loader.playlistId, loader.title, loader.description, loader.subtitle, loader.tag, loader.coverUrl,
                loader.tracks);
    }

    /**
     * Writes a playlist, save time first, and reads it back. The state may be set to CANCELLED from
     * another thread; a read then stops before the next track.
     */
    static class PlaylistLoader {
        enum LoadState { IDLE, READING, READ, WRITING, WRITTEN, FAILED, CANCELLED }

        volatile LoadState state = LoadState.IDLE;
        /** When the playlist that was read had been saved, in milliseconds since the epoch. */
        long loadedAt;
        private String playlistId, title, description, subtitle, tag, coverUrl;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistLoader() {
        }

        PlaylistLoader(Playlist playlist) {
            playlistId = playlist.playlistId;
            title = playlist.title;
            description = playlist.description;
            subtitle = playlist.subtitle;
            tag = playlist.tag;
            coverUrl = playlist.coverUrl;
            // Copies the tracks into the loader's own list, so a later read or write never touches
            // the playlist's list.
            tracks.addAll(playlist.tracks);
        }

        /** Throws FileNotFoundException when there is no such file. */
        void load(Context context, String fileName) throws IOException {
            state = LoadState.READING;
            // openFileInput reads from the app's private files folder. A missing file throws
            // FileNotFoundException, which the catch below marks FAILED and rethrows.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(fileName)))) {
                // Fields are read in the order write() puts them: the save time, six strings, a
                // track count, then five strings per track.
                loadedAt = in.readLong();
                playlistId = in.readUTF();
                title = in.readUTF();
                description = in.readUTF();
                subtitle = in.readUTF();
                tag = in.readUTF();
                coverUrl = in.readUTF();
                // A count of zero or less reads no tracks. After a cancel the remaining tracks
                // stay unread, and the tracks already added stay in the list.
                for (int i = in.readInt(); (i > 0) && (state == LoadState.READING); i--) {
                    // Arguments are evaluated left to right, so the five strings arrive in the
                    // order write() stored them.
                    tracks.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // A file cut short also ends here. For example, a 3-byte file fails at readLong
                // with an EOFException.
                state = LoadState.FAILED;
                throw e;
            }
            // A cancel during the read keeps CANCELLED instead of being overwritten with READ.
            if (state == LoadState.READING) {
                state = LoadState.READ;
            }
        }

        /**
         * This method neither closes out nor changes state; the caller owns the stream.
         */
        void write(DataOutputStream out) throws IOException {
            // load() returns this value as loadedAt.
            out.writeLong(System.currentTimeMillis());
            for (String s : new String[] {playlistId, title, description, subtitle, tag, coverUrl}) {
                // writeUTF throws on null, so a null is written as an empty string and reads back
                // as "", not null. A string over 65535 encoded bytes makes writeUTF throw.
                out.writeUTF(s != null ? s : "");
            }
            out.writeInt(tracks.size());
            for (AudioItem item : tracks) {
                for (String s : new String[] {item.path, item.title, item.description, item.trackType, item.coverUrl}) {
                    out.writeUTF(s != null ? s : "");
                }
            }
        }

        /** Whether a cancel stopped the read. */
        boolean isStopped() {
            return state == LoadState.CANCELLED;
        }
    }

    /**
     * Makes a playlist from parallel arrays, one track per index. cancel() may come from another
     * thread and stops an expand before the next track.
     */
    static class PlaylistBuilder {
        enum BuildState { IDLE, RUNNING, FINISHING, FINISHED, CANCELLED }

        volatile BuildState state = BuildState.IDLE;
        private final String playlistId;
        private final String title;
        String description;
        String subtitle;
        String tag;
        String coverUrl;
        private final List<AudioItem> tracks = new ArrayList<>();

        PlaylistBuilder(String playlistId, String title) {
            this.playlistId = playlistId;
            this.title = title;
        }

        /** Each track takes the builder's coverUrl. */
        PlaylistBuilder expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            state = BuildState.RUNNING;
            // titles, descriptions and trackTypes must be at least as long as files, or this
            // throws ArrayIndexOutOfBoundsException. Tracks added before a cancel are kept.
            for (int i = 0; (i < files.length) && (state == BuildState.RUNNING); i++) {
                // coverUrl is read at each step, so set it before calling expand.
                tracks.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i], coverUrl));
            }
            // Only a run that was not cancelled moves on to FINISHING.
            if (state == BuildState.RUNNING) {
                state = BuildState.FINISHING;
            }
            return this;
        }

        Playlist build() {
            // build works in any state and marks FINISHED only after a completed expand. A
            // cancelled builder still returns the tracks added so far.
            if (state == BuildState.FINISHING) {
                state = BuildState.FINISHED;
            }
            // The track list is copied, so a later expand on this builder leaves the built
            // playlist unchanged.
            return new Playlist(playlistId, title, description, subtitle, tag, coverUrl, new ArrayList<>(tracks));
        }

        void cancel() {
            state = BuildState.CANCELLED;
        }

        boolean isCancelled() {
            return state == BuildState.CANCELLED;
        }
    }
}
