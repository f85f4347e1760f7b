/*
 * Runnable for a failed track-info lookup: it removes the owner's dialog 3 and shows the
 * unable_to_get_track_info string as a long toast.
 */
package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598873194_a6261d6e8a_InfoFailure
	implements Runnable
{
	final Audioplayer_1598873194_a6261d6e8a owner;

	Audioplayer_1598873194_a6261d6e8a_InfoFailure( final Audioplayer_1598873194_a6261d6e8a owner)
	{
		this.owner = owner;
	}

	@Override
	public final void run()
	{
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
