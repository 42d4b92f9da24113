package com.quaveza.funnysoundeffects;

/**
 * One sound of a playlist. file is the name of the sound file on the sound server.
 */
final class AudioItem
{
	final String file;
	final String title;
	final String description;
	final String trackType;

	AudioItem(String file, String title, String description, String trackType) {
		this.file = file;
		this.title = title;
		this.description = description;
		this.trackType = trackType;
	}
}
