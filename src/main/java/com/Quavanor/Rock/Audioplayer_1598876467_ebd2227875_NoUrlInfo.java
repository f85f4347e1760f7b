/*
 * Fills the player's track fields with only the item's title and URL and leaves the rest empty,
 * then replaces dialog 3 with dialog 2. Unlike the InfoListener path, it ends the info lookup
 * before setting the fields.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598876467_ebd2227875_NoUrlInfo implements Runnable
{
    final Audioplayer_1598876467_ebd2227875 player;
    final AudioItem item;

    Audioplayer_1598876467_ebd2227875_NoUrlInfo(final Audioplayer_1598876467_ebd2227875 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Audioplayer_1598876467_ebd2227875.clearTrackInfo(player);
        // Runs after clearTrackInfo but before the fields below are set.
        Audioplayer_1598876467_ebd2227875.endInfoLookup(player);
        player.trackTitle = item.title;
        player.trackArtist = "";
        player.trackAlbum = "";
        player.trackGenre = "";
        player.trackComment = "";
        player.trackLocation = item.url;
        Audioplayer_1598876467_ebd2227875.prepareInfoDialog(player);
        // Set before showDialog, so the dialog opens with the flag already true.
        player.trackInfoShown = true;
        player.showDialog(2);
    }
}
