/*
 * Passes the results of an HtmlFetchTask for one AudioItem back to the outer Audio264029: a track
 * result goes to its handler along with the item, and some status messages are kept as text.
 */
package com.cynodex.laguostnarutonew;

final class Audio264029$16 implements HtmlFetchTask.LoadListener {
    final Audio264029 outer;

    final AudioItem item;

    Audio264029$16(Audio264029 audio, AudioItem audioItem) {
        outer = audio;
        item = audioItem;
    }

    @Override
    public final void onTrackResult(ShoutcastMetadata metadata) {
        Audio264029.access$3100(outer, item, metadata);
    }

    @Override
    public final void onStatusChanged(String message, int statusCode) {
        // Only codes -3 and -1 store the message in trackInfoHtml; all other codes are ignored.
        switch (statusCode) {
            case -3:
            case -1:
                outer.trackInfoHtml = message;
                break;
            default:
                break;
        }
    }
}
