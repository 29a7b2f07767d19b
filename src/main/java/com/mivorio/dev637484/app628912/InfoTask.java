package com.mivorio.dev637484.app628912;

import android.os.AsyncTask;

/**
 * Common base of the track-info lookups (stream statistics, asset tags, remote-file tags). The
 * screens keep the running lookup under this type and cancel it when the progress dialog is
 * cancelled or the screen is destroyed. Each lookup hands its result to its listener from
 * onPostExecute, on the main thread, so a cancelled lookup calls no listener.
 */
abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
