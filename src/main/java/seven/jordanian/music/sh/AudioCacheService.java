/*
 * Keeps one active audio cache map, named by currentFile, and runs the work around it through
 * helper services: AudioCacheLoader reads a map, AudioCacheSaver writes it, FileDownloader fetches
 * audio and AudioCacheUpdater records downloads that belong to another cache file. Requests come
 * in through onStartCommand or the AudioCacheManager methods, and each helper reports back by
 * local broadcast. Four inner receivers turn those reports into changes on the active map and into
 * AudioCache.* broadcasts. Maps are passed to helpers by filename through the static cacheMaps
 * registry. Dirtiness is tracked by comparing lastUpdateTime with lastSavedTime, and
 * activeDownloads keeps a foreground notification up while downloads run.
 */
package seven.jordanian.music.sh;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.app.Service;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.ContextCompat;

import java.io.File;
import java.util.ArrayList;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import seven.jordanian.music.sh.CacheItem.Status;

/**
 * Each AudioCacheManager method is delegated to the active cacheMap and falls back to
 * CacheItem.empty(), false or "" while no map is set.
 */
public class AudioCacheService extends Service implements AudioCacheManager {
	/**
	 * Static, so it is shared by every instance. It is created lazily as a ConcurrentHashMap by
	 * the first registerCacheMap call, and getCacheMap returns null until then.
	 */
	private static Map<String,AudioCacheMap> cacheMaps; // cache maps by filename
	
	/**
	 * The active map for currentFile. switchCacheFile and a merge-and-delete load replace it, and
	 * onDestroy sets it to null after detaching its callbacks.
	 */
	AudioCacheMap cacheMap;
	/**
	 * Starts empty, so the filename fallbacks in onStartCommand do nothing until switchCacheFile
	 * sets a name.
	 */
	String currentFile = "";

	/**
	 * Set on every status change and after each applied load. isChanged compares it with
	 * lastSavedTime, which the saver receiver sets on SAVED. Example: a status change at 1000 ms
	 * with the last save at 900 ms means changed; a save at 1200 ms means unchanged.
	 */
	private long lastUpdateTime;
	private long lastSavedTime;

	/**
	 * Filled by startDownload and by DOWNLOADING broadcasts, and emptied by each terminal
	 * downloader or updater result. It is set back to null whenever it empties, so isPending
	 * returns false at once.
	 */
	private Set<String> pendingDownloads;	// uris of pending downloads
	
	/**
	 * Raised once per download that startDownload launches and lowered by terminal results for
	 * pending or current-file URIs. It is clamped at zero; reaching zero saves a dirty map and
	 * removes the foreground notification.
	 */
	private int activeDownloads;			// active file downloads at a moment
	android.support.v4.content.LocalBroadcastManager localBroadcastManager;
	private NotificationManager notificationManager;
	private NotificationCompat.Builder notificationBuilder;
	/**
	 * Loaded by the saver receiver once the running save ends by SAVED, CANCELLED or ERROR.
	 * loadFile clears it when it loads that same name.
	 */
	private String queuedFile = "";
	/**
	 * Blocks a second save of the same file while one runs. It also filters saver results, so only
	 * the file being saved is acted on.
	 */
	private String savingFile; // file that is currently being saved.
	/**
	 * Blocks a repeated load of the same file and filters loader results. onCreate and onDestroy
	 * reset it to "".
	 */
	private String loadingFile; // file that is currently being loaded.
	private StatusListener statusListener;
	
	private AudioCacheSaverReceiver saverReceiver;
	private AudioCacheLoaderReceiver loaderReceiver;
	private AudioCacheUpdaterReceiver updaterReceiver;
	private FileDownloaderReceiver downloaderReceiver;
	
	/**
	 * Turns a deletion reported by a map into a DELETED broadcast, or into an ERROR broadcast
	 * carrying the localized message with the path.
	 */
	private AudioCacheMap.DeleteCallback deleteCallback = new AudioCacheMap.DeleteCallback() {
		@Override
		public void onDeleted(String filename, String path, boolean deleted) {
			if (deleted) {
				broadcastDeleted(filename, path);
			} else {
				broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
			}
		}
	};
	/**
	 * Attached to whichever map is active. Each status change marks the cache dirty, is broadcast
	 * as STATUS_CHANGE with the enum name, and is forwarded to statusListener when one is set.
	 */
	private StatusListener statusCallback = new StatusListener() {
		// pass the status value to listeners
		@Override
		public void setStatus(String filename, Status status) {
			lastUpdateTime = System.currentTimeMillis();

			Intent intent = new Intent();
			intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.STATUS_CHANGE");
			intent.addCategory(Intent.CATEGORY_DEFAULT);
			intent.putExtra("seven.jordanian.music.sh.extra.STATUS", status.name());
			intent.putExtra("seven.jordanian.music.sh.extra.FILE", filename);
			localBroadcastManager.sendBroadcast(intent);
			
			if (statusListener != null)
				statusListener.setStatus(filename, status);
		}
	};
	/**
	 * A map exists from construction, but its statusCallback is attached only in onCreate.
	 */
	public AudioCacheService() {
		cacheMap = new AudioCacheMap(deleteCallback);
	}

