/*
 * Handles a failed track info lookup on the Audio503109 screen: the getting-info dialog is removed
 * and a long toast says the info could not be read.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.widget.Toast;

final class Audio503109_TrackInfoErrorRunnable
	implements Runnable
{

	@Override
	public final void run()
	{
		player.removeDialog(Audio503109.DIALOG_GETTING_TRACK_INFO);
		Toast.makeText(player, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}

	Audio503109_TrackInfoErrorRunnable(Audio503109 player)
	{
		this.player = player;
	}

	final Audio503109 player;
}
