package com.taldenix.atifaslamsongs;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/** A track's tags, from the ID3v1 tag in the last 128 bytes of its file. */
final class TrackInfo {
    final String artist;
    final String album;
    final String year;

    private TrackInfo(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Returns null when the file has no ID3v1 tag ("TAG", then title 30, artist 30, album 30 and
     * year 4 bytes); throws IOException when the file can't be read.
     */
    static TrackInfo read(File file) throws IOException {
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            // A file under 128 bytes is too short to hold the tag.
            if (in.length() < 128) {
                return null;
            }
            byte[] tag = new byte[128];
            in.seek(in.length() - 128);
            in.readFully(tag);
            if (!"TAG".equals(new String(tag, 0, 3, StandardCharsets.ISO_8859_1))) {
                return null;
            }
            // Artist starts at 33, after 3 bytes of "TAG" and 30 of title. Album starts at 63 and
            // year at 93. The title is never read.
            return new TrackInfo(field(tag, 33, 30), field(tag, 63, 30), field(tag, 93, 4));
        }
    }

    /** A fixed-width text field, cut at its first NUL and trimmed of padding. */
    private static String field(byte[] tag, int offset, int length) {
        int end = offset;
        // A field with no NUL runs its full width, for example all 30 bytes.
        while ((end < offset + length) && (tag[end] != 0)) {
            end++;
        }
        // ISO-8859-1 maps every byte to one char, so no byte is rejected or lost.
        return new String(tag, offset, end - offset, StandardCharsets.ISO_8859_1).trim();
    }
}
