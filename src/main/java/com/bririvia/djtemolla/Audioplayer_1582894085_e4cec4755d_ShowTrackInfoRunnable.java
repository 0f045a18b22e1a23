package com.bririvia.djtemolla;

/**
 * Shows the info dialog with only the item's own title and description, with the other fields
 * empty.
 */
final class Audioplayer_1582894085_e4cec4755d_ShowTrackInfoRunnable implements Runnable {

    final Audioplayer_1582894085_e4cec4755d this$0;
    final AudioItem val$item;

    Audioplayer_1582894085_e4cec4755d_ShowTrackInfoRunnable(Audioplayer_1582894085_e4cec4755d activity, AudioItem audioitem)
    {this.this$0 = activity;
     val$item = audioitem;}

    @Override
    public final void run()
    {this$0.removeDialog(3);
     Audioplayer_1582894085_e4cec4755d.removeInfoDialog(this$0);
     // Called before the fields are filled here, unlike the track info callback, which calls it
     // afterwards.
     Audioplayer_1582894085_e4cec4755d.unregisterTrackLoadCallbacks(this$0);
     this$0.infoTitle = val$item.title;
     this$0.infoArtist = "";
     this$0.infoAlbum = "";
     this$0.infoGenre = "";
     this$0.infoComment = "";
     this$0.infoDescription = val$item.description;
     Audioplayer_1582894085_e4cec4755d.updateInfoText(this$0);
     this$0.trackInfoReady = true;
     this$0.showDialog(2);}
 }
