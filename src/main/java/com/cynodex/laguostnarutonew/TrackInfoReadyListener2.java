/*
 * Fills the activity's track info once the web lookup returns: the title and description come from
 * the playlist item, and the artist, album and year come from the result, or are empty strings
 * when it is null. It then closes dialog 3 and shows dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class TrackInfoReadyListener2 implements TrackInfoListener {
	final Audio264028 activity;
	final AudioItem item;

	TrackInfoReadyListener2(Audio264028 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo webTrackInfo) {
		activity.removeDialog(3);
		activity.resetTrackInfo();
		activity.trackInfoTitle = item.title;
		if ( webTrackInfo != null ) {
			activity.trackInfoArtist = webTrackInfo.artist;
			activity.trackInfoAlbum = webTrackInfo.album;
			activity.trackInfoYear = webTrackInfo.year;
		} else {
			activity.trackInfoArtist = "";
			activity.trackInfoAlbum = "";
			activity.trackInfoYear = "";
		}
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.prepareTrackInfoDialog();
		activity.showDialog(2);
	}
}
