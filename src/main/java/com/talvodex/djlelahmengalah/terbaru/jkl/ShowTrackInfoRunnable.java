/*
 * Fills the owner's track-info fields from one AudioItem, using only its title and description,
 * and shows dialog 2 after removing dialog 3.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

final class ShowTrackInfoRunnable implements Runnable
{
    final Audio503113 owner;
    final AudioItem item;

    ShowTrackInfoRunnable(Audio503113 owner, AudioItem item)
    {
        this.owner = owner;
        this.item = item;
    }

    @Override
    public final void run() {
		owner.removeDialog(3);
		owner.clearPendingTrackInfo();
		owner.prepareTrackInfoDialog();
		owner.trackInfoTitle = item.title;
		// Artist, album, year and shoutcast are blanked so values from an earlier track do not
		// show.
		owner.trackInfoArtist = "";
		owner.trackInfoAlbum = "";
		owner.trackInfoYear = "";
		owner.trackInfoShoutcast = "";
		owner.trackInfoDescription = item.description;
		owner.resetTrackInfoScroll();
		owner.showingTrackInfo = true;
		owner.showDialog(2);
	}
}
