package com.Quavanor.Rock;

final class Audioplayer_1598873194_a6261d6e8a$17 implements InfoListener
{
	final AudioItem val$item;
	final Audioplayer_1598873194_a6261d6e8a this$0;

	Audioplayer_1598873194_a6261d6e8a$17( final Audioplayer_1598873194_a6261d6e8a this$0, final AudioItem val$item)
	{
		this.this$0 = this$0;
		this.val$item = val$item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo)
	{
		this$0.removeDialog(3);
		Audioplayer_1598873194_a6261d6e8a.clearTrackInfo(this$0);
		// trackInfo may be null if it could not be created or accessed.
		this$0.infoTitle = val$item.title;
		// Without track info, artist, album and genre become empty strings, so values from an
		// earlier track never remain.
		if (trackInfo != null)
		{
			this$0.infoArtist = trackInfo.artist;
			this$0.infoAlbum = trackInfo.album;
			this$0.infoGenre = trackInfo.genre;
		}
		else
		{
			this$0.infoArtist = "";
			this$0.infoAlbum = "";
			this$0.infoGenre = "";
		}
		this$0.infoComment = "";
		this$0.infoDescription = val$item.description;
		Audioplayer_1598873194_a6261d6e8a.prepareInfoDialog(this$0);
		// The flag is set before endInfoLookup and showDialog(2) run. Title and description always
		// come from the item itself.
		this$0.trackInfoRequested = true;
		Audioplayer_1598873194_a6261d6e8a.endInfoLookup(this$0);
		this$0.showDialog(2);
	}
}
