package com.Quavanor.Rock;

/**
 * One track of a playlist.
 */
public class AudioItem {
    public String url;
    public String title;
    public String description;
    public String artworkUrl;
    /** the track type, such as "audio/mpeg" */
    public String format;
}
