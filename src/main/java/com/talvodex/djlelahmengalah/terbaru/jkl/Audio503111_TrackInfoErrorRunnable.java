/*
 * On a failed lookup, removes dialog 3 from the Audio503111 screen and shows a long toast saying
 * the track info is unavailable.
 */
package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.widget.Toast;

final class Audio503111_TrackInfoErrorRunnable implements Runnable {
	final Audio503111 outer;

	Audio503111_TrackInfoErrorRunnable(Audio503111 outer) {
		this.outer = outer;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
	}
}
