/*
 * Holds one liked track as plain public fields, builds an "artist - title" string for copying, and
 * derives a lower-cased key from artist, title and station.
 */
package com.calteto.xgoose.models;

import java.util.Locale;

public class CollectionTrack {
    public String artist = "";
    public String title = "";
    public String station = "";
    public long likedAt = 0;

    public CollectionTrack() {
    }

    /**
     * Null strings become empty here, so getCopyText and getUniqueKey never print the word null.
     */
    public CollectionTrack(String artist, String title, String station, long likedAt) {
        this.artist = artist == null ? "" : artist;
        this.title = title == null ? "" : title;
        this.station = station == null ? "" : station;
        this.likedAt = likedAt;
    }

    public String getCopyText() {
        return artist + " - " + title;
    }

    public String getUniqueKey() {
        return (artist + "\n" + title + "\n" + station).toLowerCase(Locale.ROOT).trim();
    }
}
