/*
 * Ties a player screen to its own playlist manager and to per-item listeners, leaving the rest to
 * PlayerActivity. A PlaybackListener stores a failed load's message in errorMessage for codes -3
 * and -1, and handleLoadResult later passes that message to onLoaded with the item and result.
 * When track info arrives or is unavailable, a listener fills the six info strings, taking the
 * description from the item. Then prepareInfoDialog passes them to lines to build infoText,
 * trackInfoRequested is set and dialog 2 is shown.
 */
package com.Quavanor.Rock;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and listeners; what it does is
 * {@link PlayerActivity}'s.
 */
public class Audioplayer_1598873194_a6261d6e8a extends PlayerActivity {
    /** the message of a failed load, kept by its PlaybackListener */
    String errorMessage;
    /** the track info that its InfoListener and NoUrlInfo set for dialog 2 */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoDescription;
    boolean trackInfoRequested;

    static void handleLoadResult(Audioplayer_1598873194_a6261d6e8a owner, AudioItem item, LoadResult result) {
        // errorMessage is read here, when the result arrives, so it holds the message most
        // recently kept for code -3 or -1.
        owner.onLoaded(item, result, owner.errorMessage);
    }

    static void clearTrackInfo(Audioplayer_1598873194_a6261d6e8a owner) {
        owner.clearTrackInfo();
    }

    static void prepareInfoDialog(Audioplayer_1598873194_a6261d6e8a owner) {
        // Both callers set all six info fields first, so infoText reflects only the current item.
        owner.infoText = lines(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoDescription);
    }

    static void endInfoLookup(Audioplayer_1598873194_a6261d6e8a owner) {
        owner.endInfoLookup();
    }

    @Override
    boolean isInfoReady() {
        // True once the info listener or the no-url path has filled the fields for dialog 2.
        return trackInfoRequested;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1598873194_a6261d6e8a_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1598873194_a6261d6e8a_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598873194_a6261d6e8a_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1598873194_a6261d6e8a_PlaylistManager.getPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598873194_a6261d6e8a_PlaylistManager.setPlaylist(playlist);
    }

    @Override
    TrackLoader.PlaybackListener createPlaybackListener(AudioItem item) {
        return new Audioplayer_1598873194_a6261d6e8a_PlaybackListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1598873194_a6261d6e8a_InfoListener(this, item);
    }

    @Override
    Runnable createNoUrlInfo(AudioItem item) {
        return new Audioplayer_1598873194_a6261d6e8a_NoUrlInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1598873194_a6261d6e8a_InfoFailure(this);
    }
}
