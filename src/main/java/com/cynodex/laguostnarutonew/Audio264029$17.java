/*
 * When track info arrives for an item, removes dialog 3, fills the outer Audio264029's track info
 * fields and shows dialog 2. The title and description come from the item, and the artist, album
 * and year come from the received info.
 */
package com.cynodex.laguostnarutonew;

final class Audio264029$17 implements TrackInfoListener {
    final Audio264029 outer;

    final AudioItem item;

    Audio264029$17(Audio264029 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackInfoReceived(TrackInfo trackInfo) {
        outer.removeDialog(3);
        Audio264029.access$5100(outer);

        //  Fill in the track info dialog fields.
        outer.trackInfoTitle = item.title;
        // A null trackInfo sets artist, album and year to empty strings, so no values from an
        // earlier track remain.
        if (trackInfo != null) {
            outer.trackInfoArtist = trackInfo.artist;
            outer.trackInfoAlbum = trackInfo.album;
            outer.trackInfoYear = trackInfo.year;
        } else {
            outer.trackInfoArtist = "";
            outer.trackInfoAlbum = "";
            outer.trackInfoYear = "";
        }
        outer.trackInfoShoutcast = "";

        outer.trackInfoDescription = item.description;

        Audio264029.access$4900(outer);

        //  Set the flag and show the dialog.
        outer.showingTrackInfo = true;
        Audio264029.access$5300(outer);
        outer.showDialog(2);
    }
}
