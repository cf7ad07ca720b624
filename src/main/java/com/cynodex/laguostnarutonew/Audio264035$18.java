/*
 * Fills the activity's track fields using only the track's title and description, leaving artist,
 * album, year and comment blank, then applies them and shows dialog 2. Unlike the info listener,
 * it calls clearTrackState before setting the fields rather than after.
 */
package com.cynodex.laguostnarutonew;

final class Audio264035$18
implements Runnable
{
	final Audio264035 audio;
	final AudioItem track;

	Audio264035$18(Audio264035 audio, AudioItem track)
	{
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Audio264035.resetTrackInfo(this.audio);
		Audio264035.clearTrackState(this.audio);
		this.audio.trackTitle = this.track.title;
		this.audio.trackArtist = "";
		this.audio.trackAlbum = "";
		this.audio.trackYear = "";
		this.audio.trackComment = "";
		this.audio.trackDescription = this.track.description;
		Audio264035.applyTrackInfo(this.audio);
		this.audio.trackInfoReady = true;
		this.audio.showDialog(2);
	}
}
