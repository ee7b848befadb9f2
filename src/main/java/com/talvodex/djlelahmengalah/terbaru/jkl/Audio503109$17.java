package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503109$17
	implements TrackInfoListener
{

	@Override
	public final void onResult(TrackResult trackInfo)
	{
		player.removeDialog(3);
		player.stopTitleBlink();
		player.trackInfoTitle = item.title;
		// A null trackInfo blanks artist, album and year so an earlier track's values are not
		// shown; title and description always come from the item.
		if(trackInfo != null)
		{
			player.trackInfoArtist = trackInfo.artist;
			player.trackInfoAlbum = trackInfo.album;
			player.trackInfoYear = trackInfo.year;
		} else
		{
			player.trackInfoArtist = "";
			player.trackInfoAlbum = "";
			player.trackInfoYear = "";
		}
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.setTrackInfoFields();
		player.showingTrackInfo = true;
		player.updateTrackInfoView();
		player.showDialog(2);
	}

	Audio503109$17(Audio503109 player1, AudioItem audioitem)
	{
		player = player1;
		item = audioitem;
	}

	final Audio503109 player;
	final AudioItem item;
}
