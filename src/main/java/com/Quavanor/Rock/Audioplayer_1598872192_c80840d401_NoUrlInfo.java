/*
 * Fills the player's track details from the audio item alone, with artwork and title from the item
 * and every other field blank, then closes dialog 3, prepares the info dialog, marks the info as
 * loaded and shows dialog 2.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598872192_c80840d401_NoUrlInfo  implements Runnable {
	
		/** object that constructed this object */
		final Audioplayer_1598872192_c80840d401 audioPlayer;
		/** current audio item for this file */
		final AudioItem item;
		/**
		 * set local variables for inner class
		 */
		Audioplayer_1598872192_c80840d401_NoUrlInfo(Audioplayer_1598872192_c80840d401 p, AudioItem i) {
			super();
			audioPlayer = p;
			item = i;
		}
		
		@Override
		public final void run() {
			audioPlayer.removeDialog(3);

			Audioplayer_1598872192_c80840d401.clearTrackInfo(audioPlayer);
			Audioplayer_1598872192_c80840d401.endInfoLookup(audioPlayer);

			audioPlayer.artworkUrl = item.artworkUrl;
			// These are the same empty strings the info listener writes when it receives null
			// track info.
			audioPlayer.artistName = "";
			audioPlayer.albumName = "";
			audioPlayer.duration = "";
			audioPlayer.sourceUrl = "";
			audioPlayer.trackTitle = item.title;
			Audioplayer_1598872192_c80840d401.prepareInfoDialog(audioPlayer);
			audioPlayer.trackInfoLoaded = true;

			audioPlayer.showDialog(2);
		}
	
}
