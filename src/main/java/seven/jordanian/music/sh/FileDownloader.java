/*
 * Downloads one uri into a local file on the IntentService thread, reporting each stage as a local
 * broadcast that echoes the request's extras. DOWNLOADING goes out first. The response code and
 * content type are checked before the file is opened, so a rejected response creates no file. The
 * body is then copied in 16 KiB chunks with paced PROGRESS broadcasts, and a stop or an
 * IOException deletes the partial file.
 */
package seven.jordanian.music.sh;

import android.content.Intent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Locale;

/**
 * GETs FROM_URI, with ACCEPT_HEADER, into the file TO_PATH: DOWNLOADING, PROGRESS (PROGRESS_BYTES
 * of TOTAL_BYTES), then DOWNLOADED; ERROR with ERROR_MESSAGE for a failure or a content type
 * among UNACCEPTABLE_MIME_TYPES.
 */
public class FileDownloader extends CacheWorker {
	/**
	 * Minimum time between two PROGRESS broadcasts, except for the one sent when the count reaches
	 * the content length.
	 */
	private static final long PROGRESS_INTERVAL_MILLIS = 500;

	public FileDownloader() {
		super("FileDownloader", false);
	}

	@Override
	protected void onHandleIntent(Intent intent) {
		if (intent == null) return;
		File file = new File(intent.getStringExtra(EXTRA_PREFIX + "TO_PATH"));
		// Sent before connecting, so a listener hears of the start even when the connection fails.
		answer("DOWNLOADING", intent);
		HttpURLConnection connection = null;
		try {
			connection = (HttpURLConnection) new URL(intent.getStringExtra(EXTRA_PREFIX + "FROM_URI")).openConnection();
			String accept = intent.getStringExtra(EXTRA_PREFIX + "ACCEPT_HEADER");
			if (accept != null)
				connection.setRequestProperty("Accept", accept);
			int code = connection.getResponseCode();
			// Only 200 is accepted; any other code, 206 included, is reported as an error such as
			// "HTTP 404 Not Found".
			if (code != HttpURLConnection.HTTP_OK) {
				error(intent, "HTTP " + code + " " + connection.getResponseMessage());
				return;
			}
			String type = connection.getContentType();
			// For example, "Audio/MPEG; charset=x" becomes "audio/mpeg" and a missing type becomes
			// "", so the list has to hold lowercase types without parameters.
			String mimeType = type == null ? "" : type.split(";")[0].trim().toLowerCase(Locale.ROOT);
			ArrayList<String> unacceptables = intent.getStringArrayListExtra(EXTRA_PREFIX + "UNACCEPTABLE_MIME_TYPES");
			if (unacceptables != null && unacceptables.contains(mimeType)) {
				error(intent, getString(R.string.unacceptable_mime_type, mimeType));
				return;
			}
			// This is -1 when the length is unknown; then done never equals total, PROGRESS is
			// paced by time alone, and TOTAL_BYTES is -1.
			long total = connection.getContentLengthLong();
			long done = 0;
			// Starting at 0 makes the first chunk always send PROGRESS.
			long lastProgress = 0;
			try (InputStream in = connection.getInputStream(); OutputStream out = new FileOutputStream(file)) {
				byte[] buffer = new byte[16384];
				for (int n; (n = in.read(buffer)) > 0; ) {
					// Checked once per chunk, before the chunk is written.
					if (stopped) {
						file.delete();
						answer("CANCELLED", intent);
						return;
					}
					out.write(buffer, 0, n);
					done += n;
					// For example, with total 1000000, the chunk that brings done to 1000000 sends
					// PROGRESS even if the last one went out less than 500 ms ago.
					if (System.currentTimeMillis() - lastProgress >= PROGRESS_INTERVAL_MILLIS || done == total) {
						lastProgress = System.currentTimeMillis();
						Intent progress = reply("PROGRESS", intent);
						progress.putExtra(EXTRA_PREFIX + "PROGRESS_BYTES", done);
						progress.putExtra(EXTRA_PREFIX + "TOTAL_BYTES", total);
						send(progress);
					}
				}
			}
			answer("DOWNLOADED", intent);
		} catch (IOException e) {
			// The partial file is removed, and ERROR carries the exception's text.
			file.delete();
			error(intent, e.toString());
		} finally {
			// Runs on every path, including the early returns.
			if (connection != null)
				connection.disconnect();
		}
	}

	private void error(Intent request, String message) {
		Intent intent = reply("ERROR", request);
		intent.putExtra(EXTRA_PREFIX + "ERROR_MESSAGE", message);
		send(intent);
	}
}
