package com.talvodex.djlelahmengalah.terbaru.jkl;

final class StreamInfoCallback implements StreamInfoTask.Callback
{
    final Audio503113 owner;
    final AudioItem item;

    StreamInfoCallback(Audio503113 owner, AudioItem item)
    {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onInfoLoaded(TrackResult metadata)
    {
		owner.handleStreamMetadata(item, metadata);
	}

    @Override
    public final void onLoadFailed(String reason, int error)
    {
        // Only error codes -3 and -1 record the reason in lastBadHtml; other codes are ignored.
        if (error == -3 || error == -1)
            owner.lastBadHtml = reason;
    }
}
