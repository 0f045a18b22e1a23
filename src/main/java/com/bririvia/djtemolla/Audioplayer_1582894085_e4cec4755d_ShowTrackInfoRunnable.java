/*
 * Fills the outer object's info fields from the item's own title and description alone, blanking
 * artist, album, genre and comment. Before that it closes dialog 3, removes the info dialog and
 * drops track-load callbacks. It then refreshes the text, marks the info ready and shows dialog 2.
 */
package com.bririvia.djtemolla;

final class Audioplayer_1582894085_e4cec4755d_ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1582894085_e4cec4755d outer;
    final AudioItem item;

    Audioplayer_1582894085_e4cec4755d_ShowTrackInfoRunnable(Audioplayer_1582894085_e4cec4755d activity, AudioItem audioitem)
    {this.outer = activity;
     item = audioitem;}

    @Override
    public final void run()
    {outer.removeDialog(3);
     Audioplayer_1582894085_e4cec4755d.removeInfoDialog(outer);
     Audioplayer_1582894085_e4cec4755d.unregisterTrackLoadCallbacks(outer);
     outer.infoTitle = item.title;
     outer.infoArtist = "";
     outer.infoAlbum = "";
     outer.infoGenre = "";
     outer.infoComment = "";
     outer.infoDescription = item.description;
     Audioplayer_1582894085_e4cec4755d.updateInfoText(outer);
     outer.trackInfoReady = true;
     outer.showDialog(2);}
 }
