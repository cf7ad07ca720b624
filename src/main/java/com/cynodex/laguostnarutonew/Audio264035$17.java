/*
 * When track info arrives, it removes dialog 3, resets the activity's track fields and refills
 * them. Artist, album and year come from the info, or are blank when the info is null; the title
 * and description come from the track. It then applies the fields, sets trackInfoReady, clears the
 * track state and shows dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class Audio264035$17
implements TrackInfoListener
{
	final Audio264035 audio;
	final AudioItem track;

	Audio264035$17(Audio264035 audio, AudioItem track)
	{
		this.audio = audio;
		this.track = track;
	}

	@Override
	public final void onTrackInfo(TrackInfo info) {
		this.audio.removeDialog(3);
		Audio264035.resetTrackInfo(this.audio);
		this.audio.trackTitle = this.track.title;
		if (info != null)
		{
			this.audio.trackArtist = info.artist;
			this.audio.trackAlbum = info.album;
			this.audio.trackYear = info.year;
		}
		else {
			this.audio.trackArtist = "";
			this.audio.trackAlbum = "";
			this.audio.trackYear = "";
		}
		this.audio.trackComment = "";
		this.audio.trackDescription = this.track.description;
		Audio264035.applyTrackInfo(this.audio);
		this.audio.trackInfoReady = true;
		Audio264035.clearTrackState(this.audio);
		this.audio.showDialog(2);
	}
}
