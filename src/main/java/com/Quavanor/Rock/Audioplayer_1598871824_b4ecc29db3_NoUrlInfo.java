/*
 * Fills the owner's info fields for an item without a lookup result and then asks for dialog 2.
 */
package com.Quavanor.Rock;

/**
 * Shows dialog 2 with only the title and description. Unlike the listener path, endInfoLookup runs
 * before the fields are set.
 */
final class Audioplayer_1598871824_b4ecc29db3_NoUrlInfo implements Runnable {
    final Audioplayer_1598871824_b4ecc29db3 owner;
    final AudioItem item;
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1598871824_b4ecc29db3.clearTrackInfo(owner);
        Audioplayer_1598871824_b4ecc29db3.endInfoLookup(owner);
        owner.infoTitle = item.title;
        // Artist, album, genre and comment get empty strings, not null, before the dialog text is
        // built.
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1598871824_b4ecc29db3.prepareInfoDialog(owner);
        // This is set after prepareInfoDialog and before showDialog(2), so isInfoReady is already
        // true when the dialog is requested.
        owner.infoReady = true;
        owner.showDialog(2);
    }
    Audioplayer_1598871824_b4ecc29db3_NoUrlInfo(final Audioplayer_1598871824_b4ecc29db3 outerclass, final AudioItem audioItem) {
        owner = outerclass;
        item = audioItem;
    }
}
