package com.cynodex.laguostnarutonew;

/**
 * Shows only what the playlist item holds, with artist, album, year and Shoutcast fields left
 * blank.
 */
final class TrackInfoFallbackRunnable implements Runnable {
	final Audio264028 activity;
	final AudioItem item;

	TrackInfoFallbackRunnable(Audio264028 activity, AudioItem item) {
		this.activity = activity;
		this.item = item;
	}

	@Override
	public final void run() {
		activity.removeDialog(3);
		activity.resetTrackInfo();  // Called before preparing the dialog.
		activity.prepareTrackInfoDialog();
		// Display the information that was provided in the playlist in any case.
		activity.trackInfoTitle = item.title;
		activity.trackInfoArtist = "";
		activity.trackInfoAlbum = "";
		activity.trackInfoYear = "";
		activity.trackInfoShoutcast = "";
		activity.trackInfoDescription = item.description;
		activity.refreshTrackInfoViews();
		activity.showingTrackInfo = true;
		activity.showDialog(2);
	}
}
