/*
 * Opens dialog 2 for an item without track data, after closing dialog 3, clearing track info and
 * ending the lookup. Only the URL and format are filled; title, artist, album and genre are left
 * empty.
 */
package com.Quavanor.Rock;

final class Audioplayer_1598872863_10e58feff6_NoUrlInfo
		implements Runnable {

	private final Audioplayer_1598872863_10e58feff6 owner;
	private final AudioItem item;

	Audioplayer_1598872863_10e58feff6_NoUrlInfo(
			final Audioplayer_1598872863_10e58feff6 owner,
			final AudioItem item) {
		super();
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		this.owner.removeDialog(3);
		Audioplayer_1598872863_10e58feff6.clearTrackInfo(this.owner);
		// Unlike the InfoListener path, the lookup ends here before the fields are filled.
		Audioplayer_1598872863_10e58feff6.endInfoLookup(this.owner);
		this.owner.editUrl = this.item.url;
		this.owner.editTitle =
		this.owner.editArtist =
		this.owner.editAlbum =
		this.owner.editGenre = "";
		this.owner.editFormat = this.item.format;
		Audioplayer_1598872863_10e58feff6.prepareInfoDialog(this.owner);
		this.owner.editPending = true;
		this.owner.showDialog(2);
	}

}
