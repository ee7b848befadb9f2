/*
 * Routes a StreamInfoTask lookup for one AudioItem back to its Audio503109 screen. A loaded result
 * goes to showTrackInfo together with that item; a failure changes nothing but lastBadHtml.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503109_StreamInfoCallback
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
		// Only error codes -3 and -1 store the url in lastBadHtml; every other code is
		// ignored.
		if(errorCode != StreamInfoTask.ERROR_HTTP && errorCode != StreamInfoTask.ERROR_BAD_PAGE)
			return;
		else
			player.lastBadHtml = url;
	}

	Audio503109_StreamInfoCallback(Audio503109 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	final Audio503109 player;
	final AudioItem item;
}
