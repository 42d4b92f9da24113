package com.quaveza.funnysoundeffects;

/**
 * One URI tracked by an AudioCacheMap.
 */
public class CacheItem
{
	public enum ItemStatus { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean downloaded;
	int progress;
	ItemStatus status = ItemStatus.READY;

	/**
	 * The item of a URI that is not tracked.
	 */
	static CacheItem empty() {
		return new CacheItem();
	}
}
