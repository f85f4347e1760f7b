/*
 * Runnable that shows the info dialog for an item without any lookup result. After removing dialog
 * 3, clearing old info and ending the lookup (which comes before filling, unlike the listener
 * path), it takes only the title and path from the item, blanks the other fields and shows dialog
 * 2.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598873569_4db50b8a28_NoUrlInfo
  implements Runnable
{
  final Audioplayer_1598873569_4db50b8a28 owner;
  final AudioItem item;

  Audioplayer_1598873569_4db50b8a28_NoUrlInfo(Audioplayer_1598873569_4db50b8a28 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    Audioplayer_1598873569_4db50b8a28.clearTrackInfo(this.owner);
    Audioplayer_1598873569_4db50b8a28.endInfoLookup(this.owner);
    this.owner.infoTitle = this.item.title;
    this.owner.infoArtist = "";
    this.owner.infoAlbum = "";
    this.owner.infoGenre = "";
    this.owner.infoComment = "";
    this.owner.infoPath = this.item.url;
    Audioplayer_1598873569_4db50b8a28.prepareInfoDialog(this.owner);
    this.owner.showingTrackInfo = true;
    this.owner.showDialog(2);
  }
}
