/*
 * Reads the cache switches from the default preferences through a static application context that
 * init stores. Before init, isEnabled answers true and isAutoDownloadEnabled answers false, while
 * getDirectory needs init to have run.
 */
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
		// Storing the application context rather than the caller's avoids holding on to a service
		// or activity.
		context = c.getApplicationContext();
	}

	private static SharedPreferences prefs() {
		return PreferenceManager.getDefaultSharedPreferences(context);
	}

	/** Whether remote tracks may be downloaded to the cache (default true). */
	public static boolean isEnabled() {
		// Example: before init context is null, so downloads count as enabled without reading the
		// preferences.
		return context == null || prefs().getBoolean(KEY_ENABLED, true);
	}

	/** Whether queued downloads start again by themselves when a playlist opens (default false). */
	public static boolean isAutoDownloadEnabled() {
		return context != null && prefs().getBoolean(KEY_AUTO_DOWNLOAD, false);
	}

	/** Directory the downloaded tracks are kept in. */
	static String getDirectory() {
		// An "audio" folder under the app's cache directory, which the system may clear when
		// storage runs low.
		return new File(context.getCacheDir(), "audio").getAbsolutePath();
	}
}
