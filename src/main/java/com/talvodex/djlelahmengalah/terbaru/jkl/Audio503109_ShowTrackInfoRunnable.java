/*
 * Shows the track info dialog for an item without a metadata lookup. It closes the getting-info
 * dialog, stops the title blink, fills the screen's trackInfo fields from the item alone and opens
 * the show-track-info dialog.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503109_ShowTrackInfoRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		player.removeDialog(Audio503109.DIALOG_GETTING_TRACK_INFO);
		player.stopTitleBlink();
		// Called before the fields are assigned, whereas the result listener calls it after them.
		player.updateTrackInfoView();
		// Same display as a metadata result with no metadata: only title and description are
		// filled, every other field is blank.
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.resetTrackInfoScroll();
		player.showingTrackInfo = true;
		player.showDialog(Audio503109.DIALOG_SHOW_TRACK_INFO);
	}

	Audio503109_ShowTrackInfoRunnable(Audio503109 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	final Audio503109 player;
	final AudioItem item;
}
