package com.Quavanor.Rock;

final class Audioplayer_1598873569_4db50b8a28$17
  implements InfoListener
{
  final Audioplayer_1598873569_4db50b8a28 this$0;
  final AudioItem val$a;

  Audioplayer_1598873569_4db50b8a28$17(Audioplayer_1598873569_4db50b8a28 paramAudioplayer_1598873569_4db50b8a28, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1598873569_4db50b8a28;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo paramTrackInfo)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.this$0.removeDialog(3);
    Audioplayer_1598873569_4db50b8a28.clearTrackInfo(this.this$0);
    // Title and path come from the item, not from the track info.
    this.this$0.infoTitle = this.val$a.title;
    if (paramTrackInfo != null)
    {
      this.this$0.infoArtist = paramTrackInfo.artist;
      this.this$0.infoAlbum = paramTrackInfo.album;
      this.this$0.infoGenre = paramTrackInfo.genre;
    }
    else
    {
      this.this$0.infoArtist = "";
      this.this$0.infoAlbum = "";
      this.this$0.infoGenre = "";
    }
    // The comment is always cleared, whatever the track info holds.
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$a.url;
    Audioplayer_1598873569_4db50b8a28.prepareInfoDialog(this.this$0);
    this.this$0.showingTrackInfo = true;
    Audioplayer_1598873569_4db50b8a28.endInfoLookup(this.this$0);
    this.this$0.showDialog(2);
  }
}
