/*
 * Saves the cache map that AudioCacheService has registered under a file name into that private
 * file, running in the foreground and answering by local broadcast.
 */
package seven.jordanian.music.sh;

import android.content.Intent;

import java.io.IOException;

/**
 * Writes the cache map registered for FILENAME to that private file: SAVED, or ERROR.
 */
public class AudioCacheSaver extends CacheWorker {
	public AudioCacheSaver() {
		super("AudioCacheSaver", true);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		AudioCacheMap map = AudioCacheService.getCacheMap(filename);
		// Checked before writing, so a stopped worker leaves the file as it was.
		if (stopped) {
			answer("CANCELLED", intent);
			return;
		}
		try {
			// A missing map takes the same ERROR path as a failed write.
			if (map == null)
				throw new IOException("no cache map is registered for " + filename);
			map.save(this, filename);
			answer("SAVED", intent);
		} catch (IOException e) {
			answer("ERROR", intent);
		}
	}
}
