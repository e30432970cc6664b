package com.taldenix.atifaslamsongs;

/** Receives the tags read from a track's file. */
interface TrackInfoCallback {
    /**
     * The fields of trackinfo are already cut at their first NUL and trimmed.
     */
    void onTrackInfoLoaded(TrackInfo trackinfo);
}
