/*
 * Opens dialog 2 for an item using only its own title and description, with no lookup. It removes
 * dialog 3, clears the screen's pending lookup, blanks every other trackInfo field and marks the
 * info as showing.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503111_ShowTrackInfoRunnable
  implements Runnable
{
  final Audio503111 outer;
  final AudioItem item;

  Audio503111_ShowTrackInfoRunnable(Audio503111 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void run()
  {
    // Same as a lookup with no result, except that the dialog is prepared before the fields are
    // set.
    this.outer.removeDialog(3);
    this.outer.clearPendingTrackInfo();
    this.outer.prepareTrackInfoDialog();
    this.outer.trackInfoTitle = this.item.title;
    this.outer.trackInfoArtist = "";
    this.outer.trackInfoAlbum = "";
    this.outer.trackInfoYear = "";
    this.outer.trackInfoShoutcast = "";
    this.outer.trackInfoDescription = this.item.description;
    this.outer.resetTrackInfoScroll();
    this.outer.showingTrackInfo = true;
    // showDialog comes last, so every field and the scroll reset are in place before the dialog
    // opens.
    this.outer.showDialog(2);
  }
}
