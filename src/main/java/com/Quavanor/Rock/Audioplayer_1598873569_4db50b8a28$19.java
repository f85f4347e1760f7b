package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598873569_4db50b8a28$19
  implements Runnable
{
  final Audioplayer_1598873569_4db50b8a28 this$0;

  Audioplayer_1598873569_4db50b8a28$19(Audioplayer_1598873569_4db50b8a28 paramAudioplayer_1598873569_4db50b8a28)
  {
    this.this$0 = paramAudioplayer_1598873569_4db50b8a28;
  }

  @Override
  public final void run()
  {
    this.this$0.removeDialog(3);
    // Dialog 3 is closed first; a duration of 1 is Toast.LENGTH_LONG.
    Toast.makeText(this.this$0, R.string.unable_to_get_track_info, 1).show();
  }
}
