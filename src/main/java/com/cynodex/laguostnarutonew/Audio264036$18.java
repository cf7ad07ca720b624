package com.cynodex.laguostnarutonew;

final class Audio264036$18 implements Runnable {
	final Audio264036 audio;
	final AudioItem audioItem;

	Audio264036$18(Audio264036 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Audio264036.clearTrackInfo(audio);
		// There is no track info, so artist, album and year stay blank.
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio264036.prepareTrackInfo(audio);
		// The view is updated once the fields and showingTrackInfo are set, as in $17.
		audio.showingTrackInfo = true;
		Audio264036.updateTrackInfoView(audio);
		audio.showDialog(2);
	}
}
