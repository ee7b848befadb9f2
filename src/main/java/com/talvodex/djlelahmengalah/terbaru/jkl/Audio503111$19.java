package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.widget.Toast;

final class Audio503111$19 implements Runnable {
	final Audio503111 outer;

	Audio503111$19(Audio503111 paramAudio503111) {
		this.outer = paramAudio503111;
	}

	@Override
	public final void run() {
		this.outer.removeDialog(3);
		// The duration 1 is Toast.LENGTH_LONG.
		Toast.makeText(this.outer, R.string.unable_to_get_track_info, 1).show();
	}
}
