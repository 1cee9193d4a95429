/*
 * Answers two static questions about the device: the network check needs the context that init
 * stores, and the storage check does not.
 */
package net.mivorio.dev528355.app520497;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Environment;

/**
 * Whether the device can download and keep audio files now: a network connection, and external
 * storage mounted for writing. The cache screens ask before they queue downloads; AudioCacheService
 * hands over the application context in onCreate.
 */
public class DeviceState
{
	private static Context context;

	static void init(Context c) {
		context = c.getApplicationContext();
	}

	/** Whether a network connection is up (true before the cache service has started). */
	public static boolean isNetworkAvailable() {
		// Before init it assumes a connection rather than failing.
		if (context == null)
			return true;
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A missing ConnectivityManager or no active network both lead to false.
		NetworkInfo info = cm == null ? null : cm.getActiveNetworkInfo();
		return info != null && info.isConnected();
	}

	/** Whether external storage is mounted for reading and writing. */
	public static boolean isStorageAvailable() {
		// A read-only mount reports a different state, so it counts as unavailable.
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
