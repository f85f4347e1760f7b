package com.Quavanor.Rock;

final class Audioplayer_1598872506_24a2feb218_NoUrlInfo implements Runnable
{
	final Audioplayer_1598872506_24a2feb218 outer;
final AudioItem item;

Audioplayer_1598872506_24a2feb218_NoUrlInfo(Audioplayer_1598872506_24a2feb218 outer,AudioItem item){
	this.outer = outer;
	this.item = item;
	}
	
	@Override
	public final void run()
	{
		// reset the track info
		outer.removeDialog(3);
		Audioplayer_1598872506_24a2feb218.clearTrackInfo(outer);
		// Here endInfoLookup runs before the fields are refilled and trackInfoReady is set, unlike
		// the info listener.
		Audioplayer_1598872506_24a2feb218.endInfoLookup(outer);
		
		// Only the title and url come from the item; every other field is emptied.
		outer.trackTitle = item.title;
		outer.trackAlbum = "";
		outer.trackArtist = "";
		outer.trackGenre = "";
		outer.trackPublicationDate = "";
		outer.trackUrl = item.url;
		Audioplayer_1598872506_24a2feb218.prepareInfoDialog(outer);

		outer.trackInfoReady = true;
		
		// show it
		outer.showDialog(2);
	}
}
