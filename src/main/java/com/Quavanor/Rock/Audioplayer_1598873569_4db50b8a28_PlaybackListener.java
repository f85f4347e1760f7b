/*
 * Playback callback bound to one owner and item: errors with the two listed codes store their
 * message in the owner's loadErrorMessage, other codes are dropped, and a finished load is passed
 * with its item to the owner's handleLoadResult.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598873569_4db50b8a28_PlaybackListener
  implements TrackLoader.PlaybackListener
{
  final Audioplayer_1598873569_4db50b8a28 owner;
  final AudioItem item;

  Audioplayer_1598873569_4db50b8a28_PlaybackListener(Audioplayer_1598873569_4db50b8a28 owner, AudioItem item)
  {
    this.owner = owner;
    this.item = item;
  }

  @Override
  public final void onError(String message, int code)
  {
    // Keep the message only for error codes -3 and -1
    if ((code == -3) || (code == -1))
      this.owner.loadErrorMessage = message;
  }

  @Override
  public final void onLoaded(LoadResult loadResult)
  {
    Audioplayer_1598873569_4db50b8a28.handleLoadResult(this.owner, this.item, loadResult);
  }
}
