/*
 * Fills the player's detail fields when track info arrives: the name and URL come from the item,
 * and title, artist and album come from the info, or are blank when it is null. The comment is
 * always blank. It then refreshes the info text and shows dialog 2.
 */
package com.bririvia.djtemolla;

final class Audioplayer_1582893955_ca4116f693_TrackInfoListener implements TrackInfoCallback {

  Audioplayer_1582893955_ca4116f693_TrackInfoListener(
      Audioplayer_1582893955_ca4116f693 audioplayer,
      AudioItem audioItem) {
    outer = audioplayer;
    item = audioItem;
  }

  @Override
  public final void onTrackInfo(TrackInfo trackInfo) {
    outer.removeDialog(3);
    Audioplayer_1582893955_ca4116f693.removeInfoDialog(outer);
    outer.detailName = item.title;
    if (trackInfo != null) {
      outer.detailTitle = trackInfo.title;
      outer.detailArtist = trackInfo.artist;
      outer.detailAlbum = trackInfo.album;
    } else {
      outer.detailTitle = "";
      outer.detailArtist = "";
      outer.detailAlbum = "";
    }
    outer.detailComment = "";
    outer.detailUrl = item.url;
    Audioplayer_1582893955_ca4116f693.updateInfoText(outer);
    outer.showDetails = true;
    // Callbacks are unregistered only after the detail fields are filled and before the dialog is
    // shown.
    Audioplayer_1582893955_ca4116f693.unregisterTrackLoadCallbacks(outer);
    outer.showDialog(2);
  }

  final Audioplayer_1582893955_ca4116f693 outer;

  final AudioItem item;
}
