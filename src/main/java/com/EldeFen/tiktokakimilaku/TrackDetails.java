package com.EldeFen.tiktokakimilaku;

import java.nio.charset.StandardCharsets;

/**
 * Artist, album and year from a track's ID3v1 tag.
 */
public class TrackDetails {

    public final String artist;
    public final String album;
    public final String year;

    TrackDetails(String artist, String album, String year) {
        this.artist = artist;
        this.album = album;
        this.year = year;
    }

    /**
     * Reads the fixed-width fields of a 128-byte tag ("TAG", title 30, artist 30, album 30,
     * year 4, ...); null when artist, album and year are all blank.
     */
    static TrackDetails parse(byte[] tag) {
        final String artist = field(tag, 33, 30);
        final String album = field(tag, 63, 30);
        final String year = field(tag, 93, 4);
        if (artist.isEmpty() && album.isEmpty() && year.isEmpty()) {
            return null;
        }
        return new TrackDetails(artist, album, year);
    }

    private static String field(byte[] tag, int offset, int length) {
        return new String(tag, offset, length, StandardCharsets.ISO_8859_1).replaceAll("^[ \\x00]+|[ \\x00]+$", "");
    }
}
