/*
 * Callback for a track-info lookup that closes dialog 3, fills the activity's track fields,
 * refreshes the list, expands the playlist and opens dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class Audio264026$17 implements TrackInfoListener {
	final Audio264026 this$0;
	final AudioItem val$trackInfoItem;

	Audio264026$17(Audio264026 f, AudioItem item) {
		this$0 = f;
		val$trackInfoItem = item;
	}

	@Override
	public final void onTrackInfo(TrackInfo result) {
		this$0.removeDialog(3);
		Audio264026.hideRefreshMenu(this$0);
		this$0.trackInfoTitle = val$trackInfoItem.title;
		// A null result still opens the dialog, with empty artist, album and year, while the title
		// and description always come from the item.
		if (result != null) {
			this$0.trackInfoArtist = result.artist;
			this$0.trackInfoAlbum = result.album;
			this$0.trackInfoYear = result.year;
		} else {
			this$0.trackInfoArtist = "";
			this$0.trackInfoAlbum = "";
			this$0.trackInfoYear = "";
		}
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$trackInfoItem.description;
		Audio264026.refreshList(this$0);
		this$0.showingTrackInfo = true;
		Audio264026.expandPlaylist(this$0);
		this$0.showDialog(2);
	}
}
