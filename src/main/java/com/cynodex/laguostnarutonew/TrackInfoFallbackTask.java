/*
 * Runnable that shows dialog 2 with track info taken only from the AudioItem, after removing
 * dialog 3 and clearing the owner's pending track-info request.
 */
package com.cynodex.laguostnarutonew;

final class TrackInfoFallbackTask implements Runnable {

	final Audio264027 owner;
	final AudioItem item;

	TrackInfoFallbackTask(Audio264027 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void run() {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();
		owner.prepareTrackInfoDialog();

		owner.trackInfoTitle = item.title;
		// Only the item's title and description are known here, so the other fields are set empty.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
