package com.bririvia.djtemolla;

/**
 * Receives the result of a track load for one item and hands it back to the activity.
 */
final class TrackLoadCallback implements TrackLoadCallbacks.Listener {
	final Audioplayer_1582894000_22037c0460 this$0;
	final AudioItem item;

	TrackLoadCallback(Audioplayer_1582894000_22037c0460 activity, AudioItem audioitem) {
		this$0 = activity;
		item = audioitem;
	}

	@Override
	public final void onTrackLoaded(LoadedTrack loadedtrack) {
		Audioplayer_1582894000_22037c0460.readTrackInfo(this$0, item, loadedtrack);
	}

	@Override
	public final void onStatus(String s, int i) {
		// Only error codes -3 and -1 store the message; other failures are ignored.
		if (-3 == i || -1 == i) {
			this$0.trackInfoError = s;
		}
	}
}
