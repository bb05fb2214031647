/*
 * Reads a saved cache map on the IntentService thread, registers it with AudioCacheService under
 * its file name, and then answers by local broadcast. The stop check comes after the read and
 * before registration, so a stopped worker leaves the registry unchanged.
 */
package seven.jordanian.music.sh;

import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Reads the cache map of the private file FILENAME and registers it under that name: LOADED,
 * FILE_NOT_FOUND or ERROR. Every answer echoes FILENAME and MERGE_AND_DELETE.
 */
public class AudioCacheLoader extends CacheWorker {
	public AudioCacheLoader() {
		// false: this worker runs without a foreground notification.
		super("AudioCacheLoader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		String filename = intent.getStringExtra(EXTRA_PREFIX + "FILENAME");
		try {
			AudioCacheMap map = AudioCacheMap.load(this, filename);
			if (stopped) {
				answer("CANCELLED", intent);
				return;
			}
			AudioCacheService.registerCacheMap(filename, map);
			answer("LOADED", intent);
		} catch (FileNotFoundException e) {
			answer("FILE_NOT_FOUND", intent);
		} catch (IOException | IllegalArgumentException e) {
			answer("ERROR", intent);
		}
	}
}
