/*
 * Takes the track-info lookup result for one AudioItem and fills the owner's info fields from it.
 * Title and description come from the item; artist, album and genre come from the result, or stay
 * empty when it is null. The comment is always cleared. Dialog 3 is removed first, and dialog 2 is
 * shown only after infoReady is set and endInfoLookup has run.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598871824_b4ecc29db3_InfoListener implements InfoListener {
    final Audioplayer_1598871824_b4ecc29db3 owner;
    final AudioItem item;
    @Override
    public final void onTrackInfo(TrackInfo result) {
        owner.removeDialog(3);
        Audioplayer_1598871824_b4ecc29db3.clearTrackInfo(owner);
        owner.infoTitle = item.title;
        if (result == null) {
            owner.infoArtist = "";
            owner.infoAlbum = "";
            owner.infoGenre = "";
        } else {
            owner.infoArtist = result.artist;
            owner.infoAlbum = result.album;
            owner.infoGenre = result.genre;
        }
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1598871824_b4ecc29db3.prepareInfoDialog(owner);
        owner.infoReady = true;
        Audioplayer_1598871824_b4ecc29db3.endInfoLookup(owner);
        owner.showDialog(2);
    }
    Audioplayer_1598871824_b4ecc29db3_InfoListener(final Audioplayer_1598871824_b4ecc29db3 outerclass, final AudioItem audioItem) {
        owner = outerclass;
        item = audioItem;
    }
}
