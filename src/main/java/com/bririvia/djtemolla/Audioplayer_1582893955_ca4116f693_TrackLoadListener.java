/*
 * Passes each loaded track, together with its item, to readTrackInfo, and keeps status messages
 * for some result codes.
 */
package com.bririvia.djtemolla;

final class Audioplayer_1582893955_ca4116f693_TrackLoadListener implements TrackLoadCallbacks.Listener {

  Audioplayer_1582893955_ca4116f693_TrackLoadListener(
      Audioplayer_1582893955_ca4116f693 audioplayer,
      AudioItem audioItem) {
    outer = audioplayer;
    item = audioItem;
  }

  @Override
  public final void onTrackLoaded(LoadedTrack trackInfo) {
    Audioplayer_1582893955_ca4116f693.readTrackInfo(outer, item, trackInfo);
  }

  @Override
  public final void onStatus(String message, int resultCode) {
    // Only result codes -3 and -1 keep the message in trackLoadMessage; messages with any other
    // code are dropped.
    if (resultCode == -3 || resultCode == -1) {
      outer.trackLoadMessage = message;
    }
  }

  final Audioplayer_1582893955_ca4116f693 outer;

  final AudioItem item;
}
