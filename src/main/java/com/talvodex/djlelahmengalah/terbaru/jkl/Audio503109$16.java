package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503109$16
	implements MediaCallback.DownloadListener
{

	@Override
	public final void onDownloaded(TrackResult trackResult)
	{
		Audio503109.showTrackInfo(player, item, trackResult);
	}

	@Override
	public final void onError(String url, int errorCode)
	{
		// Only error codes -3 and -1 store the url in lastRequestedUrl; every other code is
		// ignored.
		if(errorCode != -3 && errorCode != -1)
			return;
		else
			player.lastRequestedUrl = url;
	}

	Audio503109$16(Audio503109 player1, AudioItem audioitem)
	{
		player = player1;
		item = audioitem;
	}

	final Audio503109 player;
	final AudioItem item;
}
