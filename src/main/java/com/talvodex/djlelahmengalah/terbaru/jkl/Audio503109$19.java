package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.widget.Toast;

final class Audio503109$19
	implements Runnable
{

	@Override
	public final void run()
	{
		player.removeDialog(3);
		// The literal 1 is Toast.LENGTH_LONG.
		Toast.makeText(player, R.string.unable_to_get_track_info, 1).show();
	}

	Audio503109$19(Audio503109 player1)
	{
		player = player1;
	}

	final Audio503109 player;
}
