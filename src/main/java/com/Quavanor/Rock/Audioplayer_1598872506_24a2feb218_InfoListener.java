/*
 * Handles the end of a track info lookup for one item: it closes dialog 3, clears and refills the
 * outer object's track fields, prepares dialog 2, ends the lookup and then shows dialog 2.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598872506_24a2feb218_InfoListener implements InfoListener
{
	final Audioplayer_1598872506_24a2feb218 outer;
final AudioItem item;

Audioplayer_1598872506_24a2feb218_InfoListener(Audioplayer_1598872506_24a2feb218 outer,AudioItem item){
	this.outer = outer;
	this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// reset the track info
		outer.removeDialog(3);
		Audioplayer_1598872506_24a2feb218.clearTrackInfo(outer);

		// Title and URL always come from the item, and only album, artist and genre come from
		// info.
		outer.trackTitle = item.title;
		// A null info still leads to dialog 2, with those three fields set to empty strings.
		if (info != null)
		{
			outer.trackAlbum = info.album;
			outer.trackArtist = info.artist;
			outer.trackGenre = info.genre;
		}
		else
		{
			outer.trackAlbum = "";
			outer.trackArtist = "";
			outer.trackGenre = "";
		}
		outer.trackPublicationDate = "";
		outer.trackUrl = item.url;
		Audioplayer_1598872506_24a2feb218.prepareInfoDialog(outer);

		// This flag is set before endInfoLookup and showDialog(2) run.
		outer.trackInfoReady = true;
		
		// update the player state
		Audioplayer_1598872506_24a2feb218.endInfoLookup(outer);
		
		// show it
		outer.showDialog(2);
	}
}
