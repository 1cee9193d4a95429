package net.mivorio.dev528355.app520497;

/**
 * The name some screens use for CacheSettings.
 */
public class CachePrefs
{
	public static boolean isCacheEnabled() { return CacheSettings.isEnabled(); }
	public static boolean keepCachedFiles() { return CacheSettings.isEnabled(); }
	public static boolean isAutoDownload() { return CacheSettings.isAutoDownloadEnabled(); }
}
