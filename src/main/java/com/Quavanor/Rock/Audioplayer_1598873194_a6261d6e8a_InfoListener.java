package com.Quavanor.Rock;

final class Audioplayer_1598873194_a6261d6e8a_InfoListener implements InfoListener
{
	final AudioItem item;
	final Audioplayer_1598873194_a6261d6e8a owner;

	Audioplayer_1598873194_a6261d6e8a_InfoListener( final Audioplayer_1598873194_a6261d6e8a owner, final AudioItem item)
	{
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		owner.removeDialog(3);
		Audioplayer_1598873194_a6261d6e8a.clearTrackInfo(owner);
		// trackInfo may be null if it could not be created or accessed.
		owner.infoTitle = item.title;
		// Without track info, artist, album and genre become empty strings, so values from an
		// earlier track never remain.
		if (trackInfo != null)
		{
			owner.infoArtist = trackInfo.artist;
			owner.infoAlbum = trackInfo.album;
			owner.infoGenre = trackInfo.genre;
		}
		else
		{
			owner.infoArtist = "";
			owner.infoAlbum = "";
			owner.infoGenre = "";
		}
		owner.infoComment = "";
		owner.infoDescription = item.description;
		Audioplayer_1598873194_a6261d6e8a.prepareInfoDialog(owner);
		// The flag is set before endInfoLookup and showDialog(2) run. Title and description always
		// come from the item itself.
		owner.trackInfoRequested = true;
		Audioplayer_1598873194_a6261d6e8a.endInfoLookup(owner);
		owner.showDialog(2);
	}
}
