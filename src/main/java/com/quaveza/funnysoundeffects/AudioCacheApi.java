/*
 * Declares what bound clients can ask of the audio cache, with every call keyed by the sound's
 * source URI.
 */
package com.quaveza.funnysoundeffects;

import android.app.PendingIntent;

/**
 * The calls AudioCacheService offers its bound clients.
 */
public interface AudioCacheApi
{
	interface StatusListener
	{
		/**
		 * AudioCacheMap.setStatus passes the item's URI as the first argument.
		 */
		void onStatusChanged(String filename, CacheItem.ItemStatus status);
	}

	CacheItem getItem(String fromUri);

	boolean isTracked(String fromUri);

	boolean isInCache(String fromUri);

	String getItemPath(String fromUri);

	void setItemFlag(String fromUri, boolean flag);

	void setItemProgress(String fromUri, int progress);

	void setItemStatus(String fromUri, CacheItem.ItemStatus status);

	boolean queueDownload(String fromUri);

	boolean deleteItem(String fromUri);

	boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
}
