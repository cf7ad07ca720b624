package com.cynodex.laguostnarutonew;

import android.widget.Toast;

/**
 * Shown when the track info could not be retrieved
 */
final class TrackInfoErrorTask implements Runnable {

	final Audio264027 owner;

	TrackInfoErrorTask(Audio264027 owner) {
		this.owner = owner;
	}

	/**
	 * Removes only dialog 3; the pending request and the track info fields are left as they were.
	 */
	@Override
	public final void run() {
		owner.removeDialog(3);
		Toast.makeText(owner, R.string.unable_to_get_track_info,
				Toast.LENGTH_LONG).show();
	}
}
