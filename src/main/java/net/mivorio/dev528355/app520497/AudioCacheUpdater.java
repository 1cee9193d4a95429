/*
 * Applies a finished download to a cache map on the IntentService worker thread. The map comes
 * from AudioCacheService by file name. If none is registered, it is loaded from the file when
 * present, registered and then updated, so later lookups see the change. Runs in the foreground
 * like AudioCacheSaver.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Records a finished download (KEY, PATH) as DOWNLOADED in the cache file named by the
 * AUDIO_CACHE_FILENAME extra, which need not be the current one, and saves that file. It then
 * broadcasts SAVED or ERROR with the extras it was given. Started as a foreground service.
 */
public class AudioCacheUpdater extends IntentService
{
	public AudioCacheUpdater() {
		super("AudioCacheUpdater");
	}

	@Override
	public void onCreate() {
		super.onCreate();
		AudioCacheSaver.startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.KEY");
		String path = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.PATH");
		String action = "net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.ERROR";
		// Any other action, or an empty or missing file name or key, goes straight to ERROR.
		if ("net.mivorio.dev528355.app520497.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())
				&& fileName != null && fileName.length() > 0 && key != null && key.length() > 0) {
			try {
				File file = getFileStreamPath(fileName);
				AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
				if (cache == null) {
					cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
					// A missing file is not an error: the map starts empty and save creates the
					// file.
					if (file.exists())
						cache.load(file);
					AudioCacheService.registerCache(fileName, cache);
				}
				// A null PATH stores an empty file name, so isReady stays false even though
				// downloaded is set. A newly created map has no statusListener, so setStatus then
				// notifies no one.
				cache.setLocalPath(key, path);
				cache.setDownloaded(key, true);
				cache.setStatus(key, CacheItem.CacheState.DOWNLOADED);
				cache.save(file);
				action = "net.mivorio.dev528355.app520497.AudioCacheUpdater.broadcast.SAVED";
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		// All extras of the request are copied, so receivers get back the file name, KEY and PATH.
		result.putExtras(intent);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
