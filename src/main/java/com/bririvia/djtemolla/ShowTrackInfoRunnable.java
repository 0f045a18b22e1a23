/*
 * Shows the info dialog for an item using only its own title and description, and clears album,
 * artist, genre and comment. It first removes dialog 3, the old info dialog and any pending
 * track-load callbacks, then shows dialog 2 last, so it opens with the updated text.
 */
package com.bririvia.djtemolla;

final class ShowTrackInfoRunnable
  implements Runnable
{
  final AudioplayerActivity outer;
  final AudioItem item;
  
  ShowTrackInfoRunnable(AudioplayerActivity outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }
  
  @Override
  public final void run()
  {
    outer.removeDialog(3);
    AudioplayerActivity.removeInfoDialog(outer);
    AudioplayerActivity.unregisterTrackLoadCallbacks(outer);
    outer.infoTitle = item.title;
    outer.infoAlbum = "";
    outer.infoArtist = "";
    outer.infoGenre = "";
    outer.infoComment = "";
    outer.infoDescription = item.description;
    AudioplayerActivity.updateInfoText(outer);
    outer.showingTrackInfo = true;
    outer.showDialog(2);
  }
}
