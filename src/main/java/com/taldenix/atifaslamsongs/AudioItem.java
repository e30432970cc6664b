/*
 * Holds one track's fields, each set once in the constructor; path is the key the song list uses
 * for cache requests and their callbacks.
 */
package com.taldenix.atifaslamsongs;

/** One track of a playlist. */
public class AudioItem {
    /** The song's URL. */
    final String path;
    final String title;
    final String description;
    final String trackType;
    final String coverUrl;

    AudioItem(String path, String title, String description, String trackType, String coverUrl) {
        this.path = path;
        this.title = title;
        this.description = description;
        this.trackType = trackType;
        this.coverUrl = coverUrl;
    }
}
