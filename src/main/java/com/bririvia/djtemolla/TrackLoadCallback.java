/*
 * Passes one AudioItem's load result to its owner: a loaded track, or null after a failure, goes
 * to readTrackInfo.
 */
package com.bririvia.djtemolla;

final class TrackLoadCallback implements TrackLoadCallbacks.Listener {
	final Audioplayer_1582894000_22037c0460 outer;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1582894000_22037c0460 activity, AudioItem audioitem) {
		outer = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedtrack) {
		Audioplayer_1582894000_22037c0460.readTrackInfo(outer, item, loadedtrack);
	}

	@Override
	public final void onStatus(String message, int code) {
		// Codes -1 and -3 record the message; -2, a cancel, leaves trackInfoError unchanged.
		if (-3 == code || -1 == code) {
			outer.trackInfoError = message;
		}
	}
}
