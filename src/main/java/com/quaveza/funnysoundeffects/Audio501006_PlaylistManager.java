/*
 * Runs playlist jobs one at a time on a background worker: loading a saved playlist file,
 * expanding the current playlist with tracks from string-array resources, and saving a playlist to
 * a private file. Callers start the service with LOAD, EXPAND or SAVE intents. Each job writes its
 * progress to a status kept in shared preferences, which the static isLoading, isExpanding and
 * isBusy helpers read from any context, and reports its outcome as a local broadcast. A loaded or
 * expanded playlist is kept in the static currentPlaylist, which EXPAND and SAVE then read. A
 * CANCEL intent sets flags from onStartCommand so that a running job can stop early.
 */
package com.quaveza.funnysoundeffects;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

public class Audio501006_PlaylistManager extends IntentService {

	private static final String PACKAGE_PREFIX = "com.quaveza.funnysoundeffects.";
	private static final String ACTIVITY_PREFIX = PACKAGE_PREFIX + "Audio501006.";
	private static final String MANAGER_PREFIX = ACTIVITY_PREFIX + "PlaylistManager.";

	private static final String ACTION_PREFIX = MANAGER_PREFIX + "action.";
	private static final String EXTRA_PREFIX = PACKAGE_PREFIX + "PlaylistManager.extra.";

	private static final String actLOAD = ACTION_PREFIX + "LOAD";
	private static final String actEXPAND = ACTION_PREFIX + "EXPAND";
	private static final String actSAVE = ACTION_PREFIX + "SAVE";
	private static final String actCANCEL = ACTION_PREFIX + "CANCEL";

	private static final String extrFILENAME = EXTRA_PREFIX + "FILENAME";
	private static final String extrPLAYLIST_ID = EXTRA_PREFIX + "PLAYLIST_ID";
	private static final String extrMAX_AGE_MILLISECS = EXTRA_PREFIX
			+ "MAX_AGE_MILLISECS";
	private static final String extrFILES_RES_ID = EXTRA_PREFIX + "FILES_RES_ID";
	private static final String extrTITLES_RES_ID = EXTRA_PREFIX + "TITLES_RES_ID";
	private static final String extrDESCRIPTIONS_RES_ID = EXTRA_PREFIX + "DESCRIPTIONS_RES_ID";
	private static final String extrTRACK_TYPES_RES_ID = EXTRA_PREFIX + "TRACK_TYPES_RES_ID";
	private static final String extrSTATUS = EXTRA_PREFIX + "STATUS";
	private static final String extrSAVE_AFTER_EXPANDING = EXTRA_PREFIX
			+ "SAVE_AFTER_EXPANDING";
	/**
	 * Every broadcast action starts with MANAGER_PREFIX, which getActionPrefix returns so that
	 * receivers can match them.
	 */
	private static final String B_PLAYLIST_LOADED = MANAGER_PREFIX + "broadcast.PLAYLIST_LOADED";
	private static final String B_PLAYLIST_NOT_LOADED = MANAGER_PREFIX + "broadcast.PLAYLIST_NOT_LOADED";
	private static final String B_PLAYLIST_EXPANDED = MANAGER_PREFIX + "broadcast.PLAYLIST_EXPANDED";
	private static final String B_PLAYLIST_SAVED = MANAGER_PREFIX + "broadcast.PLAYLIST_SAVED";
	private static final String B_ERROR = MANAGER_PREFIX + "broadcast.ERROR";

	/**
	 * The preferences file is named after MANAGER_PREFIX without its trailing dot.
	 */
	private static final String PREFERENCES_FILENAME = MANAGER_PREFIX.substring(0, MANAGER_PREFIX.length() - 1);
	private static final String PREF_STATUS = "STATUS";

	/**
	 * Set in onCreate. Every result and error broadcast goes through it, so the broadcasts stay
	 * inside the app.
	 */
	private LocalBroadcastManager broadcastManager;

