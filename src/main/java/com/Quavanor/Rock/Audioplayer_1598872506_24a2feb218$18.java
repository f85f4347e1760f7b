package com.Quavanor.Rock;

final class Audioplayer_1598872506_24a2feb218$18 implements Runnable
{
	final Audioplayer_1598872506_24a2feb218 outer$0;
final AudioItem item;

Audioplayer_1598872506_24a2feb218$18(Audioplayer_1598872506_24a2feb218 outer,AudioItem item){
	this.outer$0 = outer;
	this.item = item;
	}
	
	@Override
	public final void run()
	{
		// reset the track info
		outer$0.removeDialog(3);
		Audioplayer_1598872506_24a2feb218.clearTrackInfo(outer$0);
		// Here endInfoLookup runs before the fields are refilled and trackInfoReady is set, unlike
		// the info listener.
		Audioplayer_1598872506_24a2feb218.endInfoLookup(outer$0);
		
		// Only the title and url come from the item; every other field is emptied.
		outer$0.trackTitle = item.title;
		outer$0.trackAlbum = "";
		outer$0.trackArtist = "";
		outer$0.trackGenre = "";
		outer$0.trackPublicationDate = "";
		outer$0.trackUrl = item.url;
		Audioplayer_1598872506_24a2feb218.prepareInfoDialog(outer$0);

		outer$0.trackInfoReady = true;
		
		// show it
		outer$0.showDialog(2);
	}
}
