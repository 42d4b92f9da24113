/*
 * Runs the sound list screen: it fills a list from the playlist held by
 * Audio501006_PlaylistManager, loads a tapped sound through the bound AudioCacheService and passes
 * the resulting path to AudioService, and shows a long-pressed sound's metadata in a dialog.
 * Playlist and cache progress arrive as local broadcasts, and the action suffix picks the branch
 * in each of the two receivers. The code follows one sound load at a time: load sets loadCallback,
 * loadingUri and loadingFile, and finishLoad clears loadCallback so that later broadcasts are
 * ignored. Track info is read on a worker thread under a time limit, and the result or the failure
 * comes back through handler to the main thread. There the shared trackInfo fields are filled and
 * dialog 2 is rebuilt from them.
 */
package com.quaveza.funnysoundeffects;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.media.MediaMetadataRetriever;
import android.os.Bundle;
import android.os.Handler;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.text.TextUtils;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.Toast;

/**
 * The main screen: the list of sounds. A tap loads a sound through the audio cache and plays it, a
 * long press shows its track info.
 */
public class Audio501006 extends Activity
{
	private static final String PLAYLIST_FILE = "playlist.dat";
	private static final String PLAYLIST_ID = "funny_sound_effects";
	private static final String CACHE_FILE = "audio_cache.dat";
	private static final String PLAYLIST_EXTRA = "com.quaveza.funnysoundeffects.PlaylistManager.extra.";
	/**
	 * Cache broadcast actions are this prefix plus DOWNLOADING, DOWNLOADED, ALREADY_IN_CACHE,
	 * ERROR or CANCELLED, and cacheReceiver strips the prefix before it compares.
	 */
	private static final String CACHE_BROADCAST = "com.quaveza.funnysoundeffects.AudioCache.broadcast.";
	private static final String EXTRA = "com.quaveza.funnysoundeffects.extra.";
	/**
	 * In milliseconds: 10000 gives a track info read ten seconds before TrackInfoUnavailable runs.
	 */
	private static final long TRACK_INFO_TIME_LIMIT = 10000;

	/**
	 * Written only by SoundLoadCallback.onStatus and read by onSoundLoaded for the failure toast.
	 */
	String errorFilename;
	String trackInfoTitle;
	String trackInfoArtist;
	String trackInfoAlbum;
	String trackInfoGenre;
	String trackInfoComment;
	String trackInfoDescription;
	/**
	 * Set to true just before dialog 2 is shown, and back to false by that dialog's dismiss
	 * listener.
	 */
	boolean showingTrackInfo;

	/**
	 * Built by composeTrackInfoText and read when onCreateDialog builds dialog 2.
	 */
	private String trackInfoText = "";
	private final Handler handler = new Handler();
	/**
	 * Holds the time limit of the latest cached read. Each such read replaces it, so
	 * removeTrackInfoTimeLimit cancels only the newest one.
	 */
	private Runnable trackInfoTimeLimit;
	private ArrayAdapter<String> adapter;
	private LocalBroadcastManager broadcastManager;
	private AudioCacheService cacheService;
	/**
	 * Non-null only while a load is pending; loadingUri and loadingFile describe that load.
	 */
	private LoadCallback loadCallback;
	private String loadingUri;
	private String loadingFile;

	private final ServiceConnection cacheConnection = new ServiceConnection()
	{
		@Override
		public void onServiceConnected(ComponentName name, IBinder binder) {
			// Until this runs, cacheService is null, so load reports status -3 and showTrackInfo
			// treats every sound as uncached.
			cacheService = (AudioCacheService) ((ServiceBinder<?>) binder).getService();
			cacheService.switchCache(CACHE_FILE, false);
		}

		@Override
		public void onServiceDisconnected(ComponentName name) {
			cacheService = null;
		}
	};

