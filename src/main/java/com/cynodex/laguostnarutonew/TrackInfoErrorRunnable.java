package com.cynodex.laguostnarutonew;

import android.widget.Toast;

/**
 * A Runnable that dismisses the working dialog and tells the user that the
 * track info could not be retrieved.
 */
final class TrackInfoErrorRunnable implements Runnable {
	final Audio264028 activity;

	TrackInfoErrorRunnable(Audio264028 activity){ 
		this.activity = activity;
	}

	@Override
	public final void run() {
		// removeDialog also drops the dialog's saved state, so it is rebuilt the next time it is
		// shown.
		activity.removeDialog(3);
		Toast.makeText(
			activity,
			R.string.unable_to_get_track_info,
			Toast.LENGTH_LONG
		).show();
	}
}
