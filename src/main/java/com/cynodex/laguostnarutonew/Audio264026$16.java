/*
 * Listener for a playlist fetch of one album or artist item: a result is passed with that item to
 * Audio264026.showTrackInfo, error types -3 and -1 keep the message in lastErrorHtml, and other
 * error types are ignored.
 */
package com.cynodex.laguostnarutonew;

final class Audio264026$16 implements PlaylistFetcher.PlaylistListener {
	final Audio264026 this$0;
	final AudioItem val$albumArtistItem;

	Audio264026$16(Audio264026 f, AudioItem item) {
		this$0 = f;
		val$albumArtistItem = item;
	}

	@Override
	public final void onResult(PlaylistResult playlistResult) {
		AudioItem item = val$albumArtistItem;
		Audio264026.showTrackInfo(this$0, item, playlistResult);
	}

	@Override
	public final void onErrorMessage(String result, int type) {
		switch (type) {
			case -3:
			case -1: {
				this$0.lastErrorHtml = result;
				break;
			}
		}
	}
}
