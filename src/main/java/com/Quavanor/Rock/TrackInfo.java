package com.Quavanor.Rock;

/**
 * The tags read from a track.
 */
public class TrackInfo {
    public String title;
    public String artist;
    public String album;
    public String genre;
    public String duration;
}
