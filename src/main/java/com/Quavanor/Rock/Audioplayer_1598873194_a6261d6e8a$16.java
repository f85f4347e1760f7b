package com.Quavanor.Rock;

final class Audioplayer_1598873194_a6261d6e8a$16 implements TrackLoader.PlaybackListener
{
	final AudioItem val$item;
	final Audioplayer_1598873194_a6261d6e8a this$0;

	Audioplayer_1598873194_a6261d6e8a$16( final Audioplayer_1598873194_a6261d6e8a this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audioplayer_1598873194_a6261d6e8a.handleLoadResult(this$0, val$item, loadResult);
	}

	@Override
	public final void onError(String message, int responseCode)
	{
		// Only codes -3 and -1 store the message on the activity. Any other error code is dropped
		// without effect.
		if (responseCode == -3 || responseCode == -1)
		{
			this$0.errorMessage = message;
		}
	}
}
