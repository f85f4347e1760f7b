/*
 * Closes dialog 3 and shows a long toast saying track info could not be got, leaving the player's
 * info fields and ready flag untouched.
 */
package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598873569_4db50b8a28_InfoFailure
  implements Runnable
{
  final Audioplayer_1598873569_4db50b8a28 owner;

  Audioplayer_1598873569_4db50b8a28_InfoFailure(Audioplayer_1598873569_4db50b8a28 owner)
  {
    this.owner = owner;
  }

  @Override
  public final void run()
  {
    this.owner.removeDialog(3);
    // Dialog 3 is closed first.
    Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
  }
}
