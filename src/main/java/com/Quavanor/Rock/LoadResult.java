package com.Quavanor.Rock;

/**
 * What a {@link TrackLoader} found for a track.
 */
final class LoadResult {
    /** the source to play, or null when the load failed */
    final String source;

    LoadResult(String source) {
        this.source = source;
    }
}
