/*
 * Shows fetched track info for one audio item: it removes dialog 3, fills the Audio264030
 * track-info fields from the item and the info, refreshes the art view and shows dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class Audio264030$17 implements TrackInfoListener {
	final Audio264030 audio;
	final AudioItem item;

	Audio264030$17(Audio264030 paramDetail, AudioItem paramAudioItem) {
		audio = paramDetail;
		item = paramAudioItem;
	}

	@Override
	public final void onTrackInfoLoaded(TrackInfo paramTrackInfo) {
		audio.removeDialog(3);
		audio.createTrackInfoArtImage();
		audio.trackInfoTitle = item.title;
		// Null info sets artist, album and year to empty strings, so values from a previously
		// shown track are not carried over.
		if (paramTrackInfo != null) {
			audio.trackInfoArtist = paramTrackInfo.artist;
			audio.trackInfoAlbum = paramTrackInfo.album;
			audio.trackInfoYear = paramTrackInfo.year;
		} else {
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = item.description;
		audio.updateTrackInfoArtView();
		audio.showingTrackInfo = true;
		audio.setTrackInfoVolumeControlStream();
		audio.showDialog(2);
	}
}
