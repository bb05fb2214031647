/*
 * Exercises AudioCacheService and the services it starts under Robolectric: start() hands an
 * action intent straight to the bound instance, Host.runServices runs whatever that started, and a
 * Broadcasts receiver logs each cache broadcast by its last name. Assertions depend on that log's
 * order, so each test checks the exact sequence of download, save, load, delete and error notices
 * as well as the files and map entries left behind.
 */
package seven.jordanian.music.sh;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.support.v4.content.LocalBroadcastManager;

import audiohost.AudioHost;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowEnvironment;

@RunWith(RobolectricTestRunner.class)
public class AudioCacheServiceTest {
    /**
     * Prefix of every extra key the cache services read and write.
     */
    private static final String EXTRA = "seven.jordanian.music.sh.extra.";
    private static final byte[] SONG = {1, 2, 3, 4, 5};
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private AudioHost remote;
    private Host.Broadcasts broadcasts;
    private String song;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Clearing the registered maps for every name used here keeps one test's maps from
        // reaching the next through static state.
        for (String name : new String[] {"saved", "old", "next"}) {
            AudioCacheService.registerCacheMap(name, null);
        }
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Files.write(folder.getRoot().toPath().resolve("song.mp3"), SONG);
        Files.write(folder.getRoot().toPath().resolve("page.html"), "<html></html>".getBytes("UTF-8"));
        // Empty station fields, as these tests only fetch plain files.
        remote = new AudioHost(folder.getRoot().toPath(), "", "", "", "");
        song = remote.url("/song.mp3");
        // The receiver below is registered only after this load has run, so its broadcasts never
        // reach the tests' log.
        host.cache.switchCacheFile(Audio45381.CACHE_FILE, false);
        host.runServices();
        broadcasts = new Host.Broadcasts("seven.jordanian.music.sh.AudioCache.broadcast.",
                "DOWNLOADING", "DOWNLOADED", "ALREADY_IN_CACHE", "ERROR", "DELETED", "SAVED", "LOADED");
    }

    @After
    public void tearDown() {
        remote.close();
    }

    /**
     * Calls onStartCommand directly with one string extra, as a started intent would reach the
     * bound instance.
     */
    private void start(String action, String extra, String value) {
        Intent intent = new Intent("seven.jordanian.music.sh.AudioCache.action." + action, null, host.app, AudioCacheService.class);
        host.cache.onStartCommand(intent.putExtra(EXTRA + extra, value), 0, 1);
    }

    /**
     * The download itself runs in a service the cache service starts; runServices completes it
     * before the cached path is read.
     */
    private String download(String uri) throws Exception {
        start("DOWNLOAD", "FROM_URI", uri);
        host.runServices();
        return host.cache.getFilePath(uri);
    }

    @Test
    public void downloadCachesTheFileOnceAndShowsProgress() throws Exception {
        String path = download(song);
        // A fresh download broadcasts start, finish and a map save, in that order.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED"), broadcasts.names());
        assertTrue(host.cache.isCached(song));
        assertEquals(CacheItem.Status.DOWNLOADED, host.cache.getItem(song).status);
        assertArrayEquals(SONG, Files.readAllBytes(new File(path).toPath()));

        // A second request finds the entry cached, answers with the same path and leaves the
        // service out of the foreground.
        download(song);
        assertEquals("ALREADY_IN_CACHE", broadcasts.names().get(3));
        assertEquals(path, broadcasts.received.get(3).getStringExtra(EXTRA + "TO_PATH"));
        assertTrue(shadowOf(host.cache).isForegroundStopped());

        // A hand-made progress broadcast of 2 of 5 bytes, which becomes a notification with the
        // file name as text and progress 2.
        Intent progress = new Intent("seven.jordanian.music.sh.FileDownloader.broadcast.PROGRESS").addCategory(Intent.CATEGORY_DEFAULT)
                .putExtra(EXTRA + "FROM_URI", song).putExtra(EXTRA + "TO_PATH", path)
                .putExtra(EXTRA + "PROGRESS_BYTES", 2L).putExtra(EXTRA + "TOTAL_BYTES", 5L);
        LocalBroadcastManager.getInstance(host.app).sendBroadcast(progress);
        shadowOf(Looper.getMainLooper()).idle();
        Notification shown = shadowOf((NotificationManager) host.app.getSystemService(Context.NOTIFICATION_SERVICE))
                .getNotification(R.id.audio_download_notification);
        assertEquals(new File(path).getName(), shadowOf(shown).getContentText());
        assertEquals(2, shadowOf(shown).getProgress());
    }

    @Test
    public void downloadFailsForAnHtmlPageOrWithoutStorage() throws Exception {
        String page = remote.url("/page.html");
        // An HTML reply is refused by its content type, leaving an ERROR entry and no file at the
        // entry's path.
        download(page);
        assertEquals("ERROR", broadcasts.names().get(1));
        assertTrue(broadcasts.received.get(1).getStringExtra(EXTRA + "ERROR_MESSAGE").contains("text/html"));
        assertEquals(CacheItem.Status.ERROR, host.cache.getItem(page).status);
        assertFalse(host.cache.isCached(page));
        assertFalse(new File(host.cache.getFilePath(page)).exists());

        // With storage removed, downloadFile and deleteFile both return false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
        assertFalse(host.cache.downloadFile(song));
        assertFalse(host.cache.deleteFile(song));
    }

    @Test
    public void deleteRemovesACachedFile() throws Exception {
        String path = download(song);
        // DELETED arrives once the looper idles, as the fourth notice after the download's three.
        assertTrue(host.cache.deleteFile(song));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("DELETED", broadcasts.names().get(3));
        assertFalse(new File(path).exists());
        assertFalse(host.cache.isCached(song));
        // Deleting a URI with no entry returns false.
        assertFalse(host.cache.deleteFile(remote.url("/never.mp3")));
    }

    @Test
    public void saveWritesTheMapOnlyIfChangedWhenAsked() throws Exception {
        // A status is set without saving; SAVE_CACHE with an empty filename then writes the map to
        // CACHE_FILE, as the reload shows.
        host.cache.setStatus(song, CacheItem.Status.QUEUED);
        start("SAVE_CACHE", "FILENAME", "");
        host.runServices();
        assertEquals("SAVED", broadcasts.names().get(0));
        assertEquals(CacheItem.Status.QUEUED, AudioCacheMap.load(host.app, Audio45381.CACHE_FILE).getItem(song).status);

        // Nothing changed since that save, so ONLY_IF_CHANGED leads to no started service.
        Intent onlyIfChanged = new Intent("seven.jordanian.music.sh.AudioCache.action.SAVE_CACHE", null, host.app, AudioCacheService.class)
                .putExtra(EXTRA + "ONLY_IF_CHANGED", true);
        host.cache.onStartCommand(onlyIfChanged, 0, 2);
        assertNull(shadowOf(host.app).getNextStartedService());
    }

    @Test
    public void loadMakesASavedMapCurrentAndReportsAMissingOne() throws Exception {
        // A map written straight to the file saved, holding one cached entry at a fixed path.
        AudioCacheMap saved = new AudioCacheMap(null);
        saved.setFilePath(song, "/sdcard/song.mp3");
        saved.setCacheFlag(song, true);
        saved.save(host.app, "saved");

        host.cache.switchCacheFile("saved", false);
        host.runServices();
        assertEquals("LOADED", broadcasts.names().get(0));
        assertTrue(host.cache.isCached(song));
        assertEquals("/sdcard/song.mp3", host.cache.getFilePath(song));

        start("LOAD_CACHE", "FILENAME", "absent");
        host.runServices();
        assertEquals("ERROR", broadcasts.names().get(1));
    }

    @Test
    public void mergeLoadJoinsEntriesAndDeletesTheMergedFile() throws Exception {
        // The service's own download of song comes first, so the merge meets an entry for the same
        // URI.
        String ownPath = download(song);
        File theirs = folder.newFile("theirs.mp3");
        String other = remote.url("/other.mp3");
        AudioCacheMap old = new AudioCacheMap(null);
        old.setFilePath(song, theirs.getPath());
        old.setCacheFlag(song, true);
        old.setFilePath(other, "/sdcard/other.mp3");
        old.setCacheFlag(other, true);
        old.save(host.app, "old");

        // MERGE_AND_DELETE joins old into the current map, then removes old's file and
        // registration.
        Intent merge = new Intent(host.app, AudioCacheLoader.class).putExtra(EXTRA + "FILENAME", "old")
                .putExtra(EXTRA + "MERGE_AND_DELETE", true);
        Robolectric.buildIntentService(AudioCacheLoader.class, merge).create().handleIntent();
        shadowOf(Looper.getMainLooper()).idle();

        // After the download's three notices come LOADED for the merge and DELETED for the own
        // copy the merged entry replaced.
        assertEquals(Arrays.asList("DOWNLOADING", "DOWNLOADED", "SAVED", "LOADED", "DELETED"), broadcasts.names());
        assertEquals(ownPath, broadcasts.received.get(4).getStringExtra(EXTRA + "TO_PATH"));
        assertFalse(new File(ownPath).exists());
        // The merged path for song wins, its own file is gone, and other arrives as a cached
        // entry.
        assertEquals(theirs.getPath(), host.cache.getFilePath(song));
        assertTrue(host.cache.isCached(other));
        assertFalse(host.app.getFileStreamPath("old").exists());
        assertTrue(AudioCacheService.isNotFound(host.app, "old"));
        assertNull(AudioCacheService.getCacheMap("old"));
    }

    @Test
    public void downloadForAnotherCacheFileIsRecordedThere() throws Exception {
        // The download is started while CACHE_FILE is current, and the current map switches before
        // the downloader runs.
        host.cache.downloadFile(song);
        Intent downloader = shadowOf(host.app).getNextStartedService();
        host.cache.switchCacheFile("next", false);
        Robolectric.buildIntentService(FileDownloader.class, downloader).create().handleIntent();
        host.runServices();

        // the missing "next" map, then the updater's answer, then the save of "next"
        assertEquals(Arrays.asList("ERROR", "DOWNLOADED", "SAVED"), broadcasts.names());
        // The DOWNLOADED notice names the song, and the entry lands in the map that asked rather
        // than in next.
        assertEquals(song, broadcasts.received.get(1).getStringExtra(EXTRA + "FROM_URI"));
        assertTrue(AudioCacheMap.load(host.app, Audio45381.CACHE_FILE).isCached(song));
        assertFalse(host.cache.isCached(song));
    }

    @Test
    @SuppressWarnings("unchecked")
    public void boundServiceAnswersForItsEntries() {
        Host.Broadcasts changes = new Host.Broadcasts("seven.jordanian.music.sh.AudioCache.broadcast.", "STATUS_CHANGE");
        // Binding yields the service through LocalBinder, and calls through AudioCacheManager
        // reach its current map directly.
        AudioCacheManager manager = ((LocalBinder<AudioCacheService>) host.cache.onBind(null)).getService();
        manager.setStatus(song, CacheItem.Status.QUEUED);
        manager.updateProgress(song, 40);
        shadowOf(Looper.getMainLooper()).idle();
        // After idling, one STATUS_CHANGE carries the status name and the file's URI.
        assertEquals("QUEUED", changes.received.get(0).getStringExtra(EXTRA + "STATUS"));
        assertEquals(song, changes.received.get(0).getStringExtra(EXTRA + "FILE"));
        assertTrue(manager.hasEntry(song));
        assertEquals(40, manager.getItem(song).progress);
        assertFalse(manager.isCached(song));
        // A URI with no entry gives an empty path and a READY item rather than null.
        assertEquals("", manager.getFilePath(remote.url("/none.mp3")));
        assertEquals(CacheItem.Status.READY, manager.getItem(remote.url("/none.mp3")).status);
    }
}
