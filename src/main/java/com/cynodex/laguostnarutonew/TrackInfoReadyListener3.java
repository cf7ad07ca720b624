/*
 * Handles a TrackInfo in a, filling the Audio264032 track-info fields from it and from the
 * selected item, then shows dialog 2. It follows the same steps as TrackInfoFallback but takes
 * artist, album and year from the info when it is present.
 */
package com.cynodex.laguostnarutonew;

final class TrackInfoReadyListener3 implements TrackInfoListener {
    final Audio264032 this$0;
    final AudioItem selectedItem;

    TrackInfoReadyListener3(Audio264032 audio264032, AudioItem audioitem) {
        this.this$0 = audio264032;
        this.selectedItem = audioitem;
    }

    @Override
    public final void a(TrackInfo trackInfo) {
        this.this$0.removeDialog(3);
        Audio264032.access$5100(this.this$0);
        this.this$0.trackInfoTitle = this.selectedItem.title;
        // A null info blanks the three fields, so values from an earlier track are not shown.
        if (trackInfo != null) {
            this.this$0.trackInfoArtist = trackInfo.artist;
            this.this$0.trackInfoAlbum = trackInfo.album;
            this.this$0.trackInfoYear = trackInfo.year;
        } else {
            this.this$0.trackInfoArtist = "";
            this.this$0.trackInfoAlbum = "";
            this.this$0.trackInfoYear = "";
        }
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.selectedItem.description;
        Audio264032.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        // Unlike TrackInfoFallback, access$5300 is called after the fields are set rather than
        // before.
        Audio264032.access$5300(this.this$0);
        this.this$0.showDialog(2);
    }
}
