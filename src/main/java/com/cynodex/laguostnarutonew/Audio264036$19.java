/*
 * Removes dialog 3 and shows a long toast saying that track info could not be obtained.
 */
package com.cynodex.laguostnarutonew;

import android.widget.Toast;

final class Audio264036$19 implements Runnable {
	final Audio264036 audio;

	Audio264036$19(Audio264036 audio) {
		this.audio = audio;
	}

	@Override
	public final void run() {
		audio.removeDialog(3);
		Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
