/*
 * Fills the activity's info fields from the track info it receives, using empty artist, album and
 * genre when the info is null. Then it refreshes the text, unregisters the load callbacks and
 * shows dialog 2, after closing dialog 3 and the old info dialog.
 */
package com.bririvia.djtemolla;

final class TrackInfoListener
  implements TrackInfoCallback
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  TrackInfoListener(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void onTrackInfo(TrackInfo info)
  {
    outer.removeDialog(3);
    AudioplayerActivity.removeInfoDialog(outer);
    outer.infoTitle = item.title;
    if (info != null)
    {
      outer.infoArtist = info.artist;
      outer.infoAlbum = info.album;
      outer.infoGenre = info.genre;
    }
    else
    {
      outer.infoArtist = "";
      outer.infoAlbum = "";
      outer.infoGenre = "";
    }
    outer.infoComment = "";
    outer.infoDescription = item.description;
    AudioplayerActivity.updateInfoText(outer);
    outer.showingTrackInfo = true;
    AudioplayerActivity.unregisterTrackLoadCallbacks(outer);
    outer.showDialog(2);
  }
}
