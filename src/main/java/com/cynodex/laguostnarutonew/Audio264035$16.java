/*
 * Passes the metadata result for one track to Audio264035.showTrackInfo; for error codes -3 and -1
 * it stores the returned HTML in the activity's errorHtml, and any other code is ignored.
 */
package com.cynodex.laguostnarutonew;

final class Audio264035$16
implements MetadataFetchTask.PlaylistListener
{
	final Audio264035 audio;
	final AudioItem track;

	Audio264035$16(Audio264035 audio, AudioItem track)
	{
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onResult(PlaylistResult result) {
		Audio264035.showTrackInfo(this.audio, this.track, result);
	}

	@Override
	public final void onError(String html, int result) {
		switch (result) {
		case -3:
		case -1:
			this.audio.errorHtml = html;
		default:
		}
	}
}
