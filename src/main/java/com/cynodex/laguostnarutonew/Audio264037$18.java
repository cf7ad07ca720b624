/*
 * Same display path as the TrackInfo callback but without lookup data: only title and description
 * come from the item, and the rest are emptied.
 */
package com.cynodex.laguostnarutonew;

final class Audio264037$18 implements Runnable {
	final com.cynodex.laguostnarutonew.Audio264037 outer;
	final AudioItem item;

	Audio264037$18(com.cynodex.laguostnarutonew.Audio264037 p1, AudioItem p2) {
		outer = p1;
		item = p2;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);

		Audio264037.access$5100(this.outer);
		// Unlike the TrackInfo callback, this call runs before the fields are filled rather than
		// after.
		Audio264037.access$5300(this.outer);

		outer.trackInfoTitle = item.title;
		outer.trackInfoArtist = "";
		outer.trackInfoAlbum = "";
		outer.trackInfoYear = "";
		outer.trackInfoShoutcast = "";
		outer.trackInfoDescription = item.description;
		Audio264037.access$4900(this.outer);
		outer.showingTrackInfo = true;
		outer.showDialog(2);
	}
}