	private final BroadcastReceiver playlistReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Only the part after the manager's action prefix is kept, so a PLAYLIST_NOT_LOADED
			// broadcast becomes "broadcast.PLAYLIST_NOT_LOADED".
			String action = intent.getAction().substring(Audio501006_PlaylistManager.getActionPrefix().length());
			if ("broadcast.PLAYLIST_NOT_LOADED".equals(action)) {
				// With no saved playlist, an empty one with PLAYLIST_ID and the app name becomes
				// current, and the EXPAND request below is built from the four resource arrays.
				Audio501006_PlaylistManager.setCurrentPlaylist(
						new Playlist.Builder(PLAYLIST_ID, getString(R.string.app_name)).build());
				Intent expand = new Intent(Audio501006_PlaylistManager.getActionPrefix() + "action.EXPAND", null,
						Audio501006.this, Audio501006_PlaylistManager.class);
				expand.putExtra(PLAYLIST_EXTRA + "FILES_RES_ID", R.array.sound_files);
				expand.putExtra(PLAYLIST_EXTRA + "TITLES_RES_ID", R.array.sound_titles);
				expand.putExtra(PLAYLIST_EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions);
				expand.putExtra(PLAYLIST_EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types);
				expand.putExtra(PLAYLIST_EXTRA + "SAVE_AFTER_EXPANDING", true);
				expand.putExtra(PLAYLIST_EXTRA + "FILENAME", PLAYLIST_FILE);
				startService(expand);
			} else if ("broadcast.ERROR".equals(action)) {
				Toast.makeText(Audio501006.this, R.string.playlist_error, Toast.LENGTH_LONG).show();
			} else {
				// PLAYLIST_LOADED and PLAYLIST_EXPANDED both end here and refill the list.
				showPlaylist();
			}
		}
	};

	/**
	 * Hands the outcome of the sound being loaded to its LoadCallback.
	 */
	private final BroadcastReceiver cacheReceiver = new BroadcastReceiver()
	{
		@Override
		public void onReceive(Context context, Intent intent) {
			// Broadcasts that arrive while no load is pending, or after finishLoad has run, are
			// dropped.
			if (loadCallback == null)
				return;
			String action = intent.getAction().substring(CACHE_BROADCAST.length());
			// ERROR and CANCELLED end the pending load whatever URI they carry. The other actions
			// count only when their FROM_URI equals loadingUri.
			if ("ERROR".equals(action)) {
				finishLoad(-1, null);
			} else if ("CANCELLED".equals(action)) {
				finishLoad(-2, null);
			} else if (loadingUri.equals(intent.getStringExtra(EXTRA + "FROM_URI"))) {
				if ("DOWNLOADING".equals(action)) {
					loadCallback.onStatus(loadingFile, 0);
				} else {
					// This branch takes DOWNLOADED and ALREADY_IN_CACHE, whose TO_PATH is the file
					// to play.
					finishLoad(1, intent.getStringExtra(EXTRA + "TO_PATH"));
				}
			}
		}
	};

	/**
	 * A status of 1 means success with a path. -1 means a cache error, -2 a cancel and -3 a
	 * download that could not be started, and each of these ends with a null path.
	 */
	private void finishLoad(int status, String path) {
		LoadCallback callback = loadCallback;
		// Cleared before the callbacks run, so a broadcast that arrives during or after them no
		// longer reaches this load.
		loadCallback = null;
		if (status < 0)
			callback.onStatus(loadingFile, status);
		callback.onLoaded(new LoadResult(path));
	}

	private void showPlaylist() {
		// List positions must match playlist indexes, because itemAt looks up the tapped position
		// in the current playlist.
		adapter.clear();
		Playlist playlist = Audio501006_PlaylistManager.getCurrentPlaylist();
		if (playlist != null) {
			for (AudioItem item : playlist.items) {
				adapter.add(item.title);
			}
		}
	}

	private AudioItem itemAt(int position) {
		return Audio501006_PlaylistManager.getCurrentPlaylist().items.get(position);
	}

	private String uriOf(AudioItem item) {
		// The file name is appended directly to the server URL resource, and no separator is
		// added.
		return getString(R.string.sound_server_url) + item.file;
	}

	private void load(AudioItem item) {
		loadCallback = new SoundLoadCallback(this, item);
		loadingUri = uriOf(item);
		loadingFile = item.file;
		// For example, a tap before the service connects gives finishLoad(-3, null). onStatus then
		// stores item.file in errorFilename, and onLoaded shows the unable_to_load toast naming
		// it.
		if (cacheService == null || !cacheService.download(loadingUri, false, false, null))
			finishLoad(-3, null);
	}

	private void showTrackInfo(AudioItem item) {
		final String uri = uriOf(item);
		if (cacheService == null || !cacheService.isInCache(uri)) {
			// An uncached sound shows only its title and description. The dialog is built in a
			// posted task, after the long press handler has returned.
			handler.post(new ShowUncachedTrackInfo(this, item));
			return;
		}
		final String path = cacheService.getItemPath(uri);
		final TrackInfoCallback callback = new TrackInfoReadCallback(this, item);
		// The progress dialog stays until onTrackInfo or TrackInfoUnavailable removes dialog 3.
		showDialog(3);
		trackInfoTimeLimit = new TrackInfoUnavailable(this);
		handler.postDelayed(trackInfoTimeLimit, TRACK_INFO_TIME_LIMIT);
		new Thread() {
			@Override
			public void run() {
				MediaMetadataRetriever retriever = new MediaMetadataRetriever();
				try {
					retriever.setDataSource(path);
					String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
					String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
					String genre = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_GENRE);
					// The result is null when none of the three keys has a value, and the callback
					// then blanks those fields.
					final TrackInfo trackInfo = artist == null && album == null && genre == null
							? null : new TrackInfo(artist, album, genre);
					// The result is handed back to the main thread, where the dialogs and fields
					// are touched.
					handler.post(new Runnable() {
						@Override
						public void run() {
							callback.onTrackInfo(trackInfo);
						}
					});
				} catch (RuntimeException e) {
					// setDataSource throws runtime exceptions, such as IllegalArgumentException,
					// for a path it cannot read. In that case the limit is cancelled and the toast
					// is posted at once.
					removeTrackInfoTimeLimit(Audio501006.this);
					handler.post(new TrackInfoUnavailable(Audio501006.this));
				} finally {
					try {
						// Release runs after both success and failure, and an error during release
						// is only printed.
						retriever.release();
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		}.start();
	}

	/**
	 * Plays the loaded sound, or names the file that could not be loaded.
	 */
	static void onSoundLoaded(Audio501006 activity, AudioItem item, LoadResult result) {
		// A non-null path starts AudioService on that file. A null path shows a toast with
		// errorFilename.
		if (result.path != null) {
			activity.startService(new Intent(activity, AudioService.class)
					.putExtra(AudioService.EXTRA_PATH, result.path));
		} else {
			Toast.makeText(activity, activity.getString(R.string.unable_to_load, activity.errorFilename),
					Toast.LENGTH_LONG).show();
		}
	}

	/**
	 * Composes the text of the track info dialog, a line for each field that is not empty.
	 */
	static void composeTrackInfoText(Audio501006 activity) {
		StringBuilder text = new StringBuilder();
		String[] lines = {
				activity.label(R.string.track_info_artist, activity.trackInfoArtist),
				activity.label(R.string.track_info_album, activity.trackInfoAlbum),
				activity.label(R.string.track_info_genre, activity.trackInfoGenre),
				activity.label(R.string.track_info_comment, activity.trackInfoComment),
				activity.trackInfoDescription };
		// For example, with artist "A", genre "G", description "D" and the rest empty, the text is
		// the artist label line, a newline, the genre label line, a newline and "D".
		for (String line : lines) {
			if (!TextUtils.isEmpty(line))
				text.append(text.length() > 0 ? "\n" : "").append(line);
		}
		activity.trackInfoText = text.toString();
	}

	private String label(int resId, String value) {
		// A null result marks an empty value, and composeTrackInfoText skips that line.
		return TextUtils.isEmpty(value) ? null : getString(resId, value);
	}

	/**
	 * Removes the pending time limit of a track info read.
	 */
	static void removeTrackInfoTimeLimit(Audio501006 activity) {
		activity.handler.removeCallbacks(activity.trackInfoTimeLimit);
	}

	static void removeTrackInfoDialog(Audio501006 activity) {
		// Activity reuses a managed dialog for the same id. Removing it makes the next
		// showDialog(2) call onCreateDialog again with the current title and text.
		activity.removeDialog(2);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main);
		adapter = new ArrayAdapter<>(this, android.R.layout.simple_list_item_1);
		ListView list = findViewById(R.id.sound_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				load(itemAt(position));
			}
		});
		list.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {
			@Override
			public boolean onItemLongClick(AdapterView<?> parent, View view, int position, long id) {
				showTrackInfo(itemAt(position));
				// Returning true consumes the long press, so no item click follows it.
				return true;
			}
		});

		broadcastManager = LocalBroadcastManager.getInstance(this);
		String prefix = Audio501006_PlaylistManager.getActionPrefix() + "broadcast.";
		IntentFilter playlistFilter = new IntentFilter(prefix + "PLAYLIST_LOADED");
		playlistFilter.addAction(prefix + "PLAYLIST_NOT_LOADED");
		playlistFilter.addAction(prefix + "PLAYLIST_EXPANDED");
		playlistFilter.addAction(prefix + "ERROR");
		// The filters carry the default category, which the senders in this code add to their
		// broadcasts.
		playlistFilter.addCategory(Intent.CATEGORY_DEFAULT);
		// Both receivers are registered before the service binds and before the playlist load
		// starts, so replies to those requests can be received.
		broadcastManager.registerReceiver(playlistReceiver, playlistFilter);
		IntentFilter cacheFilter = new IntentFilter(CACHE_BROADCAST + "DOWNLOADING");
		cacheFilter.addAction(CACHE_BROADCAST + "DOWNLOADED");
		cacheFilter.addAction(CACHE_BROADCAST + "ALREADY_IN_CACHE");
		cacheFilter.addAction(CACHE_BROADCAST + "ERROR");
		cacheFilter.addAction(CACHE_BROADCAST + "CANCELLED");
		cacheFilter.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastManager.registerReceiver(cacheReceiver, cacheFilter);

		bindService(new Intent(this, AudioCacheService.class), cacheConnection, Context.BIND_AUTO_CREATE);

		// A playlist that is already in memory is shown without being loaded again.
		if (Audio501006_PlaylistManager.getCurrentPlaylist() != null) {
			showPlaylist();
		} else {
			startService(Audio501006_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
		}
	}

	@Override
	protected Dialog onCreateDialog(int id) {
		if (id == 2) {
			// This dialog is built from trackInfoTitle and trackInfoText as they stand when it is
			// created.
			Dialog dialog = new AlertDialog.Builder(this).setTitle(trackInfoTitle).setMessage(trackInfoText)
					.setPositiveButton(android.R.string.ok, null).create();
			dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {
				@Override
				public void onDismiss(DialogInterface dialogInterface) {
					showingTrackInfo = false;
				}
			});
			return dialog;
		} else if (id == 3) {
			ProgressDialog dialog = new ProgressDialog(this);
			dialog.setMessage(getString(R.string.reading_track_info));
			dialog.setIndeterminate(true);
			return dialog;
		}
		return super.onCreateDialog(id);
	}

	@Override
	protected void onDestroy() {
		// Drops pending time limits and posted track info tasks, so they do not run on the
		// destroyed activity.
		handler.removeCallbacksAndMessages(null);
		broadcastManager.unregisterReceiver(playlistReceiver);
		broadcastManager.unregisterReceiver(cacheReceiver);
		unbindService(cacheConnection);
		super.onDestroy();
	}

	/**
	 * Binds one tapped item to the activity for the duration of its load.
	 */
	static final class SoundLoadCallback implements LoadCallback
	{
		final Audio501006 outer;
		final AudioItem item;

		SoundLoadCallback(Audio501006 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onLoaded(LoadResult loadResult)
		{
			Audio501006.onSoundLoaded(this.outer, this.item, loadResult);
		}

		@Override
		public final void onStatus(String filename, int progress) {
			// Only progress values -3 and -1 record the filename. Every other value leaves
			// errorFilename as it was.
			if (progress != -3 && progress != -1) {
				return;
			}
			this.outer.errorFilename = filename;
		}
	}

	/**
	 * Receives the metadata read for one cached item and turns it into dialog 2.
	 */
	static final class TrackInfoReadCallback implements TrackInfoCallback
	{
		final Audio501006 outer;
		final AudioItem item;

		TrackInfoReadCallback(Audio501006 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void onTrackInfo(TrackInfo trackInfo)
		{
			// Dialog 3 is removed first. The fields are filled next, and dialog 2 is shown last, after
			// showingTrackInfo is already true.
			this.outer.removeDialog(3);
			Audio501006.removeTrackInfoTimeLimit(this.outer);
			this.outer.trackInfoTitle = this.item.title;

			// A null trackInfo blanks artist, album and genre so that values from an earlier item do
			// not remain.
			if (trackInfo != null)
			{
				this.outer.trackInfoArtist = trackInfo.artist;
				this.outer.trackInfoAlbum = trackInfo.album;
				this.outer.trackInfoGenre = trackInfo.genre;
			}
			else
			{
				this.outer.trackInfoArtist = "";
				this.outer.trackInfoAlbum = "";
				this.outer.trackInfoGenre = "";
			}

			this.outer.trackInfoComment = "";
			this.outer.trackInfoDescription = this.item.description;
			Audio501006.composeTrackInfoText(this.outer);
			this.outer.showingTrackInfo = true;
			Audio501006.removeTrackInfoDialog(this.outer);
			this.outer.showDialog(2);
		}
	}

	/**
	 * Builds the track info dialog for a sound that has no cached file to read.
	 */
	static final class ShowUncachedTrackInfo implements Runnable
	{
		final Audio501006 outer;
		final AudioItem item;

		ShowUncachedTrackInfo(Audio501006 outer, AudioItem item) {
			this.outer = outer;
			this.item = item;
		}

		@Override
		public final void run()
		{
			// These are the same steps as the track info callback, with artist, album and genre always
			// empty. Here removeTrackInfoDialog runs before the fields are set.
			this.outer.removeDialog(3);
			Audio501006.removeTrackInfoTimeLimit(this.outer);
			Audio501006.removeTrackInfoDialog(this.outer);
			this.outer.trackInfoTitle = this.item.title;
			this.outer.trackInfoArtist = "";
			this.outer.trackInfoAlbum = "";
			this.outer.trackInfoGenre = "";
			this.outer.trackInfoComment = "";
			this.outer.trackInfoDescription = this.item.description;
			Audio501006.composeTrackInfoText(this.outer);
			this.outer.showingTrackInfo = true;
			this.outer.showDialog(2);
		}
	}

	/**
	 * Posted both as the ten-second limit and when a read fails.
	 */
	static final class TrackInfoUnavailable implements Runnable
	{
		final Audio501006 outer;

		TrackInfoUnavailable(Audio501006 outer) {
			this.outer = outer;
		}

		@Override
		public final void run() {
			// Dialog 3 is dropped and a long toast is shown instead of the track info.
			this.outer.removeDialog(3);
			Toast.makeText(this.outer, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
		}
	}
}
