/*
 * Shows the track-info dialog for a shoutcast item with no lookup: it closes dialog 3, expands the
 * playlist, takes the title and description from the item, empties the other fields, refreshes the
 * list and opens dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class Audio264026$18 implements Runnable {
	final Audio264026 this$0;
	final AudioItem val$shoutcastItem;

	Audio264026$18(Audio264026 f, AudioItem item) {
		this$0 = f;
		val$shoutcastItem = item;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Audio264026.hideRefreshMenu(this$0);
		Audio264026.expandPlaylist(this$0);
		this$0.trackInfoTitle = val$shoutcastItem.title;
		this$0.trackInfoArtist = "";
		this$0.trackInfoAlbum = "";
		this$0.trackInfoYear = "";
		this$0.trackInfoShoutcast = "";
		this$0.trackInfoDescription = val$shoutcastItem.description;
		Audio264026.refreshList(this$0);
		this$0.showingTrackInfo = true;
		this$0.showDialog(2);
	}
}
