/*
 * Callback that fills the player's track fields from the TrackInfo found for one AudioItem. When
 * none is found it uses empty artist, album and genre, then replaces dialog 3 with dialog 2.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598876467_ebd2227875_InfoListener implements InfoListener
{
    final Audioplayer_1598876467_ebd2227875 player;
    final AudioItem item;

    Audioplayer_1598876467_ebd2227875_InfoListener(final Audioplayer_1598876467_ebd2227875 player, final AudioItem item)
    {
        this.player = player;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(final TrackInfo trackInfo)
    {
        player.removeDialog(3);
        Audioplayer_1598876467_ebd2227875.clearTrackInfo(player);
        player.trackTitle = item.title;
        // A null result gives empty strings, so no values from an earlier track remain.
        if (trackInfo != null)
        {
            player.trackArtist = trackInfo.artist;
            player.trackAlbum = trackInfo.album;
            player.trackGenre = trackInfo.genre;
        }
        else
        {
            player.trackArtist = "";
            player.trackAlbum = "";
            player.trackGenre = "";
        }
        // The comment is always blank; TrackInfo supplies no comment here.
        player.trackComment = "";
        player.trackLocation = item.url;
        Audioplayer_1598876467_ebd2227875.prepareInfoDialog(player);
        player.trackInfoShown = true;
        // Runs after all fields are set.
        Audioplayer_1598876467_ebd2227875.endInfoLookup(player);
        player.showDialog(2);
    }
}
