package com.lorletia.shotnote;

import android.os.Handler;
import android.os.Looper;

/**
 * Base of the app's background work. onPreExecute runs on the calling (UI) thread,
 * doInBackground on a worker thread, and onPostExecute gets its result on the UI thread.
 */
public abstract class SNBackgroundTask<Params, Result> {

	private final Handler mHandler = new Handler(Looper.getMainLooper());

	protected void onPreExecute() {
	}

	protected abstract Result doInBackground(Params... params);

	protected void onPostExecute(Result result) {
	}

	@SafeVarargs
	public final void execute(final Params... params) {
		onPreExecute();
		new Thread(new Runnable() {
			@Override
			public void run() {
				final Result result = doInBackground(params);
				post(new Runnable() {
					@Override
					public void run() {
						onPostExecute(result);
					}
				});
			}
		}).start();
	}

	// runs r on the UI thread
	protected final void post(Runnable r) {
		mHandler.post(r);
	}
}
