package com.mivorio.dev596215.app562397;

import android.os.AsyncTask;

/**
 * Common type of the track info lookups (MediaLoader, AssetTrackInfoTask, MetadataLoadTask), so a
 * screen keeps whichever one runs in one field and can cancel(true) it.
 */
abstract class TrackInfoTask<Params, Result> extends AsyncTask<Params, Void, Result> {
}
