/*
 * Closes dialog 3 on the Audio264032 instance and shows a long toast saying track info could not
 * be fetched.
 */
package com.cynodex.laguostnarutonew;

import android.widget.Toast;

final class TrackInfoUnavailable implements Runnable {
    final Audio264032 this$0;

    TrackInfoUnavailable(Audio264032 audio264032) {
        this.this$0 = audio264032;
    }

    @Override
    public final void run() {
        this.this$0.removeDialog(3);
        Toast.makeText(this.this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
    }
}
