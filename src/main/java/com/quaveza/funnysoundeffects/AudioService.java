package com.quaveza.funnysoundeffects;

import android.app.Service;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.IBinder;

import java.io.IOException;

/**
 * Plays the file an intent names, one sound at a time, and remembers the playlist it came from.
 */
public class AudioService extends Service
{
	static final String EXTRA_PATH = "com.quaveza.funnysoundeffects.extra.PATH";

	static MediaPlayer player;
	static Playlist playingFrom;

	private static synchronized void stop() {
		if (player != null) {
			player.release();
			player = null;
		}
		playingFrom = null;
	}

	/**
	 * A sound that plays from another playlist than the loaded one stops.
	 */
	static synchronized void onPlaylistLoaded(Playlist playlist) {
		if (playingFrom != null && !playingFrom.id.equals(playlist.id))
			stop();
	}

	/**
	 * A sound that plays from the playlist that was expanded goes on, now from the expanded playlist.
	 */
	static synchronized void onPlaylistExpanded(Playlist expanded) {
		if (playingFrom != null && playingFrom.id.equals(expanded.id))
			playingFrom = expanded;
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String path = intent != null ? intent.getStringExtra(EXTRA_PATH) : null;
		if (path != null) {
			synchronized (AudioService.class) {
				stop();
				player = new MediaPlayer();
				try {
					player.setDataSource(path);
					player.prepare();
					player.start();
					playingFrom = Audio501006_PlaylistManager.getCurrentPlaylist();
				} catch (IOException e) {
					e.printStackTrace();
					stop();
				}
			}
		}
		return START_NOT_STICKY;
	}

	@Override
	public void onDestroy() {
		stop();
		super.onDestroy();
	}

	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}
}