	// registers the cache map for a filename, or removes it when the map is null
	public static void registerCacheMap(String filename, AudioCacheMap cacheMap) {
		// Null or empty names are ignored, so the registry never holds an empty key.
		if (filename == null || filename.length() <= 0) return;
		if (cacheMaps == null)
			cacheMaps = new ConcurrentHashMap<>();
		if (cacheMaps == null) return;
		if (cacheMap != null)
			cacheMaps.put(filename, cacheMap);
		else
			cacheMaps.remove(filename);
	}
	/**
	 * Reads the flag that markNotFound writes under "notfound_" plus the filename in the
	 * "AudioCacheService" preferences. An empty name, or a flag that was never written, gives
	 * false.
	 */
	static boolean isNotFound(Context context, String filename) {
		if (filename.length() <= 0) return false;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null)
			return prefs.getBoolean("notfound_" + filename, false);
		return false;
	}
	// saves the current cache map if it has changed
	private void saveCurrent() {
		// Starts a save only when there are status or load changes newer than the last completed
		// save.
		if (isChanged()) {
			startSaving(currentFile, cacheMap);
		}
	}
	// starts cache map saving service.
	private void startSaving(String filename, AudioCacheMap map) {
		if (filename != null && filename.length() > 0 && map != null) {
			// A save already running for the same file is not started again. savingFile is cleared
			// by the saver receiver on any result for that file.
			if (!filename.equals(savingFile)) {
				Intent intent = new Intent(this, AudioCacheSaver.class);
				// The map is published under its filename before the saver is started, so
				// getCacheMap can find it by the name carried in the FILENAME extra.
				registerCacheMap(filename, map);
				intent.putExtra("seven.jordanian.music.sh.extra.FILENAME", filename);
				savingFile = filename;
				ContextCompat.startForegroundService(this, intent);
			}
		}
	}
	// gets a cached map for filename
	public static AudioCacheMap getCacheMap(String filename) {
		AudioCacheMap result = null;
		if (filename != null && filename.length() > 0 && cacheMaps != null) {
			result = cacheMaps.get(filename);
		}
		return result;
	}
	// marks a filename as not found
	private static void markNotFound(Context context, String filename) {
		if (filename == null || filename.length() <= 0) return;
		SharedPreferences prefs = context.getSharedPreferences("AudioCacheService", MODE_PRIVATE);
		if (prefs != null) {
			SharedPreferences.Editor editor = prefs.edit();
			if (editor != null) {
				editor.putBoolean("notfound_" + filename, true);
				editor.apply();
			}
		}
	}
	// whether the current cache map has changed since it was last saved
	private boolean isChanged() {
		// Strict comparison: an update stamped in the same millisecond as the save counts as
		// unchanged.
		return lastUpdateTime > lastSavedTime;
	}
	// creates and returns a notification builder, when requested
	private NotificationCompat.Builder getNotificationBuilder() {
		// Built once and reused, so progress updates change the same builder. It uses the
		// "audio_cache" channel that onCreate creates on Android O and later.
		if (notificationBuilder == null) {
			notificationBuilder = new NotificationCompat.Builder(getApplicationContext(), "audio_cache")
					.setContentTitle(getString(R.string.status_downloading))
					.setCategory(NotificationCompat.CATEGORY_SERVICE)
					.setSmallIcon(android.R.drawable.stat_sys_download)
					.setTicker("")
					.setOnlyAlertOnce(true)
					.setOngoing(true)
					.setShowWhen(false);
		}
		return notificationBuilder;
	}
	/**
	 * ArraySet is created on first use, matching the null-when-empty rule the receivers keep.
	 */
	private void addPendingDownload(String uri) {
		if (pendingDownloads == null)
			pendingDownloads = new android.support.v4.util.ArraySet<>();
		pendingDownloads.add(uri);
	}
	final boolean isPending(String uri) {
		return pendingDownloads != null && uri != null && pendingDownloads.contains(uri);
	}
	final void broadcastError() {
		Intent intent = new Intent();
		intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.jordanian.music.sh.extra.FILE", "");
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastErrorMessage(String filename, String message) {
		Intent intent = new Intent();
		intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.ERROR");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.jordanian.music.sh.extra.ERROR_MESSAGE", message);
		intent.putExtra("seven.jordanian.music.sh.extra.FILE", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastCancelled(String filename) {
		Intent intent = new Intent();
		intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.CANCELLED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.jordanian.music.sh.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void saveFile(String filename) {
		startSaving(filename, cacheMap);
	}
	final void broadcastLoaded(String filename) {
		Intent intent = new Intent();
		intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.LOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.jordanian.music.sh.extra.FILENAME", filename);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDownloaded(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.DOWNLOADED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.jordanian.music.sh.extra.FROM_URI", uri);
		intent.putExtra("seven.jordanian.music.sh.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	final void broadcastDeleted(String uri, String path) {
		Intent intent = new Intent();
		intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.DELETED");
		intent.addCategory(Intent.CATEGORY_DEFAULT);
		intent.putExtra("seven.jordanian.music.sh.extra.FROM_URI", uri);
		intent.putExtra("seven.jordanian.music.sh.extra.TO_PATH", path);
		localBroadcastManager.sendBroadcast(intent);
	}
	/**
	 * With no registered map for the name, a fresh map is registered and a load is started; the
	 * loader's LOADED result completes the switch later. Otherwise the registered map is reused,
	 * gets this service's callbacks and, when merge is set, takes in the entries of the previous
	 * active map. currentFile is set in both cases, and it has to be, because the loader receiver
	 * applies a LOADED result only when the filename equals currentFile.
	 */
	final void switchCacheFile(String filename, boolean merge) {
		AudioCacheMap cacheFile = getCacheMap(filename);
		if (cacheFile == null) {
			cacheMap = new AudioCacheMap(deleteCallback); 
			cacheMap.statusCallback = statusCallback;
			registerCacheMap(filename, cacheMap);
			loadFile(filename);
		} else {
			cacheFile.deleteCallback = deleteCallback;
			cacheFile.statusCallback = statusCallback;
			if (merge)
				if (cacheMap != null)
					if (cacheFile != cacheMap)
						cacheFile.mergeFrom(cacheMap);
			cacheMap = cacheFile;
		}
		currentFile = filename;
	}
	final void loadFile(String filename) {
		// Ignores null or empty names and repeats of the file already loading. Because of this, a
		// second request made before the loader answers starts nothing.
		if (filename == null || filename.length() <= 0 || filename.equals(loadingFile)) return;
		Intent intent = new Intent(this, AudioCacheLoader.class);
		intent.putExtra("seven.jordanian.music.sh.extra.FILENAME", filename);
		loadingFile = filename;
		startService(intent);
		if (filename.equals(queuedFile))
			queuedFile = "";
	}
	public final boolean downloadFile(String uri) {
		return startDownload(uri,false, false, null);
	}
	/**
	 * Returns true when the URI is already pending, already cached with its file on disk, or newly
	 * started. It returns false when there is no map, the URI is null or empty, or caching is
	 * disabled.
	 */
	public final boolean startDownload(String uri, boolean overwrite, boolean autoplay, PendingIntent autoplayIntent) {
		// A repeated request while a download is pending reports success without starting a second
		// download.
		if (isPending(uri)) return true;
		if (cacheMap != null && uri != null && uri.length() > 0) {
			if (!overwrite && cacheMap.isCached(uri)) {
				// already cached -- will pre-validate file existence
				String path = cacheMap.getFilePath(uri);
				// The cached flag alone is not trusted. When the file is missing, the code falls
				// through and downloads again.
				if (new File(path).exists()) {
					cacheMap.setStatus(uri, Status.READY);
					Intent intent = new Intent();
					intent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.ALREADY_IN_CACHE");
					intent.addCategory(Intent.CATEGORY_DEFAULT);
					intent.putExtra("seven.jordanian.music.sh.extra.FROM_URI", uri);
					intent.putExtra("seven.jordanian.music.sh.extra.TO_PATH", path);
					localBroadcastManager.sendBroadcast(intent);
					return true;
				}
			}
			if (CacheSettings.isEnabled()) {
				cacheMap.setStatus(uri, Status.QUEUED);
				// start download
				new File(cacheMap.getDirectory()).mkdirs();
				// The target path is stored in the map before the download starts, so later
				// downloader broadcasts find an entry for this URI through hasEntry.
				String filePath = cacheMap.buildFilePath(uri);
				cacheMap.setFilePath(uri, filePath);
				Intent intent = new Intent(this, FileDownloader.class);
				intent.putExtra("seven.jordanian.music.sh.extra.FROM_URI", uri);
				intent.putExtra("seven.jordanian.music.sh.extra.TO_PATH", cacheMap.getFilePath(uri));
				intent.putExtra("seven.jordanian.music.sh.extra.ACCEPT_HEADER", "audio/*");
				intent.putExtra("seven.jordanian.music.sh.extra.AUTOPLAY", autoplay);
				// Tags the download with the active cache file. FileDownloaderReceiver compares
				// this tag with currentFile to choose between the active map and the updater.
				intent.putExtra("seven.jordanian.music.sh.extra.AUDIO_CACHE_FILENAME", currentFile);
				intent.putExtra("seven.jordanian.music.sh.extra.TIMESTAMP", System.currentTimeMillis());
				if (autoplayIntent != null)
					intent.putExtra("seven.jordanian.music.sh.extra.AUTOPLAY_INTENT", autoplayIntent);
				intent.putExtra("seven.jordanian.music.sh.extra.OVERWRITE", false);
				ArrayList<String> unacceptables = new ArrayList<>();
				unacceptables.add("text/html");
				intent.putStringArrayListExtra("seven.jordanian.music.sh.extra.UNACCEPTABLE_MIME_TYPES", unacceptables);
				Notification notification = getNotificationBuilder().setContentText("")
						.build();
				// The count is raised and the service is put in the foreground before the
				// downloader is started. Each pending result later lowers the count and, at zero,
				// stops the foreground state.
				activeDownloads++;
				startForeground(R.id.audio_download_notification, notification);
				startService(intent);
				addPendingDownload(uri);
				return true;
			}
		}
		return false;
	}
	// deletes the specified file from the cache map, as well as from the storage disk
	public final boolean deleteFile(final String filename) {
		if (cacheMap == null || filename == null || filename.length() <= 0) return false;
		if (!CacheSettings.isEnabled()) return false;
		if (cacheMap.isCached(filename)) {
			final String path = cacheMap.getFilePath(filename);
			if (path != null && path.length() > 0) {
				if (new File(path).exists()) {
					FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
						@Override
						public void onComplete(boolean success) {
							if (success) {
								cacheMap.setCacheFlag(filename, false);
								cacheMap.setStatus(filename, Status.READY);
								broadcastDeleted(filename, path);
							} else {
								broadcastErrorMessage(filename, getString(R.string.unable_to_delete_file, path));
							}
						}
					});
					deleter.execute(path);
				} else {
					// The file is already gone, so only the entry is reset, with no broadcast.
					cacheMap.setCacheFlag(filename, false);
					cacheMap.setStatus(filename, Status.READY);
				}
			}
			return true;
		}
		return false;
	}

	/**
	 * Like the other delegating methods, it answers from whichever map is active at call time, so
	 * results change after switchCacheFile.
	 */
	@Override
	public final CacheItem getItem(String filename) {
		if (cacheMap != null)
			return cacheMap.getItem(filename);
		return CacheItem.empty();
	}

	@Override
	public final boolean hasEntry(String filename) {
		if (cacheMap != null)
			return cacheMap.hasEntry(filename);
		return false;
	}

	@Override
	public final void setCacheFlag(String filename, boolean isCached) {
		if (cacheMap != null)
			cacheMap.setCacheFlag(filename, isCached);
	}

	@Override
	public final boolean isCached(String filename) {
		if (cacheMap != null)
			return cacheMap.isCached(filename);
		return false;
	}

	@Override
	public final String getFilePath(String filename) {
		if (cacheMap != null)
			return cacheMap.getFilePath(filename);
		return "";
	}

	@Override
	public final void setStatus(String filename, Status status) {
		if (cacheMap != null)
			cacheMap.setStatus(filename, status);
	}

	@Override
	public final void updateProgress(String filename, int progress) {
		if (cacheMap != null)
			cacheMap.updateProgress(filename, progress);
	}
	/**
	 * Returns a new LocalBinder wrapping this instance on each bind.
	 */
	@Override
	public IBinder onBind(Intent intent) {
		return new LocalBinder<>(this);
	}
	/**
	 * Sets up broadcasting, the notification channel, the active map's callback and the four
	 * receivers. This has to run before any request is handled, because startDownload and every
	 * broadcast helper use localBroadcastManager.
	 */
	@Override
	public void onCreate() {
		super.onCreate();
		localBroadcastManager = android.support.v4.content.LocalBroadcastManager.getInstance(this);
		notificationManager = (NotificationManager) getSystemService(NOTIFICATION_SERVICE);
		// On Android O and later, notifications built with the "audio_cache" channel id need this
		// channel to exist. It is made low importance, hidden on the lock screen, and without
		// badge, lights or vibration.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
			CharSequence name = getString(R.string.audio_manager_notification_channel);

			NotificationChannel mChannel = new NotificationChannel("audio_cache", name, NotificationManager.IMPORTANCE_LOW);
			mChannel.setLockscreenVisibility(Notification.VISIBILITY_SECRET);
			mChannel.setShowBadge(false);
			mChannel.enableLights(false);
			mChannel.enableVibration(false);
			notificationManager.createNotificationChannel(mChannel);
		}
		// The shared EMPTY map is replaced with a real one so a statusCallback can be attached to
		// it without touching the shared instance.
		if (cacheMap == null || cacheMap == AudioCacheMap.EMPTY)
			cacheMap = new AudioCacheMap(deleteCallback);
		cacheMap.statusCallback = statusCallback;
		// Each receiver is registered only when its field is null. onDestroy nulls the fields
		// after unregistering, so a receiver is never registered twice.
		if (downloaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("seven.jordanian.music.sh.FileDownloader.broadcast.DOWNLOADED");
			intentFilter.addAction("seven.jordanian.music.sh.FileDownloader.broadcast.DOWNLOADING");
			intentFilter.addAction("seven.jordanian.music.sh.FileDownloader.broadcast.PROGRESS");
			intentFilter.addAction("seven.jordanian.music.sh.FileDownloader.broadcast.CANCELLED");
			intentFilter.addAction("seven.jordanian.music.sh.FileDownloader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			downloaderReceiver = new FileDownloaderReceiver();
			if (downloaderReceiver != null)
				localBroadcastManager.registerReceiver(downloaderReceiver, intentFilter);
		}
		if (saverReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("seven.jordanian.music.sh.AudioCacheSaver.broadcast.SAVED");
			intentFilter.addAction("seven.jordanian.music.sh.AudioCacheSaver.broadcast.CANCELLED");
			intentFilter.addAction("seven.jordanian.music.sh.AudioCacheSaver.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			saverReceiver = new AudioCacheSaverReceiver();
			if (saverReceiver != null) {
				localBroadcastManager.registerReceiver(saverReceiver, intentFilter);
				// Resets the save guard together with registration so a fresh save can start.
				savingFile = "";
			}
		}
		if (loaderReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("seven.jordanian.music.sh.AudioCacheLoader.broadcast.LOADED");
			intentFilter.addAction("seven.jordanian.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND");
			intentFilter.addAction("seven.jordanian.music.sh.AudioCacheLoader.broadcast.CANCELLED");
			intentFilter.addAction("seven.jordanian.music.sh.AudioCacheLoader.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			loaderReceiver = new AudioCacheLoaderReceiver();
			if (loaderReceiver != null) {
				localBroadcastManager.registerReceiver(loaderReceiver, intentFilter);
				loadingFile = "";
			}
		}
		if (updaterReceiver == null) {
			IntentFilter intentFilter = new IntentFilter("seven.jordanian.music.sh.AudioCacheUpdater.broadcast.SAVED");
			intentFilter.addAction("seven.jordanian.music.sh.AudioCacheUpdater.broadcast.CANCELLED");
			intentFilter.addAction("seven.jordanian.music.sh.AudioCacheUpdater.broadcast.ERROR");
			intentFilter.addCategory(Intent.CATEGORY_DEFAULT);
			updaterReceiver = new AudioCacheUpdaterReceiver();
			if (updaterReceiver != null)
				localBroadcastManager.registerReceiver(updaterReceiver, intentFilter);
		}
	}
	/**
	 * Every action returns START_NOT_STICKY, so the system does not recreate the service with a
	 * null intent after killing it. START only brings the service up.
	 */
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		String action = intent.getAction();
		if (action.equals("seven.jordanian.music.sh.AudioCache.action.START")) {
			return Service.START_NOT_STICKY;
		}

		if (action.equals("seven.jordanian.music.sh.AudioCache.action.SAVE_CACHE")) {
			String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
			// With no FILENAME extra, the active file is used. If both are empty, startSaving
			// ignores the request.
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			// When ONLY_IF_CHANGED is true, the save runs only if the cache is dirty. When it is
			// false or absent, the save always runs.
			if (!intent.getBooleanExtra("seven.jordanian.music.sh.extra.ONLY_IF_CHANGED", false) || isChanged())
				saveFile(filename);
		} else if (action.equals("seven.jordanian.music.sh.AudioCache.action.LOAD_CACHE")) {
			String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
			if ((filename == null || filename.length() == 0) && currentFile != null && currentFile.length() > 0)
				filename = currentFile;
			loadFile(filename);
		} else if (action.equals("seven.jordanian.music.sh.AudioCache.action.SET_ITEM")) {
			// nothing to do
		} else if (action.equals("seven.jordanian.music.sh.AudioCache.action.DOWNLOAD")) {
			startDownload(intent.getStringExtra("seven.jordanian.music.sh.extra.FROM_URI"),
					intent.getBooleanExtra("seven.jordanian.music.sh.extra.OVERWRITE", false),
					intent.getBooleanExtra("seven.jordanian.music.sh.extra.AUTOPLAY", false),
					intent.getParcelableExtra("seven.jordanian.music.sh.extra.AUTOPLAY_INTENT"));
		} else if (action.equals("seven.jordanian.music.sh.AudioCache.action.DELETE")) {
			deleteFile(intent.getStringExtra("seven.jordanian.music.sh.extra.FROM_URI"));
		}
		return Service.START_NOT_STICKY;
	}
	
	@Override
	public void onTaskRemoved(Intent rootIntent) {
		super.onTaskRemoved(rootIntent);
	}
	@Override
	public void onLowMemory() {
		super.onLowMemory();
	}
	/**
	 * The receivers are unregistered first, so the results of the final save started by
	 * saveCurrent are not observed here. Detaching the callbacks keeps a map that stays in the
	 * static registry from calling back into a destroyed service.
	 */
	@Override
	public void onDestroy() {
		if (downloaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(downloaderReceiver);
			downloaderReceiver = null;
		}
		if (saverReceiver != null) {
			localBroadcastManager.unregisterReceiver(saverReceiver);
			saverReceiver = null;
			savingFile = "";
		}
		if (loaderReceiver != null) {
			localBroadcastManager.unregisterReceiver(loaderReceiver);
			loaderReceiver = null;
			loadingFile = "";
		}
		if (updaterReceiver != null) {
			localBroadcastManager.unregisterReceiver(updaterReceiver);
			updaterReceiver = null;
		}
		saveCurrent();
		if (cacheMap != null) {
			cacheMap.statusCallback = null;
			cacheMap.deleteCallback = null;
		}
		cacheMap = null;
		super.onDestroy();
	}
	/**
	 * Returning true asks the system to call onRebind when a client binds again.
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		return true;
	}
	public class AudioCacheSaverReceiver extends BroadcastReceiver {
		/**
		 * Acts only on results for savingFile, so a late result for an earlier file is dropped.
		 * After any result for the current save, a queued load is started.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.jordanian.music.sh.AudioCacheSaver.broadcast.SAVED".equals(action)) {
				String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
				if (filename == null || !filename.equals(savingFile)) return;
				// Marks the cache clean. Status changes after this moment make isChanged true
				// again.
				lastSavedTime = System.currentTimeMillis();
				Intent savedIntent = new Intent();
				savedIntent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.SAVED");
				savedIntent.addCategory(Intent.CATEGORY_DEFAULT);
				savedIntent.putExtra("seven.jordanian.music.sh.extra.FILENAME", filename);
				localBroadcastManager.sendBroadcast(savedIntent);
				savingFile = "";
				if (queuedFile != null && queuedFile.length() > 0) {
					loadFile(queuedFile);
					queuedFile = "";
				}
				return;
			}
			if ("seven.jordanian.music.sh.AudioCacheSaver.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
				if (filename == null) return;
				if (filename.equals(savingFile)) {
					broadcastCancelled(filename);
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
				return;
			}
			if ("seven.jordanian.music.sh.AudioCacheSaver.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
				if (filename == null) return;
				if (filename.equals(savingFile)) {
					broadcastError();
					savingFile = "";
					if (queuedFile != null && queuedFile.length() > 0) {
						loadFile(queuedFile);
						queuedFile = "";
					}
				}
			}
		}
	}
	public class AudioCacheLoaderReceiver extends BroadcastReceiver {
		/**
		 * LOADED results take one of two paths: merge-and-delete folds another file's map into the
		 * active one, and a plain load completes switchCacheFile for currentFile. CANCELLED,
		 * FILE_NOT_FOUND and ERROR clear loadingFile only for the file being loaded.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.jordanian.music.sh.AudioCacheLoader.broadcast.LOADED".equals(action)) {
				String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
				if (filename == null || filename.length() <= 0) return;
				// Runs only when the loaded name differs from currentFile and a map is registered
				// under it. The active map's entries are merged into the loaded map, which then
				// becomes the active map and is registered under currentFile. The source file in
				// the app's private files directory is then deleted in the background, marked not
				// found and dropped from the registry.
				if (intent.getBooleanExtra("seven.jordanian.music.sh.extra.MERGE_AND_DELETE", false)) {
					boolean notify = false;
					if (filename.length() > 0 && !filename.equals(currentFile)) {
						AudioCacheMap theMap = getCacheMap(filename);
						if (theMap != null) {
							theMap.deleteCallback = deleteCallback;
							theMap.statusCallback = statusCallback;
							if (theMap != cacheMap) {
								if (cacheMap != null)
									theMap.mergeFrom(cacheMap);
							}
							cacheMap = theMap;
							registerCacheMap(currentFile, cacheMap);
							File file = getFileStreamPath(filename);
							final String path = file.getAbsolutePath();
							if (file.exists()) {
								FileDeleter deleter = new FileDeleter(new FileDeleter.FileDeleteCallback() {
									@Override
									public void onComplete(boolean success) {
										// nothing to do once the merged file is deleted
									}
								});
								deleter.execute(path);
							}
							markNotFound(AudioCacheService.this, filename);
							if (cacheMaps != null)
								if (cacheMaps.containsKey(filename))
									cacheMaps.remove(filename);
							notify = true;
						}
					}
					// The merged entries exist only in memory, so the cache is marked dirty before
					// LOADED is broadcast. Either a later SAVE_CACHE or the zero-download check
					// then writes them.
					if (notify) {
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
					}
				} else {
					// A plain load is applied only to the active file. Results for any other name
					// are ignored and leave loadingFile as it is.
					if (filename.equals(currentFile)) {
						// Merge is true, so entries gathered in the previous active map while the
						// load ran are kept in the loaded map.
						switchCacheFile(filename, true);
						if (filename.equals(queuedFile))
							queuedFile = "";
						lastUpdateTime = System.currentTimeMillis();
						broadcastLoaded(filename);
						loadingFile = "";
					}
				}
				return;
			}
			if ("seven.jordanian.music.sh.AudioCacheLoader.broadcast.CANCELLED".equals(action)) {
				String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
				if (filename != null)
					if (filename.equals(loadingFile)) {
						broadcastCancelled(filename);
						loadingFile = "";
					}
				return;
			}
			if ("seven.jordanian.music.sh.AudioCacheLoader.broadcast.FILE_NOT_FOUND".equals(action)) {
				String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
				// In merge mode, a missing source file is only recorded, so isNotFound reports it
				// later. No error is broadcast.
				if (intent.getBooleanExtra("seven.jordanian.music.sh.extra.MERGE_AND_DELETE", false)) {
					markNotFound(AudioCacheService.this, filename);
					return;
				}
				if (filename != null)
					if (filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
				return;
			}
			if ("seven.jordanian.music.sh.AudioCacheLoader.broadcast.ERROR".equals(action)) {
				String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.FILENAME");
				// Errors from merge-mode loads are dropped without a broadcast.
				if (intent.getBooleanExtra("seven.jordanian.music.sh.extra.MERGE_AND_DELETE", false)) {
					return;
				}
				if (filename != null)
					if (filename.equals(loadingFile)) {
						broadcastError();
						loadingFile = "";
					}
			}
		}
	}
	public class FileDownloaderReceiver extends BroadcastReceiver {
		/**
		 * A result is applied to the active map when it is tagged with currentFile, or when the
		 * map already has an entry for the URI. The downloader uses the same tag to decide whether
		 * AudioCacheUpdater must record it instead.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			String audioCacheFile = intent.getStringExtra("seven.jordanian.music.sh.extra.AUDIO_CACHE_FILENAME");
			final boolean isInCurrent = audioCacheFile != null && audioCacheFile.equals(currentFile);
			if ("seven.jordanian.music.sh.FileDownloader.broadcast.DOWNLOADING".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.FROM_URI");
				// DOWNLOADING also adds the URI to pendingDownloads, so later terminal results for
				// it count as pending.
				if (uri != null && uri.length() > 0 && (isInCurrent || cacheMap.hasEntry(uri))) {
					String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.TO_PATH");
					cacheMap.setStatus(uri, Status.DOWNLOADING);
					addPendingDownload(uri);
					Intent downloadingIntent = new Intent();
					downloadingIntent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.DOWNLOADING");
					downloadingIntent.addCategory(Intent.CATEGORY_DEFAULT);
					downloadingIntent.putExtra("seven.jordanian.music.sh.extra.FROM_URI", uri);
					downloadingIntent.putExtra("seven.jordanian.music.sh.extra.TO_PATH", filename);
					localBroadcastManager.sendBroadcast(downloadingIntent);
				}
			}
			if ("seven.jordanian.music.sh.FileDownloader.broadcast.DOWNLOADED".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isInCurrent || cacheMap.hasEntry(uri)) {
						String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.TO_PATH");
						cacheMap.setCacheFlag(uri, true);
						cacheMap.setStatus(uri, Status.DOWNLOADED);
						if (intent.getBooleanExtra("seven.jordanian.music.sh.extra.AUTOPLAY", false)) {
							PendingIntent toSend = intent.getParcelableExtra("seven.jordanian.music.sh.extra.AUTOPLAY_INTENT");
							if (toSend != null) {
								try {
									toSend.send();
								} catch (PendingIntent.CanceledException ignored) {
								}
							}
						}
						// notify is worked out before the URI leaves pendingDownloads, because
						// removing it first would make isPending false.
						boolean notify = isInCurrent || isPending(uri);
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, filename);
						if (notify) {
							// Only downloads for the current file or pending ones lower the
							// counter, matching the increment done by startDownload.
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
					// A download tagged with another cache file is handed to AudioCacheUpdater
					// with all original extras plus KEY and PATH. Its SAVED, CANCELLED or ERROR
					// result comes back through AudioCacheUpdaterReceiver. The guards below drop
					// the request when the tag, URI or path is empty.
					if (!isInCurrent) {
						// the download belongs to another cache file: let the updater record it there
						final String toPath = intent.getStringExtra("seven.jordanian.music.sh.extra.TO_PATH");
						if (audioCacheFile == null || audioCacheFile.isEmpty()) return;
						if (uri == null || uri.isEmpty()) return;
						if (toPath == null || toPath.isEmpty()) return;
						Intent updIntent = new Intent("seven.jordanian.music.sh.AudioCacheUpdater.action.SET_DOWNLOADED", null, getApplicationContext(), AudioCacheUpdater.class);
						if (intent != null)
							updIntent.putExtras(intent.getExtras());
						updIntent.putExtra("seven.jordanian.music.sh.extra.AUDIO_CACHE_FILENAME", audioCacheFile);
						updIntent.putExtra("seven.jordanian.music.sh.extra.KEY", uri);
						updIntent.putExtra("seven.jordanian.music.sh.extra.PATH", toPath);
						ContextCompat.startForegroundService(AudioCacheService.this, updIntent);
					}
				}
			}
			if ("seven.jordanian.music.sh.FileDownloader.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isInCurrent || cacheMap.hasEntry(uri)) {
						// Cancelled downloads are marked CANCELLED, and only current-file or
						// pending ones release a slot in activeDownloads.
						boolean notify = isInCurrent || isPending(uri);
						cacheMap.setStatus(uri, Status.CANCELLED);
						if (notify) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			if ("seven.jordanian.music.sh.FileDownloader.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isInCurrent || cacheMap.hasEntry(uri)) {
						boolean notify = isInCurrent || isPending(uri);
						cacheMap.setStatus(uri, Status.ERROR);
						// A message from the downloader is broadcast as is and without a FILE
						// extra. Without a message, broadcastError sends the generic error with an
						// empty FILE.
						String errorMessage = intent.getStringExtra("seven.jordanian.music.sh.extra.ERROR_MESSAGE");
						if (errorMessage != null && errorMessage.length() > 0) {
							Intent errorIntent = new Intent();
							errorIntent.setAction("seven.jordanian.music.sh.AudioCache.broadcast.ERROR");
							errorIntent.addCategory(Intent.CATEGORY_DEFAULT);
							errorIntent.putExtra("seven.jordanian.music.sh.extra.ERROR_MESSAGE", errorMessage);
							localBroadcastManager.sendBroadcast(errorIntent);
						} else {
							broadcastError();
						}
						if (notify) {
							if (pendingDownloads != null) {
								pendingDownloads.remove(uri);
								if (pendingDownloads.isEmpty())
									pendingDownloads = null;
							}
							activeDownloads--;
							if (activeDownloads <= 0) {
								activeDownloads = 0;
								saveCurrent();
								stopForeground(true);
							}
						}
					}
				}
			}
			// Updates the shared notification with the downloaded file's name and byte progress.
			// Missing byte extras default to 0.
			if ("seven.jordanian.music.sh.FileDownloader.broadcast.PROGRESS".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.FROM_URI");
				if (uri != null && uri.length() > 0) {
					if (isInCurrent || cacheMap.hasEntry(uri)) {
						long downloaded = intent.getLongExtra("seven.jordanian.music.sh.extra.PROGRESS_BYTES", 0);
						long total = intent.getLongExtra("seven.jordanian.music.sh.extra.TOTAL_BYTES", 0);
						String filename = "";
						String path = intent.getStringExtra("seven.jordanian.music.sh.extra.TO_PATH");
						if (path != null) {
							// The name is the text after the last '/', or else after the last
							// '\\'. Example: "/data/x/song.mp3" has its last '/' at 7, so i
							// becomes 8 and the name is "song.mp3". A path without separators
							// keeps i at 0 and is used whole.
							int i = path.lastIndexOf('/');
							if (i < 0) i = path.lastIndexOf('\\');
							if (i >= 0) i++;
							else i = 0;
							filename = path.substring(i);
						}
						Notification notification = getNotificationBuilder().setContentText(filename)
								.setProgress((int) total, (int) downloaded, false)
								.build();
						notificationManager.notify(R.id.audio_download_notification, notification);
					}
				}
			}
		}
	}
	public class AudioCacheUpdaterReceiver extends BroadcastReceiver {
		/**
		 * Handles AudioCacheUpdater results for downloads forwarded from FileDownloaderReceiver,
		 * keyed by the KEY extra holding the URI. Autoplay and the DOWNLOADED broadcast happen on
		 * SAVED whether or not the URI is pending. Only pending URIs release a slot and may
		 * trigger the save and stop.
		 */
		@Override
		public void onReceive(Context context, Intent intent) {
			String action = intent.getAction();
			if ("seven.jordanian.music.sh.AudioCacheUpdater.broadcast.SAVED".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.KEY");
				if (uri != null && uri.length() > 0) {
					String filename = intent.getStringExtra("seven.jordanian.music.sh.extra.PATH");
					if (intent.getBooleanExtra("seven.jordanian.music.sh.extra.AUTOPLAY", false)) {
						PendingIntent toSend = intent.getParcelableExtra("seven.jordanian.music.sh.extra.AUTOPLAY_INTENT");
						if (toSend != null) {
							try {
								toSend.send();
							} catch (PendingIntent.CanceledException ignored) {
							}
						}
					}
					// Only a pending URI is removed and lowers activeDownloads. At zero, a dirty
					// map is saved and the foreground notification is removed.
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						broadcastDownloaded(uri, filename);
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					} else {
						broadcastDownloaded(uri, filename);
					}
				}
			} else if ("seven.jordanian.music.sh.AudioCacheUpdater.broadcast.CANCELLED".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.KEY");
				if (uri != null && uri.length() > 0) {
					// A cancelled update removes the pending URI and releases its slot, with no
					// broadcast sent.
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			} else if ("seven.jordanian.music.sh.AudioCacheUpdater.broadcast.ERROR".equals(action)) {
				String uri = intent.getStringExtra("seven.jordanian.music.sh.extra.KEY");
				if (uri != null && uri.length() > 0) {
					// A failed update removes the pending URI and releases its slot, with no
					// broadcast sent.
					if (isPending(uri)) {
						if (pendingDownloads != null) {
							pendingDownloads.remove(uri);
							if (pendingDownloads.isEmpty())
								pendingDownloads = null;
						}
						activeDownloads--;
						if (activeDownloads <= 0) {
							activeDownloads = 0;
							saveCurrent();
							stopForeground(true);
						}
					}
				}
			}
		}
	}
}
