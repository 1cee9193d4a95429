/*
 * Lists the calls the screens make on the audio cache service: starting, cancelling and checking
 * downloads; recording a file's status, progress and downloaded flag; and looking up its cache
 * item, URL, local path and the cache directory.
 */
package net.mivorio.dev528355.app520497;

import android.app.PendingIntent;

/**
 * What the screens use of the audio cache service (AudioCacheService implements it).
 */
public interface PendingTask
{
	void setCurrentFile(String FileName);
	void mergeAndDelete(String FileName);
	void setStatus(String From, CacheItem.CacheState status);
	void setProgress(String From, int percent);
	void setProgressWithStatus(String From, int percent, CacheItem.CacheState Status);
	void setDownloaded(String From, boolean val);
	boolean downloadFile(String From);
	boolean download(String From, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent);
	void cancelDownload(String From);
	boolean isDownloaded(String From);
	boolean isReady(String From);
	String getCacheDirectory();
	CacheItem getCacheItem(String From);
	String getFileUrl(String FileName);
	String getLocalPath(String From);
}
