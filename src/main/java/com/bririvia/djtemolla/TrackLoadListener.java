/*
 * Passes track-load callbacks on to the activity. A loaded track goes to readTrackInfo together
 * with its item, and status messages with code -3 or -1 are stored as the activity's error
 * message; other codes are ignored.
 */
package com.bririvia.djtemolla;

final class TrackLoadListener
  implements TrackLoadCallbacks.Listener
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  TrackLoadListener(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackLoaded(LoadedTrack track)
  {
    AudioplayerActivity.readTrackInfo(outer, item, track);
  }
  
  @Override
  public final void onStatus(String message, int code)
  {
    if ((code == -3) || (code == -1)) {
      outer.trackErrorMessage = message;
    }
  }
}
