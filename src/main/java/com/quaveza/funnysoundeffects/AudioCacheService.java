/*
 * Keeps an in-memory map of audio items keyed by source URI, hands downloading, loading and saving
 * of that map to other services, and reports every outcome as a local broadcast. Callers pick a
 * cache file with switchCache or the LOAD_CACHE action and then request downloads. Each started
 * download puts the service in the foreground with a progress notification, sends the work to
 * FileDownloader, and is tracked in pendingDownloads and the activeDownloads counter. Four inner
 * receivers turn the replies from the downloader, saver, loader and updater into item status
 * changes and outgoing broadcasts. When the counter drops back to zero, the map is saved if
 * lastTouchTime is newer than lastSaveTime and the service leaves the foreground. A static
 * filename-to-map registry passes AudioCacheMap instances between this service and the services it
 * starts.
 */
package com.quaveza.funnysoundeffects;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.annotation.NonNull;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Bound service that also accepts actions through onStartCommand; the field cache is null after
 * onDestroy, which is why most public methods check it before use.
 */
@SuppressWarnings("WeakerAccess")
public class AudioCacheService extends Service implements AudioCacheApi
{
	/**
	 * Registry of maps by cache filename, created on first registerCache and shared by all
	 * instances; it is a ConcurrentHashMap because other services may read it on their own
	 * threads.
	 */
	@SuppressWarnings("StaticFieldLeak")
	private static Map<String, AudioCacheMap> sCaches;

