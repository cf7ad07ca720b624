/*
 * Callback for a playlist fetch about one audio item: a loaded result is passed with the item to
 * showTrackInfoDialog, while an error only records the returned html.
 */
package com.cynodex.laguostnarutonew;

final class Audio264031$16 implements PlaylistFetcher.PlaylistListener {
    final Audio264031 owner;
    final AudioItem item;

    Audio264031$16(Audio264031 owner, AudioItem item) {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void onLoaded(PlaylistResult result) {
        owner.showTrackInfoDialog(item, result);
    }

    @Override
    public final void onError(String html, int statusCode) {
        // Only codes -3 and -1 store the html; any other code is ignored.
        switch(statusCode) {
            case -3:
            case -1:
                owner.lastBadHtml = html;
                break;
        }
    }
}
