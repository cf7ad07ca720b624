/*
 * Runs when track info can't be obtained: removes dialog 3 and shows a long toast instead of the
 * info dialog.
 */
package com.cynodex.laguostnarutonew;

import android.widget.Toast;

final class Audio264037$19 implements Runnable {
	final com.cynodex.laguostnarutonew.Audio264037 outer;

	Audio264037$19(com.cynodex.laguostnarutonew.Audio264037 p1) {
		outer = p1;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
}}
