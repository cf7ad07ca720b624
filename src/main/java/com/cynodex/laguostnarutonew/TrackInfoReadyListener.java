/*
 * Listener that, when track info arrives, removes dialog 3, clears the owner's request, copies the
 * item's title and description and the fetched artist, album and year into the owner, then shows
 * dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class TrackInfoReadyListener implements TrackInfoListener {

	final Audio264027 owner;
	final AudioItem item;

	TrackInfoReadyListener(Audio264027 owner, AudioItem item) {
		this.owner = owner;
		this.item = item;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo tinfo) {
		owner.removeDialog(3);
		owner.clearTrackInfoRequest();

		owner.trackInfoTitle = item.title;
		// A null TrackInfo still opens the dialog, with those three fields left empty.
		if (tinfo != null) {
			owner.trackInfoArtist = tinfo.artist;
			owner.trackInfoAlbum = tinfo.album;
			owner.trackInfoYear = tinfo.year;
		} else {
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";

		owner.trackInfoDescription = item.description;

		owner.updateTrackInfo();
		
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
