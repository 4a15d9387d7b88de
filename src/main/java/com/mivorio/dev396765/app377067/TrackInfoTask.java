package com.mivorio.dev396765.app377067;

import android.os.AsyncTask;

/**
 * A background look-up of a track's info, started from a screen's track-info dialog and
 * cancelled when that dialog is cancelled. Its result reaches the screen on the main thread.
 */
public abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
