/*
 * Records a finished download for one key and saves the map. It prefers the map registered with
 * AudioCacheService, so the in-memory map sees the change too. Otherwise it loads the file, or
 * starts empty when there is no file. The path and the cached flag are set, and then the whole map
 * is written back.
 */
package seven.jordanian.music.sh;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * SET_DOWNLOADED: marks KEY as cached at PATH in the cache map of AUDIO_CACHE_FILENAME, the one
 * registered or else the one in that private file, and saves that file: SAVED, or ERROR.
 */
public class AudioCacheUpdater extends CacheWorker {
	public AudioCacheUpdater() {
		super("AudioCacheUpdater", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		// Any other action, or a null intent, is dropped with no answer.
		if (intent == null || !"seven.jordanian.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED".equals(intent.getAction())) return;
		String filename = intent.getStringExtra(EXTRA_PREFIX + "AUDIO_CACHE_FILENAME");
		String key = intent.getStringExtra(EXTRA_PREFIX + "KEY");
		try {
			AudioCacheMap map = AudioCacheService.getCacheMap(filename);
			if (map == null) {
				try {
					map = AudioCacheMap.load(this, filename);
				} catch (FileNotFoundException e) {
					// A missing file is not an error: the fresh map is saved, which creates the
					// file.
					map = new AudioCacheMap(null);
				}
			}
			if (stopped) {
				answer("CANCELLED", intent);
				return;
			}
			// The path is set before the flag, so the entry is not marked cached while it still
			// holds its old path.
			map.setFilePath(key, intent.getStringExtra(EXTRA_PREFIX + "PATH"));
			map.setCacheFlag(key, true);
			map.save(this, filename);
			answer("SAVED", intent);
		} catch (IOException | IllegalArgumentException e) {
			answer("ERROR", intent);
		}
	}
}
