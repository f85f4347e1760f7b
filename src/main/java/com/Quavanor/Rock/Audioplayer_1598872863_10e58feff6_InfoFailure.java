/*
 * Closes dialog 3 on the owner and shows a long toast saying track info could not be obtained; the
 * owner serves as the toast's Context.
 */
package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598872863_10e58feff6_InfoFailure
		implements Runnable {

	private final Audioplayer_1598872863_10e58feff6 owner;

	Audioplayer_1598872863_10e58feff6_InfoFailure(
			final Audioplayer_1598872863_10e58feff6 owner) {
		super();
		this.owner = owner;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Toast.makeText(this.owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
