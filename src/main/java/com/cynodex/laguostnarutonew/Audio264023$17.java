/*
 * Fills Audio264023's track-info fields from one AudioItem plus an optional TrackInfo, then shows
 * dialog 2 after closing dialog 3. The fields are set only after clearTrackInfo, and bindTrackInfo
 * runs only once they are all assigned.
 */
package com.cynodex.laguostnarutonew;

/**
 * A track information receiver.
 */
final class Audio264023$17 implements TrackInfoListener {

  final Audio264023 activity;

  final AudioItem item;

  /**
   * Initializes a new instance of this receiver.
   */
  Audio264023$17(Audio264023 audio264023, AudioItem audioItem) {
    this.activity = audio264023;
    this.item = audioItem;
  }

  @Override // com.cynodex.laguostnarutonew.TrackInfoListener
  public final void onTrackInfo(TrackInfo trackInfo) {
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();

    this.activity.trackInfoTitle = this.item.title;

    // A null trackInfo still yields the item's title and description, with artist, album and year
    // set to empty strings.
    if (trackInfo != null) {
      this.activity.trackInfoArtist = trackInfo.artist;
      this.activity.trackInfoAlbum = trackInfo.album;
      this.activity.trackInfoYear = trackInfo.year;
    } else {
      this.activity.trackInfoArtist = "";
      this.activity.trackInfoAlbum = "";
      this.activity.trackInfoYear = "";
    }

    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    this.activity.bindTrackInfo();

    this.activity.showingTrackInfo = true;

    // showingTrackInfo is set before the panel refresh and the dialog.
    this.activity.refreshTrackInfoPanel();
    this.activity.showDialog(2);
  }

}
