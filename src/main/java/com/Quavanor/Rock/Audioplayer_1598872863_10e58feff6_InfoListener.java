/*
 * Takes a track-info result for one AudioItem and closes dialog 3. It fills the owner's edit
 * fields from the track, or with empty strings when the track is null. It then prepares dialog 2
 * and shows it.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598872863_10e58feff6_InfoListener
		implements InfoListener {

	private final Audioplayer_1598872863_10e58feff6 owner;
	private final AudioItem item;

	Audioplayer_1598872863_10e58feff6_InfoListener(
			final Audioplayer_1598872863_10e58feff6 owner,
			final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(final TrackInfo track) {
		this.owner.removeDialog(3);
		Audioplayer_1598872863_10e58feff6.clearTrackInfo(this.owner);
		// The edit fields are filled before prepareInfoDialog and showDialog, so the dialog starts
		// from this item's values.
		this.owner.editUrl = this.item.url;
		if (track != null) {
			this.owner.editTitle = track.title;
			this.owner.editArtist = track.artist;
			this.owner.editAlbum = track.album;
		} else {
			this.owner.editTitle =
					this.owner.editArtist =
					this.owner.editAlbum = "";
		}
		// Genre is always reset to empty; only title, artist and album come from the track.
		this.owner.editGenre = "";
		this.owner.editFormat = this.item.format;
		Audioplayer_1598872863_10e58feff6.prepareInfoDialog(this.owner);
		this.owner.editPending = true;
		Audioplayer_1598872863_10e58feff6.endInfoLookup(this.owner);
		this.owner.showDialog(2);
	}

	
}
