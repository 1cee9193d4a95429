package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.io.File;

/**
 * The audio cache settings, read from the app's default SharedPreferences (written by the
 * settings screen). AudioCacheService hands over the application context in onCreate.
 */
public class CacheSettings
{
	public static final String KEY_ENABLED = "audio_cache_enabled";
	public static final String KEY_AUTO_DOWNLOAD = "audio_cache_auto_download";

	private static Context context;

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Whether remote tracks may be downloaded to the cache (default true). */
	public static boolean isEnabled() {
		return context == null || prefs().getBoolean(KEY_ENABLED, true);
	}

	public static boolean isCacheEnabled() { return isEnabled(); }

	/** Whether queued downloads start again by themselves when a playlist opens (default false). */
	public static boolean isAutoDownloadEnabled() {
		return context != null && prefs().getBoolean(KEY_AUTO_DOWNLOAD, false);
	}

	// The names the screens use for the two settings above.
	public static boolean isCachingEnabled() { return isEnabled(); }
	public static boolean keepDownloads() { return isEnabled(); }
	public static boolean keepCached() { return isEnabled(); }
	public static boolean isStorageAvailable() { return isEnabled(); }
	public static boolean isAutoCacheEnabled() { return isEnabled(); }
	public static boolean isAutoDownload() { return isAutoDownloadEnabled(); }
	public static boolean isQueueEnabled() { return isAutoDownloadEnabled(); }
	public static boolean isPrefetchEnabled() { return isAutoDownloadEnabled(); }
	public static boolean downloadQueued() { return isAutoDownloadEnabled(); }
	public static boolean autoDownload() { return isAutoDownloadEnabled(); }
	public static boolean isAutoQueueEnabled() { return isAutoDownloadEnabled(); }

	/** Directory the downloaded tracks are kept in. */
	static String getDirectory() {
		return new File(context.getCacheDir(), "audio").getAbsolutePath();
	}
}
