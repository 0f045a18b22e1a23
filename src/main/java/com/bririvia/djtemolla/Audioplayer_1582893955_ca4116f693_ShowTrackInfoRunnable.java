package com.bririvia.djtemolla;

final class Audioplayer_1582893955_ca4116f693$18 implements Runnable {

  Audioplayer_1582893955_ca4116f693$18(
      Audioplayer_1582893955_ca4116f693 audioplayer,
      AudioItem audioItem) {
    outer = audioplayer;
    item = audioItem;
  }

  @Override
  public final void run() {
    // Same steps as the info callback for the case with no track info, except that access$5500
    // runs before the fields are filled in.
    outer.removeDialog(3);
    Audioplayer_1582893955_ca4116f693.access$5300(outer);
    Audioplayer_1582893955_ca4116f693.access$5500(outer);
    outer.detailName = item.title;
    outer.detailTitle = "";
    outer.detailArtist = "";
    outer.detailAlbum = "";
    outer.detailComment = "";
    outer.detailUrl = item.url;
    Audioplayer_1582893955_ca4116f693.access$5100(outer);
    outer.showDetails = true;
    outer.showDialog(2);
  }

  final Audioplayer_1582893955_ca4116f693 outer;

  final AudioItem item;
}
