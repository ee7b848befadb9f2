/*
 * Copies one item's lookup result into the Audio503111 screen's trackInfo fields, taking title and
 * description from the item, then shows dialog 2.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503111_TrackInfoResultListener
  implements TrackInfoListener
{
  final Audio503111 outer;
  final AudioItem item;

  Audio503111_TrackInfoResultListener(Audio503111 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onResult(TrackResult trackResult)
  {
    // Dialog 3 is removed before dialog 2 is shown.
    this.outer.removeDialog(3);
    // The screen's pending lookup is cleared before any field is set.
    this.outer.clearPendingTrackInfo();
    this.outer.trackInfoTitle = this.item.title;
    // A null result leaves artist, album and year empty. Title and description always come from
    // the item.
    if (trackResult != null)
    {
      this.outer.trackInfoArtist = trackResult.artist;
      this.outer.trackInfoAlbum = trackResult.album;
      this.outer.trackInfoYear = trackResult.year;
    }
    else
    {
      this.outer.trackInfoArtist = "";
      this.outer.trackInfoAlbum = "";
      this.outer.trackInfoYear = "";
    }
    // Stream status is always blank on this path.
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.resetTrackInfoScroll();
    this.outer.showingTrackInfo = true;
    // Prepared after the fields are set here, whereas ShowTrackInfoRunnable prepares before
    // setting them.
    this.outer.prepareTrackInfoDialog();
    this.outer.showDialog(2);
  }
}
