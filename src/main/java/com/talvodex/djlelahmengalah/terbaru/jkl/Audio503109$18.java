package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503109$18
	implements Runnable
{

	@Override
	public final void run()
	{
		player.removeDialog(3);
		player.stopTitleBlink();
		player.updateTrackInfoView();
		// Same display as a metadata result with no metadata: only title and description are
		// filled, every other field is blank.
		player.trackInfoTitle = item.title;
		player.trackInfoArtist = "";
		player.trackInfoAlbum = "";
		player.trackInfoYear = "";
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.setTrackInfoFields();
		player.showingTrackInfo = true;
		player.showDialog(2);
	}

	Audio503109$18(Audio503109 player1, AudioItem audioitem)
	{
		player = player1;
		item = audioitem;
	}

	final Audio503109 player;
	final AudioItem item;
}
