/*
 * Keeps a bounded index from track keys to CacheItem records in least-recently-used order: once
 * the limit is passed, the entry touched longest ago is dropped, and its file is deleted if it was
 * marked available. Reads and writes of the items lock the map itself. Status changes go to
 * statusCallback only after that lock is released, and evictions go to deleteListener. read and
 * write turn the whole index into a JSON array and back, eldest first, so a written map reads back
 * in the same order.
 */
package com.elvovex.dj_feeling_good_remix_offline;

import android.net.Uri;
import android.os.Environment;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The cache's index: a track's URI to its {@link CacheItem}, least recently used first out. Past
 * its size the eldest item is dropped and its downloaded file deleted.
 */
public class AudioCacheMap {
	public interface DeleteListener {
		void onDeleted(String key, String path, boolean success);
	}

	/**
	 * With a limit of 0, every put is evicted at once, so the setters leave EMPTY with no items.
	 */
	public static final AudioCacheMap EMPTY = new AudioCacheMap(0, null);

	public volatile DeleteListener deleteListener;
	public volatile StatusListener.StatusCallback statusCallback;

	private final int size;
	private final LinkedHashMap<String, CacheItem> items;

	public AudioCacheMap(int size, DeleteListener deleteListener) {
		this.size = size;
		this.deleteListener = deleteListener;
		// The final true makes the map follow access order, so get and put move a key to the
		// newest end. removeEldestEntry is consulted after each insertion.
		this.items = new LinkedHashMap<String, CacheItem>(16, 0.75f, true) {
			@Override
			protected boolean removeEldestEntry(Map.Entry<String, CacheItem> eldest) {
				// With a limit of 3, the fourth distinct key makes size() 4 and the eldest entry
				// goes. At 3 or fewer nothing is removed.
				if (size() <= AudioCacheMap.this.size)
					return false;
				CacheItem item = eldest.getValue();
				if (item.available) {
					String path = filePath(item);
					File file = new File(path);
					// A file that is already gone counts as deleted. An empty path from filePath
					// names no file and so also reports success.
					boolean success = file.delete() || !file.exists();
					// The listener is read once, so a change made on another thread cannot slip in
					// between the null check and the call.
					DeleteListener listener = AudioCacheMap.this.deleteListener;
					if (listener != null)
						listener.onDeleted(eldest.getKey(), path, success);
				}
				// The entry is removed even when deletion failed. The outcome reaches only the
				// listener.
				return true;
			}
		};
	}

	/**
	 * Get-or-create. The put makes the key newest and may evict a different eldest entry.
	 */
	private CacheItem item(String key) {
		CacheItem item = items.get(key);
		if (item == null) {
			item = CacheItem.empty();
			items.put(key, item);
		}
		return item;
	}

	/**
	 * An empty string, rather than the bare directory, when no file name is set.
	 */
	private String filePath(CacheItem item) {
		if (item.fileName == null || item.fileName.length() == 0)
			return "";
		return new File(getDirectory(), item.fileName).getPath();
	}

	private void notifyStatus(String key, CacheItem.Status status) {
		StatusListener.StatusCallback callback = statusCallback;
		if (callback != null)
			callback.onStatusChanged(key, status);
	}

