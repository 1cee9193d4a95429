/*
 * Each request looks up a cache map in AudioCacheService by file name, saves it over the private
 * file of the same name and sends one local broadcast with the outcome. The service goes to the
 * foreground in onCreate, before any request is handled. Its notification comes from
 * startForeground, which AudioCacheUpdater shares.
 */
package net.mivorio.dev528355.app520497;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

import java.io.IOException;

/**
 * Writes the cache map registered under the FILENAME extra to that app-private file, then
 * broadcasts SAVED or ERROR with the name. Started as a foreground service.
 */
public class AudioCacheSaver extends IntentService
{
	public AudioCacheSaver() {
		super("AudioCacheSaver");
	}

	/** The foreground notification the cache services show while they write a cache file. */
	static void startForeground(android.app.Service service) {
		// Both cache services pass the same id, R.id.audio_cache_notification, and the
		// "audio_cache" channel, so they post the same notification.
		service.startForeground(R.id.audio_cache_notification,
				new NotificationCompat.Builder(service, "audio_cache")
						.setContentTitle(service.getString(R.string.audio_cache_saving))
						.setSmallIcon(android.R.drawable.stat_sys_download_done)
						.setOnlyAlertOnce(true)
						.build());
	}

	@Override
	public void onCreate() {
		super.onCreate();
		startForeground(this);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		String fileName = intent.getStringExtra("net.mivorio.dev528355.app520497.extra.FILENAME");
		AudioCacheMap cache = AudioCacheService.getRegisteredCache(fileName);
		// ERROR is sent when no map is registered under the name or when save throws.
		String action = "net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.ERROR";
		if (cache != null) {
			try {
				// save runs under the map's lock, so concurrent setters on that map wait until the
				// file is written.
				cache.save(getFileStreamPath(fileName));
				action = "net.mivorio.dev528355.app520497.AudioCacheSaver.broadcast.SAVED";
			} catch (IOException ex) {
				ex.printStackTrace();
			}
		}
		Intent result = new Intent(action);
		result.addCategory(Intent.CATEGORY_DEFAULT);
		result.putExtra("net.mivorio.dev528355.app520497.extra.FILENAME", fileName);
		LocalBroadcastManager.getInstance(this).sendBroadcast(result);
	}
}
