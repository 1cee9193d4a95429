/*
 * Holds a cache entry's mutable state in public fields; copy returns a new object with all four
 * values, so a caller can read that copy without seeing later changes to the entry.
 */
package net.mivorio.dev528355.app520497;

/**
 * One entry of an AudioCacheMap: the state of a remote track and the name of its file in the
 * cache directory.
 */
public class CacheItem
{
	public enum CacheState {
		NONE, QUEUED, DOWNLOADING, DOWNLOADED, READY, CANCELLED, ERROR, PLAYING, STREAMING, PAUSED, STOPPED
	}

	public CacheState state = CacheState.NONE;
	/** True while the file is in the cache directory. */
	public boolean downloaded;
	/** Name of the cached file inside the cache directory, "" when none. */
	public String fileName = "";
	/** Last progress in percent set for this entry. */
	public int progress;

	public static CacheItem empty() {
		return new CacheItem();
	}

	/**
	 * fileName is a String, so sharing the reference still keeps the copy independent.
	 */
	CacheItem copy() {
		CacheItem item = new CacheItem();
		item.state = state;
		item.downloaded = downloaded;
		item.fileName = fileName;
		item.progress = progress;
		return item;
	}
}
