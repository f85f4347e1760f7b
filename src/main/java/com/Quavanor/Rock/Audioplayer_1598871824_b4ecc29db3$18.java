package com.Quavanor.Rock;

/**
 * Shows dialog 2 with only the title and description. Unlike the listener path, access$4700 runs
 * before the fields are set.
 */
final class Audioplayer_1598871824_b4ecc29db3$18 implements Runnable {
    final Audioplayer_1598871824_b4ecc29db3 owner;
    final AudioItem item;
    @Override
    public final void run() {
        owner.removeDialog(3);
        Audioplayer_1598871824_b4ecc29db3.access$4500(owner);
        Audioplayer_1598871824_b4ecc29db3.access$4700(owner);
        owner.infoTitle = item.title;
        owner.infoArtist = "";
        owner.infoAlbum = "";
        owner.infoGenre = "";
        owner.infoComment = "";
        owner.infoDescription = item.description;
        Audioplayer_1598871824_b4ecc29db3.access$4300(owner);
        owner.infoReady = true;
        owner.showDialog(2);
    }
    Audioplayer_1598871824_b4ecc29db3$18(final Audioplayer_1598871824_b4ecc29db3 outerclass, final AudioItem audioItem) {
        owner = outerclass;
        item = audioItem;
    }
}
