/*
 * Closes dialog 3 and shows a long toast saying that the track info could not be fetched.
 */
package com.cynodex.laguostnarutonew;

import android.widget.Toast;

final class Audio264026$19 implements Runnable {
	final Audio264026 this$0;

	Audio264026$19(Audio264026 f) {
		this$0 = f;
	}

	@Override
	public final void run() {
		this$0.removeDialog(3);
		Toast.makeText(this$0, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
