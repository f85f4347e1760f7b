package com.Quavanor.Rock;

import android.widget.Toast;

final class Audioplayer_1598872506_24a2feb218$19 implements Runnable
{
	final Audioplayer_1598872506_24a2feb218 outer$0;

Audioplayer_1598872506_24a2feb218$19(Audioplayer_1598872506_24a2feb218 outer){
	this.outer$0 = outer;
	}
	
	@Override
	public final void run()
	{
		// No track field is set here and trackInfoReady is left unchanged; only a toast is shown.
		outer$0.removeDialog(3);
			
		Toast.makeText(outer$0,
				R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();	
	}
}
