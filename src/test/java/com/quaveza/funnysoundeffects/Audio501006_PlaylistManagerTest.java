/*
 * Drives Audio501006_PlaylistManager with LOAD, EXPAND, SAVE and CANCEL intents and checks three
 * results: the broadcast it sends with a STATUS extra, the status it keeps in shared preferences,
 * and the current playlist it holds in static state. Intents are built by hand from the action
 * prefix and the extra names, so these strings must match the ones the manager uses. Playlist
 * files are written with Playlist.PlaylistFile, the same format the manager loads.
 */
package com.quaveza.funnysoundeffects;

import static com.quaveza.funnysoundeffects.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.content.Intent;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class Audio501006_PlaylistManagerTest
{
	private static final String PREFIX = Audio501006_PlaylistManager.getActionPrefix();
	/**
	 * Each extra key is this prefix plus a name such as FILENAME or STATUS.
	 */
	private static final String EXTRA = "com.quaveza.funnysoundeffects.PlaylistManager.extra.";

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
	}

	private static Intent intent(String action, String filename) {
		// The explicit component sends the intent to the manager; the action is the prefix, then
		// "action.", then the job name.
		return new Intent(PREFIX + "action." + action, null, app(), Audio501006_PlaylistManager.class)
				.putExtra(EXTRA + "FILENAME", filename);
	}

	private static Intent expandIntent(String filename) {
		// The four array resource ids supply files, titles, descriptions and track types;
		// SAVE_AFTER_EXPANDING makes an expand end with two broadcasts, EXPANDED and then SAVED.
		return intent("EXPAND", filename).putExtra(EXTRA + "FILES_RES_ID", R.array.sound_files)
				.putExtra(EXTRA + "TITLES_RES_ID", R.array.sound_titles)
				.putExtra(EXTRA + "DESCRIPTIONS_RES_ID", R.array.sound_descriptions)
				.putExtra(EXTRA + "TRACK_TYPES_RES_ID", R.array.sound_track_types)
				.putExtra(EXTRA + "SAVE_AFTER_EXPANDING", true);
	}

	/** Starts the manager with the intent and returns its first count broadcasts. */
	private static List<Intent> handle(Intent intent, int count) throws Exception {
		// Recording starts before the intent is sent so that no early broadcast is missed; the
		// list keeps growing, and count is only the least the caller waits for.
		List<Intent> received = TestSupport.record(PREFIX + "broadcast.PLAYLIST_LOADED",
				PREFIX + "broadcast.PLAYLIST_NOT_LOADED", PREFIX + "broadcast.PLAYLIST_EXPANDED",
				PREFIX + "broadcast.PLAYLIST_SAVED", PREFIX + "broadcast.ERROR");
		TestSupport.start(intent);
		TestSupport.runUntil(() -> received.size() >= count);
		return received;
	}

	private static void assertBroadcast(Intent broadcast, String name, PlaylistStatus status) {
		assertEquals(PREFIX + "broadcast." + name, broadcast.getAction());
		assertEquals(status.name(), broadcast.getStringExtra(EXTRA + "STATUS"));
	}

	private static Playlist sample() {
		Playlist.Builder builder = new Playlist.Builder("sample", "Sample");
		// selectedIndex 2 and position 1500 differ from the zero defaults, so a load that drops
		// either of them fails the asserts.
		builder.selectedIndex = 2;
		builder.playbackPosition = 1500;
		return builder.addTracks(new String[] { "a.wav", "b.wav" }, new String[] { "A", "B" },
				new String[] { "about A", "about B" }, new String[] { "effect", "effect" }).build();
	}

	private static void write(String filename, Playlist playlist) throws Exception {
		// openFileOutput with MODE_PRIVATE writes where the manager reads with openFileInput;
		// closing the stream flushes the buffer before the manager starts.
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(
				app().openFileOutput(filename, Context.MODE_PRIVATE)))) {
			new Playlist.PlaylistFile(playlist).write(out);
		}
	}

	@Test
	public void loadOfSavedFileMakesItCurrent() throws Exception {
		write("list.dat", sample());
		Intent loaded = handle(Audio501006_PlaylistManager.createLoadIntent(app(), "list.dat"), 1).get(0);
		assertEquals(PREFIX + "broadcast.PLAYLIST_LOADED", loaded.getAction());
		assertEquals("sample", loaded.getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PlaylistStatus.FRESH, Audio501006_PlaylistManager.readStatus(app()));
		Playlist current = Audio501006_PlaylistManager.getCurrentPlaylist();
		assertEquals(2, current.selectedIndex);
		assertEquals(1500, current.playbackPosition);
		// The second item's description shows that the items came through the round trip in order.
		assertEquals("about B", current.items.get(1).description);
	}

	@Test
	public void loadOfMissingOrUnreadableFileIsNotLoaded() throws Exception {
		assertBroadcast(handle(intent("LOAD", "missing.dat"), 1).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.NOT_FOUND);

		// The text does not begin with the format int, so PlaylistFile.load ends FAILED; the
		// broadcast is expected to carry LOADING.
		try (java.io.OutputStream out = app().openFileOutput("other.dat", Context.MODE_PRIVATE)) {
			out.write("not a playlist".getBytes());
		}
		assertBroadcast(handle(intent("LOAD", "other.dat"), 1).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.LOADING);
	}

	@Test
	public void loadOfFileOlderThanMaxAgeIsStale() throws Exception {
		write("list.dat", sample());
		// Sleeping 20 ms makes the timestamp written above older than the 10 ms max age, which is
		// passed as a long, 10L.
		Thread.sleep(20);
		Intent load = intent("LOAD", "list.dat").putExtra(EXTRA + "MAX_AGE_MILLISECS", 10L);
		assertBroadcast(handle(load, 1).get(0), "PLAYLIST_NOT_LOADED", PlaylistStatus.STALE);
		// A stale file is not made current.
		assertEquals(null, Audio501006_PlaylistManager.getCurrentPlaylist());
	}

	@Test
	public void loadWithEmptyFilenameIsAnError() throws Exception {
		assertBroadcast(handle(intent("LOAD", ""), 1).get(0), "ERROR", PlaylistStatus.ERROR_LOADING);
	}

	@Test
	public void expandFillsCurrentPlaylistFromArraysAndSavesIt() throws Exception {
		Playlist.Builder builder = new Playlist.Builder("main", "Main");
		builder.repeatMode = 1;
		// An empty playlist "main" with repeatMode 1 becomes current, so the expand has a list to
		// fill and its settings can be checked afterwards.
		Audio501006_PlaylistManager.setCurrentPlaylist(builder.build());
		ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
		// AudioService is started playing a path so that playingFrom can be seen to switch to the
		// expanded playlist.
		TestSupport.start(new Intent(app(), AudioService.class).putExtra(AudioService.EXTRA_PATH, "/sound.wav"));

		List<Intent> received = handle(expandIntent("list.dat"), 2);
		assertEquals(PREFIX + "broadcast.PLAYLIST_EXPANDED", received.get(0).getAction());
		assertEquals("main", received.get(0).getStringExtra(EXTRA + "PLAYLIST_ID"));
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", received.get(1).getAction());
		Playlist expanded = Audio501006_PlaylistManager.getCurrentPlaylist();
		// repeatMode stays 1 and the three array sounds are added.
		assertEquals(1, expanded.repeatMode);
		assertEquals(3, expanded.items.size());
		assertEquals("Sound 3", expanded.items.get(2).title);
		assertEquals("sound3.wav", expanded.items.get(2).file);
		assertEquals(expanded, AudioService.playingFrom);

		// Clearing the playlist and reloading list.dat shows that the save wrote the expanded
		// list.
		Audio501006_PlaylistManager.setCurrentPlaylist(null);
		handle(Audio501006_PlaylistManager.createLoadIntent(app(), "list.dat"), 1);
		assertEquals("Sound 3", Audio501006_PlaylistManager.getCurrentPlaylist().items.get(2).title);
	}

	@Test
	public void expandWithoutCurrentPlaylistIsAnError() throws Exception {
		assertBroadcast(handle(expandIntent("list.dat"), 1).get(0), "ERROR", PlaylistStatus.ERROR_EXPANDING);
	}

	@Test
	public void saveWritesCurrentPlaylist() throws Exception {
		Audio501006_PlaylistManager.setCurrentPlaylist(sample());
		Intent saved = handle(intent("SAVE", "list.dat"), 1).get(0);
		assertEquals(PREFIX + "broadcast.PLAYLIST_SAVED", saved.getAction());
		assertEquals("list.dat", saved.getStringExtra(EXTRA + "FILENAME"));
		assertEquals(PlaylistStatus.SAVED, Audio501006_PlaylistManager.readStatus(app()));
		// A non-empty file shows that the current playlist was written under the given name.
		assertTrue(app().getFileStreamPath("list.dat").length() > 0);
	}

	@Test
	public void saveWithoutPlaylistIsAnError() throws Exception {
		assertBroadcast(handle(intent("SAVE", "list.dat"), 1).get(0), "ERROR", PlaylistStatus.ERROR_SAVING);
		// The failed save creates no file.
		assertFalse(app().getFileStreamPath("list.dat").exists());
	}

	@Test
	public void cancelEndsTheJobsCancelled() throws Exception {
		write("list.dat", sample());
		List<Intent> received = TestSupport.record(PREFIX + "broadcast.PLAYLIST_LOADED", PREFIX + "broadcast.ERROR");
		// The service is built by hand so that CANCEL, with start id 1, is queued before LOAD,
		// with start id 2.
		ServiceController<Audio501006_PlaylistManager> manager = Robolectric.buildService(
				Audio501006_PlaylistManager.class).create();
		manager.withIntent(intent("CANCEL", null)).startCommand(0, 1);
		manager.withIntent(intent("LOAD", "list.dat")).startCommand(0, 2);
		TestSupport.runUntil(() -> received.size() >= 1);
		assertBroadcast(received.get(0), "ERROR", PlaylistStatus.CANCELLED_LOADING);

		Audio501006_PlaylistManager.setCurrentPlaylist(sample());
		// The one CANCEL sent earlier also ends this later expand as cancelled, and the current
		// playlist is left as it was.
		manager.withIntent(expandIntent("")).startCommand(0, 3);
		TestSupport.runUntil(() -> received.size() >= 2);
		assertBroadcast(received.get(1), "ERROR", PlaylistStatus.CANCELLED_EXPANDING);
		assertEquals("sample", Audio501006_PlaylistManager.getCurrentPlaylist().id);
	}

	@Test
	public void loadingExpandingAndBusyFollowTheStoredStatus() throws Exception {
		PlaylistStatus[] statuses = { PlaylistStatus.LOADING, PlaylistStatus.EXPANDING, PlaylistStatus.SAVING,
				PlaylistStatus.FRESH };
		// Each row follows its status: LOADING counts as loading and busy, EXPANDING as all three,
		// SAVING as busy only, and FRESH as none.
		boolean[][] expected = { { true, false, false }, { true, true, true }, { false, false, true },
				{ false, false, false } };
		for (int i = 0; i < statuses.length; i++) {
			// Writes the status straight into the manager's preferences file; commit writes before
			// it returns, so the reads below see the new value.
			app().getSharedPreferences("com.quaveza.funnysoundeffects.Audio501006.PlaylistManager", Context.MODE_PRIVATE)
					.edit().putString("STATUS", statuses[i].name()).commit();
			assertEquals(expected[i][0], Audio501006_PlaylistManager.isLoading(app()));
			assertEquals(expected[i][1], Audio501006_PlaylistManager.isExpanding(app()));
			assertEquals(expected[i][2], Audio501006_PlaylistManager.isBusy(app()));
		}
	}
}
