package com.Quavanor.Rock;

final class Audioplayer_1598873194_a6261d6e8a$18
	implements Runnable
{
	final AudioItem val$item;
	final Audioplayer_1598873194_a6261d6e8a this$0;

	Audioplayer_1598873194_a6261d6e8a$18( final Audioplayer_1598873194_a6261d6e8a this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void run()
	{
		// This sets the same fields as the null-TrackInfo path, except that endInfoLookup runs
		// before the fields are filled rather than after.
		this$0.removeDialog(3);
		Audioplayer_1598873194_a6261d6e8a.clearTrackInfo(this$0);
		Audioplayer_1598873194_a6261d6e8a.endInfoLookup(this$0);
		this$0.infoTitle = val$item.title;
		this$0.infoArtist = "";
		this$0.infoAlbum = "";
		this$0.infoGenre = "";
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1598873194_a6261d6e8a.prepareInfoDialog(this$0);
		this$0.trackInfoRequested = true;
		this$0.showDialog(2);
	}
}
