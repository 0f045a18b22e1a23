package com.bririvia.djtemolla;

final class Audioplayer_1582893955_ca4116f693_ShowTrackInfoRunnable implements Runnable {

  Audioplayer_1582893955_ca4116f693_ShowTrackInfoRunnable(
      Audioplayer_1582893955_ca4116f693 audioplayer,
      AudioItem audioItem) {
    outer = audioplayer;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Same steps as the info callback for the case with no track info, except that
    // unregisterTrackLoadCallbacks runs before the fields are filled in.
    outer.removeDialog(3);
    // The info dialog is removed first so showDialog(2) builds it with the new text.
    Audioplayer_1582893955_ca4116f693.removeInfoDialog(outer);
    Audioplayer_1582893955_ca4116f693.unregisterTrackLoadCallbacks(outer);
    outer.detailName = item.title;
    // A stream has no file to read tags from, so these stay blank.
    outer.detailTitle = "";
    outer.detailArtist = "";
    outer.detailAlbum = "";
    outer.detailComment = "";
    outer.detailUrl = item.url;
    Audioplayer_1582893955_ca4116f693.updateInfoText(outer);
    outer.showDetails = true;
    outer.showDialog(2);
  }

  final Audioplayer_1582893955_ca4116f693 outer;

  final AudioItem item;
}
