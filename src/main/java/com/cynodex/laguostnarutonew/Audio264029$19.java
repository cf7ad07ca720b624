package com.cynodex.laguostnarutonew;

import android.widget.Toast;

/**
 * Closes the progress dialog and reports that the track info could not be fetched.
 */
final class Audio264029$19 implements Runnable {
    final Audio264029 outer;

    Audio264029$19(Audio264029 audio) {
        outer = audio;
    }

    @Override
    public final void run() {
        // removeDialog also drops the dialog's saved state, so the next showDialog(3) builds it
        // afresh.
        outer.removeDialog(3);
        // A duration of 1 is Toast.LENGTH_LONG.
        Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
