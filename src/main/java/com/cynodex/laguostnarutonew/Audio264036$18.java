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
		// The view is updated right after clearing, before the fields are refilled from the item.
		// There is no track info, so artist, album and year stay blank.
		Audio264036.updateTrackInfoView(audio);
		audio.trackInfoTitle = audioItem.title;
		audio.trackInfoArtist = "";
		audio.trackInfoAlbum = "";
		audio.trackInfoYear = "";
		audio.trackInfoShoutcast = "";
		audio.trackInfoDescription = audioItem.description;
		Audio264036.prepareTrackInfo(audio);
		audio.showingTrackInfo = true;
		audio.showDialog(2);
	}
}
