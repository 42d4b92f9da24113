/*
 * Fetches one URL over HTTP into a file on an IntentService worker thread, reporting through local
 * broadcasts. The order is DOWNLOADING first, then PROGRESS at most about every 250 ms, and
 * finally exactly one of DOWNLOADED, CANCELLED or ERROR. On cancel or error the target file is
 * deleted.
 */
package com.quaveza.funnysoundeffects;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;

/**
 * Downloads FROM_URI to TO_PATH. Every broadcast carries the extras the download was started with.
 */
public class FileDownloader extends IntentService
{
	private static final String BROADCAST = "com.quaveza.funnysoundeffects.FileDownloader.broadcast.";
	private static final String EXTRA = "com.quaveza.funnysoundeffects.extra.";

	/**
	 * Set on the main thread in onDestroy and read by the worker's copy loop.
	 */
	private volatile boolean cancelled;

	public FileDownloader() {
		super("FileDownloader");
	}

	private Intent broadcastIntent(String name, Intent intent) {
		Intent broadcastIntent = new Intent(BROADCAST + name);
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		// Each broadcast copies every extra of the request, so receivers can match it by FROM_URI.
		return broadcastIntent.putExtras(intent);
	}

	private void send(Intent broadcastIntent) {
		LocalBroadcastManager.getInstance(this).sendBroadcast(broadcastIntent);
	}

	private void sendProgress(Intent intent, long progress, long total) {
		send(broadcastIntent("PROGRESS", intent).putExtra(EXTRA + "PROGRESS_BYTES", progress)
				.putExtra(EXTRA + "TOTAL_BYTES", total));
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null)
			return;
		File file = new File(intent.getStringExtra(EXTRA + "TO_PATH"));
		// Sent before connecting, so receivers learn of the download even if it fails at once.
		send(broadcastIntent("DOWNLOADING", intent));
		HttpURLConnection connection = null;
		String error;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			String type = connection.getContentType();
			ArrayList<String> unacceptable = intent.getStringArrayListExtra(EXTRA + "UNACCEPTABLE_MIME_TYPES");
			// A status code of 400 or more is an error, and nothing is written for it.
			if (code >= 400) {
				error = "HTTP " + code + " " + connection.getResponseMessage();
			} else if (type != null && unacceptable != null
					&& unacceptable.contains(type.split(";")[0].trim().toLowerCase())) {
				error = "Unacceptable content type " + type;
			} else {
				// The length is -1 when the server sends none, and PROGRESS then carries -1 as
				// TOTAL_BYTES.
				long total = connection.getContentLengthLong();
				long progress = 0;
				long lastReport = System.currentTimeMillis();
				InputStream in = connection.getInputStream();
				OutputStream out = new FileOutputStream(file);
				try {
					byte[] buffer = new byte[8192];
					// The loop ends on cancel or on a read that returns no bytes.
					for (int read; !cancelled && (read = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, read);
						progress += read;
						if (System.currentTimeMillis() - lastReport > 250) {
							lastReport = System.currentTimeMillis();
							sendProgress(intent, progress, total);
						}
					}
				} finally {
					out.close();
					in.close();
				}
				if (cancelled) {
					file.delete();
					send(broadcastIntent("CANCELLED", intent));
					return;
				}
				// A last PROGRESS is always sent, so receivers see the full byte count even when
				// the copy took under 250 ms.
				sendProgress(intent, progress, total);
				send(broadcastIntent("DOWNLOADED", intent));
				return;
			}
		} catch (IOException e) {
			error = e.toString();
		} finally {
			if (connection != null)
				connection.disconnect();
		}
		// Reached on an HTTP error, a rejected type or an IOException, and any partial file is
		// removed.
		file.delete();
		send(broadcastIntent("ERROR", intent).putExtra(EXTRA + "ERROR_MESSAGE", error));
	}

	@Override
	public void onDestroy() {
		// A download still running stops at its next read and leaves no partial file.
		cancelled = true;
		super.onDestroy();
	}
}
