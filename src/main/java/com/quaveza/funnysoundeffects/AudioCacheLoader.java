/*
 * Loads a saved cache file on an IntentService worker thread and registers the resulting map with
 * AudioCacheService. It then broadcasts LOADED, FILE_NOT_FOUND or ERROR, with the filename and the
 * MERGE_AND_DELETE flag of the request echoed back.
 */
package com.quaveza.funnysoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the app-private file FILENAME into a new AudioCacheMap and registers it under that name.
 */
public class AudioCacheLoader extends IntentService
{
	private static final String EXTRA_FILENAME = "com.quaveza.funnysoundeffects.extra.FILENAME";
	private static final String EXTRA_MERGE_AND_DELETE = "com.quaveza.funnysoundeffects.extra.MERGE_AND_DELETE";

	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	/**
	 * Throws FileNotFoundException when there is no such file.
	 */
	static AudioCacheMap read(Context context, String filename) throws IOException {
		// The map starts with no delete callback, and read fills it with the file's entries.
		AudioCacheMap cache = new AudioCacheMap(null);
		DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)));
		try {
			cache.read(in);
		} finally {
			// The stream is closed even when a read fails, and the exception still propagates.
			in.close();
		}
		return cache;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result;
		try {
			// A map is registered only when the whole file was read. A missing file or an
			// IOException registers nothing.
			AudioCacheService.registerCache(filename, read(this, filename));
			result = "LOADED";
		} catch (FileNotFoundException e) {
			result = "FILE_NOT_FOUND";
		} catch (IOException e) {
			e.printStackTrace();
			result = "ERROR";
		}
		Intent broadcast = new Intent("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		// The flag is only passed along, and false is sent when the request had none.
		broadcast.putExtra(EXTRA_MERGE_AND_DELETE, intent.getBooleanExtra(EXTRA_MERGE_AND_DELETE, false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
