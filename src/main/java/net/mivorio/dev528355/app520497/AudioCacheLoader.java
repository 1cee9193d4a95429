/*
 * Each request runs on the IntentService worker thread. The named file is read into a fresh
 * AudioCacheMap of default capacity, which is then registered with AudioCacheService so later
 * lookups by file name find it. Every request ends in exactly one local broadcast.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.content.LocalBroadcastManager;

import java.io.File;
import java.io.IOException;

/**
 * Reads the app-private cache file named by the FILENAME extra into a new cache map, registers it
 * under that name and broadcasts LOADED, FILE_NOT_FOUND or ERROR with the name and the
 * MERGE_AND_DELETE extra it was given.
 */
public class AudioCacheLoader extends IntentService
{
	public AudioCacheLoader() {
		super("AudioCacheLoader");
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
		// ERROR is the default. A null or empty FILENAME leaves file null and skips both branches,
		// and a failed load also ends here.
		String action = "net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.ERROR";
		File file = (fileName != null && fileName.length() > 0) ? getFileStreamPath(fileName) : null;
		if (file != null && !file.exists()) {
			action = "net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.FILE_NOT_FOUND";
		} else if (file != null) {
			// The map has no delete callback, so files of entries evicted while loading are
			// deleted without notice.
			AudioCacheMap cache = new AudioCacheMap(AudioCacheService.getDefaultCapacity(), null);
			try {
				cache.load(file);
				// Registration comes only after a complete load, so a half-read file never becomes
				// the registered map.
				AudioCacheService.registerCache(fileName, cache);
				action = "net.mivorio.dev528355.app520497.AudioCacheLoader.broadcast.LOADED";
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", fileName);
		// MERGE_AND_DELETE is only passed through, defaulting to false; this service does not act
		// on it.
		result.putExtra("net.mivorio.dev528355.app520497.extra.MERGE_AND_DELETE",
				intent.getBooleanExtra("net.mivorio.dev528355.app520497.extra.MERGE_AND_DELETE", false));
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
