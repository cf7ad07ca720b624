package com.cynodex.laguostnarutonew;

import android.widget.Toast;

/**
 * Reports that the track information could not be retrieved.
 */
final class Audio264025$19 implements Runnable {

  final Audio264025 activity;

  /**
   * Initializes a new instance of this task.
   */
  Audio264025$19(Audio264025 audio264025) {
    this.activity = audio264025;
  }

  @Override
  public final void run() {
    // Removes dialog 3 before the toast, so a failure does not leave that dialog open.
    this.activity.removeDialog(3);
    Toast.makeText(this.activity, R.string.unable_to_get_track_info,
        Toast.LENGTH_LONG).show();
  }

}