	/**
	 * The builder of a running EXPAND job. It is kept in a field so that CANCEL and onDestroy can
	 * cancel it from the main thread while the worker uses it, which is why it and the fields
	 * below are volatile.
	 */
	private volatile Playlist.Builder playlistExpander;
	/**
	 * Static so that it outlives the service instance. LOAD and EXPAND set it; EXPAND, SAVE and
	 * the static accessors read it.
	 */
	private static Playlist currentPlaylist;
	private volatile Playlist.PlaylistFile playlistFile;
	/**
	 * In-memory copy of the last value given to setStatus. broadcastError sends its name, so
	 * setStatus has to run before each broadcastError.
	 */
	private volatile PlaylistStatus status;
	/**
	 * Set by CANCEL and not reset anywhere in this instance, so later LOAD and EXPAND jobs on the
	 * same instance also report cancellation.
	 */
	private volatile boolean cancelled;

	public static String getActionPrefix() {
		return MANAGER_PREFIX;
	}

	/**
	 * The name is passed to IntentService for its worker thread. The status starts as UNKNOWN in
	 * memory only; the stored status is written only by setStatus.
	 */
	public Audio501006_PlaylistManager() {
		super("Audio501006_PlaylistManager");
		status = PlaylistStatus.UNKNOWN;
	}

	/**
	 * Reads the stored status rather than the field, so it works without a running instance.
	 * EXPANDING counts as loading, as LOADING does.
	 */
	static boolean isLoading(ContextWrapper context)
	{
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.LOADING
				|| status == PlaylistStatus.EXPANDING;
	}

	static boolean isExpanding(ContextWrapper context) {
		return readStatus(context) == PlaylistStatus.EXPANDING;
	}

	/**
	 * Loading does not count as busy; only SAVING and EXPANDING do.
	 */
	static boolean isBusy(ContextWrapper context) {
		PlaylistStatus status = readStatus(context);
		return status == PlaylistStatus.SAVING
				|| status == PlaylistStatus.EXPANDING;
	}

	static Playlist getCurrentPlaylist() {
		return currentPlaylist;
	}

	static void setCurrentPlaylist(Playlist playlist) {
		currentPlaylist = playlist;
	}

	/**
	 * A max age of 0 turns off the staleness check in loadPlaylist, so a file of any age loads.
	 */
	static Intent createLoadIntent(Context context, String filename) {
		Intent intent = new Intent(actLOAD, null, context,
				Audio501006_PlaylistManager.class);
		intent.putExtra(extrFILENAME, filename);
		intent.putExtra(extrMAX_AGE_MILLISECS, 0L);
		return intent;
	}

