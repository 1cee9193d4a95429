/*
 * A single callback with From and the entry's new CacheItem.CacheState.
 */
package net.mivorio.dev528355.app520497;

/**
 * Told of each status change of an AudioCacheMap entry.
 */
public interface StatusListener
{
	void onStatusChanged(String From, CacheItem.CacheState status);
}
