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
    public final void onLoadFailed(String url, int error)
    {
        // Only error codes -3 and -1 record the stream url in lastBadHtml; other codes are ignored.
        if (error == StreamInfoTask.ERROR_HTTP || error == StreamInfoTask.ERROR_BAD_PAGE)
            owner.lastBadHtml = url;
    }
}
