package com.Quavanor.Rock;

final class Audioplayer_1598872506_24a2feb218_PlaybackListener implements TrackLoader.PlaybackListener
{
	final Audioplayer_1598872506_24a2feb218 outer;
final AudioItem item;

Audioplayer_1598872506_24a2feb218_PlaybackListener(Audioplayer_1598872506_24a2feb218 outer,AudioItem item){
	this.outer = outer;
	this.item = item;
	}
	
	/**
	 * Called when a load error happens.
	 * 
	 * @param error the error message
	 * @param errorCode the error code
	 */
	@Override
	public final void onError(String error, int errorCode)
	{
		// only the codes -3 and -1 are remembered
		if (errorCode == -3 || errorCode == -1)
		{
			// Only codes -3 and -1 are stored; any other code leaves the previous lastLoadError as
			// it was.
			outer.lastLoadError = error;
		}
	}
	
	/**
	 * Called when a load operation ends.
	 * 
	 * @param result the LoadResult
	 */
	@Override
	public final void onLoaded(LoadResult result)
	{
		// The item captured at construction is passed on together with the result.
		Audioplayer_1598872506_24a2feb218.handleLoadResult(outer, item, result);
	}
}
