/*
 * Removes dialog 3 and shows a long toast built from the unable_to_get_track_info string resource.
 */
package com.cynodex.laguostnarutonew;

import android.widget.Toast;

final class Audio264035$19
implements Runnable
{
	final Audio264035 audio;

	Audio264035$19(Audio264035 audio)
	{
		this.audio = audio;
	}

	@Override
	public final void run() {
		this.audio.removeDialog(3);
		Toast.makeText(
				this.audio,
				R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
