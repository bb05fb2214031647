/*
 * Lists the tracks of the current playlist and shows a clicked track's details in a dialog.
 * onCreate registers for the playlist manager's local broadcasts before it starts the load, so no
 * answer is missed. A PLAYLIST_NOT_LOADED answer starts an expansion from resource arrays, and a
 * loaded or expanded playlist is put in the list. A click shows progress dialog 3 and then takes
 * one of three paths: stream metadata from the network, details read from a cached file's local
 * path, or nothing for an uncached file. Each path fills the shared track fields, closes dialog 3
 * and shows dialog 2, whose single inflated view is filled from those fields.
 */
package seven.jordanian.music.sh;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ListActivity;
import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.os.Bundle;
import android.os.IBinder;
import android.support.v4.content.LocalBroadcastManager;
import android.view.View;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.util.Collections;

/**
 * Lists the tracks of the current playlist; a click on a track shows its info in dialog 2, with
 * dialog 3 showing progress meanwhile.
 */
public class Audio45381 extends ListActivity {
    /**
     * File name given to the load and expand requests, and also the id of the empty playlist that
     * is set before an expansion.
     */
    static final String PLAYLIST_FILE = "playlist";
    /**
     * Cache file that the bound cache service is switched to as soon as it connects.
     */
    static final String CACHE_FILE = "audio_cache";

    /** The page that a stream's url gave instead of the stream, kept for a look at it. */
    String lastBadHtml;
    /**
     * The track fields are shared by the three info paths and copied into dialog 2 by
     * refreshTrackViews; clearTrackFields sets them back to empty strings, which label turns into
     * blank lines.
     */
    String trackTitle = "";
    String trackArtist = "";
    String trackAlbum = "";
    String trackYear = "";
    String trackShoutcast = "";
    String trackDescription = "";
    /**
     * Set to true each time dialog 2 is about to be shown for a track.
     */
    boolean showingTrackInfo;
    /**
     * Inflated once by prepareTrackDialog and reused for every later dialog 2; it is null until
     * then, which refreshTrackViews checks before touching any view.
     */
    private View trackView;
    /**
     * Set only while the cache service is bound; while it is null, a click on a non-stream item
     * takes the uncached path.
     */
    private AudioCacheManager cache;

