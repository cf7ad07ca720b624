package com.cynodex.laguostnarutonew;

import android.os.AsyncTask;

/**
 * A track-info lookup, run off the main thread. The screens keep the running one so that
 * cancelling the progress dialog, or leaving the screen, cancels it: AssetInfoTask and
 * AsyncTrackInfoLoader read a file's tags, MetadataFetchTask a live stream's Shoutcast status.
 * The result reaches the listener on the main thread, and never once the task is cancelled.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {

    /**
     * Told a file's tags; null when the file could not be read.
     */
    interface Listener {
        void onTrackInfoLoaded(TrackInfo trackInfo);
    }
}
