/*
 * Closes dialog 3 on the outer object, then shows a long toast with the unable_to_get_track_info
 * string when run.
 */
package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598872506_24a2feb218_InfoFailure implements Runnable
{
	final Audioplayer_1598872506_24a2feb218 outer;

Audioplayer_1598872506_24a2feb218_InfoFailure(Audioplayer_1598872506_24a2feb218 outer){
	this.outer = outer;
	}
	
	@Override
	public final void run()
	{
		outer.removeDialog(3);
			
		// The outer object also serves as the toast's Context.
		Toast.makeText(outer,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();	
	}
}
