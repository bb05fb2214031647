/*
 * Holds one CacheItem per uri, reads and writes them in a private binary file, and merges one map
 * into another. getItem hands back a fresh empty item for an unknown uri without storing it, while
 * the setters go through entry, which stores an item first. The file holds an entry count and
 * then, for each entry, the uri, path, cached flag, status name and progress; load reads them in
 * the order save writes them.
 */
package seven.jordanian.music.sh;

import android.content.Context;
import android.net.Uri;
import android.os.Environment;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * The cache entries by uri. The service changes it on the main thread while the workers read or
 * write it on theirs, so the entries are kept in a ConcurrentHashMap.
 */
public class AudioCacheMap {
	static final AudioCacheMap EMPTY = new AudioCacheMap(null);

	// told when a file of the cache has been deleted, or could not be
	interface DeleteCallback {
		void onDeleted(String filename, String path, boolean deleted);
	}

	/**
	 * Called from mergeFrom, on the main thread, once FileDeleter has tried to remove a duplicate
	 * file.
	 */
	DeleteCallback deleteCallback;
	/**
	 * Only setStatus tells this listener; the other setters change an entry silently.
	 */
	AudioCacheManager.StatusListener statusCallback;
	private final Map<String, CacheItem> items = new ConcurrentHashMap<>();

	AudioCacheMap(DeleteCallback deleteCallback) {
		this.deleteCallback = deleteCallback;
	}

	boolean hasEntry(String uri) {
		// The null check is needed because ConcurrentHashMap throws NullPointerException for a
		// null key.
		return uri != null && items.containsKey(uri);
	}

	CacheItem getItem(String uri) {
		// The empty item is not stored, so lookups never add entries, and any change made to the
		// returned item is lost.
		CacheItem item = uri != null ? items.get(uri) : null;
		return item != null ? item : CacheItem.empty();
	}

	/**
	 * A null uri throws NullPointerException here, so every setter needs a real uri.
	 */
	private CacheItem entry(String uri) {
		CacheItem item = items.get(uri);
		if (item == null) {
			item = CacheItem.empty();
			items.put(uri, item);
		}
		return item;
	}

	boolean isCached(String uri) {
		return getItem(uri).cached;
	}

	void setCacheFlag(String uri, boolean cached) {
		entry(uri).cached = cached;
	}

	String getFilePath(String uri) {
		return getItem(uri).path;
	}

	void setFilePath(String uri, String path) {
		entry(uri).path = path;
	}

	void setStatus(String uri, CacheItem.Status status) {
		entry(uri).status = status;
		if (statusCallback != null)
			statusCallback.setStatus(uri, status);
	}

	void updateProgress(String uri, int progress) {
		entry(uri).progress = progress;
	}

	// the app's own folder on external storage
	String getDirectory() {
		// Lives on external storage, so it can be used only while CacheSettings.isEnabled is true.
		return new File(Environment.getExternalStorageDirectory(), "seven.jordanian.music.sh/audio").getPath();
	}

	// the folder plus a name made of the uri's hash and its last path segment
	String buildFilePath(String uri) {
		String name = Uri.parse(uri).getLastPathSegment();
		// For example, a uri whose hashCode is 0x1a2b and whose last segment is song.mp3 gives
		// .../audio/1a2b-song.mp3, and a uri with no path segment gives the hex alone. The hash
		// part separates most uris that end in the same file name.
		return new File(getDirectory(), Integer.toHexString(uri.hashCode()) + (name != null ? "-" + name : "")).getPath();
	}

	/**
	 * Takes the other map's entries that this one lacks. Where both have a file for a uri at two
	 * paths, this map's file stays and the other's is deleted.
	 */
	void mergeFrom(AudioCacheMap other) {
		for (Map.Entry<String, CacheItem> e : other.items.entrySet()) {
			final String uri = e.getKey();
			final CacheItem theirs = e.getValue();
			CacheItem mine = items.get(uri);
			if (mine == null) {
				// The other map's CacheItem object itself is taken, so both maps share it
				// afterwards.
				items.put(uri, theirs);
			} else if (mine.cached && theirs.cached && !theirs.path.equals(mine.path)) {
				// The delete runs in the background, and deleteCallback is told later, after
				// mergeFrom has returned.
				new FileDeleter(new FileDeleter.FileDeleteCallback() {
					@Override
					public void onComplete(boolean success) {
						if (deleteCallback != null)
							deleteCallback.onDeleted(uri, theirs.path, success);
					}
				}).execute(theirs.path);
			}
		}
	}

	// reads a map from a private file; a missing file throws FileNotFoundException
	static AudioCacheMap load(Context context, String filename) throws IOException {
		AudioCacheMap map = new AudioCacheMap(null);
		try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
			// A count of zero or less reads no entries; a file that ends early throws
			// EOFException, which is an IOException.
			for (int count = in.readInt(); count > 0; count--) {
				CacheItem item = CacheItem.empty();
				String uri = in.readUTF();
				item.path = in.readUTF();
				item.cached = in.readBoolean();
				// An unknown status name throws IllegalArgumentException.
				item.status = CacheItem.Status.valueOf(in.readUTF());
				item.progress = in.readInt();
				map.items.put(uri, item);
			}
		}
		return map;
	}

	// writes the map to a private file
	void save(Context context, String filename) throws IOException {
		// Copied first so the count written matches the entries written, even while other threads
		// change the map.
		Map<String, CacheItem> snapshot = new HashMap<>(items);
		try (DataOutputStream out = new DataOutputStream(new BufferedOutputStream(context.openFileOutput(filename, Context.MODE_PRIVATE)))) {
			out.writeInt(snapshot.size());
			for (Map.Entry<String, CacheItem> e : snapshot.entrySet()) {
				CacheItem item = e.getValue();
				out.writeUTF(e.getKey());
				// writeUTF throws UTFDataFormatException for a string over 65535 encoded bytes.
				out.writeUTF(item.path);
				out.writeBoolean(item.cached);
				out.writeUTF(item.status.name());
				out.writeInt(item.progress);
			}
		}
	}
}
