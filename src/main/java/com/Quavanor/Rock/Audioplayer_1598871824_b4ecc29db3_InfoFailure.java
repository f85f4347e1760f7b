/*
 * Runnable for a failed track-info lookup: removes dialog 3 from the owner, then shows a long
 * toast saying the track info is unavailable.
 */
package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598871824_b4ecc29db3_InfoFailure implements Runnable {
    final Audioplayer_1598871824_b4ecc29db3 owner;
    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
    Audioplayer_1598871824_b4ecc29db3_InfoFailure(final Audioplayer_1598871824_b4ecc29db3 outerclass) {
        owner = outerclass;
    }
}
