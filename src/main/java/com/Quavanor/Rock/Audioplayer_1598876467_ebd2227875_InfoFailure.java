/*
 * When a track-info lookup fails, removes dialog 3 and shows a long toast instead of dialog 2; no
 * track fields or flags change here.
 */
package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598876467_ebd2227875_InfoFailure implements Runnable
{
    final Audioplayer_1598876467_ebd2227875 player;

    Audioplayer_1598876467_ebd2227875_InfoFailure(final Audioplayer_1598876467_ebd2227875 player)
    {
        this.player = player;
    }

    @Override
    public final void run()
    {
        player.removeDialog(3);
        Toast.makeText(player, R.string.unable_to_get_track_info,
                Toast.LENGTH_LONG).show();
    }
}
