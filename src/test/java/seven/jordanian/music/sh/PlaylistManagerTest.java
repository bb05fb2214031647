/*
 * Tests Audio45381_PlaylistManager as an IntentService: run() builds a fresh instance per intent
 * and idles the looper so its broadcasts arrive, while Broadcasts logs each result by name. The
 * current playlist is set through a static method and the status is read through getStatus, so
 * both outlive one instance; tests set the playlist before SAVE or EXPAND and read getStatus or
 * the last broadcast's STATUS extra afterwards.
 */
package seven.jordanian.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.os.Looper;

import java.io.RandomAccessFile;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PlaylistManagerTest {
    /**
     * Prefix of every extra key the manager reads or writes.
     */
    private static final String EXTRA = "seven.jordanian.music.sh.PlaylistManager.extra.";
    private final Application app = RuntimeEnvironment.getApplication();
    private Host.Broadcasts broadcasts;

    @Before
    public void setUp() {
        Audio45381_PlaylistManager.setCurrentPlaylist(null);
        broadcasts = new Host.Broadcasts(Audio45381_PlaylistManager.getActionPrefix() + "broadcast.",
                "ERROR", "PLAYLIST_LOADED", "PLAYLIST_NOT_LOADED", "PLAYLIST_EXPANDED", "PLAYLIST_SAVED");
    }

    /**
     * handleIntent runs onHandleIntent synchronously, and the idle delivers what it posted to the
     * main looper.
     */
    private Audio45381_PlaylistManager run(Intent intent) {
        Audio45381_PlaylistManager service = Robolectric.buildIntentService(Audio45381_PlaylistManager.class, intent).create().handleIntent().get();
        shadowOf(Looper.getMainLooper()).idle();
        return service;
    }

    private Intent intent(String action, String filename) {
        return new Intent(Audio45381_PlaylistManager.getActionPrefix() + "action." + action, null, app, Audio45381_PlaylistManager.class)
                .putExtra(EXTRA + "FILENAME", filename);
    }

    /**
     * STATUS extra of the newest broadcast, a PlaylistStatus name.
     */
    private String lastStatus() {
        return broadcasts.received.get(broadcasts.received.size() - 1).getStringExtra(EXTRA + "STATUS");
    }

    private static Playlist twoTracks() {
        // One stream item and one file item; the sixth header field is null to check how it comes
        // back after a save.
        return new Playlist("id1", "folder", "root", "Title", "Artist", null, Arrays.asList(
                new AudioItem("http://a.example.com/live", "One", "first", "stream"),
                new AudioItem("http://a.example.com/2.mp3", "Two", "second", "file")));
    }

    @Test
    public void savedPlaylistLoadsBackFresh() {
        Audio45381_PlaylistManager.setCurrentPlaylist(twoTracks());
        // SAVE writes the current playlist; clearing it afterwards makes the load below read only
        // from the file.
        run(intent("SAVE", "list"));
        assertEquals(PlaylistStatus.SAVED, Audio45381_PlaylistManager.getStatus(app));
        Audio45381_PlaylistManager.setCurrentPlaylist(null);

        run(Audio45381_PlaylistManager.createLoadIntent(app, "list"));

        assertEquals(Arrays.asList("PLAYLIST_SAVED", "PLAYLIST_LOADED"), broadcasts.names());
        assertEquals(PlaylistStatus.FRESH, Audio45381_PlaylistManager.getStatus(app));
        Playlist loaded = Audio45381_PlaylistManager.getCurrentPlaylist();
        // The null description comes back as an empty string; the other header fields are
        // unchanged.
        assertEquals(Arrays.asList("id1", "folder", "root", "Title", "Artist", ""),
                Arrays.asList(loaded.id, loaded.folder, loaded.root, loaded.title, loaded.artist, loaded.description));
        assertEquals("[One, Two]", loaded.items.toString());
        assertTrue(loaded.items.get(0).isStream());
        assertFalse(loaded.items.get(1).isStream());
        assertEquals("http://a.example.com/2.mp3", loaded.items.get(1).file);
    }

    @Test
    public void loadFailuresAreReported() throws Exception {
        // A missing file is reported as PLAYLIST_NOT_LOADED with NOT_FOUND, not as ERROR.
        run(Audio45381_PlaylistManager.createLoadIntent(app, "missing"));
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(0));
        assertEquals("NOT_FOUND", lastStatus());

        // An empty filename fails outright with the generic ERROR broadcast.
        run(Audio45381_PlaylistManager.createLoadIntent(app, ""));
        assertEquals("ERROR", broadcasts.names().get(1));
        assertEquals("ERROR_LOADING", lastStatus());

        // saved at time 0, loaded with the default maximum age of one day
        Audio45381_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(intent("SAVE", "old"));
        // Only the leading long is replaced; the rest of the saved playlist stays readable.
        try (RandomAccessFile file = new RandomAccessFile(app.getFileStreamPath("old"), "rw")) {
            file.writeLong(0);
        }
        run(intent("LOAD", "old"));
        // Index 3 follows NOT_LOADED, ERROR and this save's PLAYLIST_SAVED; the stale list is
        // reported but not loaded, and loading is no longer flagged.
        assertEquals("PLAYLIST_NOT_LOADED", broadcasts.names().get(3));
        assertEquals("STALE", lastStatus());
        assertFalse(Audio45381_PlaylistManager.isLoading(app));
    }

    @Test
    public void saveFailuresAreReported() {
        // Saving with no current playlist fails with ERROR_SAVING.
        run(intent("SAVE", "list"));
        assertEquals("ERROR_SAVING", lastStatus());
        Audio45381_PlaylistManager.setCurrentPlaylist(twoTracks());
        // An empty filename fails too, and the failed first save left no file named list.
        run(intent("SAVE", ""));
        assertEquals(Arrays.asList("ERROR", "ERROR"), broadcasts.names());
        assertEquals("ERROR_SAVING", lastStatus());
        assertFalse(app.getFileStreamPath("list").exists());
    }

    @Test
    public void expandBuildsTracksFromShippedArraysAndSaves() {
        Audio45381_PlaylistManager.setCurrentPlaylist(twoTracks());
        // The arrays supply files, titles, descriptions and track types; with true here the
        // expansion is followed by a save, as the broadcasts show.
        run(Audio45381_PlaylistManager.createExpandIntent(app, "expanded", R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, true));

        assertEquals(Arrays.asList("PLAYLIST_EXPANDED", "PLAYLIST_SAVED"), broadcasts.names());
        assertEquals(PlaylistStatus.SAVED, Audio45381_PlaylistManager.getStatus(app));
        Playlist expanded = Audio45381_PlaylistManager.getCurrentPlaylist();
        // The expanded playlist is the very object AudioService holds in its static playlist
        // field.
        assertSame(expanded, ReflectionHelpers.getStaticField(AudioService.class, "playlist"));
        // The id is kept from the playlist being expanded, while the items become one per shipped
        // title.
        assertEquals("id1", expanded.id);
        assertEquals(app.getResources().getStringArray(R.array.playlist_titles).length, expanded.items.size());
        assertTrue(expanded.items.get(0).isStream());
        assertFalse(expanded.items.get(1).isStream());
        assertTrue(app.getFileStreamPath("expanded").exists());
    }

    @Test
    public void expandFailsWithoutPlaylistOrWithUnevenArrays() {
        // Expanding with no current playlist fails with ERROR_EXPANDING.
        run(Audio45381_PlaylistManager.createExpandIntent(app, "", R.array.playlist_files, R.array.playlist_titles,
                R.array.playlist_descriptions, R.array.playlist_track_types, false));
        assertEquals("ERROR_EXPANDING", lastStatus());
        // Arrays of uneven length, here one description against two of each other, make the
        // Expander build null.
        assertNull(new Playlist.Expander("id", "folder").expand(new String[2], new String[2], new String[1], new String[2]).build());
    }

    @Test
    public void cancelStopsLaterLoadsAndExpands() {
        Audio45381_PlaylistManager.setCurrentPlaylist(twoTracks());
        run(intent("SAVE", "list"));
        // One instance is driven by hand so the CANCEL passed to onStartCommand stays in effect
        // for the later onHandleIntent calls.
        Audio45381_PlaylistManager service = Robolectric.buildIntentService(Audio45381_PlaylistManager.class, null).create().get();
        service.onStartCommand(intent("CANCEL", null), 0, 1);

        // Both jobs run after the cancel end cancelled, and each is broadcast as ERROR.
        service.onHandleIntent(Audio45381_PlaylistManager.createLoadIntent(app, "list"));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_LOADING", lastStatus());
        service.onHandleIntent(Audio45381_PlaylistManager.createExpandIntent(app, "list", R.array.playlist_files,
                R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, true));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("CANCELLED_EXPANDING", lastStatus());
        assertEquals(Arrays.asList("PLAYLIST_SAVED", "ERROR", "ERROR"), broadcasts.names());
        // The stored status is that of the last cancelled job.
        assertEquals(PlaylistStatus.CANCELLED_EXPANDING, Audio45381_PlaylistManager.getStatus(app));
    }
}
