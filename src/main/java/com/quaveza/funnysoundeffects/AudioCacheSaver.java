/*
 * Saves the map that AudioCacheService has registered under a filename to the app-private file of
 * that name, then broadcasts SAVED or ERROR with the filename. Intents are handled one at a time
 * on an IntentService worker thread. The service enters the foreground in onCreate, using a
 * notification that AudioCacheUpdater shares through startForeground.
 */
package com.quaveza.funnysoundeffects;

import android.app.IntentService;
import android.app.Notification;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.IOException;

/**
 * Writes the map registered under FILENAME to that app-private file. It is started as a
 * foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	private static final String EXTRA_FILENAME = "com.quaveza.funnysoundeffects.extra.FILENAME";
	/**
	 * AudioCacheUpdater uses the same id, so both workers show the same notification.
	 */
	static final int NOTIFICATION_ID = 2;

	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/**
	 * Puts a foreground worker in the foreground at once, as a service started with
	 * startForegroundService must.
	 */
	static void startForeground(Service service) {
		// Uses the "audio_cache" notification channel and the text of the
		// audio_manager_notification_channel string.
		Notification notification = new NotificationCompat.Builder(service, "audio_cache")
				.setSmallIcon(android.R.drawable.stat_notify_sync)
				.setContentTitle(service.getString(R.string.audio_manager_notification_channel))
				.build();
		service.startForeground(NOTIFICATION_ID, notification);
	}

	static void write(Context context, String filename, AudioCacheMap cache) throws IOException {
		// MODE_PRIVATE replaces the earlier contents of the file. The map stays locked while
		// cache.write runs.
		DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				context.openFileOutput(filename, Context.MODE_PRIVATE)));
		try {
			cache.write(out);
		} finally {
			out.close();
		}
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		String filename = intent.getStringExtra(EXTRA_FILENAME);
		String result = "ERROR";
		AudioCacheMap cache = AudioCacheService.getCache(filename);
		// A name with no registered map is broadcast as ERROR, and the file is left untouched.
		if (cache != null) {
			try {
				write(this, filename, cache);
				result = "SAVED";
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		Intent broadcast = new Intent("com.quaveza.funnysoundeffects.AudioCacheSaver.broadcast." + result);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(EXTRA_FILENAME, filename);
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcast);
	}
}
