/*
 * Handles Shoutcast metadata loads for one audio item: a successful result shows the track info,
 * and error codes -3 and -1 record the failing URL in lastBadHtml.
 */
package com.cynodex.laguostnarutonew;

final class Audio264036$16 implements ShoutcastHelper.LoadListener {
	final Audio264036 audio;
	final AudioItem audioItem;

	Audio264036$16(Audio264036 audio, AudioItem item) {
		this.audio = audio;
		audioItem = item;
	}

	@Override
	public final void onLoaded(ShoutcastMetadata metadata) {
		audio.showTrackInfo(audioItem, metadata);
	}

	@Override
	public final void onError(String url, int response) {
		switch(response) {
			case -3:
			case -1:
				audio.lastBadHtml = url;
				return;
			case -2:
			// Code -2 and any other code are ignored.
			default:
		}
	}
}
