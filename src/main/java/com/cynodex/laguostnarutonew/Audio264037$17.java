/*
 * Fills the outer object's track-info fields for one item from a lookup result, then removes
 * dialog 3 and shows dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class Audio264037$17 implements TrackInfoListener {
	final com.cynodex.laguostnarutonew.Audio264037 outer;
	final AudioItem item;

	Audio264037$17(com.cynodex.laguostnarutonew.Audio264037 p1, AudioItem p2) {
		outer = p1;
		item = p2;
	}

	@Override
	public final void onTrackInfo(TrackInfo trackInfo) {
		outer.removeDialog(3);

		Audio264037.access$5100(this.outer);

		outer.trackInfoTitle = item.title;
		// A null result still shows the dialog, with artist, album and year set to empty strings
		// so values from an earlier item are not shown.
		if (trackInfo != null) {
			outer.trackInfoArtist = trackInfo.artist;
			outer.trackInfoAlbum = trackInfo.album;
			outer.trackInfoYear = trackInfo.year;
		} else {
			outer.trackInfoArtist = "";
			outer.trackInfoAlbum = "";
			outer.trackInfoYear = "";
		}

		// Always cleared here; title and description come from the item itself.
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio264037.access$4900(this.outer);
		outer.showingTrackInfo = true;
		Audio264037.access$5300(this.outer);
		outer.showDialog(2);
	}
}
