package com.quaveza.funnysoundeffects;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import com.sun.net.httpserver.HttpServer;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Field;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

/** Runs the app's services as Android would, and serves stubs/ as the sound server does. */
final class TestSupport
{
	static Application app() {
		return RuntimeEnvironment.getApplication();
	}

	/** Drops the state that outlives a test in this process. */
	static void reset() throws Exception {
		for (Field field : new Field[] { LocalBroadcastManager.class.getDeclaredField("mInstance"),
				AudioCacheService.class.getDeclaredField("sCaches") }) {
			field.setAccessible(true);
			field.set(null, null);
		}
		Audio501006_PlaylistManager.setCurrentPlaylist(null);
		AudioService.player = null;
	}

	static void register(BroadcastReceiver receiver, String... actions) {
		IntentFilter filter = new IntentFilter();
		for (String action : actions)
			filter.addAction(action);
		filter.addCategory(Intent.CATEGORY_DEFAULT);
		LocalBroadcastManager.getInstance(app()).registerReceiver(receiver, filter);
	}

	static List<Intent> record(String... actions) {
		final List<Intent> received = new ArrayList<>();
		register(new BroadcastReceiver() {
			@Override
			public void onReceive(Context context, Intent intent) {
				received.add(intent);
			}
		}, actions);
		return received;
	}

	@SuppressWarnings("unchecked")
	static <T extends Service> T start(Intent intent) throws Exception {
		Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
		return Robolectric.buildService(type, intent).create().startCommand(0, 1).get();
	}

	/** Runs the services that were started and what was posted to the main thread until done holds. */
	static void runUntil(BooleanSupplier done) throws Exception {
		long end = System.currentTimeMillis() + 10000;
		while (!done.getAsBoolean()) {
			assertTrue("timed out", System.currentTimeMillis() < end);
			// Robolectric lists the main screen's bind of AudioCacheService with the starts: a bind is no start.
			for (Intent started; (started = shadowOf(app()).getNextStartedService()) != null; )
				if (started.getAction() != null || !started.getComponent().getClassName().endsWith(".AudioCacheService"))
					start(started);
			shadowOf(Looper.getMainLooper()).idle();
			Thread.sleep(10);
		}
	}

	static String soundUri(String file) {
		return app().getString(R.string.sound_server_url) + file;
	}

	/** The files of stubs/ with an audio type, on the setting's port; anything else is a 404 page. */
	static HttpServer serveSounds() throws Exception {
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Uri.parse(soundUri("")).getPort()), 0);
		server.createContext("/", exchange -> {
			File file = new File("stubs", exchange.getRequestURI().getPath());
			byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : "<html>Not found</html>".getBytes();
			exchange.getResponseHeaders().set("Content-Type", file.isFile() ? "audio/wav" : "text/html");
			exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length);
			try (OutputStream out = exchange.getResponseBody()) {
				out.write(body);
			}
		});
		server.start();
		return server;
	}
}
