/*
 * Listens for the result of a MetadataFetchTask for one audio item: a result is shown through
 * showTrackInfo, and an error with code -1 or -3 keeps its text in lastBadHtml.
 */
package com.cynodex.laguostnarutonew;

final class Audio264030$16 implements MetadataFetchTask.PlaylistListener {
	final Audio264030 audio;
	final AudioItem item;

	Audio264030$16(Audio264030 paramDetail, AudioItem paramAudioItem) {
		audio = paramDetail;
		item = paramAudioItem;
	}

	@Override
	public final void onPlaylistResult(PlaylistResult playlistResult) {
		audio.showTrackInfo(item, playlistResult);
	}

	@Override
	public final void onPlaylistError(String lastError, int httpResponse) {
		switch (httpResponse) {
		case -1:
		case -3:
			audio.lastBadHtml = lastError;
		default:
		}
	}
}
