package com.bririvia.djtemolla;

/**
 * Fills the activity's info fields for the item and shows dialog 2 in place of dialog 3.
 */
final class Audioplayer_1582894085_e4cec4755d_TrackInfoListener implements TrackInfoCallback {

    final Audioplayer_1582894085_e4cec4755d this$0;
    final AudioItem val$item;

    Audioplayer_1582894085_e4cec4755d_TrackInfoListener(Audioplayer_1582894085_e4cec4755d activity, AudioItem audioitem)
    {this.this$0 = activity;
     val$item = audioitem;}

    @Override
    public final void onTrackInfo(TrackInfo trackinfo)
    {this$0.removeDialog(3);
     Audioplayer_1582894085_e4cec4755d.removeInfoDialog(this$0);
     this$0.infoTitle = val$item.title;
     // With no track info the fields are set to empty strings, not left from the previous track.
     if(trackinfo != null)
      {this$0.infoArtist = trackinfo.artist;
       this$0.infoAlbum = trackinfo.album;
       this$0.infoGenre = trackinfo.genre;}
     else
      {this$0.infoArtist = "";
       this$0.infoAlbum = "";
       this$0.infoGenre = "";}
     this$0.infoComment = "";
     this$0.infoDescription = val$item.description;
     Audioplayer_1582894085_e4cec4755d.updateInfoText(this$0);
     // Set only after every info field is filled, just before the dialog is shown.
     this$0.trackInfoReady = true;
     Audioplayer_1582894085_e4cec4755d.unregisterTrackLoadCallbacks(this$0);
     this$0.showDialog(2);}
 }
