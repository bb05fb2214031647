/*
 * Base of the cache's IntentServices. Each subclass handles one request at a time in
 * onHandleIntent on the service's worker thread, and replies through answer, or through reply and
 * send when it adds data. Replies copy the request's extras, so a receiver can tell which file or
 * uri an answer concerns. The stopped flag, set in onDestroy, lets a running job end early.
 */
package seven.jordanian.music.sh;

import android.app.IntentService;
import android.content.Intent;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;

/**
 * An IntentService of the audio cache. It answers each request with local broadcasts
 * "seven.jordanian.music.sh.[Worker].broadcast.[ACTION]" that carry the request's extras.
 */
abstract class CacheWorker extends IntentService {
	static final String EXTRA_PREFIX = "seven.jordanian.music.sh.extra.";
	private static final int NOTIFICATION_ID = 1;

	/**
	 * true for AudioCacheSaver and AudioCacheUpdater, false for AudioCacheLoader and
	 * FileDownloader.
	 */
	private final boolean foreground;
	/**
	 * Set when the service is stopped; a job that sees it before its end answers CANCELLED.
	 */
	volatile boolean stopped;

	CacheWorker(String name, boolean foreground) {
		super(name);
		this.foreground = foreground;
	}

	/**
	 * A worker started with startForegroundService has to call startForeground at once.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		// Done before super, on every start, so the notification is up before the request is
		// queued.
		if (foreground)
			startForeground(NOTIFICATION_ID, new NotificationCompat.Builder(this, "audio_cache")
					.setContentTitle(getString(R.string.app_name))
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.build());
		return super.onStartCommand(intent, flags, startId);
	}

	@Override
	public void onDestroy() {
		stopped = true;
		super.onDestroy();
	}

	// the answer to a request, before it is sent
	final Intent reply(String action, Intent request) {
		// For example, AudioCacheSaver answering SAVED sends
		// "seven.jordanian.music.sh.AudioCacheSaver.broadcast.SAVED"; renaming a subclass changes
		// its actions.
		Intent intent = new Intent("seven.jordanian.music.sh." + getClass().getSimpleName() + ".broadcast." + action);
		// Because of this category, receivers must list CATEGORY_DEFAULT in their filters to
		// match.
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		// A request with no extras gets a reply with none.
		if (request.getExtras() != null)
			intent.putExtras(request.getExtras());
		return intent;
	}

	final void send(Intent answer) {
		// Local broadcasts reach only receivers in this process.
		LocalBroadcastManager.getInstance(this).sendBroadcast(answer);
	}

	final void answer(String action, Intent request) {
		send(reply(action, request));
	}
}
