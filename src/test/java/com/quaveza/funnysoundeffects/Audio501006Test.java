/*
 * Runs the launcher activity Audio501006 under Robolectric. It checks the list of three sounds
 * from resource arrays, the playlist save and reload recorded by Audio501006_PlaylistManager, a
 * tap that downloads a sound through AudioCacheService and plays it through AudioService, and a
 * long press that shows a dialog with tags read from the cached file. Every wait goes through
 * TestSupport.runUntil because the work runs off the test thread.
 */
package com.quaveza.funnysoundeffects;

import static com.quaveza.funnysoundeffects.TestSupport.app;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.ComponentName;
import android.content.Intent;
import android.media.MediaMetadataRetriever;
import android.widget.ListView;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import java.io.File;

@RunWith(RobolectricTestRunner.class)
public class Audio501006Test
{
	private AudioCacheService cacheService;

	@Before
	public void setUp() throws Exception {
		TestSupport.reset();
		// A real AudioCacheService is created and its binder registered with the shadow
		// application, so the activity's bindService connects to this instance and the test can
		// inspect its cache.
		cacheService = Robolectric.buildService(AudioCacheService.class).create().get();
		shadowOf(app()).setComponentNameAndServiceForBindService(new ComponentName(app(), AudioCacheService.class),
				cacheService.onBind(null));
	}

	/** Starts the launcher as Android does and waits for its sound list. */
	private static ListView start(ActivityController<Audio501006> controller) throws Exception {
		ListView list = controller.setup().get().findViewById(R.id.sound_list);
		// Waiting for three rows and an idle manager keeps the status assertions from racing a
		// load or save that is still running.
		TestSupport.runUntil(() -> list.getCount() == 3 && !Audio501006_PlaylistManager.isBusy(app()));
		return list;
	}

	private static ListView start() throws Exception {
		return start(Robolectric.buildActivity(Audio501006.class));
	}

	@Test
	public void startShowsSoundsFromArraysThenLoadsSavedList() throws Exception {
		// The launch intent comes from the package manager, so the assertion proves that
		// Audio501006 is the launcher entry.
		Intent launch = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
		assertEquals(Audio501006.class.getName(), launch.getComponent().getClassName());
		ActivityController<Audio501006> first = Robolectric.buildActivity(Audio501006.class, launch);
		ListView list = start(first);
		for (int i = 0; i < list.getCount(); i++)
			System.out.println(list.getItemAtPosition(i));
		assertEquals("Sound 2", list.getItemAtPosition(1));
		// With no saved file, the first start fills the list from the arrays and saves it, which
		// ends in SAVED.
		assertEquals(PlaylistStatus.SAVED, Audio501006_PlaylistManager.readStatus(app()));
		first.destroy();

		// Clearing the current playlist makes the second start read the file that the first one
		// saved, which ends in FRESH.
		Audio501006_PlaylistManager.setCurrentPlaylist(null);
		assertEquals("Sound 3", start().getItemAtPosition(2));
		assertEquals(PlaylistStatus.FRESH, Audio501006_PlaylistManager.readStatus(app()));
	}

	@Test
	public void tapDownloadsTheSoundAndPlaysIt() throws Exception {
		HttpServer server = TestSupport.serveSounds();
		try {
			// Gives every data source a duration of 1000 ms so that the shadow player can prepare
			// and start.
			ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
			ListView list = start();
			// Position 0 is sound1.wav, which the local server serves.
			list.performItemClick(null, 0, 0);
			TestSupport.runUntil(() -> AudioService.player != null && AudioService.player.isPlaying());
			String path = cacheService.getItemPath(TestSupport.soundUri("sound1.wav"));
			assertTrue(new File(path).isFile());
			assertEquals(DataSource.toDataSource(path), shadowOf(AudioService.player).getDataSource());
		} finally {
			server.stop(0);
		}
	}

	@Test
	public void tapWhileServerIsDownNamesTheFile() throws Exception {
		// No server runs in this test, so the download of sound2.wav at position 1 fails.
		start().performItemClick(null, 1, 1);
		TestSupport.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to load sound2.wav", ShadowToast.getTextOfLatestToast());
	}

	private static AlertDialog longPress(ListView list, int position) throws Exception {
		// The listener is called directly, and the wait matches the title "Sound n" for position n
		// - 1, so an older dialog still on record is not taken.
		list.getOnItemLongClickListener().onItemLongClick(list, null, position, position);
		String title = "Sound " + (position + 1);
		TestSupport.runUntil(() -> ShadowAlertDialog.getLatestAlertDialog() != null
				&& title.equals(shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle()));
		return ShadowAlertDialog.getLatestAlertDialog();
	}

	@Test
	public void longPressShowsTrackInfo() throws Exception {
		ListView list = start();
		for (String file : new String[] { "sound1.wav", "sound3.wav" }) {
			// Marking sound1 and sound3 as cached with made-up paths lets the track-info read
			// reach the shadow retriever, which answers by path.
			cacheService.setItemFlag(TestSupport.soundUri(file), true);
			cacheService.cache.setPath(TestSupport.soundUri(file), "/cached/" + file);
		}
		ShadowMediaMetadataRetriever.addMetadata("/cached/sound1.wav", MediaMetadataRetriever.METADATA_KEY_ARTIST, "Ann");
		ShadowMediaMetadataRetriever.addMetadata("/cached/sound1.wav", MediaMetadataRetriever.METADATA_KEY_ALBUM, "Hits");
		ShadowMediaMetadataRetriever.addMetadata("/cached/sound1.wav", MediaMetadataRetriever.METADATA_KEY_GENRE, "Fun");
		assertEquals("Artist: Ann\nAlbum: Hits\nGenre: Fun\nDescription of sound 1",
				shadowOf(longPress(list, 0)).getMessage());

		// Not in the cache: title and description only.
		assertEquals("Description of sound 2", shadowOf(longPress(list, 1)).getMessage());

		// A read that throws.
		ShadowMediaMetadataRetriever.addException(DataSource.toDataSource("/cached/sound3.wav"),
				new IllegalArgumentException());
		// Called directly rather than through longPress, because this case shows a toast and no
		// dialog.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 2, 2);
		TestSupport.runUntil(() -> ShadowToast.getTextOfLatestToast() != null);
		assertEquals("Unable to get track info", ShadowToast.getTextOfLatestToast());
	}
}
