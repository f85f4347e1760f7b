/*
 * Ties the inherited player screen to one playlist manager and one set of callbacks. The overrides
 * send playlist work to the static members of Audioplayer_1598871824_b4ecc29db3_PlaylistManager.
 * The factories build listeners that write this screen's fields, and the static helpers here pass
 * those fields back into inherited methods.
 */
package com.Quavanor.Rock;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and listeners; what it does is
 * {@link PlayerActivity}'s.
 */
public class Audioplayer_1598871824_b4ecc29db3 extends PlayerActivity {
    /** the message of a failed load, kept by its PlaybackListener */
    String statusMessage;
    /** the track info that its InfoListener and NoUrlInfo set for dialog 2 */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    /**
     * This is true once a listener has filled the info fields. This class itself only reads it, in
     * isInfoReady.
     */
    boolean infoReady;

    static void handleLoadResult(Audioplayer_1598871824_b4ecc29db3 owner, AudioItem item, LoadResult result) {
        // statusMessage is null until the PlaybackListener stores a message for code -3 or -1. The
        // last stored message is passed along with each result.
        owner.onLoaded(item, result, owner.statusMessage);
    }

    static void clearTrackInfo(Audioplayer_1598871824_b4ecc29db3 owner) {
        owner.clearTrackInfo();
    }

    static void prepareInfoDialog(Audioplayer_1598871824_b4ecc29db3 owner) {
        // infoText is built from the fields as they stand when this is called, so callers set all
        // six fields first, as InfoListener and NoUrlInfo do.
        owner.infoText = lines(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoDescription);
    }

    static void endInfoLookup(Audioplayer_1598871824_b4ecc29db3 owner) {
        owner.endInfoLookup();
    }

    @Override
    boolean isInfoReady() {
        return infoReady;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1598871824_b4ecc29db3_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1598871824_b4ecc29db3_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598871824_b4ecc29db3_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The manager class holds the current playlist statically, so every instance of this
        // screen sees the same one.
        return Audioplayer_1598871824_b4ecc29db3_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598871824_b4ecc29db3_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.PlaybackListener createPlaybackListener(AudioItem item) {
        return new Audioplayer_1598871824_b4ecc29db3_PlaybackListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1598871824_b4ecc29db3_InfoListener(this, item);
    }

    @Override
    Runnable createNoUrlInfo(AudioItem item) {
        return new Audioplayer_1598871824_b4ecc29db3_NoUrlInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1598871824_b4ecc29db3_InfoFailure(this);
    }
}
