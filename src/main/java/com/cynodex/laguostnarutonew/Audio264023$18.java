package com.cynodex.laguostnarutonew;

/**
 * Shows the track information dialog with only the item's own details.
 */
final class Audio264023$18 implements Runnable {

  final Audio264023 activity;

  final AudioItem item;

  /**
   * Initializes a new instance of this task.
   */
  Audio264023$18(Audio264023 audio264023, AudioItem audioItem) {
    this.activity = audio264023;
    this.item = audioItem;
  }

  @Override
  public final void run() {
    // Dialog 3 is removed first, so it never stays behind dialog 2.
    this.activity.removeDialog(3);
    this.activity.clearTrackInfo();

    this.activity.trackInfoTitle = this.item.title;
    this.activity.trackInfoArtist = "";
    this.activity.trackInfoAlbum = "";
    this.activity.trackInfoYear = "";
    this.activity.trackInfoShoutcast = "";
    this.activity.trackInfoDescription = this.item.description;

    this.activity.bindTrackInfo();

    this.activity.showingTrackInfo = true;

    // The panel is refreshed once the fields are set, as the $17 receiver does.
    this.activity.refreshTrackInfoPanel();
    this.activity.showDialog(2);
  }

}
