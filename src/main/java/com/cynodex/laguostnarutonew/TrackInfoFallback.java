/*
 * A Runnable that closes dialog 3, calls access$5100 and access$5300 on the Audio264032 instance,
 * and shows dialog 2 with only the selected item's title and description.
 */
package com.cynodex.laguostnarutonew;

final class TrackInfoFallback implements Runnable {
    final Audio264032 this$0;
    final AudioItem selectedItem;

    TrackInfoFallback(Audio264032 audio264032, AudioItem audioitem) {
        this.this$0 = audio264032;
        this.selectedItem = audioitem;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Audio264032.access$5100(this.this$0);
        Audio264032.access$5300(this.this$0);
        this.this$0.trackInfoTitle = this.selectedItem.title;
        // The other fields are blanked so values from an earlier track do not appear in the
        // dialog.
        this.this$0.trackInfoArtist = "";
        this.this$0.trackInfoAlbum = "";
        this.this$0.trackInfoYear = "";
        this.this$0.trackInfoShoutcast = "";
        this.this$0.trackInfoDescription = this.selectedItem.description;
        Audio264032.access$4900(this.this$0);
        this.this$0.showingTrackInfo = true;
        this.this$0.showDialog(2);
    }
}
