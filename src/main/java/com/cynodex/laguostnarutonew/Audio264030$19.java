/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.cynodex.laguostnarutonew;

import android.widget.Toast;

final class Audio264030$19 implements Runnable {
	final Audio264030 audio;

	Audio264030$19(Audio264030 paramDetail) {
		audio = paramDetail;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
