package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503111$17
  implements TrackInfoListener
{
  final Audio503111 outer;
  final AudioItem item;

  Audio503111$17(Audio503111 paramAudio503111, AudioItem paramAudioItem)
  {
    this.outer = paramAudio503111;
    this.item = paramAudioItem;
  }

  @Override
  public final void onResult(TrackResult paramTrackResult)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    this.outer.clearTrackInfoState();
    this.outer.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty. Title and description always come from
    // the item.
    if (paramTrackResult != null)
    {
      this.outer.trackInfoArtist = paramTrackResult.artist;
      this.outer.trackInfoAlbum = paramTrackResult.album;
      this.outer.trackInfoYear = paramTrackResult.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.refreshTrackInfo();
    this.outer.showingTrackInfo = true;
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
