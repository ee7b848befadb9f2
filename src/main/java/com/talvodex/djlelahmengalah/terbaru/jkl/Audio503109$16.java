package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503109$16
	implements StreamInfoTask.Callback
{

	@Override
	public final void onInfoLoaded(TrackResult trackResult)
	{
		player.showTrackInfo(item, trackResult);
	}

	@Override
	public final void onLoadFailed(String url, int errorCode)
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
