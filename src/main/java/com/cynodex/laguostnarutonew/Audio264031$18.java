/*
 * Runs the same display as Audio264031$17 for an item with no looked-up info: artist, album, year
 * and shoutcast are blanked, and only the title and description come from the item.
 */
package com.cynodex.laguostnarutonew;

final class Audio264031$18 implements Runnable {
    final Audio264031 owner;
    final AudioItem item;

    Audio264031$18(Audio264031 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        owner.clearTrackInfoPending();
        // Unlike Audio264031$17, prepareTrackInfoDialog runs here before the fields are assigned.
        owner.prepareTrackInfoDialog();
        owner.trackInfoTitle = item.title;
        owner.trackInfoArtist = "";
        owner.trackInfoAlbum = "";
        owner.trackInfoYear = "";
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =
            item.description;
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.showDialog(2);
    }
}
