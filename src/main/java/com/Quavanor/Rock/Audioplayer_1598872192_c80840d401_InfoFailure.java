package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598872192_c80840d401_InfoFailure implements Runnable {
	/** object that contructed these objects */
	final Audioplayer_1598872192_c80840d401 audioPlayer;
	/**
	 * set local variables for inner class
	 */
	Audioplayer_1598872192_c80840d401_InfoFailure(Audioplayer_1598872192_c80840d401 p) {
		super();
		audioPlayer = p;
	}
	
	@Override
	public final void run() {
		// Closes dialog 3 and shows a long toast in place of the details dialog. No track fields
		// change.
		audioPlayer.removeDialog(3);
	
		Toast.makeText(audioPlayer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	
	}
}
