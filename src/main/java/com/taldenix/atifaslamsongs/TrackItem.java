package com.taldenix.atifaslamsongs;

import java.io.File;

/** A song that is in the cache: its local file, and whether it plays as it opens. */
final class TrackItem {
    /**
     * Nothing here checks that the file exists.
     */
    final File file;
    final boolean autoPlay;

    TrackItem(File file, boolean autoPlay) {
        this.file = file;
        this.autoPlay = autoPlay;
    }
}
