/*
 * Shows the track-info dialog for an item without fetched details: artist, album, year and
 * shoutcast are blanked, and only the item's title and description are filled in before dialog 2
 * is shown.
 */
package com.cynodex.laguostnarutonew;

final class Audio264030$18 implements Runnable {
	final Audio264030 audio;
	final AudioItem item;

	Audio264030$18(Audio264030 paramDetail, AudioItem paramAudioItem) {
		audio = paramDetail;
		item = paramAudioItem;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		audio.createTrackInfoArtImage();
		audio.setTrackInfoVolumeControlStream();
		audio.trackInfoTitle = item.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoArtView();
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