    /**
     * PLAYLIST_LOADED and PLAYLIST_EXPANDED both end in showPlaylist, so the list appears after an
     * expansion as well as after a load.
     */
    private final BroadcastReceiver playlistReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            // The action carries the manager's prefix, so only its ending is compared.
            if (intent.getAction().endsWith("PLAYLIST_NOT_LOADED")) {
                // No saved playlist: build it from the shipped arrays and save it.
                Audio45381_PlaylistManager.setCurrentPlaylist(new Playlist(PLAYLIST_FILE, "", "", getString(R.string.app_name), "", "", Collections.<AudioItem>emptyList()));
                startService(Audio45381_PlaylistManager.createExpandIntent(Audio45381.this, PLAYLIST_FILE, R.array.playlist_files, R.array.playlist_titles, R.array.playlist_descriptions, R.array.playlist_track_types, true));
            } else {
                showPlaylist();
            }
        }
    };

    private final ServiceConnection cacheConnection = new ServiceConnection() {
        @Override
        @SuppressWarnings("unchecked")
        public void onServiceConnected(ComponentName name, IBinder binder) {
            // The binder has to be a LocalBinder of AudioCacheService; otherwise the unchecked
            // cast throws ClassCastException.
            AudioCacheService service = ((LocalBinder<AudioCacheService>) binder).getService();
            // cache is set only after the switch, so a click never reaches the service before it
            // uses CACHE_FILE.
            service.switchCacheFile(CACHE_FILE, false);
            cache = service;
        }

        @Override
        public void onServiceDisconnected(ComponentName name) {
            // From here on, clicks treat every file as uncached until the service reconnects.
            cache = null;
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Each action is the manager's prefix, then "broadcast.", then the event name.
        String prefix = Audio45381_PlaylistManager.getActionPrefix() + "broadcast.";
        IntentFilter filter = new IntentFilter(prefix + "PLAYLIST_LOADED");
        filter.addAction(prefix + "PLAYLIST_NOT_LOADED");
        filter.addAction(prefix + "PLAYLIST_EXPANDED");
        // An intent matches only if each of its categories is in the filter, so broadcasts that
        // carry CATEGORY_DEFAULT need it listed here.
        filter.addCategory(Intent.CATEGORY_DEFAULT);
        LocalBroadcastManager.getInstance(this).registerReceiver(this.playlistReceiver, filter);
        bindService(new Intent(this, AudioCacheService.class), this.cacheConnection, BIND_AUTO_CREATE);
        // Started last, after the receiver is registered, so the LOADED or NOT_LOADED answer
        // cannot arrive unheard.
        startService(Audio45381_PlaylistManager.createLoadIntent(this, PLAYLIST_FILE));
    }

    @Override
    protected void onDestroy() {
        // Undoes both registrations made in onCreate.
        LocalBroadcastManager.getInstance(this).unregisterReceiver(this.playlistReceiver);
        unbindService(this.cacheConnection);
        super.onDestroy();
    }

    /**
     * A null current playlist leaves the list as it is; the adapter shows each item through
     * AudioItem.toString.
     */
    private void showPlaylist() {
        Playlist playlist = Audio45381_PlaylistManager.getCurrentPlaylist();
        if (playlist != null) {
            setListAdapter(new ArrayAdapter<>(this, android.R.layout.simple_list_item_1, playlist.items));
        }
    }

    @Override
    protected void onListItemClick(ListView list, View view, int position, long id) {
        AudioItem item = (AudioItem) list.getItemAtPosition(position);
        // Every path below removes dialog 3 before it shows dialog 2 or the failure toast.
        showDialog(3);
        // Streams always go to the network, whether or not the cache has an entry for them.
        if (item.isStream()) {
            new MetadataTask(new StreamInfoListener(this, item)).execute(item.file);
        } else if (this.cache != null && this.cache.isCached(item.file)) {
            new TrackInfoTask(new CachedFileInfoCallback(this, item)).execute(this.cache.getFilePath(item.file));
        } else {
            // onListItemClick runs on the main thread, so runOnUiThread runs this at once, before
            // the click handler returns.
            runOnUiThread(new ShowUncachedFileInfo(this, item));
        }
    }

    /**
     * Shows a stream's details in dialog 2, or the failure message when there are none.
     */
    void showTrackInfo(AudioItem item, StreamInfo info) {
        // MetadataTask passes null after any failure, and ShowTrackInfoFailure removes dialog 3
        // itself.
        if (info == null) {
            new ShowTrackInfoFailure(this).run();
            return;
        }
        removeDialog(3);
        clearTrackFields();
        this.trackTitle = item.title;
        // Each of info's fields comes from a response header or the stream title, and any of them
        // may be null when absent.
        this.trackShoutcast = getString(R.string.track_station, info.name, info.genre, info.bitrate, info.title);
        this.trackDescription = item.description;
        // On the first show trackView is still null, so this does nothing; prepareTrackDialog then
        // inflates the view and fills it.
        refreshTrackViews();
        this.showingTrackInfo = true;
        prepareTrackDialog();
        showDialog(2);
    }

    void clearTrackFields() {
        this.trackTitle = "";
        this.trackArtist = "";
        this.trackAlbum = "";
        this.trackYear = "";
        this.trackShoutcast = "";
        this.trackDescription = "";
    }

    /**
     * Fills dialog 2's views, once they exist, from the track fields.
     */
    void refreshTrackViews() {
        if (this.trackView == null) {
            return;
        }
        setTrackText(R.id.track_title, this.trackTitle);
        // label gives "" for an empty or null value, so a missing artist, album or year shows a
        // blank line rather than a bare label.
        setTrackText(R.id.track_artist, label(R.string.track_artist, this.trackArtist));
        setTrackText(R.id.track_album, label(R.string.track_album, this.trackAlbum));
        setTrackText(R.id.track_year, label(R.string.track_year, this.trackYear));
        setTrackText(R.id.track_shoutcast, this.trackShoutcast);
        setTrackText(R.id.track_description, this.trackDescription);
    }

    private void setTrackText(int viewId, String text) {
        ((TextView) this.trackView.findViewById(viewId)).setText(text);
    }

    /**
     * For example, value "1999" gives getString(resId, "1999"), while "" or null gives "".
     */
    private String label(int resId, String value) {
        return value == null || value.isEmpty() ? "" : getString(resId, value);
    }

    /**
     * Makes dialog 2's view when there is none yet, and fills it.
     */
    void prepareTrackDialog() {
        if (this.trackView == null) {
            // Inflated without a parent, because AlertDialog.Builder.setView attaches it.
            this.trackView = getLayoutInflater().inflate(R.layout.track_info, null);
        }
        refreshTrackViews();
    }

    @Override
    protected Dialog onCreateDialog(int id) {
        // onCreateDialog runs once per id until removeDialog is called. Dialog 2 is never removed
        // here, so its dialog and trackView are reused. Dialog 3 is removed on every path, so it
        // is made anew for each click.
        if (id == 2) {
            prepareTrackDialog();
            return new AlertDialog.Builder(this).setTitle(R.string.track_info).setView(this.trackView).setPositiveButton(android.R.string.ok, null).create();
        }
        if (id == 3) {
            ProgressDialog dialog = new ProgressDialog(this);
            dialog.setIndeterminate(true);
            dialog.setMessage(getString(R.string.getting_track_info));
            return dialog;
        }
        // Any other id goes to the superclass.
        return super.onCreateDialog(id);
    }

    /**
     * Keeps the activity and the clicked item for MetadataTask's callbacks.
     */
    static final class StreamInfoListener implements MetadataTask.Listener {
        final Audio45381 audio;
        final AudioItem item;

        StreamInfoListener(Audio45381 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        public void onFailure(String html, int status) {
            // Only HTTP_ERROR and NOT_A_STREAM carry a page; after NO_CONNECTION the html is null
            // and lastBadHtml keeps its earlier value.
            if (status == -3 || status == -1) {
                audio.lastBadHtml = html;
            }
        }

        public void onResult(StreamInfo info) {
            // MetadataTask calls this after onFailure, with null on failure, so showTrackInfo then
            // shows the failure toast.
            audio.showTrackInfo(item, info);
        }
    }

    /**
     * Receives the details read for a cached file and shows them with the item's title and
     * description.
     */
    static final class CachedFileInfoCallback implements TrackInfoCallback {
        final Audio45381 audio;
        final AudioItem item;

        CachedFileInfoCallback(Audio45381 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        public void onTrackInfo(TrackInfo ti) {
            // Dialog 3 is removed before dialog 2 is shown for this item.
            audio.removeDialog(3);
            audio.clearTrackFields();
            audio.trackTitle = item.title;
            // A null TrackInfo still opens the dialog, with artist, album and year set to empty
            // strings.
            if (ti != null) {
                audio.trackArtist = ti.artist;
                audio.trackAlbum = ti.album;
                audio.trackYear = ti.year;
            } else {
                audio.trackArtist = "";
                audio.trackAlbum = "";
                audio.trackYear = "";
            }
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.refreshTrackViews();
            audio.showingTrackInfo = true;
            audio.prepareTrackDialog();
            audio.showDialog(2);
        }
    }

    /**
     * Runs the uncached path, where only the item's own fields are shown.
     */
    static final class ShowUncachedFileInfo implements Runnable {
        final Audio45381 audio;
        final AudioItem item;

        ShowUncachedFileInfo(Audio45381 audio, AudioItem item) {
            this.audio = audio;
            this.item = item;
        }

        /**
         * Shows dialog 2 with only the item's title and description; the other track fields are empty.
         */
        public void run() {
            audio.removeDialog(3);
            audio.clearTrackFields();
            // trackView is made first here, then filled again by refreshTrackViews once the fields
            // are set.
            audio.prepareTrackDialog();
            audio.trackTitle = item.title;
            audio.trackArtist = "";
            audio.trackAlbum = "";
            audio.trackYear = "";
            audio.trackShoutcast = "";
            audio.trackDescription = item.description;
            audio.refreshTrackViews();
            audio.showingTrackInfo = true;
            audio.showDialog(2);
        }
    }

    /**
     * Used by showTrackInfo when MetadataTask gave no details.
     */
    static final class ShowTrackInfoFailure implements Runnable {
        final Audio45381 audio;

        ShowTrackInfoFailure(Audio45381 audio) {
            this.audio = audio;
        }

        public void run() {
            // Dialog 3 is closed before the failure message is shown.
            audio.removeDialog(3);
            Toast.makeText(audio, R.string.unable_to_get_track_info, Toast.LENGTH_LONG).show();
        }
    }
}
