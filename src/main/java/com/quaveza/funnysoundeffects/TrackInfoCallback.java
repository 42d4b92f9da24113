package com.quaveza.funnysoundeffects;

interface TrackInfoCallback
{
	/**
	 * trackInfo is null when the file has no artist, album or genre.
	 */
	void onTrackInfo(TrackInfo trackInfo);
}
