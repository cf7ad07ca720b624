/*
 * Fills the Audio264036 track-info fields from a TrackInfo result, removes dialog 3, then shows
 * dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class Audio264036$17 implements TrackInfoListener {
	final Audio264036 audio;
	final AudioItem audioItem;

	Audio264036$17(Audio264036 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		audio.removeDialog(3);

		Audio264036.clearTrackInfo(audio);
		audio.trackInfoTitle = audioItem.title;
		if (trackInfo != null) {
			audio.trackInfoArtist = trackInfo.artist;
			audio.trackInfoAlbum = trackInfo.album;
			audio.trackInfoYear = trackInfo.year;
		} else {
			// A null result leaves artist, album and year blank, while the title still comes from
			// the item.
			audio.trackInfoArtist = "";
			audio.trackInfoAlbum = "";
			audio.trackInfoYear = "";
		}

		// The Shoutcast field is always cleared here, and the description comes from the item, not
		// from trackInfo.
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio264036.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		Audio264036.updateTrackInfoView(audio);
		audio.showDialog(2);
	}
}
