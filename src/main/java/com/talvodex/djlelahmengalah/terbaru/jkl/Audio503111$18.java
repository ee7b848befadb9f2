package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503111$18
  implements Runnable
{
  final Audio503111 outer;
  final AudioItem item;

  Audio503111$18(Audio503111 paramAudio503111, AudioItem paramAudioItem)
  {
    this.outer = paramAudio503111;
    this.item = paramAudioItem;
  }

  @Override
  public final void run()
  {
    // Same as a lookup with no result, except that the dialog is prepared before the fields are
    // set.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoState();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    // Applies the fields set above.
    this.outer.refreshTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.showDialog(2);
  }
}
