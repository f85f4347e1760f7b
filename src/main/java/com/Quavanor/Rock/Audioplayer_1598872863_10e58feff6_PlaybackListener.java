/*
 * Forwards a track loader's playback callbacks for one item to the owner. Every loaded result goes
 * to handleLoadResult with that item, and errors can only set statusMessage.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598872863_10e58feff6_PlaybackListener
		implements TrackLoader.PlaybackListener {

	private final Audioplayer_1598872863_10e58feff6 owner;
	private final AudioItem item;

	Audioplayer_1598872863_10e58feff6_PlaybackListener(
			final Audioplayer_1598872863_10e58feff6 owner,
			final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onLoaded(final LoadResult loadResult) {
		// Every result goes to handleLoadResult, whatever it contains.
		Audioplayer_1598872863_10e58feff6.handleLoadResult(this.owner, this.item, loadResult);
	}

	@Override
	public final void onError(final String message, final int what) {
		// Only codes -3 and -1 set statusMessage; any other code is ignored, and the previous
		// message stays.
		if (what == -3 || what == -1) {
			this.owner.statusMessage = message;
		}
	}

	
}
