package com.quaveza.funnysoundeffects;

interface LoadCallback
{
	void onLoaded(LoadResult loadResult);

	/**
	 * progress 0 means the download started, -1 an error, -2 a cancelled download and -3 a
	 * download that could not be started.
	 */
	void onStatus(String filename, int progress);
}
