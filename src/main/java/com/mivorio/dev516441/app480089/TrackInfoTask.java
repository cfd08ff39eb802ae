package com.mivorio.dev516441.app480089;

import android.os.AsyncTask;

/** The common type of the track-info look-ups (the activity only cancels them). */
public abstract class TrackInfoTask<P, R> extends AsyncTask<P, Void, R> {
}
