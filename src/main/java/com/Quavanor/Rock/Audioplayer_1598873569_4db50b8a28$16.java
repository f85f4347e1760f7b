package com.Quavanor.Rock;

final class Audioplayer_1598873569_4db50b8a28$16
  implements TrackLoader.PlaybackListener
{
  final Audioplayer_1598873569_4db50b8a28 this$0;
  final AudioItem val$a;

  Audioplayer_1598873569_4db50b8a28$16(Audioplayer_1598873569_4db50b8a28 paramAudioplayer_1598873569_4db50b8a28, AudioItem paramAudioItem)
  {
    this.this$0 = paramAudioplayer_1598873569_4db50b8a28;
    this.val$a = paramAudioItem;
  }

  /**
   * Any other error code leaves the previous loadErrorMessage unchanged.
   */
  @Override
  public final void onError(String paramString, int paramInt)
  {
    // Keep the message only for error codes -3 and -1
    if ((paramInt == -3) || (paramInt == -1))
      this.this$0.loadErrorMessage = paramString;
  }

  @Override
  public final void onLoaded(LoadResult paramLoadResult)
  {
    // Hands the result to the outer class together with the item this listener was created for.
    Audioplayer_1598873569_4db50b8a28.handleLoadResult(this.this$0, this.val$a, paramLoadResult);
  }
}
