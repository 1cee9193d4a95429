/*
 * Runs an Android service that keeps the current audio cache map, from remote URIs to local files,
 * and drives helper services that load, save, download into and update it. setCurrentFile either
 * reuses a map from the static registry or creates one and starts AudioCacheLoader. download shows
 * a foreground notification, starts FileDownloader and records the URI in pendingDownloads. Four
 * local broadcast receivers apply the helpers' results to the current map, the pending set and
 * activeDownloads. When that count drops to zero, the map is saved through AudioCacheSaver if a
 * status changed after the last save began.
 */
package net.mivorio.dev528355.app520497;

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
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v4.util.ArraySet;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

@SuppressWarnings("ALL") // disable Android Studio messages about unused code
public class AudioCacheService extends Service implements PendingTask
{
	/**
	 * Registry of maps keyed by cache file name, shared by every instance of the service.
	 * registerCache creates it on first use. Until then getRegisteredCache returns null. Being
	 * static, it keeps maps alive after onDestroy clears currentCache.
	 */
	private static Map<String, AudioCacheMap> cacheInstances;
	/**
	 * Given to every map this service creates or adopts. On success it broadcasts DELETED with the
	 * URI and path; otherwise it broadcasts ERROR with a message built from the path.
	 */
	private AudioCacheMap.FileDeleteCallback cacheDeleteListener = new AudioCacheMap.FileDeleteCallback() {
		@Override
		public final void onFileDeleted(final String From, final String Path, boolean result) {
			if (result)
				broadcastDeleted(From, Path);
			else
				broadcastErrorMessage(From, getString(R.string.unable_to_delete_file, Path));
		}
	};
	/**
	 * Assigned in onCreate. Every broadcast helper and receiver registration goes through it, so
	 * none of them may run before onCreate.
	 */
	LocalBroadcastManager localBroadcastManager;
	/**
	 * Each receiver is created and registered once in onCreate, and unregistered and set back to
	 * null in onDestroy. The null checks in onCreate stop a second registration.
	 */
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Name of the cache file whose save is in flight, or "" when none. startSaver refuses a second
	 * save of the same name, and the saver receiver ignores results for any other name.
	 */
	private String savingFileName;
	/**
	 * Name of the cache file being loaded for switching, or "" when none. The loader receiver
	 * matches CANCELLED, FILE_NOT_FOUND and ERROR results against it.
	 */
	private String loadingFileName;
	/**
	 * lastChangeTime moves on every status change and after each load. lastSaveTime only takes the
	 * start time of a finished save. hasChangedSinceSave compares the two.
	 */
	private long lastChangeTime;
	private long lastSaveTime;
	private long savingStartTime;
	/**
	 * Field initializers run in textual order, so cacheDeleteListener is already set here.
	 * cacheStatusListener, declared further down, is still null, which is why onCreate attaches
	 * it.
	 */
	private AudioCacheMap currentCache = new AudioCacheMap(getDefaultCapacity(), cacheDeleteListener);
	/**
	 * URIs with a download queued or running. Every removal path sets the field back to null when
	 * the set empties, so each reader checks for null first.
	 */
	private Set<String> pendingDownloads;
	/**
	 * Optional second listener. When set, it gets each status change after the local STATUS_CHANGE
	 * broadcast has gone out.
	 */
	private StatusListener externalStatusListener;
	/**
	 * Number of outstanding holds on the foreground notification. It never goes below zero,
	 * because every decrement clamps it, and it stops the foreground state when it reaches zero.
	 */
	private int activeDownloads;