	/**
	 * Records in the private "AudioCacheService" preferences that a cache file is absent, under
	 * the key "notfound_" plus the filename; isNotFound reads the same key, and an empty or null
	 * name writes nothing.
	 */
	private static void markNotFound(@NonNull Context context, String filename)
	{
		if (filename == null || filename.length() == 0)
			return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				String key = "notfound_" + filename;  // boolean flag for setting/getting
				editor.putBoolean(key, true);
				editor.apply();
			}
		}
	}

	/**
	 * Passing a null cache removes the entry for that filename instead of storing null, so
	 * getCache then returns null and switchCache will load from disk; an empty filename is
	 * ignored.
	 */
	public static void registerCache(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() == 0)
			return;
		if (sCaches == null) {
			sCaches = new ConcurrentHashMap<>();
		}
		if (sCaches != null) {
			if (cache != null)
				sCaches.put(filename, cache);
			else
				sCaches.remove(filename);
		}
	}

	/**
	 * Returns null for an empty name, before the registry exists, or when nothing is registered
	 * under that name.
	 */
	public static AudioCacheMap getCache(String filename)
	{
		if (filename != null && filename.length() > 0 && sCaches != null)
			return sCaches.get(filename);
		return null;
	}

	/**
	 * Defaults to false both when the flag was never written and when the filename is empty, so
	 * only a prior markNotFound call makes it true.
	 */
	static boolean isNotFound(@NonNull Context context, @NonNull String filename)
	{
		if (filename.length() == 0)
			return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		boolean result = false;
		if (prefs != null) {
            String key = "notfound_" + filename;  // boolean flag for setting/getting
            result = prefs.getBoolean(key, false);
		}
		return result;
	}

	/**
	 * Given to every AudioCacheMap this service creates or adopts; a successful delete becomes a
	 * DELETED broadcast, and a failed one becomes an ERROR broadcast whose message includes the
	 * path.
	 */
	private final AudioCacheMap.DeleteCallback deleteListener = new AudioCacheMap.DeleteCallback()
	{
		@Override
		public final void onDeleteResult(String fromUri, String path, boolean success)
		{
			if (success) {
				broadcastDeleted(fromUri, path);
			} else {
				broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
			}
		}
	};

	/**
	 * Replaced by switchCache and by a merge-on-load, and set to null in onDestroy; onCreate swaps
	 * in a fresh map if it holds AudioCacheMap.EMPTY.
	 */
	AudioCacheMap cache       = new AudioCacheMap(deleteListener);
	/**
	 * Empty until switchCache runs; it is written into each download intent so that the replies
	 * can tell whether a download belongs to the map currently held here.
	 */
	String        currentFile = "";
	private StatusListener listener;

	/**
	 * Set when the saver confirms a save of the file named in savingFile; hasUnsavedChanges
	 * compares it with lastTouchTime.
	 */
	private long lastSaveTime;
	/**
	 * Updated on every item status change and after a load, so any change made after the last
	 * confirmed save makes hasUnsavedChanges true.
	 */
	private long   lastTouchTime;
	/**
	 * Name of the file being loaded; load ignores a second request for the same name until the
	 * loader replies and a receiver clears it.
	 */
	private String loadingFile;
	/**
	 * When non-empty, the saver receiver loads this file once the save in progress ends, whether
	 * it succeeded, was cancelled or failed.
	 */
	private String pendingLoad = "";
	/**
	 * Name of the file being saved; startSaving ignores a second request for the same name until
	 * the saver replies.
	 */
	private String savingFile;

	/**
	 * All four receivers are registered in onCreate and unregistered and set to null in onDestroy,
	 * so a recreated service registers them again.
	 */
	private FileDownloaderReceiver   downloaderReceiver;
	private AudioCacheSaverReceiver  saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;

	private NotificationManager  notificationManager;
	/**
	 * Built lazily by getNotificationBuilder and reused for the foreground notification and every
	 * progress update.
	 */
	private NotificationCompat.Builder notificationBuilder;

	/**
	 * Assigned in onCreate; every broadcast method and receiver registration depends on onCreate
	 * having run first.
	 */
	LocalBroadcastManager localBroadcast;

	/**
	 * Source URIs of downloads this service considers in flight; it is lazily created and set back
	 * to null whenever it becomes empty, so every reader checks for null.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Counts downloads started by download(); decremented as they finish and clamped at zero, at
	 * which point the map is saved if needed and the foreground notification is removed.
	 */
	private int         activeDownloads;

	private void saveIfChanged()
	{
		// Saves under currentFile only; if currentFile is still empty, startSaving returns without
		// doing anything.
		if (hasUnsavedChanges()) {
			startSaving(currentFile, cache);
		}
	}

	/**
	 * The saver intent carries only the filename, so the map is registered under that name first;
	 * a save already running for the same name, an empty name or a null map makes this a no-op.
	 */
	private void startSaving(String filename, AudioCacheMap cache)
	{
		if (filename == null || filename.length() == 0 || cache == null || filename.equals(savingFile))
			return;
		Intent saveIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(filename, cache);
		saveIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILENAME", filename);
		savingFile = filename;
		// ContextCompat uses startForegroundService on Android O and later and plain startService
		// before that.
		ContextCompat.startForegroundService(this, saveIntent);
	}

	public final CacheItem getItem(String fromUri)
	{
		// After onDestroy, cache is null and this returns CacheItem.empty() instead of null.
		return cache != null ? cache.getItem(fromUri) : CacheItem.empty();
	}

	public final boolean isTracked(String fromUri)
	{
		// True when the map has an entry for the URI at all, while isInCache asks the map whether
		// the item is cached.
		return cache != null && cache.contains(fromUri);
	}

	public final boolean isInCache(String fromUri)
	{
		return cache != null && cache.isCached(fromUri);
	}

	public final String getItemPath(String fromUri)
	{
		// Returns an empty string rather than null once the map has been released.
		return cache != null ? cache.getPath(fromUri) : "";
	}

	/**
	 * Stamps lastTouchTime on each status change so a later saveIfChanged writes it out,
	 * broadcasts the change, then passes it to the optional listener field.
	 */
	private final AudioCacheApi.StatusListener statusListener = new StatusListener()
	{
		@Override
		public final void onStatusChanged(String filename, CacheItem.ItemStatus status)
		{
			lastTouchTime = System.currentTimeMillis();
			broadcastStatus(filename, status);  // direct broadcast.
			if (listener != null)
				listener.onStatusChanged(filename, status);
		}
	};

	@NonNull
	private NotificationCompat.Builder getNotificationBuilder()
	{
		// The channel id "audio_cache" matches the channel created in onCreate; only-alert-once
		// keeps repeated progress updates from alerting again.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);

		}
		return notificationBuilder;
	}

	/**
	 * Example: a status change at time 1000 after a save confirmed at 900 gives true; the next
	 * confirmed SAVED reply sets lastSaveTime to the current time and makes it false again.
	 */
	private boolean hasUnsavedChanges() { return lastTouchTime > lastSaveTime; }

	final boolean isPendingDownload(String fromUri)
	{
		// Null-safe, because the set is dropped whenever it becomes empty.
		return pendingDownloads != null && fromUri != null && pendingDownloads.contains(fromUri);
	}

	/**
	 * All broadcast helpers send through LocalBroadcastManager with CATEGORY_DEFAULT, so only
	 * receivers registered in this process with that category get them.
	 */
	final void broadcastCancelled(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.CANCELLED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	final void broadcastDeleted(final String fromUri, final String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.DELETED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	final void broadcastDownloaded(final String fromUri, final String toPath)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.DOWNLOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FROM_URI", fromUri);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.TO_PATH", toPath);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * Sends an ERROR broadcast with an empty FILE extra and no message, for failures not tied to
	 * one item.
	 */
	final void broadcastError()
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILE", "");
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * Carries the source URI in the FILE extra and the text in ERROR_MESSAGE.
	 */
	final void broadcastErrorFor(final String fromUri, final String message)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.ERROR");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.ERROR_MESSAGE", message);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILE", fromUri);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	final void broadcastLoaded(String filename)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.LOADED");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILENAME", filename);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * The status goes out as its enum constant name, so receivers compare strings rather than enum
	 * values.
	 */
	private void broadcastStatus(String fromUri, CacheItem.ItemStatus status)
	{
		Intent broadcastIntent = new Intent();
		broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.STATUS_CHANGE");
		broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.STATUS", status.name());
		broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILE", fromUri);
		localBroadcast.sendBroadcast(broadcastIntent);
	}

	/**
	 * Starts AudioCacheLoader with a plain startService; the result comes back through
	 * AudioCacheLoaderReceiver, which also clears loadingFile.
	 */
	final void load(String filename)
	{
		if (filename == null || filename.length() == 0 || filename.equals(loadingFile))
			return;
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILENAME", filename);
		loadingFile = filename;
		startService(loadIntent);
		// A direct load of the pending name makes the pending entry redundant, so the save
		// receiver will not load it a second time.
		if (filename.equals(pendingLoad))
			pendingLoad = "";
	}

	// Action methods

	final void saveFile(String filename)
	{
		// Always saves the map currently held, whatever the name, so a different filename also
		// registers that map under the new name.
		startSaving(filename, cache);
	}

	/**
	 * Example: with "a" registered, switchCache("a", true) reuses that map, attaches this
	 * service's listeners and merges the current map into it when the two differ; with nothing
	 * registered, it creates and registers an empty map and starts a load.
	 */
	final void switchCache(String filename, boolean merge)
	{
		AudioCacheMap existing = AudioCacheService.getCache(filename);
		if (existing == null) {  // load from disk.
			// The new empty map is registered at once, so a repeated switchCache to the same name
			// reuses it instead of creating another; the loader's LOADED reply for the current
			// file calls switchCache again.
			cache = new AudioCacheMap(deleteListener);
			cache.statusListener = statusListener;
			registerCache(filename, cache);
			load(filename);
		} else {
			// The listeners are reattached so status changes and deletions in the adopted map
			// reach this service.
			existing.deleteCallback = deleteListener;
			existing.statusListener = statusListener;
			if (merge && cache != null && existing != cache) {
				existing.mergeWith(cache);
			}
			cache = existing;
		}
		currentFile = filename;
	}

	/**
	 * Each setter silently does nothing once onDestroy has released the map.
	 */
	public final void setItemFlag(String fromUri, boolean flag)
	{
		if (cache != null) cache.setDownloaded(fromUri, flag);
	}

	public final void setItemProgress(String fromUri, int progress)
	{
		if (cache != null) cache.setProgress(fromUri, progress);
	}

	public final void setItemStatus(String fromUri, CacheItem.ItemStatus status)
	{
		if (cache != null) cache.setStatus(fromUri, status);
	}

	// AudioCache api

	public final boolean queueDownload(String fromUri)
	{
		// Plain queued download: an existing cached file is kept, and nothing plays when the
		// download finishes.
		return download(fromUri, false, false, null);
	}

	/**
	 * Returns true when a delete was started, when the file was already gone, or when the cached
	 * item has no path; it returns false with no map, an empty URI, no connectivity, or an item
	 * that is not cached.
	 */
	public final boolean deleteItem(final String fromUri)
	{
		boolean result = false;
		if (cache != null) {
			if (fromUri != null && fromUri.length() > 0 && ConnectivityChecker.isAvailable() && cache.isCached(fromUri)) {
				final String path = cache.getPath(fromUri);
				if (path != null && path.length() > 0) {
					File file = new File(path);
					if (file.exists()) {
						// Deletion is asynchronous. The item is reset to READY only after the file
						// is actually removed, in this map even if onDestroy has let go of it.
						final AudioCacheMap map = cache;
						// The callback uses the captured map, so the reset reaches the map the
						// item came from even if cache has been replaced by then.
						FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback()
						{
							@Override
							public final void onResult(boolean success)
							{
								if (success) {
									map.setDownloaded(fromUri, false);
									map.setStatus(fromUri, CacheItem.ItemStatus.READY);
									broadcastDeleted(fromUri, path);
								} else {
									broadcastErrorFor(fromUri, getString(R.string.unable_to_delete_file, path));
								}
							}
						});
						// Runs asynchronously; result is set to true before the file is actually
						// removed.
						task.execute(path);
						result = true;
					} else {
						// The file is already missing, so the item is reset at once and no DELETED
						// broadcast is sent.
						cache.setDownloaded(fromUri, false);
						cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
						result = true;
					}
				} else {
					// A cached item without a path counts as deleted, and its state is left
					// unchanged.
					result = true;
				}
			}
		}
		return result;
	}

	/**
	 * Set semantics make a repeated URI a no-op.
	 */
	private void addPendingDownload(String fromUri)
	{
		if (pendingDownloads == null) {
			pendingDownloads = new ArraySet<>();
		}
		pendingDownloads.add(fromUri);
	}

	/**
	 * Returns true when the URI is already pending, already on disk, or a download was started; it
	 * returns false with no map, an empty URI, or no connectivity.
	 */
	public final boolean download(String fromUri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent)
	{
		if (isPendingDownload(fromUri)) {
			// A repeat request neither increments activeDownloads nor starts a second download.
			return true;
		}
		if (cache == null || fromUri == null || fromUri.length() == 0)
			return false;
		// see if it exists already in cache...
		if (!overwrite && cache.isCached(fromUri)) {
			String path = cache.getPath(fromUri);
			if (new File(path).exists()) {  // file previously downloaded. broadcast already_in_cache.
				// Reports READY and ALREADY_IN_CACHE without touching the notification or the
				// counter.
				cache.setStatus(fromUri, CacheItem.ItemStatus.READY);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.ALREADY_IN_CACHE");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.TO_PATH", path);
				localBroadcast.sendBroadcast(broadcastIntent);
				return true;
			}  // else place in queue for download.
		}

		// start download here...

		if (!ConnectivityChecker.isAvailable()) {
			return false;
		}
		Notification notification = getNotificationBuilder().setContentText("")
				.build();
		// The counter is raised before entering the foreground; every finish, cancel or error path
		// that sees the URI as pending lowers it again.
		activeDownloads++;
		// The same notification id is reused by the progress updates in FileDownloaderReceiver, so
		// those updates replace this notification.
		startForeground(R.id.audio_download_notification, notification);
		cache.setStatus(fromUri, CacheItem.ItemStatus.QUEUED);
		File mediaDir = new File(cache.getDirectory());
		mediaDir.mkdirs();  // might not always exist...

		// The new path is stored in the map and then read back for the intent, so the downloader
		// writes to exactly the path the map records.
		final String path = cache.createPath(fromUri);
		cache.setPath(fromUri, path);
		final Intent downloadIntent = new Intent(this, FileDownloader.class);
		downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.FROM_URI", fromUri);
		downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.TO_PATH", cache.getPath(fromUri));
		downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.ACCEPT_HEADER", "audio/*");
		downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY", autoplay);
		// Lets the replies compare this name with currentFile, which may have changed by the time
		// the download ends.
		downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.AUDIO_CACHE_FILENAME", currentFile);
		downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null) {
			downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY_INTENT", autoplayIntent);
		}
		downloadIntent.putExtra("com.quaveza.funnysoundeffects.extra.OVERWRITE", overwrite);
		// Responses of type text/html are listed as unacceptable, alongside the audio Accept
		// header.
		ArrayList<String> mime = new ArrayList<>();
		mime.add("text/html");
		downloadIntent.putStringArrayListExtra("com.quaveza.funnysoundeffects.extra.UNACCEPTABLE_MIME_TYPES", mime);
		startService(downloadIntent);

		// Added only after the downloader service has been started, so an early return above
		// leaves the set unchanged.
		addPendingDownload(fromUri);
		return true;
	}

	// service

	@Override
	public IBinder onBind(Intent intent)
	{
		// Each bind returns a new ServiceBinder wrapping this service as AudioCacheApi.
		return new ServiceBinder<AudioCacheApi>(this);
	}

	@Override
	public void onCreate()
	{
		super.onCreate();

		localBroadcast = LocalBroadcastManager.getInstance(this);

		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);
		// Notification channels exist only from Android O; the channel is low importance, hidden
		// on the lock screen, and has no badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			NotificationChannel mChannel = new NotificationChannel("audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}

		// A map set to null by an earlier onDestroy, or the shared EMPTY map, is replaced by a
		// fresh one before the status listener is attached.
		if (cache == null || cache == AudioCacheMap.EMPTY) {
			cache = new AudioCacheMap(deleteListener);
		}
		cache.statusListener = statusListener;

		// FileDownloader

		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaveza.funnysoundeffects.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("com.quaveza.funnysoundeffects.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("com.quaveza.funnysoundeffects.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcast.registerReceiver(downloaderReceiver, intentFilter);
		}

		// AudioCacheSaver

		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaveza.funnysoundeffects.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcast.registerReceiver(saverReceiver, intentFilter);
				// Clearing savingFile at registration means no save appears to be running when the
				// service starts.
				savingFile = "";
			}
		}

		// AudioCacheLoader

		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcast.registerReceiver(loaderReceiver, intentFilter);
				// Likewise, no load appears to be running when the service starts.
				loadingFile = "";
			}
		}

		// AudioCacheUpdater

		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("com.quaveza.funnysoundeffects.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("com.quaveza.funnysoundeffects.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null) {
				localBroadcast.registerReceiver(updaterReceiver, intentFilter);
			}
		}
	}

	@Override
	public void onDestroy()
	{
		// Receivers are unregistered before the final save so no reply can change state while the
		// map is being released.
		if (downloaderReceiver != null) {
			localBroadcast.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}

		if (saverReceiver != null) {
			localBroadcast.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}

		if (loaderReceiver != null) {
			localBroadcast.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}

		if (updaterReceiver != null) {
			localBroadcast.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Must run before cache is set to null, because startSaving returns immediately for a null
		// map.
		saveIfChanged();
		if (cache != null) {
			// The map may remain in the static registry, so the listeners are detached to stop it
			// calling back into this destroyed instance.
			cache.statusListener = null;
			cache.deleteCallback = null;  // don't notify anything else of deleted items.
		}
		// From here on the API methods return their empty or false results until onCreate assigns
		// a new map.
		cache = null;

		super.onDestroy();
	}

	@Override
	public void onLowMemory()
	{
		super.onLowMemory();
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId)
	{
		// Dispatches on the action string; START and SET_ITEM do nothing, and every path returns
		// START_NOT_STICKY.
		String action = intent.getAction();

		if (action.equals("com.quaveza.funnysoundeffects.AudioCache.action.START")) {
		} else if (action.equals("com.quaveza.funnysoundeffects.AudioCache.action.SAVE_CACHE")) {
			// A missing filename falls back to currentFile; when neither is set, the request is
			// dropped.
			String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				} else {
					return START_NOT_STICKY;
				}
			}
			// Example: with ONLY_IF_CHANGED true, a request right after a load saves only if an
			// item changed since the last confirmed save; with it false, the file is always saved.
			boolean isOnlyIfChanged = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.ONLY_IF_CHANGED", false);
			if (!isOnlyIfChanged || hasUnsavedChanges()) {  // avoid doing on save after load...
				saveFile(filename);
			}
		} else if (action.equals("com.quaveza.funnysoundeffects.AudioCache.action.LOAD_CACHE")) {
			// Same fallback to currentFile as for saving.
			String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
			if (filename == null || filename.length() == 0) {
				if (currentFile != null && currentFile.length() > 0) {
					filename = currentFile;
				} else {
					return START_NOT_STICKY;
				}
			}
			load(filename);
		} else if (action.equals("com.quaveza.funnysoundeffects.AudioCache.action.SET_ITEM")) {
		} else if (action.equals("com.quaveza.funnysoundeffects.AudioCache.action.DOWNLOAD")) {
			// Missing extras default to no overwrite, no autoplay and no PendingIntent; a missing
			// URI makes download return false.
			String fromUri = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY", false);
			PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY_INTENT");
			download(fromUri, overwrite, autoplay, autoplayIntent);
		} else if (action.equals("com.quaveza.funnysoundeffects.AudioCache.action.DELETE")) {
			String fromUri = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FROM_URI");
			deleteItem(fromUri);
		}

		return START_NOT_STICKY;
	}

	@Override
	public void onTaskRemoved(Intent args)
	{
		super.onTaskRemoved(args);
	}  // app removed from task list.

	@Override
	public boolean onUnbind(Intent intent)
	{
		// Returning true makes the system call onRebind instead of onBind when clients bind again
		// after all have unbound.
		return true;  // ensure rebinding
	}

	/**
	 * Handles AudioCacheUpdater replies about downloads recorded into a cache file other than the
	 * current one; KEY holds the source URI and PATH the local file.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quaveza.funnysoundeffects.AudioCacheUpdater.broadcast.SAVED".equals(action)) {

				String key = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.KEY");
				if (key != null && key.length() > 0) {
					String path = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.PATH");
					boolean play = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY", false);
					// Autoplay fires before the pending bookkeeping, so playback starts even when
					// this service no longer tracks the URI.
					if (play) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch(PendingIntent.CanceledException exc) { }  // no longer valid: ignore
						}
					}

					// Only a URI still pending lowers activeDownloads; otherwise the DOWNLOADED
					// broadcast is sent without touching the counter.
					if (isPendingDownload(key)) {

						// release service from foreground state if this is the last one.

						pendingDownloads.remove(key);
						if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
						broadcastDownloaded(key, path);

						// Clamped at zero so extra replies cannot leave the counter negative.
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // remove notification...
						}
					} else {
						broadcastDownloaded(key, path);
					}
				}

			} else if ("com.quaveza.funnysoundeffects.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				// A cancel or error from the updater only releases the pending slot; no broadcast
				// is sent here.
				String key = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {

					// release service from foreground state if this is the last one.

					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // remove notification...
					}
				}

			} else if ("com.quaveza.funnysoundeffects.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.KEY");
				if (key != null && key.length() > 0 && isPendingDownload(key)) {

					// release service from foreground state if this is the last one.

					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // remove notification...
					}
				}
			}
		}
	}

	// receiver inners

	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.AUDIO_CACHE_FILENAME");
			// False when the download was started for another cache file, for example before a
			// switchCache.
			boolean isCurrent = filename != null && filename.equals(currentFile);

			if ("com.quaveza.funnysoundeffects.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
					return;
				if (!isCurrent && !cache.contains(fromUri))  // item not in cache at all: ignore it
					return;
				String path = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.TO_PATH");
				// Marks the item DOWNLOADING and records it as pending, so later replies treat it
				// as foreground work.
				cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADING);

				// track the running download as pending.
				addPendingDownload(fromUri);
				Intent broadcastIntent = new Intent();
				broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.DOWNLOADING");
				broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
				broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FROM_URI", fromUri);
				broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.TO_PATH", path);
				localBroadcast.sendBroadcast(broadcastIntent);  // direct broadcast.
			}
			// Example: a reply stamped with the current file sets the item to downloaded, fires
			// autoplay, lowers the counter and forwards the DOWNLOADED broadcast.
			if ("com.quaveza.funnysoundeffects.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
					return;
				// Only downloads that belong to the current file or are still pending lower
				// activeDownloads.
				boolean wasForeground = false;
				if (isCurrent || cache.contains(fromUri)) {  // item is in cache

					String path = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.TO_PATH");

					cache.setDownloaded(fromUri, true);

					cache.setStatus(fromUri, CacheItem.ItemStatus.DOWNLOADED);
					boolean play = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY", false);
					if (play) {
						PendingIntent autoplayIntent = intent.getParcelableExtra("com.quaveza.funnysoundeffects.extra.AUTOPLAY_INTENT");
						if (autoplayIntent != null) {
							try { autoplayIntent.send(); } catch(PendingIntent.CanceledException exc) { }  // no longer valid: ignore
						}
					}
					if (isCurrent || isPendingDownload(fromUri)) {
						wasForeground = true;
					}

					// The URI is removed from the pending set whether or not it counted as
					// foreground.
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
					}

					broadcastDownloaded(fromUri, path);

					if (wasForeground) {
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true); // remove notification...
						}
					}
				}

				// not the current cache file: let AudioCacheUpdater record the download in that file.

				if (!isCurrent) {
					// The path is read again here because the block above runs only when the item
					// is in the map.
					String path = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.TO_PATH");
					if (filename != null && !filename.isEmpty()
							&& fromUri != null && !fromUri.isEmpty()
							&& path != null && !path.isEmpty()) {
						// Explicit intent to AudioCacheUpdater; all of the downloader's extras are
						// copied first, and then the file, key and path are set, so these three
						// override any copied values.
						Intent updateIntent = new Intent("com.quaveza.funnysoundeffects.AudioCacheUpdater.action.SET_DOWNLOADED", null,
								getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null) {
							updateIntent.putExtras(intent.getExtras());
						}
						updateIntent.putExtra("com.quaveza.funnysoundeffects.extra.AUDIO_CACHE_FILENAME", filename);
						updateIntent.putExtra("com.quaveza.funnysoundeffects.extra.KEY", fromUri);
						updateIntent.putExtra("com.quaveza.funnysoundeffects.extra.PATH", path);
						// The updater replies through AudioCacheUpdater broadcasts, which
						// AudioCacheUpdaterReceiver handles.
						ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
					}
				}

			} else if ("com.quaveza.funnysoundeffects.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
					return;
				if (!isCurrent) {
					if (!cache.contains(fromUri)) return;
				}
				// Missing byte counts default to 0; both are narrowed to int for setProgress.
				long progress = intent.getLongExtra("com.quaveza.funnysoundeffects.extra.PROGRESS_BYTES", 0);
				long total = intent.getLongExtra("com.quaveza.funnysoundeffects.extra.TOTAL_BYTES", 0);
				String path = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.TO_PATH");
				String name = "";
				if (path != null) {
					name = path;
					// Example: a path ending in "/media/clip.mp3" shows "clip.mp3"; a backslash is
					// tried when no forward slash exists, and a path with neither is shown whole.
					int slash = name.lastIndexOf('/');
					if (slash < 0)
						slash = name.lastIndexOf('\\');
					if (slash >= 0)
						name = name.substring(slash + 1);
				}
				Notification notification = getNotificationBuilder().setContentText(name)
						.setProgress((int)total, (int)progress, false).build();
				// Uses the same id as startForeground, so it updates the foreground notification
				// instead of adding a new one.
				notificationManager.notify(R.id.audio_download_notification, notification);
			}

			// Sets the item to CANCELLED without sending any AudioCache broadcast, then releases
			// the slot if it counted as foreground.
			if ("com.quaveza.funnysoundeffects.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
					return;
				boolean wasForeground = false;
				if (isCurrent || cache.contains(fromUri)) {  // item is in cache
					cache.setStatus(fromUri, CacheItem.ItemStatus.CANCELLED);
					if (isCurrent || isPendingDownload(fromUri)) {
						wasForeground = true;
					}
				}

				if (wasForeground) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // remove notification when we're no longer in the foreground
					}
				}
			}

			// A non-empty ERROR_MESSAGE goes out with the URI, and otherwise a generic error is
			// sent; the pending slot is then released the same way as for a cancel.
			if ("com.quaveza.funnysoundeffects.FileDownloader.broadcast.ERROR".equals(action)) {
				String fromUri = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FROM_URI");
				if (fromUri == null || fromUri.length() == 0)
					return;
				boolean wasForeground = false;
				if (isCurrent || cache.contains(fromUri)) {
					cache.setStatus(fromUri, CacheItem.ItemStatus.ERROR);
					String err = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.ERROR_MESSAGE");
					if (err != null && err.length() > 0) {
						broadcastErrorFor(fromUri, err);
					} else {
						broadcastError();
					}
					if (isCurrent || isPendingDownload(fromUri)) {
						wasForeground = true;
					}
				}

				if (wasForeground) {
					if (pendingDownloads != null) {
						pendingDownloads.remove(fromUri);
						if (pendingDownloads.isEmpty()) { pendingDownloads = null; }
					}
					activeDownloads--;
					if (activeDownloads <= 0) {
						activeDownloads = 0;
						saveIfChanged();
						stopForeground(true); // remove notification when we're no longer in the foreground
					}
				}
			}
		}
	}

	/**
	 * Ignores replies for any file other than savingFile; each of the three outcomes clears
	 * savingFile and then starts any pending load.
	 */
	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quaveza.funnysoundeffects.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {
					// Only a confirmed save advances lastSaveTime, so cancelled or failed saves
					// leave hasUnsavedChanges true.
					lastSaveTime = System.currentTimeMillis();
					Intent broadcastIntent = new Intent();
					broadcastIntent.setAction("com.quaveza.funnysoundeffects.AudioCache.broadcast.SAVED");
					broadcastIntent.addCategory(Intent.CATEGORY_DEFAULT);
					broadcastIntent.putExtra("com.quaveza.funnysoundeffects.extra.FILENAME", filename);
					localBroadcast.sendBroadcast(broadcastIntent);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						load(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.quaveza.funnysoundeffects.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {  // indicates not saved
					broadcastCancelled(filename);
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						load(pendingLoad);
						pendingLoad = "";
					}
				}
			} else if ("com.quaveza.funnysoundeffects.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
				if (filename != null && filename.equals(savingFile)) {  // indicates not saved
					broadcastError();
					savingFile = "";
					if (pendingLoad != null && pendingLoad.length() > 0) {
						load(pendingLoad);
						pendingLoad = "";
					}
				}
			}
		}
	}

	/**
	 * Handles loader replies, either for a normal load of the current file or, with
	 * MERGE_AND_DELETE, for folding another cache file into the current one.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();

			if ("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
				if (filename != null && filename.length() > 0) {
					// Merge mode takes the map registered for the loaded file, merges the current
					// map into it, adopts it under currentFile, and then deletes the source file.
					boolean onLoadMergeWithExisting = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.MERGE_AND_DELETE", false);
					if (onLoadMergeWithExisting) {
						// merge the loaded cache into the current one, then delete the loaded file
						AudioCacheMap loaded = null;
						if (filename != null && filename.length() > 0) {
							if (!filename.equals(currentFile)) {  // don't merge the current file into itself
								loaded = AudioCacheService.getCache(filename);
							}
						}
						// Nothing happens when the loaded name is the current file or has no
						// registered map, and in that case no LOADED broadcast is sent.
						if (loaded != null) {
							if (loaded != null) {
								loaded.deleteCallback = deleteListener;
								loaded.statusListener = statusListener;

								if (loaded != cache && cache != null) {
									loaded.mergeWith(cache);
								}
								cache = loaded;
								// Registering the adopted map under currentFile makes later
								// getCache and startSaving calls for that name use it.
								registerCache(currentFile, cache);
							}
							// getFileStreamPath points into the app's private files directory; the
							// delete runs asynchronously and its result is ignored.
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleteTask task = new FileDeleteTask(new FileDeleteTask.ResultCallback()
								{
									@Override
									public void onResult(final boolean success)
									{
									}
								});
								task.execute(path);
							}

							// Flags the merged file as not found and drops it from the registry,
							// so a later switchCache to that name loads from disk again.
							markNotFound(AudioCacheService.this, filename);
							if (filename != null && filename.length() > 0 && sCaches != null) {
								sCaches.remove(filename);
							}
							// Marks the merged map as changed, so the next saveIfChanged writes it
							// under currentFile.
							lastTouchTime = System.currentTimeMillis();
							broadcastLoaded(filename);
						}
					} else {

						// A LOADED reply for a file that is no longer current is ignored.
						if (filename.equals(currentFile)) {
							switchCache(filename, true);
							// Clears a pending load that this reply has already satisfied.
							if (filename.equals(pendingLoad)) pendingLoad = "";  // reset to default, as no longer pending...
							lastTouchTime = System.currentTimeMillis();
							broadcastLoaded(filename);
							loadingFile = "";
						}
					}
				}
			} else if ("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
				if (filename != null && filename.equals(loadingFile)) {  // indicates not loaded
					broadcastCancelled(filename);
					loadingFile = "";
				}
			} else if ("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
				boolean onLoadMergeWithExisting = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.MERGE_AND_DELETE", false);
				if (onLoadMergeWithExisting) {
					// remember in local preferences that this file was not found.
					markNotFound(AudioCacheService.this, filename);

				} else {
					if (filename != null && filename.equals(loadingFile)) {  // indicates not loaded
						broadcastError();
						loadingFile = "";
					}
				}
			} else if ("com.quaveza.funnysoundeffects.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("com.quaveza.funnysoundeffects.extra.FILENAME");
				boolean onLoadMergeWithExisting = intent.getBooleanExtra("com.quaveza.funnysoundeffects.extra.MERGE_AND_DELETE", false);
				// Errors from merge-mode loads are dropped without any broadcast.
				if (!onLoadMergeWithExisting) {
					if (filename != null && filename.equals(loadingFile)) {  // indicates not loaded
						broadcastError();
						loadingFile = "";
					}
				}
			}
		}
	}
}
