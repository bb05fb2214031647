/*
 * Drives the Audio45381 activity end to end under Robolectric: each test stores a playlist,
 * launches the app through Host so the services it starts run, clicks a row and reads the details
 * dialog, toast or lastBadHtml that follows. An AudioHost serves the temporary folder's files plus
 * a stream that reports the station fields given in setUp, so stream and file lookups go over a
 * real connection. Most checks end by asserting that dialog 3 has been removed, on failure as well
 * as success.
 */
package seven.jordanian.music.sh;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.media.MediaMetadataRetriever;
import android.os.Environment;
import android.os.Looper;
import android.widget.ListAdapter;
import android.widget.TextView;

import audiohost.AudioHost;

import java.io.DataOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowMediaMetadataRetriever;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class Audio45381Test {
    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    private Host host;
    private AudioHost remote;

    @Before
    public void setUp() throws Exception {
        host = new Host();
        // Two short byte files to download and cache, and an HTML page so a stream URL can answer
        // with HTML.
        Files.write(folder.getRoot().toPath().resolve("song.mp3"), new byte[] {1, 2, 3});
        Files.write(folder.getRoot().toPath().resolve("other.mp3"), new byte[] {4, 5});
        Files.write(folder.getRoot().toPath().resolve("page.html"), "<html>a page</html>".getBytes("UTF-8"));
        // The four trailing arguments are what the stream reports as name, genre, bitrate and
        // title, matching the text asserted in streamTrackShowsStationDetails.
        remote = new AudioHost(folder.getRoot().toPath(), "Stub Radio", "Jazz", "128", "Blue in Green");
    }

    @After
    public void tearDown() {
        remote.close();
    }

    /**
     * Writes a one-playlist file under PLAYLIST_FILE before launch, so the activity shows these
     * items instead of building the list from the shipped arrays.
     */
    private Audio45381 startWith(AudioItem... items) throws Exception {
        Playlist playlist = new Playlist("saved", "", "", "Saved", "", "", Arrays.asList(items));
        try (DataOutputStream out = new DataOutputStream(host.app.openFileOutput(Audio45381.PLAYLIST_FILE, 0))) {
            new Playlist.Loader(playlist).save(out);
        }
        return host.launchApp();
    }

    /**
     * Reads row titles through the adapter items' toString; with no adapter the list is empty
     * rather than an exception.
     */
    private static List<String> shown(Audio45381 activity) {
        List<String> titles = new ArrayList<>();
        ListAdapter adapter = activity.getListAdapter();
        for (int i = 0; adapter != null && i < adapter.getCount(); i++) {
            titles.add(adapter.getItem(i).toString());
        }
        return titles;
    }

    /**
     * Idling the main looper after the click lets posted callbacks run before the latest dialog is
     * fetched; that may be null if none was shown.
     */
    private Dialog click(Audio45381 activity, int position) {
        shadowOf(activity.getListView()).performItemClick(position);
        shadowOf(Looper.getMainLooper()).idle();
        return ShadowDialog.getLatestDialog();
    }

    private static String text(Dialog dialog, int id) {
        return ((TextView) dialog.findViewById(id)).getText().toString();
    }

    // Robolectric's removeDialog forgets the dialog without dismissing it
    private static void assertProgressClosed(Audio45381 activity) {
        assertNull(shadowOf(activity).getDialogById(3));
    }

    @Test
    public void firstStartBuildsPlaylistFromShippedArraysAndNextStartLoadsIt() throws Exception {
        // The shipped titles are expected both times: built and saved on the first launch, read
        // back from the file on the second.
        List<String> shipped = Arrays.asList(host.app.getResources().getStringArray(R.array.playlist_titles));
        assertEquals(shipped, shown(host.launchApp()));
        assertTrue(host.app.getFileStreamPath(Audio45381.PLAYLIST_FILE).exists());

        // Clearing the in-memory playlist makes the second launch load from the file, which must
        // come back FRESH.
        Audio45381_PlaylistManager.setCurrentPlaylist(null);
        assertEquals(shipped, shown(host.launchApp()));
        assertEquals(PlaylistStatus.FRESH, Audio45381_PlaylistManager.getStatus(host.app));
    }

    @Test
    public void streamTrackShowsStationDetails() throws Exception {
        Audio45381 activity = startWith(new AudioItem(remote.url("/stream"), "Live", "On air", "stream"));
        Dialog dialog = click(activity, 0);
        assertTrue(dialog.isShowing());
        assertEquals("Live", text(dialog, R.id.track_title));
        // Each reported field gets its own labelled line, and the bitrate gains a kbps suffix.
        assertEquals("Station: Stub Radio\nGenre: Jazz\nBitrate: 128 kbps\nNow playing: Blue in Green", text(dialog, R.id.track_shoutcast));
        assertEquals("On air", text(dialog, R.id.track_description));
        assertProgressClosed(activity);
    }

    @Test
    public void streamLookupFailuresKeepThePageAndShowAToast() throws Exception {
        // A host closed straight away gives a URL nothing answers, the connection-failure case.
        AudioHost closed = new AudioHost(folder.getRoot().toPath(), "", "", "", "");
        closed.close();
        Audio45381 activity = startWith(new AudioItem(remote.url("/page.html"), "Page", "", "stream"),
                new AudioItem(remote.url("/missing"), "Missing", "", "stream"),
                new AudioItem(closed.url("/stream"), "Gone", "", "stream"));
        // An HTML reply is kept in lastBadHtml and the generic toast is shown.
        click(activity, 0);
        assertEquals("<html>a page</html>", activity.lastBadHtml);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertProgressClosed(activity);

        // A missing path also answers with a page, one whose text contains Not found.
        click(activity, 1);
        assertTrue(activity.lastBadHtml.contains("Not found"));
        // Resetting both lets the third click show that a refused connection gives the toast
        // without storing any page.
        activity.lastBadHtml = null;
        ShadowToast.reset();
        click(activity, 2);
        assertNull(activity.lastBadHtml);
        assertEquals(host.app.getString(R.string.unable_to_get_track_info), ShadowToast.getTextOfLatestToast());
        assertProgressClosed(activity);
    }

    @Test
    public void cachedFileShowsItsTagsOrEmptyFields() throws Exception {
        // Caching needs mounted external storage; without it downloadFile returns false.
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        Audio45381 activity = startWith(new AudioItem(remote.url("/song.mp3"), "Song", "Tagged", "file"),
                new AudioItem(remote.url("/other.mp3"), "Other", "Untagged", "file"));
        // Both files are downloaded before the clicks, so the activity has local paths to read
        // tags from.
        host.cache.downloadFile(remote.url("/song.mp3"));
        host.cache.downloadFile(remote.url("/other.mp3"));
        host.runServices();
        String path = host.cache.getFilePath(remote.url("/song.mp3"));
        // Tags are registered for song.mp3's cached path only, so other.mp3 has none and
        // TrackInfoTask returns null.
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ARTIST, "Miles");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_ALBUM, "Kind of Blue");
        ShadowMediaMetadataRetriever.addMetadata(path, MediaMetadataRetriever.METADATA_KEY_YEAR, "1959");

        Dialog dialog = click(activity, 0);
        assertEquals(Arrays.asList("Song", "Artist: Miles", "Album: Kind of Blue", "Year: 1959", "Tagged"), Arrays.asList(text(dialog, R.id.track_title),
                text(dialog, R.id.track_artist), text(dialog, R.id.track_album), text(dialog, R.id.track_year), text(dialog, R.id.track_description)));
        assertProgressClosed(activity);

        // With no tags the dialog still opens, its three tag fields left empty.
        dialog = click(activity, 1);
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Other", "", "", "", "Untagged"), Arrays.asList(text(dialog, R.id.track_title),
                text(dialog, R.id.track_artist), text(dialog, R.id.track_album), text(dialog, R.id.track_year), text(dialog, R.id.track_description)));
    }

    @Test
    public void uncachedFileShowsTitleAndDescriptionOnly() throws Exception {
        // Nothing is downloaded, so the file isn't cached and the tag and station fields stay
        // empty.
        Audio45381 activity = startWith(new AudioItem(remote.url("/song.mp3"), "Song", "Not here", "file"));
        Dialog dialog = click(activity, 0);
        assertTrue(dialog.isShowing());
        assertEquals(Arrays.asList("Song", "", "", "", "", "Not here"), Arrays.asList(text(dialog, R.id.track_title), text(dialog, R.id.track_artist),
                text(dialog, R.id.track_album), text(dialog, R.id.track_year), text(dialog, R.id.track_shoutcast), text(dialog, R.id.track_description)));
        assertProgressClosed(activity);
    }
}
