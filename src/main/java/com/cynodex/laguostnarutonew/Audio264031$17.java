/*
 * Fills the owner's track-info fields from a looked-up TrackInfo, removes dialog 3 and shows
 * dialog 2.
 */
package com.cynodex.laguostnarutonew;

final class Audio264031$17 implements TrackInfoListener {
    final Audio264031 owner;
    final AudioItem item;

    Audio264031$17(Audio264031 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onTrackInfo(TrackInfo info) {
        owner.removeDialog(3);
        owner.clearTrackInfoPending();
        owner.trackInfoTitle = item.title;
        // A null info sets artist, album and year to empty strings, overwriting whatever an
        // earlier track left there.
        if(info != null) {
            owner.trackInfoArtist = info.artist;
            owner.trackInfoAlbum = info.album;
            owner.trackInfoYear = info.year;
        }
        else {
            owner.trackInfoArtist = "";
            owner.trackInfoAlbum = "";
            owner.trackInfoYear = "";
        }
        owner.trackInfoShoutcast = "";
        owner.trackInfoDescription =
            item.description;
        // Every field is assigned before refreshTrackInfoFields runs and before showingTrackInfo
        // is set and the dialog is shown.
        owner.refreshTrackInfoFields();
        owner.showingTrackInfo = true;
        owner.prepareTrackInfoDialog();
        owner.showDialog(2);
    }
}
