package com.mivorio.dev27966.app214596;

import android.os.AsyncTask;

/**
 * A track-info lookup: it works off the main thread and delivers on it, never after cancel(true).
 */
public abstract class InfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
