package com.talvodex.djlelahmengalah.terbaru.jkl;

import android.os.AsyncTask;

/**
 * Base of the track-info tasks. Each reads one item's info on a worker thread and hands a
 * TrackResult to its callback on the main thread; a cancelled task calls no callback. The
 * screens hold the running task as an InfoTask so a cancelled progress dialog can cancel it.
 */
abstract class InfoTask<Params> extends AsyncTask<Params, Void, TrackResult> {
}
