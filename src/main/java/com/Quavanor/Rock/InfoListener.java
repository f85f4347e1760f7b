package com.Quavanor.Rock;

/**
 * Told on the main thread what the tags of a track are, or null when it has none.
 */
interface InfoListener {
    void onTrackInfo(TrackInfo info);
}
