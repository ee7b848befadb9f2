/*
 * Removes dialog 3 from the owner and shows a long toast with the unable_to_get_track_info
 * message.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.widget.Toast;

final class TrackInfoErrorRunnable implements Runnable
{
    final Audio503113 owner;

    TrackInfoErrorRunnable(Audio503113 owner)
    {
		this.owner = owner;
	}

    @Override
    public final void run()
    {
		owner.removeDialog(3);
        Toast.makeText(owner, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
