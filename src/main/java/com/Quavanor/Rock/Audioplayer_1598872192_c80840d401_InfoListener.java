package com.Quavanor.Rock;

/**
 * Applies fetched track details for one item to the player.
 */
final class Audioplayer_1598872192_c80840d401_InfoListener  implements InfoListener {
	/** class that created these objects */
	final Audioplayer_1598872192_c80840d401 audioPlayer;
	/** audio item for this file */
	final AudioItem item;
	/**
	 * Set local variables for inner class
	 */
	Audioplayer_1598872192_c80840d401_InfoListener(Audioplayer_1598872192_c80840d401 p, AudioItem i) {
		super();
		audioPlayer = p;
		item = i;
	}
	
	@Override
	public final void onTrackInfo(final TrackInfo t) {
		// Dialog 3 is removed first. Dialog 2 is shown last, after every field is set and
		// trackInfoLoaded is true.
		audioPlayer.removeDialog(3);

		Audioplayer_1598872192_c80840d401.clearTrackInfo(audioPlayer);
		audioPlayer.artworkUrl = item.artworkUrl;
		// Null details leave artist, album and duration as empty strings, never null.
		if (t != null) {
			audioPlayer.artistName = t.artist;
			audioPlayer.albumName = t.album;
			audioPlayer.duration = t.duration;
		
		} else {
			audioPlayer.artistName = "";
			audioPlayer.albumName = "";
			audioPlayer.duration = "";
		} // end if track info is valid

		audioPlayer.sourceUrl = "";
		audioPlayer.trackTitle = item.title;
		Audioplayer_1598872192_c80840d401.prepareInfoDialog(audioPlayer);
		audioPlayer.trackInfoLoaded = true;
		Audioplayer_1598872192_c80840d401.endInfoLookup(audioPlayer);
		audioPlayer.showDialog(2);

	}
	
}
