/*
 * Connects a player screen to its own playlist manager and to per-item listener objects, leaving
 * the rest of its behaviour to PlayerActivity. Listeners write the fields here and then call the
 * static helpers. The PlaybackListener keeps a failed load's message for codes -3 and -1, and
 * handleLoadResult later hands that message to onLoaded along with the item and result. When track
 * info arrives or is unavailable, a listener fills the six edit strings, prepareInfoDialog passes
 * them to lines to build infoText, editPending is set and dialog 2 is shown.
 */
package com.Quavanor.Rock;

import android.content.Intent;

/**
 * A player screen, with its own playlist manager and listeners; what it does is
 * {@link PlayerActivity}'s.
 */
public class Audioplayer_1598872863_10e58feff6 extends PlayerActivity {
    /** the message of a failed load, kept by its PlaybackListener */
    String statusMessage;
    /** the track info that its InfoListener and NoUrlInfo set for dialog 2 */
    String editUrl, editTitle, editArtist, editAlbum, editGenre, editFormat;
    boolean editPending;

    /**
     * statusMessage is read at the moment the result arrives, so any error message stored earlier
     * for this load goes along with it.
     */
    static void handleLoadResult(Audioplayer_1598872863_10e58feff6 owner, AudioItem item, LoadResult result) {
        owner.onLoaded(item, result, owner.statusMessage);
    }

    static void clearTrackInfo(Audioplayer_1598872863_10e58feff6 owner) {
        owner.clearTrackInfo();
    }

    static void prepareInfoDialog(Audioplayer_1598872863_10e58feff6 owner) {
        // Each caller sets all six edit fields before this call, so infoText is built only from
        // the current item.
        owner.infoText = lines(owner.editTitle, owner.editArtist, owner.editAlbum, owner.editGenre, owner.editUrl, owner.editFormat);
    }

    static void endInfoLookup(Audioplayer_1598872863_10e58feff6 owner) {
        owner.endInfoLookup();
    }

    @Override
    boolean isInfoReady() {
        // Reports the flag that the info listener and the no-url path set just before showing
        // dialog 2.
        return editPending;
    }

    @Override
    String getActionPrefix() {
        return Audioplayer_1598872863_10e58feff6_PlaylistManager.getActionPrefix();
    }

    @Override
    Class<?> getManagerClass() {
        return Audioplayer_1598872863_10e58feff6_PlaylistManager.class;
    }

    @Override
    Intent createLoadIntent(String filename) {
        return Audioplayer_1598872863_10e58feff6_PlaylistManager.createLoadIntent(this, filename);
    }

    @Override
    Playlist getCurrentPlaylist() {
        return Audioplayer_1598872863_10e58feff6_PlaylistManager.getCurrentPlaylist();
    }

    @Override
    void setCurrentPlaylist(Playlist playlist) {
        Audioplayer_1598872863_10e58feff6_PlaylistManager.setCurrentPlaylist(playlist);
    }

    @Override
    TrackLoader.PlaybackListener createPlaybackListener(AudioItem item) {
        return new Audioplayer_1598872863_10e58feff6_PlaybackListener(this, item);
    }

    @Override
    InfoListener createInfoListener(AudioItem item) {
        return new Audioplayer_1598872863_10e58feff6_InfoListener(this, item);
    }

    @Override
    Runnable createNoUrlInfo(AudioItem item) {
        return new Audioplayer_1598872863_10e58feff6_NoUrlInfo(this, item);
    }

    @Override
    Runnable createInfoFailure() {
        return new Audioplayer_1598872863_10e58feff6_InfoFailure(this);
    }
}
