/*
 * Takes a metadata lookup's TrackResult for one item and copies it into the Audio503109 screen's
 * trackInfo fields, along with the item's title and description. It then closes the getting-info
 * dialog and opens the show-track-info dialog.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class Audio503109_TrackInfoResultListener
	implements TrackInfoListener
{

	@Override
	public final void onResult(TrackResult trackInfo)
	{
		player.removeDialog(Audio503109.DIALOG_GETTING_TRACK_INFO);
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
		// Stream status never comes from this lookup, so text left by an earlier stream lookup is
		// cleared.
		player.trackInfoShoutcast = "";
		player.trackInfoDescription = item.description;
		player.resetTrackInfoScroll();
		player.showingTrackInfo = true;
		// Called only after every field above is set, just before the dialog opens.
		player.updateTrackInfoView();
		player.showDialog(Audio503109.DIALOG_SHOW_TRACK_INFO);
	}

	Audio503109_TrackInfoResultListener(Audio503109 player, AudioItem item)
	{
		this.player = player;
		this.item = item;
	}

	final Audio503109 player;
	final AudioItem item;
}