	/**
	 * The lookup counts as an access and moves the key to the newest end. A missing key yields a
	 * fresh item that is not stored, so changing it leaves the map as it was.
	 */
	public synchronized CacheItem get(String key) {
		CacheItem item = items.get(key);
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * Unlike get, containsKey leaves the access order unchanged.
	 */
	public synchronized boolean contains(String key) {
		return items.containsKey(key);
	}

	public synchronized boolean isDownloaded(String key) {
		CacheItem item = items.get(key);
		return item != null && item.available;
	}

	public synchronized CacheItem.Status getStatus(String key) {
		CacheItem item = items.get(key);
		return item != null ? item.status : null;
	}

	public synchronized String getFileName(String key) {
		CacheItem item = items.get(key);
		return item != null && item.fileName != null ? item.fileName : "";
	}

	public synchronized String getFilePath(String key) {
		CacheItem item = items.get(key);
		return item != null ? filePath(item) : "";
	}

	public synchronized void setFileName(String key, String fileName) {
		item(key).fileName = fileName;
	}

	public synchronized void setAvailable(String key, boolean available) {
		item(key).available = available;
	}

	public synchronized void setProgress(String key, int progress) {
		item(key).progress = progress;
	}

	/**
	 * The fields are updated under the lock, but the callback runs after the lock is released.
	 */
	public void setProgress(String key, int progress, CacheItem.Status status) {
		synchronized (this) {
			CacheItem item = item(key);
			item.progress = progress;
			item.status = status;
		}
		notifyStatus(key, status);
	}

	public void setStatus(String key, CacheItem.Status status) {
		synchronized (this) {
			item(key).status = status;
		}
		notifyStatus(key, status);
	}

	/**
	 * The other map's items are put in, replacing those under the same keys.
	 */
	public void merge(AudioCacheMap other) {
		// The copy is taken under the other map's lock and put in under this one, so the two locks
		// are never held together. The CacheItem objects are shared, not copied, and the puts may
		// evict.
		Map<String, CacheItem> copy;
		synchronized (other) {
			copy = new LinkedHashMap<>(other.items);
		}
		synchronized (this) {
			items.putAll(copy);
		}
	}

	/**
	 * The Music folder of external storage.
	 */
	public String getDirectory() {
		return Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_MUSIC)
				.getAbsolutePath();
	}

	/**
	 * The URI's last path segment, with every character that is not safe in a file name replaced.
	 */
	public String generateFileName(String uri) {
		// For example, a last segment of "b c.mp3" becomes "b_c.mp3". A URI with no path uses the
		// hex of its hash code.
		String name = Uri.parse(uri).getLastPathSegment();
		if (name == null || name.length() == 0)
			name = Integer.toHexString(uri.hashCode());
		return name.replaceAll("[^\\w.-]", "_");
	}

	/**
	 * Reads a cache file written by {@link #write(Writer)}.
	 */
	public static AudioCacheMap read(Reader reader, int size) throws IOException, JSONException {
		StringBuilder text = new StringBuilder();
		char[] buffer = new char[4096];
		int n;
		// Appends chunks until read returns -1 at the end of the stream.
		while ((n = reader.read(buffer)) > 0)
			text.append(buffer, 0, n);
		JSONArray array = new JSONArray(text.toString());
		AudioCacheMap map = new AudioCacheMap(size, null);
		// Putting in array order makes the first element eldest. An array longer than size evicts
		// its earliest entries, which deletes their files if they are marked available.
		for (int i = 0; i < array.length(); i++) {
			JSONObject o = array.getJSONObject(i);
			CacheItem item = CacheItem.empty();
			// Absent fields give null, false, 0 and READY. An unknown status name throws
			// IllegalArgumentException, and a missing "key" throws JSONException.
			item.fileName = o.optString("file", null);
			item.available = o.optBoolean("available");
			item.progress = o.optInt("progress");
			item.status = CacheItem.Status.valueOf(o.optString("status", "READY"));
			map.items.put(o.getString("key"), item);
		}
		return map;
	}

	/**
	 * Writes the items, eldest first, as a JSON array.
	 */
	public synchronized void write(Writer writer) throws IOException, JSONException {
		JSONArray array = new JSONArray();
		for (Map.Entry<String, CacheItem> e : items.entrySet()) {
			CacheItem item = e.getValue();
			// JSONObject.put with a null value removes the mapping, so a null fileName is left out
			// and read back as null.
			array.put(new JSONObject()
					.put("key", e.getKey())
					.put("file", item.fileName)
					.put("available", item.available)
					.put("progress", item.progress)
					.put("status", item.status.name()));
		}
		writer.write(array.toString());
	}
}
