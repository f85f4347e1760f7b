/*
 * Passes TrackLoader playback callbacks for one AudioItem to its owner: a load result goes with
 * the item to handleLoadResult, and an error message is stored only for response codes -3 and -1,
 * so all other codes are ignored.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598873194_a6261d6e8a_PlaybackListener implements TrackLoader.PlaybackListener
{
	final AudioItem item;
	final Audioplayer_1598873194_a6261d6e8a owner;

	Audioplayer_1598873194_a6261d6e8a_PlaybackListener( final Audioplayer_1598873194_a6261d6e8a owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(LoadResult loadResult)
	{
		Audioplayer_1598873194_a6261d6e8a.handleLoadResult(owner, item, loadResult);
	}

	@Override
	public final void onError(String message, int responseCode)
	{
		if (responseCode == -3 || responseCode == -1)
		{
			owner.errorMessage = message;
		}
	}
}
