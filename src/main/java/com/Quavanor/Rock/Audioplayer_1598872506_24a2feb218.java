/*
 * Connects the inherited player screen to its own playlist manager and callbacks. Playlist calls
 * go to the static members of Audioplayer_1598872506_24a2feb218_PlaylistManager. The listener
 * factories hand this screen to objects that write its track fields, and the static helpers pass
 * those fields or lastLoadError back into inherited methods.
 */
package com.Quavanor.Rock;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and listeners; what it does is
 * {@link PlayerActivity}'s.
 */
public class Audioplayer_1598872506_24a2feb218 extends PlayerActivity {
    /** the message of a failed load, kept by its PlaybackListener */
    String lastLoadError;
    /** the track info that its InfoListener and NoUrlInfo set for dialog 2 */
    String trackTitle, trackAlbum, trackArtist, trackGenre, trackPublicationDate, trackUrl;
    /**
     * The InfoListener sets this true after prepareInfoDialog and before endInfoLookup, and
     * isInfoReady reports it.
     */
    boolean trackInfoReady;

    static void handleLoadResult(Audioplayer_1598872506_24a2feb218 owner, AudioItem item, LoadResult result) {
        // lastLoadError is passed as it stands at the moment the result arrives.
        owner.onLoaded(item, result, owner.lastLoadError);
    }

    static void clearTrackInfo(Audioplayer_1598872506_24a2feb218 owner) {
        owner.clearTrackInfo();
    }

    static void prepareInfoDialog(Audioplayer_1598872506_24a2feb218 owner) {
        // The dialog order is title, artist, album, genre, date, then URL, not the declaration
        // order. For example, an InfoListener call with null info gives the item's title, three
        // empty strings, an empty date and the item's URL.
        owner.infoText = lines(owner.trackTitle, owner.trackArtist, owner.trackAlbum, owner.trackGenre, owner.trackPublicationDate, owner.trackUrl);
    }

    static void endInfoLookup(Audioplayer_1598872506_24a2feb218 owner) {
        owner.endInfoLookup();
    }

    @Override
    boolean isInfoReady() {
        return trackInfoReady;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1598872506_24a2feb218_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1598872506_24a2feb218_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598872506_24a2feb218_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        // The manager class holds this statically, so all instances of this screen share it.
        return Audioplayer_1598872506_24a2feb218_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598872506_24a2feb218_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.PlaybackListener createPlaybackListener(AudioItem item) {
        return new Audioplayer_1598872506_24a2feb218_PlaybackListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        // The listener keeps this screen and the item, and writes this screen's fields when the
        // info arrives.
        return new Audioplayer_1598872506_24a2feb218_InfoListener(this, item);
    }

    @Override
    Runnable createNoUrlInfo(AudioItem item) {
        return new Audioplayer_1598872506_24a2feb218_NoUrlInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1598872506_24a2feb218_InfoFailure(this);
    }
}
