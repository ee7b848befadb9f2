/*
 * Shows a fetched track-info result: it removes dialog 3, fills the owner's fields from the item
 * and from the result's artist, album and year when there are any, then shows dialog 2.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class TrackInfoResultListener implements TrackInfoListener
{
    final Audio503113 owner;
    final AudioItem item;

    TrackInfoResultListener(Audio503113 owner, AudioItem item)
    {
		this.owner = owner;
		this.item = item;
	}

    @Override
    public final void onResult(TrackResult trackResult)
    {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.trackInfoTitle = item.title;
		// A null result still opens the dialog, with artist, album and year left blank.
		if(trackResult != null)
		{
			owner.trackInfoArtist = trackResult.artist;
			owner.trackInfoAlbum = trackResult.album;
			owner.trackInfoYear = trackResult.year;
		} else
		{
			owner.trackInfoArtist = "";
			owner.trackInfoAlbum = "";
			owner.trackInfoYear = "";
		}
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.prepareTrackInfoDialog();
		owner.showDialog(2);
	}
}
