package com.quaveza.funnysoundeffects;

/**
 * The tags read from a cached sound file.
 */
final class TrackInfo
{
	final String artist;
	final String album;
	final String genre;

	TrackInfo(String artist, String album, String genre) {
		this.artist = artist;
		this.album = album;
		this.genre = genre;
	}
}
