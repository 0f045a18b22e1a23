package com.bririvia.djtemolla;

/**
 * Passes a track result back to the activity for the item it was created for.
 */
final class Audioplayer_1582894085_e4cec4755d_TrackLoadListener implements TrackLoadCallbacks.Listener {

    final Audioplayer_1582894085_e4cec4755d this$0;
    final AudioItem val$item;

    Audioplayer_1582894085_e4cec4755d_TrackLoadListener(Audioplayer_1582894085_e4cec4755d activity, AudioItem audioitem)
    {this.this$0 = activity;
     val$item = audioitem;}

    @Override
    public final void onTrackLoaded(LoadedTrack trackresult)
    {Audioplayer_1582894085_e4cec4755d.readTrackInfo(this$0, val$item, trackresult);}

    // Only codes -3 and -1 keep the message
    @Override
    public final void onStatus(String message, int code)
    {if(code == -3 || code == -1) {this$0.lastMessage = message;}}
 }
