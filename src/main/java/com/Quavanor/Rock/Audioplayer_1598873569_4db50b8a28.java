/*
 * Binds a player screen to its own playlist manager and to per-item listeners, with everything
 * else left to PlayerActivity. The PlaybackListener keeps a failed load's message in
 * loadErrorMessage for codes -3 and -1, and handleLoadResult passes that message to onLoaded along
 * with the item and result. The info listener and the no-url path fill the six info strings, using
 * the item's url as infoPath. They then call prepareInfoDialog to build infoText, set
 * showingTrackInfo and show dialog 2.
 */
package com.Quavanor.Rock;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and listeners; what it does is
 * {@link PlayerActivity}'s.
 */
public class Audioplayer_1598873569_4db50b8a28 extends PlayerActivity {
    /** the message of a failed load, kept by its PlaybackListener */
    String loadErrorMessage;
    /** the track info that its InfoListener and NoUrlInfo set for dialog 2 */
    String infoTitle, infoArtist, infoAlbum, infoGenre, infoComment, infoPath;
    boolean showingTrackInfo;

    static void handleLoadResult(Audioplayer_1598873569_4db50b8a28 owner, AudioItem item, LoadResult result) {
        // The stored message is read now, so an error reported earlier for this load travels with
        // its result.
        owner.onLoaded(item, result, owner.loadErrorMessage);
    }

    static void clearTrackInfo(Audioplayer_1598873569_4db50b8a28 owner) {
        owner.clearTrackInfo();
    }

    static void prepareInfoDialog(Audioplayer_1598873569_4db50b8a28 owner) {
        // Callers set all six info fields beforehand, so no value from an earlier item reaches
        // infoText.
        owner.infoText = lines(owner.infoTitle, owner.infoArtist, owner.infoAlbum, owner.infoGenre, owner.infoComment, owner.infoPath);
    }

    static void endInfoLookup(Audioplayer_1598873569_4db50b8a28 owner) {
        owner.endInfoLookup();
    }

    @Override
    boolean isInfoReady() {
        // Stays false until an info path has filled the fields and is about to show dialog 2.
        return showingTrackInfo;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1598873569_4db50b8a28_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1598873569_4db50b8a28_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598873569_4db50b8a28_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1598873569_4db50b8a28_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598873569_4db50b8a28_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.PlaybackListener createPlaybackListener(AudioItem item) {
        return new Audioplayer_1598873569_4db50b8a28_PlaybackListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1598873569_4db50b8a28_InfoListener(this, item);
    }

    @Override
    Runnable createNoUrlInfo(AudioItem item) {
        return new Audioplayer_1598873569_4db50b8a28_NoUrlInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1598873569_4db50b8a28_InfoFailure(this);
    }
}
