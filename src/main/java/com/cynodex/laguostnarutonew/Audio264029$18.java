package com.cynodex.laguostnarutonew;

/**
 * Shows the track info dialog with the item's own title and description only.
 */
final class Audio264029$18 implements Runnable {
    final Audio264029 outer;

    final AudioItem item;

    Audio264029$18(Audio264029 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void run() {
        outer.removeDialog(3);
        Audio264029.access$5100(outer);
        Audio264029.access$5300(outer);

        //  Fill in the track info dialog fields.
        outer.trackInfoTitle = item.title;
        // Everything except title and description is cleared, so values left from an earlier track
        // do not show in the dialog.
        outer.trackInfoArtist = "";
        outer.trackInfoAlbum = "";
        outer.trackInfoYear = "";
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Audio264029.access$4900(outer);

        //  Set the flag and show the dialog.
        outer.showingTrackInfo = true;
        outer.showDialog(2);
    }
}