	/**
	 * Returns the playlist only when the file loads, is not cancelled and is young enough.
	 * Otherwise it returns null, with STALE, NOT_FOUND or ERROR_LOADING recorded as the status, or
	 * the status left unchanged when the file was cancelled or failed.
	 */
	private Playlist loadPlaylist(String filename, long maxAgeMilliSecs) {
		// The file object is stored in the field before load runs, so that CANCEL can mark it
		// during the read.
		playlistFile = new Playlist.PlaylistFile();
		if(playlistFile==null)
			return null;
		Playlist playlist = null;
		try {
			// The time is taken before load, so the time spent reading does not count toward the
			// file's age.
			long now = System.currentTimeMillis();
			playlistFile.load(this, filename);
			if (!playlistFile.isCancelled()
					&& playlistFile.state != Playlist.PlaylistFile.State.FAILED) {
				// Example: with a max age of 86400000 ms, a file written 30 hours ago is 108000000
				// ms old and is STALE. A timestamp later than now gives a negative age and is also
				// STALE.
				long millisSinceModified = now - playlistFile.timestamp;

				// A file older than the allowed age is stale
				if (maxAgeMilliSecs > 0
						&& (millisSinceModified < 0 || millisSinceModified > maxAgeMilliSecs)) {
					setStatus(PlaylistStatus.STALE);
				} else {
					playlist = new Playlist(playlistFile);
					setStatus(PlaylistStatus.FRESH);
					// AudioService is notified before onHandleIntent stores the playlist and sends
					// its broadcast.
					AudioService.onPlaylistLoaded(playlist);
				}
			}
		} catch (FileNotFoundException e) {
			setStatus(PlaylistStatus.NOT_FOUND);
		} catch (IOException e) {
			e.printStackTrace();
			setStatus(PlaylistStatus.ERROR_LOADING);
		}
		return playlist;
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent != null) {
			String action = intent.getAction();
			if (actLOAD.equals(action)) {
				setStatus(PlaylistStatus.LOADING);
				final String filename = intent
						.getStringExtra(extrFILENAME);
				// Without this extra the limit is 86400000 ms, or 24 hours. createLoadIntent
				// always passes 0 instead.
				final long maxAgeMilliSecs = intent.getLongExtra(
						extrMAX_AGE_MILLISECS, 86400000);


				Playlist loaded = null;
				if (filename != null && !"".equals(filename)) {
					loaded = loadPlaylist(filename, maxAgeMilliSecs);
				} else {
					setStatus(PlaylistStatus.ERROR_LOADING);
					broadcastError(filename, null);
					return;
				}
				// Cancellation takes precedence over a successful load: the loaded playlist is
				// dropped and an error is broadcast with status CANCELLED_LOADING.
				if (cancelled
						|| (playlistFile != null && playlistFile.isCancelled())
						|| (playlistExpander != null && playlistExpander.isCancelled())) {
					setStatus(PlaylistStatus.CANCELLED_LOADING);
					broadcastError(filename, null);
				} else if (loaded != null) {
					Intent broadcast = new Intent();
					broadcast.setAction(B_PLAYLIST_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// currentPlaylist is replaced before the broadcast is sent, so a receiver that
					// calls getCurrentPlaylist gets the new playlist.
					currentPlaylist = loaded;
					broadcast.putExtra(extrFILENAME, filename);
					broadcast.putExtra(extrPLAYLIST_ID, loaded.id);
					broadcastManager.sendBroadcast(broadcast);
				} else {
					Intent broadcast = new Intent();
					broadcast.setAction(B_PLAYLIST_NOT_LOADED);
					broadcast.addCategory(Intent.CATEGORY_DEFAULT);
					// The status carries the reason that loadPlaylist recorded, such as STALE or
					// NOT_FOUND.
					broadcast.putExtra(extrSTATUS, status.name());
					broadcast.putExtra(extrFILENAME, filename);
					broadcastManager.sendBroadcast(broadcast);
				}
			} else if (actEXPAND.equals(action)) {
				setStatus(PlaylistStatus.EXPANDING);
				// EXPAND works on currentPlaylist, so a LOAD must have succeeded, or
				// setCurrentPlaylist must have been called, beforehand.
				Playlist original = currentPlaylist;
				if (original != null) {
					String playlistId = original.id;
					// Each of the four ids names a string array; all four arrays go to addTracks
					// together.
					final int filesResId = intent
							.getIntExtra(extrFILES_RES_ID, 0);
					final int titlesResId = intent.getIntExtra(
							extrTITLES_RES_ID, 0);
					final int descriptionsResId = intent
							.getIntExtra(extrDESCRIPTIONS_RES_ID, 0);
					final int trackTypesResId = intent.getIntExtra(
							extrTRACK_TYPES_RES_ID, 0);
					final String filename = intent
							.getStringExtra(extrFILENAME);
					// A save happens only when the caller asks for it. An empty filename turns it
					// off, while a null filename passes this test and makes savePlaylist report
					// ERROR_SAVING.
					boolean saveWhenDone = (!"".equals(filename) && intent
							.getBooleanExtra(extrSAVE_AFTER_EXPANDING, false));
					Playlist playlist = null;
					if (cancelled) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, original.id);
					} else if (original != null) {
						Resources res = getResources();
						if (res != null) {
							// The builder keeps the original id and name. Storing it in the field
							// lets CANCEL or onDestroy cancel it while addTracks runs.
							playlistExpander = new Playlist.Builder(
									original.id, original.name);
							if (playlistExpander != null) {
								String [] fileNames = res.getStringArray(filesResId);
								String [] audioTitles = res.getStringArray(titlesResId);
								String [] audioDescriptions = res.getStringArray(descriptionsResId);
								String [] trackType = res.getStringArray(trackTypesResId);

								// Selection, shuffle, repeat and playback position are copied so
								// that the expanded playlist continues where the original left
								// off.
								playlistExpander.selectedIndex = original.selectedIndex;
								playlistExpander.shuffleMode = original.shuffleMode;
								playlistExpander.repeatMode = original.repeatMode;
								playlistExpander.playbackPosition = original.playbackPosition;

								playlist = playlistExpander
										.addTracks(fileNames, audioTitles, audioDescriptions, trackType)
										.build();
							}
						}
					}
					// This is checked after build, so a cancel that arrives during addTracks
					// reports CANCELLED_EXPANDING even when build returned a playlist.
					if (playlistExpander != null && playlistExpander.isCancelled()) {
						setStatus(PlaylistStatus.CANCELLED_EXPANDING);
						broadcastError(null, playlistId);
					} else if (playlist != null) {
						setStatus(PlaylistStatus.EXPANDED);

						// AudioService is given the expanded playlist, with the added tracks.
						AudioService.onPlaylistExpanded(playlist);

						Intent broadcast = new Intent();
						broadcast.setAction(B_PLAYLIST_EXPANDED);
						broadcast.addCategory(Intent.CATEGORY_DEFAULT);
						currentPlaylist = playlist;
						broadcast.putExtra(extrPLAYLIST_ID, playlist.id);
						broadcastManager.sendBroadcast(broadcast);
						// The save runs on the same worker right after the broadcast, using the
						// filename from this EXPAND intent.
						if (saveWhenDone) {
							savePlaylist(playlist, filename);
						}
					} else {
						setStatus(PlaylistStatus.ERROR_EXPANDING);
						broadcastError(null, playlistId);
					}
				} else {
					setStatus(PlaylistStatus.ERROR_EXPANDING);
					broadcastError(null, null);
				}
			} else if (actSAVE.equals(action)) {
				setStatus(PlaylistStatus.SAVING);
				final String filename = intent
						.getStringExtra(extrFILENAME);
				// Saves whatever currentPlaylist holds. If it holds nothing, savePlaylist reports
				// ERROR_SAVING.
				Playlist original = currentPlaylist;
				savePlaylist(original, filename);
			} else if (actCANCEL.equals(action)) {
				// Cancelling is handled in onStartCommand
			}
		}
	}


	/**
	 * Writes the playlist to an app-private file, replacing any earlier file of that name, then
	 * broadcasts B_PLAYLIST_SAVED on success or an error otherwise.
	 */
	private void savePlaylist(Playlist playlist, String filename) {
		if (playlist == null || filename == null || "".equals(filename)) {
			setStatus(PlaylistStatus.ERROR_SAVING);
			broadcastError(filename, null);
			return;
		}

		setStatus(PlaylistStatus.SAVING);
		playlistFile = new Playlist.PlaylistFile(playlist);
		if(playlistFile==null)
			return;
		try {
			// The file state follows the write, so that CANCEL and onDestroy can see that a save
			// is in progress.
			playlistFile.state = Playlist.PlaylistFile.State.SAVING;
			boolean success = false;
			DataOutputStream dataOut = null;
			try {
				dataOut = new DataOutputStream(new BufferedOutputStream(
						openFileOutput(filename, Context.MODE_PRIVATE)));
				playlistFile.write(dataOut);
				playlistFile.state = Playlist.PlaylistFile.State.SAVED;
				success = true;
			} catch (IOException e) {
				playlistFile.state = Playlist.PlaylistFile.State.FAILED;
				// The rethrow reaches the outer catch, which logs the exception and falls through
				// to ERROR_SAVING.
				throw e;
			} finally {
				// flush runs before close, and the nested finally makes close run even when flush
				// throws. An exception from either one also ends in ERROR_SAVING.
				if (dataOut != null) {
					try {
						dataOut.flush();
					} finally {
						dataOut.close();
					}
				}
			}
			if (success) {
				setStatus(PlaylistStatus.SAVED);
				Intent broadcast = new Intent();
				broadcast.setAction(B_PLAYLIST_SAVED);
				broadcast.addCategory(Intent.CATEGORY_DEFAULT);
				broadcast.putExtra(extrFILENAME, filename);
				broadcastManager.sendBroadcast(broadcast);
				return;
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		setStatus(PlaylistStatus.ERROR_SAVING);
		broadcastError(filename, null);
	}

	/**
	 * Returns UNKNOWN when the key has never been written; otherwise returns the enum constant
	 * named by the stored string.
	 */
	static PlaylistStatus readStatus(ContextWrapper context) {
		PlaylistStatus readStatus = PlaylistStatus.UNKNOWN;
		SharedPreferences preferences = context.getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null
				&& preferences.contains(PREF_STATUS)) {
			readStatus = PlaylistStatus.valueOf(preferences
					.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
		}
		return readStatus;
	}

	/**
	 * commit writes synchronously, so a readStatus call from another component made right
	 * afterwards sees the new value.
	 */
	private void setStatus(PlaylistStatus playlistStatus) {
		status = playlistStatus;
		SharedPreferences preferences = getSharedPreferences(
				PREFERENCES_FILENAME, MODE_PRIVATE);
		if (preferences != null) {
			SharedPreferences.Editor editor = preferences.edit();
			if (editor != null) {
				editor.putString(PREF_STATUS, playlistStatus.name());
				editor.commit();
			}
		}
	}

	/**
	 * Always sends the current status name; the filename and playlist id are added only when they
	 * are not null.
	 */
	private void broadcastError(String filename, String playlistId) {
		Intent broadcast = new Intent();
		broadcast.setAction(B_ERROR);
		broadcast.addCategory(Intent.CATEGORY_DEFAULT);
		broadcast.putExtra(extrSTATUS, status.name());
		if (filename != null) {
			broadcast.putExtra(extrFILENAME, filename);
		}
		if (playlistId != null) {
			broadcast.putExtra(extrPLAYLIST_ID, playlistId);
		}
		broadcastManager.sendBroadcast(broadcast);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		broadcastManager = LocalBroadcastManager.getInstance(this);
	}

	/**
	 * Runs on the main thread as each intent arrives, before it is queued, so CANCEL takes effect
	 * while an earlier job is still inside onHandleIntent. super still queues the CANCEL intent,
	 * and onHandleIntent then ignores it.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		if (intent != null) {
			String action = intent.getAction();
			if (actCANCEL.equals(action)) {
				cancelled = true;
				if (playlistFile != null) {
					playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
				}
				if (playlistExpander != null) {
					playlistExpander.cancel();
				}
				stopSelf();
			}
		}
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		// While the status is SAVING the file is left alone. Otherwise a load or save still in
		// progress is marked CANCELLED.
		if (status != PlaylistStatus.SAVING && playlistFile != null) {
			if (playlistFile.state == Playlist.PlaylistFile.State.LOADING
					|| playlistFile.state == Playlist.PlaylistFile.State.SAVING) {
				playlistFile.state = Playlist.PlaylistFile.State.CANCELLED;
			}
		}
		if (playlistExpander != null) {
			// Only an expander that is new or still running is cancelled; a finished one is left
			// as it is.
			if (playlistExpander.state == Playlist.Builder.State.NEW
					|| playlistExpander.state == Playlist.Builder.State.RUNNING) {
				playlistExpander.cancel();
			}
		}
		super.onDestroy();
	}
}
