/*
 * Closes dialog 3 and shows a long toast saying the track info could not be fetched; both steps
 * touch the UI, so it must run on the main thread.
 */
package com.bririvia.djtemolla;

import android.widget.Toast;

final class Audioplayer_1582893955_ca4116f693_TrackInfoErrorRunnable implements Runnable {

  Audioplayer_1582893955_ca4116f693_TrackInfoErrorRunnable(Audioplayer_1582893955_ca4116f693 audioplayer) {
    outer = audioplayer;
  }

  @Override
  public final void run() {
    outer.removeDialog(3);
    Toast.makeText(
            outer,
            R.string.unable_to_get_track_info,
            Toast.LENGTH_LONG)
        .show();
  }

  final Audioplayer_1582893955_ca4116f693 outer;
}
