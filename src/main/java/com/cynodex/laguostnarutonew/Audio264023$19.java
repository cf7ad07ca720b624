package com.cynodex.laguostnarutonew;

import android.widget.Toast;

/**
 * Reports that the track information could not be retrieved.
 */
final class Audio264023$19 implements Runnable {

  final Audio264023 activity;

  /**
   * Initializes a new instance of this task.
   */
  Audio264023$19(Audio264023 audio264023) {
    this.activity = audio264023;
  }

  @Override
  public final void run() {
    // Removes dialog 3 before the toast, so a failure does not leave that dialog open.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

}
