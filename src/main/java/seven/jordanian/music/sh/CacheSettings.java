/*
 * Tells whether the cache can be used by checking that external storage is mounted with read and
 * write access.
 */
package seven.jordanian.music.sh;

import android.os.Environment;

final class CacheSettings {
	private CacheSettings() {
	}

	// the cache lives on external storage, so it is usable only while that is mounted
	static boolean isEnabled() {
		return Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState());
	}
}