	/**
	 * Attached to the current map as its status listener. Stamping lastChangeTime here is what
	 * makes the next saveIfChanged write the map.
	 */
	private StatusListener cacheStatusListener = new StatusListener() {
		@Override
		public final void onStatusChanged(String From, CacheItem.CacheState status) {
			lastChangeTime = System.currentTimeMillis();
			Intent intent = new Intent();
			intent.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.STATUS", status.name());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.FILE", From);
			localBroadcastManager.sendBroadcast(intent);

			if (externalStatusListener != null)
				externalStatusListener.onStatusChanged(From, status);
		}
	};

	public AudioCacheService() {
		super();
	}

	/**
	 * Capacity passed to every map this service creates.
	 */
	static int getDefaultCapacity() {
		return 1024;
	}

	/**
	 * Built once and reused for both the start notification and the progress updates. The channel
	 * id must match the one onCreate registers on API 26 and later, or the notification has no
	 * channel there.
	 */
	private NotificationCompat.Builder getNotificationBuilder() {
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

	private void saveCache(String FileName) {
		startSaver(FileName, currentCache);
	}

	/**
	 * Blank names, a null map and a repeat request for the name already being saved are dropped.
	 * The map is put in the static registry before the saver starts, since the intent carries only
	 * the file name. savingStartTime is kept so the SAVED handler can stamp lastSaveTime with the
	 * moment the save began.
	 */
	private void startSaver(String FileName, AudioCacheMap cache) {
		if (FileName == null || FileName.length() == 0 || cache == null)
			return;
		if (FileName.equals(savingFileName))
			return;	// Already saving this one

		Intent serviceIntent = new Intent(this, AudioCacheSaver.class);
		registerCache(FileName, cache);

		serviceIntent.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", FileName);
		savingFileName = FileName;
		savingStartTime = System.currentTimeMillis();
		ContextCompat.startForegroundService(this, serviceIntent);
	}

	/**
	 * A repeat request for the name already loading is dropped. loadingFileName is set before the
	 * service starts so the loader receiver can match its results. A queued load for the same name
	 * is cleared because this call covers it.
	 */
	final void startLoading(String FileName) {
		if (FileName == null || FileName.length() == 0 || FileName.equals(loadingFileName))
			return;	// Already loading this one

		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", FileName);
		loadingFileName = FileName;
		startService(loadIntent);

		if (FileName.equals(queuedFileName))
			queuedFileName = "";
	}

	/**
	 * Reads the "notfound_" flag for the name from private preferences. It is false for a blank
	 * name or when the flag was never written. Nothing in this class clears the flag once
	 * markNotFound sets it.
	 */
	private static boolean isMarkedNotFound(Context context, String FileName) {
		if (FileName == null || FileName.length() == 0)
			return false;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return false;

		return prefs.getBoolean("notfound_" + FileName, false);
	}

	/**
	 * apply queues the write asynchronously, so the flag is visible at once to later reads in this
	 * process even before it reaches disk.
	 */
	private static void markNotFound(Context context, String FileName) {
		if (FileName == null || FileName.length() == 0)
			return;

		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", Context.MODE_PRIVATE);
		if (prefs == null)
			return;
		SharedPreferences.Editor editor = prefs.edit();
		if (editor == null)
			return;
		editor.putBoolean("notfound_" + FileName, true);
		editor.apply();
	}

	/**
	 * Registers the current map under its name and starts a save of it. The save starts even when
	 * nothing has changed since the last one.
	 */
	private void persistCurrent() {
		registerCache(this.currentFileName, currentCache);
		saveCache(currentFileName);
	}

	private boolean hasChangedSinceSave() {
		return (lastChangeTime > lastSaveTime);
	}

	private void saveIfChanged() {
		if (hasChangedSinceSave()) {
			startSaver(currentFileName, currentCache);
		}
	}

	private String currentFileName = "";
	private String queuedFileName = "";

	/**
	 * FileName must not be null, since its length is read first. When no file has been named yet,
	 * switchCurrentFile is told to merge the unnamed map into any registered one. Otherwise the
	 * old file is saved first and then switched without merging. Example: the first call with "a"
	 * runs switchCurrentFile("a", true); a later call with "b" saves "a" and runs
	 * switchCurrentFile("b", false).
	 */
	public final void setCurrentFile(String FileName) {
		if (FileName.length() <= 0)
			return;	// blank
		AudioCacheMap cache = currentCache;

		if (cache != null) {
			if (FileName.equals(currentFileName)) return;
			if (this.currentFileName != null && this.currentFileName.length() > 0) {
				// Save current cache file, then switch to this one
				persistCurrent();
			} else {
				switchCurrentFile(FileName, true);
				return;
			}
		}

		switchCurrentFile(FileName, false);
	}

	/**
	 * With no registered map, this starts empty, registers the new map and starts the loader. The
	 * loader's LOADED broadcast for the current name then runs this again with existingOk true and
	 * adopts whatever map is registered by then. Listeners are reattached to an adopted map
	 * because maps from the registry may have been created elsewhere.
	 */
	private void switchCurrentFile(String FileName, boolean existingOk) {
		AudioCacheMap cache = getRegisteredCache(FileName);
		if (cache == null) {
			// Haven't loaded yet, replace current cache & start loading in background
			currentCache = new AudioCacheMap(getDefaultCapacity(), cacheDeleteListener);
			currentCache.statusListener = cacheStatusListener;
			registerCache(FileName, currentCache);
			startLoading(FileName);
		} else {
			// Already loaded, use the loaded cache
			cache.deleteCallback = cacheDeleteListener;
			cache.statusListener = cacheStatusListener;
			if (existingOk && currentCache != null && cache != currentCache) {
				// merge current into the loaded one, which replaces it
				cache.mergeFrom(currentCache);
			}
			currentCache = cache;
		}
		// Set in both branches only after the map is chosen, so the receivers' comparisons against
		// currentFileName see the new name together with its map.
		currentFileName = FileName;
	}

	/**
	 * This and the two setters below forward to the current map. They do nothing after onDestroy
	 * has cleared it.
	 */
	public final void setStatus(String From, CacheItem.CacheState status) {
		AudioCacheMap cache = currentCache;
		if (cache != null)
			cache.setStatus(From, status);
	}

	public final void setProgress(String From, int percent) {
		AudioCacheMap cache = currentCache;
		if (cache != null)
			cache.setProgress(From, percent);
	}

	public final void setProgressWithStatus(String From, int percent, CacheItem.CacheState Status) {
		AudioCacheMap cache = currentCache;
		if (cache != null)
			cache.setProgress(From, percent, Status);
	}

	final boolean isPending(String URI) {
		return pendingDownloads != null && URI != null && pendingDownloads.contains(URI);
	}

	/**
	 * An ArraySet is created on first use. Adding a URI already present leaves the set unchanged,
	 * so DOWNLOADING broadcasts can safely add the same URI again.
	 */
	private void addPending(String URI) {
		if (pendingDownloads == null)
			pendingDownloads = new ArraySet<>();
		pendingDownloads.add(URI);
	}

	public final boolean downloadFile(String From) {
		return download(From, false, false, null);
	}

	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or newly
	 * queued. Returns false for a blank URI, no map or caching turned off. The pending check comes
	 * before the notification is shown, so that return leaves activeDownloads untouched.
	 */
	public final boolean download(String From, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		if (isPending(From))
			return true; // already running, don't start another

		// The foreground hold is taken before any other check, so each early return below must
		// call releaseForeground to keep the count balanced.
		Notification notification = getNotificationBuilder()
				.setContentText("")
				.build();
		showForegroundNotification(notification);

		AudioCacheMap cache = currentCache;
		if (cache == null || From == null || From.length() <= 0) {
			releaseForeground();
			return false;
		}

		// An entry marked ready whose file is gone from disk falls through and is downloaded again
		// to a fresh local path.
		if (!overwrite && cache.isReady(From)) {
			// File is already cached
			String Path = cache.getPath(From);
			if (new File(Path).exists()) {
				cache.setStatus(From, CacheItem.CacheState.READY);
				broadcastAlreadyInCache(From, Path);
				releaseForeground();
				return true; // already downloaded
			}
		}
		if (!CacheSettings.isEnabled()) {
			releaseForeground();
			return false;
		}

		// Marking the entry QUEUED fires the status listener, which also stamps lastChangeTime so
		// the map is saved later.
		cache.setStatus(From, CacheItem.CacheState.QUEUED);

		// Queue it
		new File(cache.getDirectory()).mkdirs();
		// The new local path is stored in the map first. The intent then reads it back through
		// getPath.
		String To = cache.createLocalPath(From);
		cache.setLocalPath(From, To);

		Intent intent = new Intent(this, FileDownloader.class);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", From);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.TO_PATH", cache.getPath(From));
		intent.putExtra("net.mivorio.dev528355.app520497.extra.ACCEPT_HEADER", "audio/*");
		intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", autoplay);
		// Sends the name of the cache file current at queue time. FileDownloaderReceiver compares
		// it with currentFileName to decide whether the result belongs to the current map.
		intent.putExtra("net.mivorio.dev528355.app520497.extra.AUDIO_CACHE_FILENAME", currentFileName);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.TIMESTAMP", System.currentTimeMillis());
		if (autoplayIntent != null)
			intent.putExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT", autoplayIntent);

		// Never overwrite an existing file
		intent.putExtra("net.mivorio.dev528355.app520497.extra.OVERWRITE", false);

		// Responses of type text/html are listed as unacceptable for this audio download.
		ArrayList<String> blocked = new ArrayList<>();
		blocked.add("text/html");
		intent.putStringArrayListExtra("net.mivorio.dev528355.app520497.extra.UNACCEPTABLE_MIME_TYPES", blocked);
		this.startService(intent);

		// Recorded only after the downloader is started. Its finished, cancelled or error
		// broadcasts remove the URI again and release the hold taken above.
		addPending(From);
		return true;
	}

	/**
	 * Only QUEUED or DOWNLOADING entries send a CANCEL to FileDownloader. The pending set and the
	 * foreground count are updated later, when the CANCELLED broadcast arrives.
	 */
	public final void cancelDownload(String From) {
		AudioCacheMap cache = currentCache;
		if (cache == null || From == null || From.length() <= 0)
			return;

		CacheItem.CacheState status = cache.getStatus(From);
		if (status == CacheItem.CacheState.QUEUED || status == CacheItem.CacheState.DOWNLOADING) {
			Intent intent = new Intent("net.mivorio.dev528355.app520497.FileDownloader.action.CANCEL", null,
					getApplicationContext(), FileDownloader.class);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", From);
			intent.putExtra("net.mivorio.dev528355.app520497.extra.TIMESTAMP", System.currentTimeMillis());
			intent.putExtra("net.mivorio.dev528355.app520497.extra.AUDIO_CACHE_FILENAME", currentFileName);
			startService(intent);
		}
	}

	public final void setDownloaded(String From, boolean val) {
		AudioCacheMap cache = currentCache;
		if (cache == null)
			return;
		cache.setDownloaded(From, val);
	}

	// Returns false if the URI isn't cached or caching is disabled; errors are broadcast
	public final boolean deleteFile(final String From) {
		// Returns true once a delete is under way or the entry has been reset, even for an empty
		// path. The real outcome of an asynchronous delete arrives only as a DELETED or ERROR
		// broadcast.
		final AudioCacheMap cache = currentCache;
		if (cache == null || From == null || From.length() <= 0 || !CacheSettings.isEnabled() || !cache.isReady(From))
			return false;

		final String Path = cache.getPath(From);
		if (Path != null && Path.length() > 0) {
			if (new File(Path).exists()) {
				// Actual delete happens asynchronously
				new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
					@Override
					public final void onResult(boolean result) {
						if (result) {
							cache.setDownloaded(From, false);
							cache.setStatus(From, CacheItem.CacheState.READY);
							broadcastDeleted(From, Path);
						} else {
							broadcastErrorMessage(From, getString(R.string.unable_to_delete_file, Path));
						}
					}
				}).execute(new String[]{Path});
			} else {
				// The file is already gone, so the entry is reset at once and no broadcast is
				// sent.
				cache.setDownloaded(From, false);
				cache.setStatus(From, CacheItem.CacheState.READY);
			}
		}

		return true;
	}

	/**
	 * This and the getters below return "", CacheItem.empty() or false when no map exists, for
	 * example after onDestroy.
	 */
	public final String getCacheDirectory() {
		AudioCacheMap cache = currentCache;
		return cache != null ? cache.getDirectory() : "";
	}

	public final CacheItem getCacheItem(String From) {
		AudioCacheMap cache = currentCache;
		return (cache != null) ? cache.getItem(From) : CacheItem.empty();
	}

	/**
	 * The answer comes from whether the map contains the URI, not from its downloaded flag, so a
	 * queued entry already counts.
	 */
	public final boolean isDownloaded(String From) {
		AudioCacheMap cache = currentCache;
		return cache != null && cache.contains(From);
	}

	public final boolean isReady(String From) {
		AudioCacheMap cache = currentCache;
		return cache != null && cache.isReady(From);
	}

	public final String getFileUrl(String FileName) {
		AudioCacheMap cache = currentCache;
		return (cache != null) ? cache.getFileUrl(FileName) : "";
	}

	public final String getLocalPath(String From) {
		AudioCacheMap cache = currentCache;
		return (cache != null) ? cache.getPath(From) : "";
	}

	/**
	 * FileName must not be null. Names flagged as not found and the current name are skipped.
	 * loadingFileName is not set here, so the loader receiver tells this load apart only by the
	 * MERGE_AND_DELETE extra.
	 */
	public final void mergeAndDelete(String FileName) {
		if (FileName.length() <= 0)
			return;	// blank
		if (isMarkedNotFound(this, FileName))
			return; // already loaded & not found, don't check repeatedly
		if (FileName.equals(currentFileName))
			return;	// ignore

		// Load the file; merging and deleting happen when the loader broadcasts LOADED
		Intent loadIntent = new Intent(this, AudioCacheLoader.class);
		loadIntent.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", FileName);
		loadIntent.putExtra("net.mivorio.dev528355.app520497.extra.MERGE_AND_DELETE", true);
		startService(loadIntent);
	}

	// The names the screens use for the members above.
	public final void setState(String From, CacheItem.CacheState status) { setStatus(From, status); }
	public final void setCacheState(String From, CacheItem.CacheState status) { setStatus(From, status); }
	public final CacheItem getItem(String From) { return getCacheItem(From); }
	public final boolean contains(String From) { return isDownloaded(From); }
	public final boolean hasItem(String From) { return isDownloaded(From); }
	public final boolean hasCacheItem(String From) { return isDownloaded(From); }
	public final boolean hasEntry(String From) { return isDownloaded(From); }
	public final boolean containsItem(String From) { return isDownloaded(From); }
	public final boolean isTracked(String From) { return isDownloaded(From); }
	public final boolean isCached(String From) { return isDownloaded(From); }
	/**
	 * This overload and the ones that follow go through downloadFile, which never overwrites and
	 * never autoplays.
	 */
	public final boolean download(String From) { return downloadFile(From); }
	public final boolean queueDownload(String From) { return downloadFile(From); }
	public final boolean startDownload(String From) { return downloadFile(From); }
	public final boolean enqueueDownload(String From) { return downloadFile(From); }
	public final boolean enqueue(String From) { return downloadFile(From); }
	public final boolean queue(String From) { return downloadFile(From); }
	public final boolean preload(String From) { return downloadFile(From); }
	public final boolean downloadTrack(String From) { return downloadFile(From); }
	public final boolean makeAvailableOffline(String From) { return downloadFile(From); }
	public final boolean startDownload(String From, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) { return download(From, overwrite, autoplay, autoplayIntent); }
	public final boolean downloadAndPlay(String From, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) { return download(From, overwrite, autoplay, autoplayIntent); }
	public final void stopDownload(String From) { cancelDownload(From); }
	public final void setCached(String From, boolean val) { setDownloaded(From, val); }
	public final void setSaved(String From, boolean val) { setDownloaded(From, val); }
	public final void setComplete(String From, boolean val) { setDownloaded(From, val); }
	public final void setAvailable(String From, boolean val) { setDownloaded(From, val); }
	public final void setStored(String From, boolean val) { setDownloaded(From, val); }
	public final void setVerified(String From, boolean val) { setDownloaded(From, val); }
	public final void setPinned(String From, boolean val) { setDownloaded(From, val); }
	public final void setKept(String From, boolean val) { setDownloaded(From, val); }
	/**
	 * Every position and bookmark alias here stores the same percent value through setProgress.
	 */
	public final void setProgress2(String From, int percent) { setProgress(From, percent); }
	public final void setPosition(String From, int percent) { setProgress(From, percent); }
	public final void setPlaybackPosition(String From, int percent) { setProgress(From, percent); }
	public final void savePosition(String From, int percent) { setProgress(From, percent); }
	public final void setSavedPosition(String From, int percent) { setProgress(From, percent); }
	public final void setResumePosition(String From, int percent) { setProgress(From, percent); }
	public final void setPlayPosition(String From, int percent) { setProgress(From, percent); }
	public final void setDownloadProgress(String From, int percent) { setProgress(From, percent); }
	public final void setPlaybackProgress(String From, int percent) { setProgress(From, percent); }
	public final void setLastPosition(String From, int percent) { setProgress(From, percent); }
	public final void setBookmark(String From, int percent) { setProgress(From, percent); }
	/**
	 * These path aliases return getFileUrl's result, not getLocalPath's.
	 */
	public final String getCachePath(String FileName) { return getFileUrl(FileName); }
	public final String getFilePath(String FileName) { return getFileUrl(FileName); }
	public final String getCacheFilePath(String FileName) { return getFileUrl(FileName); }
	public final String getCachedFilePath(String FileName) { return getFileUrl(FileName); }
	public final boolean delete(String From) { return deleteFile(From); }
	public final boolean deleteDownload(String From) { return deleteFile(From); }
	public final boolean deleteCachedFile(String From) { return deleteFile(From); }
	public final boolean deleteCached(String From) { return deleteFile(From); }
	public final boolean removeFromCache(String From) { return deleteFile(From); }
	public final boolean deleteFromCache(String From) { return deleteFile(From); }
	public final void setSharedCacheFile(String FileName) { setCurrentFile(FileName); }
	public final void setCacheIndexFile(String FileName) { setCurrentFile(FileName); }
	public final void setCacheFilename(String FileName) { setCurrentFile(FileName); }
	/**
	 * These two go to mergeAndDelete, not setCurrentFile. The named file's entries are folded into
	 * the current map and the file is deleted, while the current file name stays the same.
	 */
	public final void setActivityCacheFile(String FileName) { mergeAndDelete(FileName); }
	public final void setPlaylistCacheFile(String FileName) { mergeAndDelete(FileName); }

	private void showForegroundNotification(Notification notification) {
		// Every call adds one to activeDownloads. Finished, cancelled and failed downloads, and
		// download calls that queue nothing, each take one off.
		activeDownloads++;
		// Each call reuses the same notification id, so all concurrent downloads share a single
		// foreground notification.
		startForeground(R.id.audio_download_notification, notification);
	}

	/**
	 * Clamping at zero absorbs surplus decrements. Example: a count of 1 becomes 0, the
	 * notification is removed, and a further call leaves the count at 0.
	 */
	private void releaseForeground() {
		activeDownloads--;
		if (activeDownloads <= 0) {
			activeDownloads = 0;
			stopForeground(true);
		}
	}

	/**
	 * Blank names are ignored. A null map removes the name's entry, and any other map replaces it.
	 */
	public static void registerCache(String FileName, AudioCacheMap map) {
		if (FileName == null || FileName.length() <= 0)
			return;

		if (cacheInstances == null)
			cacheInstances = new ConcurrentHashMap<>();
		if (cacheInstances == null)
			return;

		if (map != null)
			cacheInstances.put(FileName, map);
		else
			cacheInstances.remove(FileName);
	}

	/**
	 * Returns null for a null or blank name, or when nothing has been registered yet.
	 */
	public static AudioCacheMap getRegisteredCache(String FileName) {
		return (FileName != null && FileName.length() > 0 && cacheInstances != null) ?
				cacheInstances.get(FileName) : null;
	}

	@Override
	public IBinder onBind(Intent intent) {
		return new ServiceBinder<>(this);
	}

	@Override
	public void onCreate() {
		super.onCreate();
		CacheSettings.init(this);
		DeviceState.init(this);

		localBroadcastManager = LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager)getSystemService(Context.NOTIFICATION_SERVICE);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			// Create the channel
			NotificationChannel channel = new NotificationChannel(
					"audio_cache",
					getString(R.string.audio_manager_notification_channel),
					NotificationManager.IMPORTANCE_LOW);
			channel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			channel.setShowBadge(false);
			channel.enableLights(false);
			channel.enableVibration(false);
			notificationManager.createNotificationChannel(channel);
		}

		// A missing map, or the shared EMPTY map, is replaced by a fresh one, and then the status
		// listener that the field initializer could not attach is set.
		if (currentCache == null || currentCache == AudioCacheMap.EMPTY) {
			currentCache = new AudioCacheMap(getDefaultCapacity(), cacheDeleteListener);
		}
		currentCache.statusListener = cacheStatusListener;

		if (downloaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.FileDownloader.broadcast.DOWNLOADED");
			filter.addAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.DOWNLOADING");
			filter.addAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.PROGRESS");
			filter.addAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev528355.app520497.FileDownloader.broadcast.ERROR");
			// Every outgoing broadcast also adds CATEGORY_DEFAULT, so the receivers' filters and
			// the senders match.
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, filter);
		}

		if (saverReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, filter);
				savingFileName = "";
			}
		}

		if (loaderReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.LOADED");
			filter.addAction("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			filter.addAction("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, filter);
				loadingFileName = "";
			}
		}

		if (updaterReceiver == null) {
			IntentFilter filter = new IntentFilter("net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.SAVED");
			filter.addAction("net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.CANCELLED");
			filter.addAction("net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.ERROR");
			filter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, filter);
		}
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("net.mivorio.dev528355.app520497.AudioCache.action.START")) {
			// nothing to do, the service is running
		} else if (action.equals("net.mivorio.dev528355.app520497.AudioCache.action.SAVE_CACHE")) {
			String FileName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
			if ((FileName == null || FileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				FileName = currentFileName;
			if (!intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.ONLY_IF_CHANGED", false) || hasChangedSinceSave())
				saveCache(FileName);
		} else if (action.equals("net.mivorio.dev528355.app520497.AudioCache.action.LOAD_CACHE")) {
			String FileName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
			if ((FileName == null || FileName.length() == 0) && currentFileName != null && currentFileName.length() > 0)
				FileName = currentFileName;
			startLoading(FileName);
		} else if (action.equals("net.mivorio.dev528355.app520497.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("net.mivorio.dev528355.app520497.AudioCache.action.DOWNLOAD")) {
			String From = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
			boolean overwrite = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.OVERWRITE", false);
			boolean autoplay = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
			PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT");
			download(From, overwrite, autoplay, pendingIntent);
		} else if (action.equals("net.mivorio.dev528355.app520497.AudioCache.action.DELETE")) {
			String From = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
			deleteFile(From);
		}
		return START_NOT_STICKY;
	}

	public void onLowMemory() {
		super.onLowMemory();
	}

	@Override
	public boolean onUnbind(Intent intent) {
		// Returning true asks the system to call onRebind when clients bind again.
		return true;
	}

	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}

	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFileName = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFileName = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}

		// Final save before destroying cache
		saveIfChanged();
		if (currentCache != null) {
			currentCache.statusListener = null;
			currentCache.deleteCallback = null;
		}
		currentCache = null;
		super.onDestroy();
	}

	// **************************************** Private classes ******************************************/

	public class AudioCacheSaverReceiver extends BroadcastReceiver
	{
		/**
		 * Acts only on results for savingFileName, so results for an older save are dropped. Each
		 * of SAVED, CANCELLED and ERROR clears the in-flight name and then starts any queued load.
		 */
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String saved = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
				if (saved != null && saved.equals(savingFileName)) {
					// lastSaveTime takes the start of the save, not its end. Example: the save
					// starts at 1000, a change comes at 1500 and SAVED arrives at 2000.
					// lastSaveTime becomes 1000, 1500 is greater than 1000, so the next
					// saveIfChanged saves again.
					lastSaveTime = savingStartTime;
					Intent notify = new Intent();
					notify.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.SAVED");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", saved);
					localBroadcastManager.sendBroadcast(notify);

					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String saved = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
				if (saved != null && saved.equals(savingFileName)) {
					broadcastCancelled(saved);
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			} else if ("net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String saved = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
				if (saved != null && saved.equals(savingFileName)) {
					broadcastError();
					savingFileName = "";
					if (queuedFileName != null && queuedFileName.length() > 0) {
						startLoading(queuedFileName);
						queuedFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Applies loader results. A merge-and-delete load folds the loaded file into the current map
	 * and removes the file. A normal load switches to the loaded map if its name is still current.
	 */
	public class AudioCacheLoaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String loaded = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
				if (loaded == null || loaded.length() <= 0)
					return;

				boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Merging into the current file itself is skipped, as is a load whose map was
					// never registered.
					if (!loaded.equals(currentFileName)) {
						AudioCacheMap loadedCache = getRegisteredCache(loaded);
						if (loadedCache != null) {
							AudioCacheMap merged = loadedCache;

							// Merge the current cache into the loaded one, make it current
							// and register it under the current filename
							if (merged != null) {
								merged.deleteCallback = cacheDeleteListener;
								merged.statusListener = cacheStatusListener;

								// The current entries are merged into the loaded map, and that map
								// becomes current under the current name, so later lookups by the
								// current name find the merged result.
								if (merged != currentCache && currentCache != null)
									merged.mergeFrom(currentCache);
								currentCache = merged;
								registerCache(currentFileName, currentCache);
							}

							// Delete the loaded file
							final File file = AudioCacheService.this.getFileStreamPath(loaded);
							final String fileName = file.getAbsolutePath();
							if (file.exists()) {
								new DeleteFileTask(new DeleteFileTask.DeleteFileCallback() {
									@Override
									public final void onResult(boolean result) {
									}
								}).execute(new String[]{fileName});
							}

							// Flagging the merged file makes later mergeAndDelete calls for the
							// same name return early. Removing its registry entry drops the last
							// lookup by that name.
							AudioCacheService.markNotFound(AudioCacheService.this, loaded);
							if (loaded.length() > 0) {
								if (cacheInstances != null)
									cacheInstances.remove(loaded);
							}
							// Stamping the change time makes the merged map count as unsaved, so
							// the next saveIfChanged writes it.
							lastChangeTime = System.currentTimeMillis();
							broadcastLoaded(loaded);
						}
					}
				} else {
					// A load for a name that is no longer current is ignored. The current one is
					// adopted with merging, just as setCurrentFile does for an unnamed map.
					if (loaded.equals(currentFileName)) {
						// Switch to the loaded file and broadcast the loaded filename
						switchCurrentFile(loaded, true);
						if (loaded.equals(queuedFileName))
							queuedFileName = "";
						lastChangeTime = System.currentTimeMillis();
						broadcastLoaded(loaded);
						loadingFileName = "";
					}
				}
			} else if ("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String loaded = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
				if (loaded != null && loaded.equals(loadingFileName)) {
					broadcastCancelled(loaded);
					loadingFileName = "";
				}
			} else if ("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");

				boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.MERGE_AND_DELETE", false);
				if (mergeAndDelete) {
					// Remember that the file does not exist
					AudioCacheService.markNotFound(AudioCacheService.this, fileName);
				} else {
					if (fileName != null && fileName.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			} else if ("net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String loaded = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
				boolean mergeAndDelete = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.MERGE_AND_DELETE", false);
				// Errors from merge-and-delete loads are ignored here.
				if (!mergeAndDelete) {
					if (loaded != null && loaded.equals(loadingFileName)) {
						broadcastError();
						loadingFileName = "";
					}
				}
			}
		}
	}

	/**
	 * Handles results from AudioCacheUpdater, which FileDownloaderReceiver starts for downloads
	 * queued under a different cache file. KEY carries the URI and PATH carries the local path.
	 */
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			if ("net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.KEY");
				if (key == null || key.length() <= 0)
					return;
				String path = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.PATH");
				boolean autoplay = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
				// Autoplay is fired before any bookkeeping. A cancelled PendingIntent is ignored.
				if (autoplay) {
					PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT");
					if (pendingIntent != null) {
						try {
							pendingIntent.send();
						} catch (PendingIntent.CanceledException ex) {
						}
					}
				}

				// A URI that is not pending is announced, but no hold is released, because none
				// was taken for it.
				if (!isPending(key)) {
					broadcastDownloaded(key, path);
					return;
				}

				// Once the URI leaves the pending set, its hold is released, and the last release
				// saves a changed map before the notification is removed.
				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}
				broadcastDownloaded(key, path);

				activeDownloads--;
				if (activeDownloads <= 0) {
					// Cleanup before stopping process
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				// Cancelled or failed updates for URIs that are not pending need no cleanup. For
				// pending ones, the branches below release the hold without any broadcast.
				if (!isPending(key))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				activeDownloads--;
				if (activeDownloads <= 0) {
					// Cleanup before stopping process
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			} else if ("net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String key = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.KEY");
				if (key == null || key.length() <= 0)
					return;

				if (!isPending(key))
					return;

				if (pendingDownloads != null) {
					pendingDownloads.remove(key);
					if (pendingDownloads.isEmpty())
						pendingDownloads = null;
				}

				activeDownloads--;
				if (activeDownloads <= 0) {
					// Cleanup before stopping process
					activeDownloads = 0;
					saveIfChanged();
					stopForeground(true);
				}
			}
		}
	}

	/**
	 * Handles FileDownloader broadcasts. currentCache is read without a null check; onCreate sets
	 * it, and onDestroy unregisters this receiver before clearing it.
	 */
	public class FileDownloaderReceiver extends BroadcastReceiver
	{
		@Override
		public void onReceive(Context context, Intent intent)
		{
			String action = intent.getAction();
			String proposedCacheFileName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.AUDIO_CACHE_FILENAME");
			// sameFile is true only when the download was started while the same cache file was
			// current. Otherwise an event is handled only for a URI the current cache already
			// holds (or, when cancelled or failed, one still pending), and every other broadcast is
			// dropped.
			boolean sameFile = (proposedCacheFileName != null && proposedCacheFileName.equals(currentFileName));

			if ("net.mivorio.dev528355.app520497.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String From = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
				if (From != null && From.length() > 0) {
					if (!sameFile && !currentCache.contains(From))
						return;

					String To = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.TO_PATH");

					// The URI is added to the pending set again. ArraySet ignores the duplicate if
					// download already added it.
					currentCache.setStatus(From, CacheItem.CacheState.DOWNLOADING);

					addPending(From);
					Intent notify = new Intent();
					notify.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.DOWNLOADING");
					notify.addCategory(Intent.CATEGORY_DEFAULT);
					notify.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", From);
					notify.putExtra("net.mivorio.dev528355.app520497.extra.TO_PATH", To);
					localBroadcastManager.sendBroadcast(notify);
				}
			}

			if ("net.mivorio.dev528355.app520497.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String From = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
				if (From != null && From.length() > 0) {
					// The entry is marked downloaded and given DOWNLOADED status before autoplay
					// fires, so the player finds it ready.
					if (sameFile || currentCache.contains(From)) {
						String To = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.TO_PATH");
						currentCache.setDownloaded(From, true);
						currentCache.setStatus(From, CacheItem.CacheState.DOWNLOADED);

						boolean autoplay = intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY", false);
						if (autoplay) {
							PendingIntent pendingIntent = intent.getParcelableExtra("net.mivorio.dev528355.app520497.extra.AUTOPLAY_INTENT");
							if (pendingIntent != null) {
								try {
									pendingIntent.send();
								} catch (PendingIntent.CanceledException ex) {
								}
							}
						}

						// A hold is released only when the result belongs to the current file or
						// the URI was pending. Example: with sameFile false and no pending entry,
						// the map is updated and DOWNLOADED is broadcast, but activeDownloads is
						// left unchanged.
						boolean wasPending = isPending(From);
						boolean removePending = true;
						if (!sameFile && !wasPending) {
							// not started for this cache file
							removePending = false;
						}
						if (pendingDownloads != null) {
							pendingDownloads.remove(From);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						broadcastDownloaded(From, To);

						if (removePending) {
							activeDownloads--;
							if (activeDownloads <= 0) {
								// Cleanup before stopping process
								activeDownloads = 0;
								saveIfChanged();
								stopForeground(true);
							}
						}
					}

					// A result queued under another cache file is passed to AudioCacheUpdater with
					// all its original extras plus KEY and PATH. If the current map also holds the
					// URI, both updates happen.
					if (!sameFile) {
						String To = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.TO_PATH");
						if (proposedCacheFileName != null && !proposedCacheFileName.isEmpty() &&
								From != null && !From.isEmpty() &&
								To != null && !To.isEmpty()) {
							// Don't update the current cache with the intent, it refers to a different cache
							Intent updateIntent = new Intent("net.mivorio.dev528355.app520497.AudioCacheUpdater.action.SET_DOWNLOADED", null,
									getApplicationContext(), AudioCacheUpdater.class);
							if (intent != null) {
								// copy the download extras into the update intent
								updateIntent.putExtras(intent.getExtras());
							}
							updateIntent.putExtra("net.mivorio.dev528355.app520497.extra.AUDIO_CACHE_FILENAME", proposedCacheFileName);
							updateIntent.putExtra("net.mivorio.dev528355.app520497.extra.KEY", From);
							updateIntent.putExtra("net.mivorio.dev528355.app520497.extra.PATH", To);
							ContextCompat.startForegroundService(AudioCacheService.this, updateIntent);
						}
					}
				}
			} else if ("net.mivorio.dev528355.app520497.FileDownloader.broadcast.PROGRESS".equals(action)) {
				// Only the progress notification changes. The map entry and the pending set are
				// left alone.
				String From = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
				if (From != null && From.length() > 0) {
					if (!sameFile && !currentCache.contains(From))
						return;

					long progress = intent.getLongExtra("net.mivorio.dev528355.app520497.extra.PROGRESS_BYTES", 0L);
					long total = intent.getLongExtra("net.mivorio.dev528355.app520497.extra.TOTAL_BYTES", 0L);

					// Show only the file name part of the path
					String To = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.TO_PATH");
					String path = "";
					if (To != null) {
						// Keeps the text after the last slash, or after a backslash if there is no
						// slash. Example: "/data/files/song.mp3" becomes "song.mp3".
						int index = To.lastIndexOf('/');
						if (index < 0)
							index = To.lastIndexOf('\\');
						path = (index >= 0) ? To.substring(index + 1) : To;
					}
					// Byte counts are cast to int, so values above 2147483647 wrap.
					Notification notification = getNotificationBuilder()
							.setContentText(path)
							.setProgress((int)total, (int)progress, false)
							.build();

					notificationManager.notify(R.id.audio_download_notification, notification);
				}
			} else if ("net.mivorio.dev528355.app520497.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String From = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
				if (From != null && From.length() > 0) {
					// The event is kept if it belongs to the current file, to an entry in the
					// current map, or to a pending URI. The status is set only when the entry
					// belongs to the current map. The hold is released only for the current file
					// or a pending URI.
					if (!sameFile && !currentCache.contains(From) && !isPending(From))
						return;
					if (sameFile || currentCache.contains(From))
						currentCache.setStatus(From, CacheItem.CacheState.CANCELLED);

					boolean removePending = sameFile;
					if (!sameFile && isPending(From)) {
						removePending = true;
					}

					if (removePending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(From);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							// Cleanup before stopping process
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			} else if ("net.mivorio.dev528355.app520497.FileDownloader.broadcast.ERROR".equals(action)) {
				String From = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FROM_URI");
				if (From != null && From.length() > 0) {
					if (!sameFile && !currentCache.contains(From) && !isPending(From))
						return;
					if (sameFile || currentCache.contains(From))
						currentCache.setStatus(From, CacheItem.CacheState.ERROR);

					// A supplied message is forwarded in the FILE extra; without one a generic
					// error is sent with FILE set to "".
					String error = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE");
					if (error != null && error.length() > 0) {
						Intent notify = new Intent();
						notify.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.ERROR");
						notify.addCategory(Intent.CATEGORY_DEFAULT);
						notify.putExtra("net.mivorio.dev528355.app520497.extra.FILE", error);
						localBroadcastManager.sendBroadcast(notify);
					} else {
						broadcastError();
					}

					// The hold is released on the same terms as for CANCELLED.
					boolean removePending = sameFile;
					if (!sameFile && isPending(From)) {
						removePending = true;
					}

					if (removePending) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(From);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}

						activeDownloads--;
						if (activeDownloads <= 0) {
							// Cleanup before stopping process
							activeDownloads = 0;
							saveIfChanged();
							stopForeground(true);
						}
					}
				}
			}
		}
	}

	/**
	 * All broadcast helpers below send through localBroadcastManager with CATEGORY_DEFAULT, so
	 * they reach only receivers inside this app process.
	 */
	final void broadcastLoaded(String FileName) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", FileName);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDownloaded(String URI, String Path) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", URI);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.TO_PATH", Path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastDeleted(String URI, String Path) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", URI);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.TO_PATH", Path);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Sent instead of DOWNLOADED when download finds the file already cached, with the same URI
	 * and path extras.
	 */
	private void broadcastAlreadyInCache(String URI, String Path) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.ALREADY_IN_CACHE");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.FROM_URI", URI);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.TO_PATH", Path);
		localBroadcastManager.sendBroadcast(intent);
	}

	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Carries no message and an empty FILE extra. Receivers cannot tell from it which file failed.
	 */
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("net.mivorio.dev528355.app520497.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}

	/**
	 * Unlike broadcastError, this carries both the URI and the message text, each in its own
	 * extra.
	 */
	final void broadcastErrorMessage(String URI, String error_message) {
		Intent notify = new Intent();
		notify.setAction("net.mivorio.dev528355.app520497.AudioCache.broadcast.ERROR");
		notify.addCategory(Intent.CATEGORY_DEFAULT);
		notify.putExtra("net.mivorio.dev528355.app520497.extra.ERROR_MESSAGE", error_message);
		notify.putExtra("net.mivorio.dev528355.app520497.extra.FILE", URI);
		localBroadcastManager.sendBroadcast(notify);
	}
}
