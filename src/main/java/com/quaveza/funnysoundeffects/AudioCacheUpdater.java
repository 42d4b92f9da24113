/*
 * Sets one URI's path and downloaded flag in a named cache file and writes the whole map back,
 * then broadcasts SAVED or ERROR with all the request's extras. The registered map is used when
 * there is one, so the in-memory map and the file stay the same.
 */
package com.quaveza.funnysoundeffects;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Records a finished download in a cache file that is not the current one. It is started as a
 * foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	private static final String EXTRA = "com.quaveza.funnysoundeffects.extra.";

	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Intents with any other action are ignored and get no broadcast.
		if (intent == null
				|| !"com.quaveza.funnysoundeffects.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction()))
			return;
		String filename = intent.getStringExtra(EXTRA + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA + "KEY");
		String result = "ERROR";
		try {
			AudioCacheMap cache = AudioCacheService.getCache(filename);
			if (cache == null) {
				try {
					cache = AudioCacheLoader.read(this, filename);
				} catch (FileNotFoundException e) {
					// A file that does not exist yet starts from an empty map, which this write
					// then creates.
					cache = new AudioCacheMap(null);
				}
			}
			cache.setPath(key, intent.getStringExtra(EXTRA + "PATH"));
			cache.setDownloaded(key, true);
			AudioCacheSaver.write(this, filename, cache);
			result = "SAVED";
		} catch (IOException e) {
			e.printStackTrace();
		}
		Intent broadcast = new Intent("com.quaveza.funnysoundeffects.AudioCacheUpdater.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
