/*
 * Per-track cache state is kept in an access-ordered LinkedHashMap guarded by the map's own
 * monitor, and is persisted to a versioned binary file by save and load. Setters go through
 * obtain, which adds missing entries through put, so any setter can add an entry and evict the
 * eldest. put and setStatus do their map work under the lock, but they delete files and call
 * listeners after leaving it.
 */
package net.mivorio.dev528355.app520497;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache entries of one cache file, keyed by track URI, most recently used last. Beyond its
 * capacity the least recently used entry is dropped and its file deleted; deleteCallback hears of
 * that deletion. statusListener hears of every status change.
 */
public class AudioCacheMap
{
	/**
	 * With capacity 0, every put removes the entry it just added (size 1 > 0), so EMPTY stays
	 * empty and a setter on it writes to a detached item.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public interface FileDeleteCallback {
		void onFileDeleted(String From, String Path, boolean result);
	}

	private static final int FILE_VERSION = 1;

	FileDeleteCallback deleteCallback;
	StatusListener statusListener;
	private final int capacity;
	/**
	 * accessOrder is true, so get and put move an entry to the end and the first entry in
	 * iteration is the least recently used.
	 */
	private final LinkedHashMap<String, CacheItem> items = new LinkedHashMap<>(16, 0.75f, true);

	public AudioCacheMap(int capacity, FileDeleteCallback deleteCallback) {
		this.capacity = capacity;
		this.deleteCallback = deleteCallback;
	}

	public synchronized boolean contains(String key) {
		// containsKey is not an access, so this check leaves the LRU order alone.
		return key != null && items.containsKey(key);
	}

	/** True when the entry's file has been downloaded. */
	public synchronized boolean isReady(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		// An entry marked downloaded but with an empty fileName is not ready.
		return item != null && item.downloaded && item.fileName.length() > 0;
	}

	public synchronized CacheItem getItem(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		// A missing key gives CacheItem.empty() instead of null, which getStatus relies on.
		return (item != null) ? item : CacheItem.empty();
	}

	public synchronized CacheItem.CacheState getStatus(String key) {
		return getItem(key).state;
	}

	/**
	 * Full path of the entry's file, "" when it has none. A key without an entry that is a bare
	 * file name (as CacheItem.fileName holds) is taken as a file in the cache directory.
	 */
	public synchronized String getPath(String key) {
		CacheItem item = (key != null) ? items.get(key) : null;
		String name = (item != null) ? item.fileName : (key != null && key.indexOf('/') < 0) ? key : "";
		return name.length() > 0 ? getFileUrl(name) : "";
	}

	public String getDirectory() {
		return CacheSettings.getDirectory();
	}

	/** Full path of a file name in the cache directory. */
	public String getFileUrl(String FileName) {
		return new File(getDirectory(), FileName).getAbsolutePath();
	}

	/** A path in the cache directory for the track: a hash of the URI with the URI's extension. */
	public String createLocalPath(String key) {
		String name = key;
		int cut = name.indexOf('?');
		if (cut >= 0)
			name = name.substring(0, cut);
		name = name.substring(name.lastIndexOf('/') + 1);
		int dot = name.lastIndexOf('.');
		// Only letters, digits and dots survive in the extension, e.g. ".m p3" becomes ".mp3"; a
		// name without a dot gets no extension.
		String extension = (dot >= 0) ? name.substring(dot).replaceAll("[^A-Za-z0-9.]", "") : "";
		return getFileUrl(String.format("%08x%s", key.hashCode(), extension));
	}

	public synchronized void setLocalPath(String key, String path) {
		// Only the last path component is stored, and getPath rebuilds the full path from the
		// cache directory.
		obtain(key).fileName = (path != null) ? new File(path).getName() : "";
	}

	public synchronized void setDownloaded(String key, boolean downloaded) {
		obtain(key).downloaded = downloaded;
	}

