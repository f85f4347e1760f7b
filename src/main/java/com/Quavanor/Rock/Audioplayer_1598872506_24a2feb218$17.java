package com.Quavanor.Rock;

final class Audioplayer_1598872506_24a2feb218$17 implements InfoListener
{
	final Audioplayer_1598872506_24a2feb218 outer$0;
final AudioItem item;

Audioplayer_1598872506_24a2feb218$17(Audioplayer_1598872506_24a2feb218 outer,AudioItem item){
	this.outer$0 = outer;
	this.item = item;
	}
	
	@Override
	public final void onTrackInfo(TrackInfo info)
	{
		// reset the track info
		outer$0.removeDialog(3);
		// Dialog 3 is removed before the fields are refilled and dialog 2 is shown.
		Audioplayer_1598872506_24a2feb218.clearTrackInfo(outer$0);

		outer$0.trackTitle = item.title;
		if (info != null)
		{
			outer$0.trackAlbum = info.album;
			outer$0.trackArtist = info.artist;
			outer$0.trackGenre = info.genre;
		}
		else
		{
			outer$0.trackAlbum = "";
			outer$0.trackArtist = "";
			outer$0.trackGenre = "";
		}
		// The publication date is always cleared, whatever info holds.
		outer$0.trackPublicationDate = "";
		outer$0.trackUrl = item.url;
		Audioplayer_1598872506_24a2feb218.prepareInfoDialog(outer$0);

		// This flag is set before endInfoLookup and showDialog(2) run.
		outer$0.trackInfoReady = true;
		
		// update the player state
		Audioplayer_1598872506_24a2feb218.endInfoLookup(outer$0);
		
		// show it
		outer$0.showDialog(2);
	}
}
