/*
 * Exercises AudioCacheService against a local HTTP server that serves the stub sounds, recording
 * the cache's broadcasts in the order they arrive. The tests cover downloading, a second request
 * for a cached item, a failed download, autoplay, deletion, saving and reloading a cache file,
 * switching cache files while a download runs, and merging an old file through AudioCacheLoader.
 * Each test waits on a broadcast before checking state, since downloads and saves end on other
 * threads.
 */
package com.quaveza.funnysoundeffects;

import static com.quaveza.funnysoundeffects.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest
{
	/**
	 * The action prefix of the cache broadcasts; EXTRA is the prefix of their extras.
	 */
	private static final String BROADCAST = "com.quaveza.funnysoundeffects.AudioCache.broadcast.";
	private static final String EXTRA = "com.quaveza.funnysoundeffects.extra.";
	private static final String URI = TestSupport.soundUri("sound1.wav");

	private HttpServer server;
	private List<Intent> received;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		server = TestSupport.serveSounds();
		// Recording starts before any service exists, so no broadcast from a test is missed.
		received = TestSupport.record(BROADCAST + "DOWNLOADING", BROADCAST + "DOWNLOADED", BROADCAST + "ERROR",
				BROADCAST + "ALREADY_IN_CACHE", BROADCAST + "DELETED", BROADCAST + "SAVED", BROADCAST + "LOADED");
	}

	@After
	public void tearDown() {
		server.stop(0);
	}

	/** A service that has switched to the cache file and read it, as the main screen has it once bound. */
	private AudioCacheService service(String cacheFile) throws Exception {
		// switchCache reads the cache file, and the first broadcast after it marks the end of that
		// read; clearing received before and after leaves only the test's own broadcasts.
		AudioCacheService service = Robolectric.buildService(AudioCacheService.class).create().get();
		received.clear();
		service.switchCache(cacheFile, false);
		TestSupport.runUntil(() -> !received.isEmpty());
		received.clear();
		return service;
	}

	/**
	 * Returns the first recorded broadcast with the action; received keeps every broadcast, so an
	 * earlier one can be awaited after a later one, such as DOWNLOADING after DOWNLOADED.
	 */
	private Intent await(String name) throws Exception {
		TestSupport.runUntil(() -> actions().contains(BROADCAST + name));
		return received.get(actions().indexOf(BROADCAST + name));
	}

	private List<String> actions() {
		List<String> actions = new ArrayList<>();
		for (Intent intent : received)
			actions.add(intent.getAction());
		return actions;
	}

	private AudioCacheService downloaded(String cacheFile) throws Exception {
		AudioCacheService service = service(cacheFile);
		assertTrue(service.download(URI, false, false, null));
		await("DOWNLOADED");
		return service;
	}

	@Test
	public void downloadWritesFileAndSavesCache() throws Exception {
		AudioCacheService service = service("cache.dat");
		final List<String> shown = new ArrayList<>();
		// Each FileDownloader progress broadcast records the download notification's text at that
		// moment, and the last text is expected to name the file.
		TestSupport.register(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				Notification notification = shadowOf((NotificationManager) app().getSystemService(
						Context.NOTIFICATION_SERVICE)).getNotification(R.id.audio_download_notification);
				shown.add(notification.extras.getString(Notification.EXTRA_TEXT));
			}
		}, "com.quaveza.funnysoundeffects.FileDownloader.broadcast.PROGRESS");

		assertTrue(service.download(URI, false, false, null));
		// The path is known as soon as download returns, before the file exists: filesDir/sounds
		// followed by the file name.
		String path = service.getItemPath(URI);
		assertEquals(new File(app().getFilesDir(), "sounds/sound1.wav").getAbsolutePath(), path);
		assertEquals(path, await("DOWNLOADED").getStringExtra(EXTRA + "TO_PATH"));
		// Matching the stub file's length shows that the whole body was written.
		assertEquals(new File("stubs/sounds/sound1.wav").length(), new File(path).length());
		assertEquals(URI, await("DOWNLOADING").getStringExtra(EXTRA + "FROM_URI"));
		assertEquals(CacheItem.ItemStatus.DOWNLOADED, service.getItem(URI).status);
		assertTrue(service.isInCache(URI));
		assertEquals("sound1.wav", shown.get(shown.size() - 1));
		assertEquals("cache.dat", await("SAVED").getStringExtra(EXTRA + "FILENAME"));
		// Reading cache.dat back with AudioCacheLoader shows that the save recorded the download.
		assertTrue(AudioCacheLoader.read(app(), "cache.dat").isCached(URI));
	}

	@Test
	public void downloadOfCachedItemIsAlreadyInCache() throws Exception {
		AudioCacheService service = downloaded("cache.dat");
		// Waiting for the first save keeps it apart from the save awaited after the second
		// download.
		await("SAVED");
		assertTrue(service.download(URI, false, false, null));
		assertEquals(service.getItemPath(URI), await("ALREADY_IN_CACHE").getStringExtra(EXTRA + "TO_PATH"));
		// Counted no download: the next download's end still saves and leaves the foreground.
		received.clear();
		String next = TestSupport.soundUri("sound2.wav");
		assertTrue(service.download(next, false, false, null));
		await("SAVED");
		assertTrue(AudioCacheLoader.read(app(), "cache.dat").isCached(next));
		assertTrue(shadowOf(service).isForegroundStopped());
	}

	@Test
	public void failedDownloadLeavesNoFile() throws Exception {
		AudioCacheService service = service("cache.dat");
		// The server has no missing.wav and answers 404, which the error message carries.
		String uri = TestSupport.soundUri("missing.wav");
		assertTrue(service.download(uri, false, false, null));
		Intent error = await("ERROR");
		assertEquals(uri, error.getStringExtra(EXTRA + "FILE"));
		assertTrue(error.getStringExtra(EXTRA + "ERROR_MESSAGE").contains("404"));
		assertEquals(CacheItem.ItemStatus.ERROR, service.getItem(uri).status);
		assertFalse(service.isInCache(uri));
		// No file is left at the path the item would have had.
		assertFalse(new File(service.getItemPath(uri)).exists());
	}

	@Test
	public void autoplayDownloadSendsTheAutoplayIntent() throws Exception {
		AudioCacheService service = service("cache.dat");
		// The PendingIntent is sent when an autoplay download ends, and the test expects it to be
		// the first broadcast the shadow recorded.
		PendingIntent play = PendingIntent.getBroadcast(app(), 0, new Intent("test.PLAY"), PendingIntent.FLAG_IMMUTABLE);
		assertTrue(service.download(URI, false, true, play));
		await("DOWNLOADED");
		assertEquals("test.PLAY", shadowOf(app()).getBroadcastIntents().get(0).getAction());
	}

	@Test
	public void deleteRemovesTheFile() throws Exception {
		AudioCacheService service = downloaded("cache.dat");
		String path = service.getItemPath(URI);
		assertTrue(service.deleteItem(URI));
		assertEquals(path, await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(new File(path).exists());
		assertFalse(service.isInCache(URI));
		// Deleting puts the item back to READY rather than dropping it.
		assertEquals(CacheItem.ItemStatus.READY, service.getItem(URI).status);
	}

	@Test
	public void deleteEndingAfterDestroyResetsTheRegisteredCache() throws Exception {
		AudioCacheService service = downloaded("cache.dat");
		assertTrue(service.deleteItem(URI));
		// The service is destroyed right after the delete starts; the delete still ends and
		// updates the cache registered under cache.dat, which the static getCache returns.
		service.onDestroy();
		await("DELETED");
		assertFalse(AudioCacheService.getCache("cache.dat").isCached(URI));
	}

	@Test
	public void savedCacheLoadsBackInFreshService() throws Exception {
		AudioCacheService service = service("cache.dat");
		// setItemFlag marks the URI as cached without a download, so the save has an entry to
		// write.
		service.setItemFlag(URI, true);
		service.onStartCommand(new Intent("com.quaveza.funnysoundeffects.AudioCache.action.SAVE_CACHE")
				.putExtra(EXTRA + "FILENAME", "cache.dat"), 0, 1);
		await("SAVED");

		// Registering null drops the cache held for cache.dat, so the new service has to read it
		// from the file.
		AudioCacheService.registerCache("cache.dat", null);
		assertTrue(service("cache.dat").isInCache(URI));
	}

	@Test
	public void downloadEndingAfterSwitchIsRecordedInItsOwnCacheFile() throws Exception {
		AudioCacheService service = service("first.dat");
		assertTrue(service.download(URI, false, false, null));
		// Switching while sound1 downloads: the download is recorded in first.dat, the file it
		// started under, and the service, now on second.dat, does not track it.
		service.switchCache("second.dat", false);
		assertEquals(URI, await("DOWNLOADED").getStringExtra(EXTRA + "FROM_URI"));
		assertTrue(AudioCacheLoader.read(app(), "first.dat").isCached(URI));
		assertFalse(service.isTracked(URI));
	}

	@Test
	public void loaderWithMergeAndDeleteMergesAndDeletesTheFile() throws Exception {
		AudioCacheMap old = new AudioCacheMap(null);
		old.setDownloaded(URI, true);
		AudioCacheSaver.write(app(), "old.dat", old);
		AudioCacheService service = service("cache.dat");
		service.setItemFlag("http://127.0.0.1/other.wav", true);

		// MERGE_AND_DELETE makes the loader merge old.dat into the running service's cache and
		// then delete the file; the deletion is awaited separately because it may come after
		// LOADED.
		TestSupport.start(new Intent(app(), AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old.dat")
				.putExtra(EXTRA + "MERGE_AND_DELETE", true));
		await("LOADED");
		TestSupport.runUntil(() -> !app().getFileStreamPath("old.dat").exists());
		assertTrue(service.isInCache(URI));
		assertTrue(service.isInCache("http://127.0.0.1/other.wav"));
		// The cache holds both the merged entry and the one set before, and old.dat now counts as
		// not found.
		assertTrue(AudioCacheService.isNotFound(app(), "old.dat"));
	}

	@Test
	public void mergeReplacingAFileDeletesIt() throws Exception {
		AudioCacheService service = service("cache.dat");
		File replaced = new File(app().getFilesDir(), "replaced.wav");
		assertTrue(replaced.createNewFile());
		// The URI points at a real file, so the merge has one to delete.
		service.cache.setPath(URI, replaced.getAbsolutePath());
		AudioCacheMap other = new AudioCacheMap(null);
		other.setPath(URI, "/new.wav");

		// Merging a map that gives the URI another path deletes the old file, broadcasts DELETED
		// with its path, and takes the new path.
		service.cache.mergeWith(other);
		assertEquals(replaced.getAbsolutePath(), await("DELETED").getStringExtra(EXTRA + "TO_PATH"));
		assertFalse(replaced.exists());
		assertEquals("/new.wav", service.getItemPath(URI));
	}
}
