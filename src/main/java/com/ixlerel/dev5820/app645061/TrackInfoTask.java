package com.ixlerel.dev5820.app645061;

import android.os.AsyncTask;

/**
 * A task that fetches what the track info dialog shows; the screen keeps the running one, of any
 * kind, to cancel it. A cancelled task reports nothing.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
