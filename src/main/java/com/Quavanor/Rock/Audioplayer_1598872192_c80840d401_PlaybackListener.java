package com.Quavanor.Rock;

/**
 * Resolve listener bound to one player and one audio item.
 */
final class Audioplayer_1598872192_c80840d401_PlaybackListener  implements TrackLoader.PlaybackListener {
	/** class that creates these objects */
	final Audioplayer_1598872192_c80840d401 audioPlayer;
	/** audio item for this file */
	final AudioItem item;
	
	/**
	 * Set local variables for inner class
	 */
	Audioplayer_1598872192_c80840d401_PlaybackListener(Audioplayer_1598872192_c80840d401 p, AudioItem i) {
		super();
		audioPlayer = p;
		item = i;
	}

	/**
	 * Hands the resolved track over to the player.
	 */
	@Override
	public final void onLoaded(LoadResult t) {
		// Passes the item along with the resolved track, so the player can match the result to its
		// request.
		Audioplayer_1598872192_c80840d401.handleLoadResult(audioPlayer, item, t);
	}
	
	@Override
	public final void onError(String e, int statusCode) {
		// Only status codes -3 and -1 keep the message in pendingResolve. Other errors are dropped
		// here.
		if (statusCode == -3 || statusCode == -1) {
			audioPlayer.pendingResolve = e;
		}
	}
}
