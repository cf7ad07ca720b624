/*
 * Runnable that removes dialog 3 from the owner and shows a long toast with the
 * unable_to_get_track_info string.
 */
package com.cynodex.laguostnarutonew;

import android.widget.Toast;

final class Audio264031$19 implements Runnable {
    final Audio264031 owner;

    Audio264031$19(Audio264031 owner) {
        this.owner = owner;
    }

    @Override
    public final void run() {
        owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info,
                       Toast.LENGTH_LONG).show();
    }
}
