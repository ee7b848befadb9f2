/*
 * Routes a StreamInfoTask lookup for one item back to its Audio503111 screen. A loaded result goes
 * to showTrackInfo with that item; a failure can at most record the url.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503111_StreamInfoCallback
  implements StreamInfoTask.Callback
{
  final Audio503111 outer;
  final AudioItem item;

  Audio503111_StreamInfoCallback(Audio503111 outer, AudioItem item)
  {
    this.outer = outer;
    this.item = item;
  }

  @Override
  public final void onInfoLoaded(TrackResult trackResult)
  {
    this.outer.showTrackInfo(this.item, trackResult);
  }

  @Override
  public final void onLoadFailed(String url, int errorCode)
  {
    // Only codes -3 and -1 record the stream url in lastBadHtml. All other codes are ignored.
    switch (errorCode)
    {
    default:
      return;
    // These labels have no statements and no break, so both leave the switch and reach the
    // assignment below.
    case StreamInfoTask.ERROR_HTTP:
    case StreamInfoTask.ERROR_BAD_PAGE:
    }
    this.outer.lastBadHtml = url;
  }
}
