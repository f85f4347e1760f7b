package com.Quavanor.Rock;

final class Audioplayer_1598873569_4db50b8a28$18
  implements Runnable
{
  final Audioplayer_1598873569_4db50b8a28 this$0;
  final AudioItem val$a;

  Audioplayer_1598873569_4db50b8a28$18(Audioplayer_1598873569_4db50b8a28 paramAudioplayer_1598873569_4db50b8a28, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1598873569_4db50b8a28;
    this.val$a = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Opens the same dialog as the track-info listener, but with only title and path filled in.
    this.this$0.removeDialog(3);
    Audioplayer_1598873569_4db50b8a28.clearTrackInfo(this.this$0);
    // Here this call comes before the info fields are set; in the track-info listener it comes
    // after them.
    Audioplayer_1598873569_4db50b8a28.endInfoLookup(this.this$0);
    this.this$0.infoTitle = this.val$a.title;
    this.this$0.infoArtist = "";
    this.this$0.infoAlbum = "";
    this.this$0.infoGenre = "";
    this.this$0.infoComment = "";
    this.this$0.infoPath = this.val$a.url;
    Audioplayer_1598873569_4db50b8a28.prepareInfoDialog(this.this$0);
    this.this$0.showingTrackInfo = true;
    this.this$0.showDialog(2);
  }
}
