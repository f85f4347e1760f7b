/*
 * Callback for one item that fills the owner's track-info fields once a lookup returns, then shows
 * the info dialog. It first removes dialog 3 and clears the old info, takes the title and path
 * from the item and the artist, album and genre from the result, then ends the lookup before
 * showing dialog 2.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598873569_4db50b8a28_InfoListener
  implements InfoListener
{
  final Audioplayer_1598873569_4db50b8a28 owner;
  final AudioItem item;

  Audioplayer_1598873569_4db50b8a28_InfoListener(Audioplayer_1598873569_4db50b8a28 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo)
  {
    this.owner.removeDialog(3);
    Audioplayer_1598873569_4db50b8a28.clearTrackInfo(this.owner);
    this.owner.infoTitle = this.item.title;
    if (trackInfo != null)
    {
      this.owner.infoArtist = trackInfo.artist;
      this.owner.infoAlbum = trackInfo.album;
      this.owner.infoGenre = trackInfo.genre;
    }
    else
    {
      this.owner.infoArtist = "";
      this.owner.infoAlbum = "";
      this.owner.infoGenre = "";
    }
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.url;
    Audioplayer_1598873569_4db50b8a28.prepareInfoDialog(this.owner);
    this.owner.showingTrackInfo = true;
    Audioplayer_1598873569_4db50b8a28.endInfoLookup(this.owner);
    this.owner.showDialog(2);
  }
}
