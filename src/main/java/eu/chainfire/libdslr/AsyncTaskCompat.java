/*
 * Starts an AsyncTask so that on API 11 and later it runs on the shared thread-pool executor.
 */
package eu.chainfire.libdslr;

import android.annotation.TargetApi;
import android.os.AsyncTask;
import android.os.Build;

public abstract class AsyncTaskCompat extends AsyncTask {
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	public final AsyncTaskCompat executeAsync(Object... params) {
		// SDK 11 is Honeycomb, the first level with executeOnExecutor; older levels fall back to
		// execute.
		if (Build.VERSION.SDK_INT >= 11) {
			return (AsyncTaskCompat)executeOnExecutor(THREAD_POOL_EXECUTOR, params);
		} else {
			return (AsyncTaskCompat)execute(params);
		}
	}
}
