package com.quaveza.funnysoundeffects;

import android.os.Handler;
import android.os.Looper;

import java.io.File;

/**
 * Deletes a file off the main thread and reports the result on the main thread.
 */
final class FileDeleteTask
{
	interface ResultCallback
	{
		void onResult(boolean success);
	}

	private final ResultCallback callback;

	FileDeleteTask(ResultCallback callback) {
		this.callback = callback;
	}

	void execute(final String path) {
		final Handler mainHandler = new Handler(Looper.getMainLooper());
		new Thread() {
			@Override
			public void run() {
				final boolean success = new File(path).delete();
				mainHandler.post(new Runnable() {
					@Override
					public void run() {
						callback.onResult(success);
					}
				});
			}
		}.start();
	}
}
