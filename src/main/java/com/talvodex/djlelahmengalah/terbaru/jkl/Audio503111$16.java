package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503111$16
  implements StreamInfoTask.Callback
{
  final Audio503111 outer;
  final AudioItem item;

  Audio503111$16(Audio503111 paramAudio503111, AudioItem paramAudioItem)
  {
    this.outer = paramAudio503111;
    this.item = paramAudioItem;
  }

  @Override
  public final void onInfoLoaded(TrackResult paramStreamMetadata)
  {
    this.outer.showTrackInfo(this.item, paramStreamMetadata);
  }

  @Override
  public final void onLoadFailed(String paramString, int paramInt)
  {
    // Only codes -3 and -1 record the stream url in lastBadHtml. All other codes are ignored.
    switch (paramInt)
    {
    default:
      return;
    case -3:
    case -1:
    }
    this.outer.lastBadHtml = paramString;
  }
}
