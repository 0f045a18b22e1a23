/*
 * Receives looked-up track info for one item and fills the outer object's info fields from the
 * item's title and description plus the result's artist, album and genre. It then refreshes the
 * text, marks the info ready, drops track-load callbacks and shows dialog 2.
 */
package com.bririvia.djtemolla;

final class Audioplayer_1582894085_e4cec4755d_TrackInfoListener implements TrackInfoCallback {

    final Audioplayer_1582894085_e4cec4755d outer;
    final AudioItem item;

    Audioplayer_1582894085_e4cec4755d_TrackInfoListener(Audioplayer_1582894085_e4cec4755d activity, AudioItem audioitem)
    {this.outer = activity;
     item = audioitem;}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {outer.removeDialog(3);
     Audioplayer_1582894085_e4cec4755d.removeInfoDialog(outer);
     outer.infoTitle = item.title;
     // A null result still opens the dialog, with artist, album and genre left blank rather than
     // aborting.
     if(trackinfo != null)
      {outer.infoArtist = trackinfo.artist;
       outer.infoAlbum = trackinfo.album;
       outer.infoGenre = trackinfo.genre;}
     else
      {outer.infoArtist = "";
       outer.infoAlbum = "";
       outer.infoGenre = "";}
     outer.infoComment = "";
     outer.infoDescription = item.description;
     Audioplayer_1582894085_e4cec4755d.updateInfoText(outer);
     outer.trackInfoReady = true;
     Audioplayer_1582894085_e4cec4755d.unregisterTrackLoadCallbacks(outer);
     outer.showDialog(2);}
 }
