package com.quaveza.funnysoundeffects;

/**
 * The outcome of loading a sound: the path of the loaded file, or null when it was not loaded.
 */
final class LoadResult
{
	final String path;

	LoadResult(String path) {
		this.path = path;
	}
}
