/*
 * Connects the inherited player screen to its own playlist manager and callbacks. Playlist calls
 * go to the static members of Audioplayer_1598872192_c80840d401_PlaylistManager. The listener
 * factories hand this screen to objects that fill its track fields and set trackInfoLoaded, and
 * they call back into inherited methods through the static helpers here.
 */
package com.Quavanor.Rock;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and listeners; what it does is
 * {@link PlayerActivity}'s.
 */
public class Audioplayer_1598872192_c80840d401 extends PlayerActivity {
    /** the message of a failed load, kept by its PlaybackListener */
    String pendingResolve;
    /** the track info that its InfoListener and NoUrlInfo set for dialog 2 */
    String artworkUrl, artistName, albumName, duration, sourceUrl, trackTitle;
    /**
     * Only isInfoReady reads this in this class. The info paths set it true after
     * prepareInfoDialog.
     */
    boolean trackInfoLoaded;

    static void handleLoadResult(Audioplayer_1598872192_c80840d401 owner, AudioItem item, LoadResult result) {
        // pendingResolve carries the error text that the PlaybackListener kept for code -3 or -1,
        // or null if none came.
        owner.onLoaded(item, result, owner.pendingResolve);
    }

    static void clearTrackInfo(Audioplayer_1598872192_c80840d401 owner) {
        owner.clearTrackInfo();
    }

    static void prepareInfoDialog(Audioplayer_1598872192_c80840d401 owner) {
        // The slot order differs from the field declarations: the title comes first and artworkUrl
        // last. The InfoListener and NoUrlInfo paths set sourceUrl to "", so that slot is empty
        // after either of them.
        owner.infoText = lines(owner.trackTitle, owner.artistName, owner.albumName, owner.duration, owner.sourceUrl, owner.artworkUrl);
    }

    static void endInfoLookup(Audioplayer_1598872192_c80840d401 owner) {
        owner.endInfoLookup();
    }

    @Override
    boolean isInfoReady() {
        return trackInfoLoaded;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1598872192_c80840d401_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1598872192_c80840d401_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598872192_c80840d401_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The manager holds this statically, so all instances of this screen share it.
        return Audioplayer_1598872192_c80840d401_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598872192_c80840d401_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.PlaybackListener createPlaybackListener(AudioItem item) {
        return new Audioplayer_1598872192_c80840d401_PlaybackListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1598872192_c80840d401_InfoListener(this, item);
    }

    @Override
    Runnable createNoUrlInfo(AudioItem item) {
        return new Audioplayer_1598872192_c80840d401_NoUrlInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1598872192_c80840d401_InfoFailure(this);
    }
}
