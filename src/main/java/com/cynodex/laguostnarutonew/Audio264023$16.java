/*
 * Handles the outcome of a metadata fetch for one AudioItem on behalf of Audio264023, passing
 * loaded metadata and the item to showTrackInfo.
 */
package com.cynodex.laguostnarutonew;

/**
 * A shoutcast metadata update listener.
 */
final class Audio264023$16 implements HtmlFetchTask.LoadListener {

  final Audio264023 activity;

  final AudioItem item;

  /**
   * Initializes a new instance of this listener.
   */
  Audio264023$16(Audio264023 audio264023, AudioItem audioItem) {
    this.activity = audio264023;
    this.item = audioItem;
  }

  @Override // com.cynodex.laguostnarutonew.HtmlFetchTask.LoadListener
  public final void onMetadataLoaded(ShoutcastMetadata metadata) {
    this.activity.showTrackInfo(this.item, metadata);
  }

  @Override // com.cynodex.laguostnarutonew.HtmlFetchTask.LoadListener
  public final void onLoadFailed(String html, int error) {
    switch (error) {
    // Only error codes -1 and -3 keep the returned html in lastTrackInfoHtml; every other code is
    // ignored.
    case -3:
    case -1:
      this.activity.lastTrackInfoHtml = html;
      break;
    default:
      break;
    }
  }

}