	public void setStatus(String key, CacheItem.CacheState state) {
		StatusListener listener;
		synchronized (this) {
			CacheItem item = obtain(key);
			// Setting the same state again returns without notifying, though obtain has still
			// created the entry.
			if (item.state == state)
				return;
			item.state = state;
			// The listener is read under the lock but called outside it, so it can call back into
			// this map without holding the monitor.
			listener = statusListener;
		}
		if (listener != null)
			listener.onStatusChanged(key, state);
	}

	public synchronized void setProgress(String key, int percent) {
		obtain(key).progress = percent;
	}

	/**
	 * These are two separately locked steps, so another thread can run between the progress and
	 * the status update.
	 */
	public void setProgress(String key, int percent, CacheItem.CacheState state) {
		setProgress(key, percent);
		setStatus(key, state);
	}

	/** Takes in every entry of the other map; its entries replace this map's for the same URI. */
	public void mergeFrom(AudioCacheMap other) {
		ArrayList<Map.Entry<String, CacheItem>> entries;
		// other's entries are snapshotted under other's lock only. Each copy is then put under
		// this lock one at a time, so the two monitors are never held together.
		synchronized (other) {
			entries = new ArrayList<>(other.items.entrySet());
		}
		for (Map.Entry<String, CacheItem> e : entries)
			put(e.getKey(), e.getValue().copy());
	}

	/**
	 * Layout: int version, int count, then per entry UTF key, UTF fileName, UTF state name,
	 * boolean downloaded and int progress. Entries are written least recently used first, and load
	 * puts them back in that order, so the LRU order survives.
	 */
	public synchronized void save(File file) throws IOException {
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(new FileOutputStream(file)))) {
			out.writeInt(FILE_VERSION);
			out.writeInt(items.size());
			for (Map.Entry<String, CacheItem> e : items.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				out.writeUTF(item.fileName);
				out.writeUTF(item.state.name());
				out.writeBoolean(item.downloaded);
				out.writeInt(item.progress);
			}
		}
	}

	/**
	 * The method is not synchronized as a whole; each put locks on its own. Existing entries with
	 * the same key are replaced, and if the file holds more entries than capacity, the earliest
	 * are evicted along with their files.
	 */
	public void load(File file) throws IOException {
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(new FileInputStream(file)))) {
			if (in.readInt() != FILE_VERSION)
				throw new IOException("Unknown cache file version: " + file);
			// A count of zero or below reads no entries.
			for (int i = in.readInt(); i > 0; i--) {
				String key = in.readUTF();
				CacheItem item = new CacheItem();
				item.fileName = in.readUTF();
				try {
					item.state = CacheItem.CacheState.valueOf(in.readUTF());
				} catch (IllegalArgumentException ex) {
					// An unknown state name becomes an IOException, so callers handle a single
					// exception type.
					throw new IOException(ex);
				}
				item.downloaded = in.readBoolean();
				item.progress = in.readInt();
				put(key, item);
			}
		}
	}

	/**
	 * All callers are synchronized and put re-enters the same monitor. A new entry is added
	 * through put, so it counts toward capacity at once.
	 */
	private CacheItem obtain(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = new CacheItem();
			put(key, item);
		}
		return item;
	}

	/** Adds the entry; beyond capacity the least recently used entry goes, with its file. */
	private void put(String key, CacheItem item) {
		String evictedKey = null;
		String evictedPath = null;
		synchronized (this) {
			items.put(key, item);
			// One removal is enough because each put grows the map by at most one entry.
			if (items.size() > capacity) {
				// The put just made moved key to the end, so key itself is evicted only when
				// capacity is 0.
				Map.Entry<String, CacheItem> eldest = items.entrySet().iterator().next();
				evictedKey = eldest.getKey();
				CacheItem evicted = eldest.getValue();
				items.remove(evictedKey);
				if (evicted.downloaded && evicted.fileName.length() > 0)
					evictedPath = getFileUrl(evicted.fileName);
			}
		}
		// The file is deleted outside the lock, and the callback fires only if the file existed,
		// with delete's return value.
		if (evictedPath != null && new File(evictedPath).exists()) {
			boolean result = new File(evictedPath).delete();
			FileDeleteCallback callback = deleteCallback;
			if (callback != null)
				callback.onFileDeleted(evictedKey, evictedPath, result);
		}
	}
}
