/*
 * Its defaults (an empty path, not cached, READY and zero progress) are what empty returns and
 * what AudioCacheMap.getItem gives for an unknown uri.
 */
package seven.jordanian.music.sh;

/**
 * What the cache knows of one uri: the local file's path, whether that file is complete, the
 * download status and its progress.
 */
public class CacheItem {
	public enum Status { READY, QUEUED, DOWNLOADING, DOWNLOADED, CANCELLED, ERROR }

	String path = "";
	boolean cached;
	Status status = Status.READY;
	int progress;

	// an item for a uri that the cache has no entry for
	static CacheItem empty() {
		return new CacheItem();
	}
}
