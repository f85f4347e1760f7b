package com.Quavanor.Rock;

final class Audioplayer_1598873194_a6261d6e8a_NoUrlInfo
	implements Runnable
{
	final AudioItem item;
	final Audioplayer_1598873194_a6261d6e8a owner;

	Audioplayer_1598873194_a6261d6e8a_NoUrlInfo( final Audioplayer_1598873194_a6261d6e8a owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run()
	{
		// This sets the same fields as the null-TrackInfo path, except that endInfoLookup runs
		// before the fields are filled rather than after.
		owner.removeDialog(3);
		Audioplayer_1598873194_a6261d6e8a.clearTrackInfo(owner);
		Audioplayer_1598873194_a6261d6e8a.endInfoLookup(owner);
		owner.infoTitle = item.title;
		owner.infoArtist = "";
		owner.infoAlbum = "";
		owner.infoGenre = "";
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1598873194_a6261d6e8a.prepareInfoDialog(owner);
		owner.trackInfoRequested = true;
		owner.showDialog(2);
	}
}
