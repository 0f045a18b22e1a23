/*
 * When run, removes dialog 3 from the given activity and shows a long toast for
 * R.string.unable_to_get_track_info.
 */
package com.bririvia.djtemolla;

import android.widget.Toast;

final class TrackInfoFailureRunnable implements Runnable {
	final Audioplayer_1582894000_22037c0460 outer;

	TrackInfoFailureRunnable(Audioplayer_1582894000_22037c0460 activity) {
		outer = activity;
	}

	@Override
	public final void run() {
		outer.removeDialog(3);
		Toast.makeText(outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
