/*
 * Routes track-load events for one item back to the outer object: a loaded track goes to
 * readTrackInfo together with the item. Status messages with any other code, such as 0 or -2, are
 * ignored, so lastMessage keeps its earlier value.
 */
package com.bririvia.djtemolla;

final class Audioplayer_1582894085_e4cec4755d_TrackLoadListener implements TrackLoadCallbacks.Listener {

    final Audioplayer_1582894085_e4cec4755d outer;
    final AudioItem item;

    Audioplayer_1582894085_e4cec4755d_TrackLoadListener(Audioplayer_1582894085_e4cec4755d activity, AudioItem audioitem)
    {this.outer = activity;
     item = audioitem;}

    @Override
    public final void onTrackLoaded(LoadedTrack track)
    {Audioplayer_1582894085_e4cec4755d.readTrackInfo(outer, item, track);}

    // Only codes -3 and -1 keep the message
    @Override
    public final void onStatus(String message, int code)
    {if(code == -3 || code == -1) {outer.lastMessage = message;}}
 }
