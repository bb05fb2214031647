/*
 * Declares what bound clients of the cache service can read and change for each uri's entry;
 * StatusListener receives every status change.
 */
package seven.jordanian.music.sh;

/**
 * The cache as bound clients see it; entries are keyed by uri.
 */
public interface AudioCacheManager {
	// told of every status change of an entry
	interface StatusListener {
		void setStatus(String filename, CacheItem.Status status);
	}

	CacheItem getItem(String filename);
	boolean hasEntry(String filename);
	void setCacheFlag(String filename, boolean isCached);
	boolean isCached(String filename);
	String getFilePath(String filename);
	void setStatus(String filename, CacheItem.Status status);
	void updateProgress(String filename, int progress);
}
