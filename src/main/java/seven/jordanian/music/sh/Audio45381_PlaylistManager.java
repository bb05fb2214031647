/*
 * Loads, expands and saves a Playlist on the IntentService worker thread, reporting each outcome
 * as a local broadcast and keeping the latest status in SharedPreferences so the static getters
 * can read it from any context. A load reads a file through Playlist.Loader, applies an age check
 * and, on success, becomes the static currentPlaylist. An expand builds a new playlist from
 * currentPlaylist plus four string-array resources using Playlist.Expander, then may save it, and
 * a save writes currentPlaylist through Loader.save. Cancel intents are handled in onStartCommand
 * on the main thread, setting volatile state that the worker checks after its long steps.
 * setStatus always runs before a broadcast so that EXTRA_STATUS reports the new state.
 */
package seven.jordanian.music.sh;

import android.app.IntentService;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.support.v4.content.LocalBroadcastManager;
import android.text.format.DateUtils;

import java.io.BufferedOutputStream;
import java.io.DataOutputStream;
import java.io.FileNotFoundException;
import java.io.IOException;

/**
 * Each action runs to completion before the next queued intent starts, so loader and expander
 * refer to the job now running or to the last one.
 */
public class Audio45381_PlaylistManager extends IntentService {
    private static final String ACTION_PREFIX = "seven.jordanian.music.sh.Audio45381.PlaylistManager.";
    private static final String ACTION_ERROR_BROADCAST = (ACTION_PREFIX + "broadcast.ERROR");
    private static final String ACTION_LOAD = (ACTION_PREFIX + "action.LOAD");
    private static final String ACTION_NOT_LOADED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_NOT_LOADED");
    private static final String ACTION_LOADED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_LOADED");
    private static final String ACTION_SAVE = (ACTION_PREFIX + "action.SAVE");
    private static final String ACTION_SAVED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_SAVED");
    private static final String ACTION_EXPAND = (ACTION_PREFIX + "action.EXPAND");
    private static final String ACTION_EXPANDED_BROADCAST = (ACTION_PREFIX + "broadcast.PLAYLIST_EXPANDED");
    private static final String ACTION_CANCEL = (ACTION_PREFIX + "action.CANCEL");
    private static final String EXTRA_PREFIX = "seven.jordanian.music.sh.PlaylistManager.extra.";
    private static final String EXTRA_PLAYLIST_ID = (EXTRA_PREFIX + "PLAYLIST_ID");
    private static final String EXTRA_STATUS = (EXTRA_PREFIX + "STATUS");
    private static final String EXTRA_FILENAME = (EXTRA_PREFIX + "FILENAME");
    private static final String EXTRA_MAX_AGE_MILLISECS = (EXTRA_PREFIX + "MAX_AGE_MILLISECS");
    private static final String EXTRA_FILES_RES_ID = (EXTRA_PREFIX + "FILES_RES_ID");
    private static final String EXTRA_TITLES_RES_ID = (EXTRA_PREFIX + "TITLES_RES_ID");
    private static final String EXTRA_DESCRIPTIONS_RES_ID = (EXTRA_PREFIX + "DESCRIPTIONS_RES_ID");
    private static final String EXTRA_TRACK_TYPES_RES_ID = (EXTRA_PREFIX + "TRACK_TYPES_RES_ID");
    private static final String EXTRA_SAVE_AFTER_EXPANDING = (EXTRA_PREFIX + "SAVE_AFTER_EXPANDING");
    private static final String PREF_PACKAGE = "seven.jordanian.music.sh.Audio45381.PlaylistManager";
    private static final String PREF_STATUS = "STATUS";
    /**
     * Static so it outlives a service instance; broadcastPlaylist and setCurrentPlaylist write it,
     * and expand and save read it.
     */
    private static Playlist currentPlaylist;
    /**
     * Set on the main thread by a cancel intent and read on the worker thread. Nothing resets it,
     * so it stays set for the rest of this instance.
     */
    private volatile boolean cancelled;
    private LocalBroadcastManager broadcastManager;
    /**
     * Volatile because onStartCommand and onDestroy cancel these objects from the main thread
     * while the worker uses them.
     */
    private volatile Playlist.Expander expander;
    private volatile Playlist.Loader loader;
    private volatile PlaylistStatus status;

    /**
     * EXPANDING counts as loading here and also as saving in isSaving, because an expand builds a
     * playlist and may write it.
     */
    private static boolean isLoading(PlaylistStatus status) {
        return status == PlaylistStatus.LOADING || status == PlaylistStatus.EXPANDING;
    }

    private static boolean isSaving(PlaylistStatus status) {
        return status == PlaylistStatus.SAVING || status == PlaylistStatus.EXPANDING;
    }

    private static boolean isExpanding(PlaylistStatus status) {
        return status == PlaylistStatus.EXPANDING;
    }

    /**
     * If the key is absent, the result is UNKNOWN. Values are stored only by setStatus as enum
     * names, so valueOf maps them back. A name that matches no constant would make valueOf throw
     * IllegalArgumentException.
     */
    static PlaylistStatus getStatus(ContextWrapper context) {
        SharedPreferences prefs = context.getSharedPreferences(PREF_PACKAGE, Context.MODE_PRIVATE);
        return (prefs == null || !prefs.contains(PREF_STATUS)) ? PlaylistStatus.UNKNOWN : PlaylistStatus.valueOf(prefs.getString(PREF_STATUS, PlaylistStatus.UNKNOWN.name()));
    }

    static boolean isSaving(ContextWrapper context) {
        return isSaving(getStatus(context));
    }

    static boolean isExpanding(ContextWrapper context) {
        return isExpanding(getStatus(context));
    }

    static boolean isLoading(ContextWrapper context) {
        return isLoading(getStatus(context));
    }

    public static String getActionPrefix() {
        return ACTION_PREFIX;
    }

    /**
     * The name passed to super labels the IntentService worker thread.
     */
    public Audio45381_PlaylistManager() {
        super("Audio45381_PlaylistManager");
        this.cancelled = false;
        this.status = PlaylistStatus.UNKNOWN;
    }

    static Intent createLoadIntent(Context context, String filename) {
        Intent intent = new Intent(ACTION_LOAD, null, context, Audio45381_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        // A max age of 0 turns off the staleness check in loadPlaylist, whose test needs
        // maxAgeMillisecs > 0, so a file of any age loads.
        intent.putExtra(EXTRA_MAX_AGE_MILLISECS, 0L);
        return intent;
    }

    /**
     * The four ints are resource ids of string arrays, read in onHandleIntent with getStringArray.
     */
    static Intent createExpandIntent(Context context, String filename, int filesResId, int titlesResId, int descriptionsResId, int trackTypesResId, boolean saveAfterExpanding) {
        Intent intent = new Intent(ACTION_EXPAND, null, context, Audio45381_PlaylistManager.class);
        intent.putExtra(EXTRA_FILENAME, filename);
        intent.putExtra(EXTRA_FILES_RES_ID, filesResId);
        intent.putExtra(EXTRA_TITLES_RES_ID, titlesResId);
        intent.putExtra(EXTRA_DESCRIPTIONS_RES_ID, descriptionsResId);
        intent.putExtra(EXTRA_TRACK_TYPES_RES_ID, trackTypesResId);
        intent.putExtra(EXTRA_SAVE_AFTER_EXPANDING, saveAfterExpanding);
        return intent;
    }

    public void onCreate() {
        super.onCreate();
        this.broadcastManager = LocalBroadcastManager.getInstance(this);
    }

    /**
     * Runs on the main thread before the intent is queued, so a cancel can reach a loader or
     * expander that is working on the worker thread. The cancel intent is still passed to super
     * and queued, but onHandleIntent matches no action for it and does nothing.
     */
    public int onStartCommand(Intent intent, int flags, int startId) {
        if (intent != null && ACTION_CANCEL.equals(intent.getAction())) {
            this.cancelled = true;
            if (this.loader != null) {
                this.loader.loadState = Playlist.Loader.LoadState.CANCELLED;
            }
            if (this.expander != null) {
                this.expander.cancel();
            }
            stopSelf();
        }
        return super.onStartCommand(intent, flags, startId);
    }

    protected void onHandleIntent(Intent intent) {
        if (intent != null) {
            String action = intent.getAction();
            if (ACTION_LOAD.equals(action)) {
                setStatus(PlaylistStatus.LOADING);
                String filename = intent.getStringExtra(EXTRA_FILENAME);
                // The default of one day applies only when the extra is absent. createLoadIntent
                // always stores 0.
                long maxAgeMillisecs = intent.getLongExtra(EXTRA_MAX_AGE_MILLISECS, DateUtils.DAY_IN_MILLIS);
                if (filename == null || "".equals(filename)) {
                    setStatus(PlaylistStatus.ERROR_LOADING);
                    broadcastError(filename, null);
                    return;
                }
                Playlist playlist = loadPlaylist(filename, maxAgeMillisecs);
                // Cancellation is checked after the load and takes priority over any playlist
                // returned. The expander test also catches a cancel from an earlier expand job.
                if (this.cancelled || (this.loader != null && this.loader.isCancelled()) || (this.expander != null && this.expander.isCancelled())) {
                    setStatus(PlaylistStatus.CANCELLED_LOADING);
                    broadcastError(filename, null);
                } else if (playlist != null) {
                    broadcastPlaylist(filename, playlist);
                } else {
                    // This broadcast's status is the one loadPlaylist left: STALE, NOT_FOUND or
                    // ERROR_LOADING. It stays LOADING if the loader failed without throwing.
                    Intent newIntent = new Intent();
                    newIntent.setAction(ACTION_NOT_LOADED_BROADCAST);
                    newIntent.addCategory(Intent.CATEGORY_DEFAULT);
                    newIntent.putExtra(EXTRA_STATUS, this.status.name());
                    newIntent.putExtra(EXTRA_FILENAME, filename);
                    this.broadcastManager.sendBroadcast(newIntent);
                }
            } else if (ACTION_EXPAND.equals(action)) {
                setStatus(PlaylistStatus.EXPANDING);
                // Takes a local copy of the static field so every step of this job uses the same
                // playlist, even if setCurrentPlaylist runs meanwhile.
                Playlist playlist = currentPlaylist;
                if (playlist != null) {
                    String origId = playlist.id;
                    int filesRes = intent.getIntExtra(EXTRA_FILES_RES_ID, 0);
                    int titlesRes = intent.getIntExtra(EXTRA_TITLES_RES_ID, 0);
                    int descrRes = intent.getIntExtra(EXTRA_DESCRIPTIONS_RES_ID, 0);
                    int trackTypeRes = intent.getIntExtra(EXTRA_TRACK_TYPES_RES_ID, 0);
                    String expandedFilename = intent.getStringExtra(EXTRA_FILENAME);
                    // A null filename passes the empty-string test, so with the flag set
                    // savePlaylist still runs and reports ERROR_SAVING.
                    boolean save = !"".equals(expandedFilename) && intent.getBooleanExtra(EXTRA_SAVE_AFTER_EXPANDING, false);
                    Resources resources = null;
                    Playlist expandedPlaylist = null;
                    // A cancel that arrived before expansion starts skips the resource reads.
                    if (this.cancelled) {
                        setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    } else if (playlist != null && (resources = getResources()) != null) {
                        this.expander = new Playlist.Expander(playlist.id, playlist.folder);
                        if (this.expander != null) {
                            // The four arrays come from the resource ids in the intent.
                            // Expander.expand takes them as parallel inputs.
                            String[] files = resources.getStringArray(filesRes);
                            String[] titles = resources.getStringArray(titlesRes);
                            String[] descriptions = resources.getStringArray(descrRes);
                            String[] trackTypes = resources.getStringArray(trackTypeRes);
                            // Copies the source playlist's metadata onto the expander so the built
                            // playlist keeps them.
                            this.expander.root = playlist.root;
                            this.expander.title = playlist.title;
                            this.expander.artist = playlist.artist;
                            this.expander.description = playlist.description;
                            expandedPlaylist = this.expander.expand(files, titles, descriptions, trackTypes).build();
                        }
                    }
                    // Checks expander state after expand returns, so a cancel during expansion
                    // discards any result. With a null expander there was no expansion, which
                    // falls through to ERROR_EXPANDING.
                    if (this.expander == null || !this.expander.isCancelled()) {
                        if (expandedPlaylist != null) {
                            setStatus(PlaylistStatus.EXPANDED);
                            // AudioService is told first. broadcastPlaylist then replaces
                            // currentPlaylist with the expanded one before receivers are notified.
                            AudioService.onPlaylistExpanded(expandedPlaylist);
                            broadcastPlaylist(expandedPlaylist);
                            if (save) {
                                savePlaylist(expandedPlaylist, expandedFilename);
                                return;
                            }
                            return;
                        }
                        setStatus(PlaylistStatus.ERROR_EXPANDING);
                        broadcastError(null, origId);
                        return;
                    }
                    setStatus(PlaylistStatus.CANCELLED_EXPANDING);
                    broadcastError(null, origId);
                    return;
                }
                // With no current playlist there is no id to report, so both error extras are left
                // out.
                setStatus(PlaylistStatus.ERROR_EXPANDING);
                broadcastError(null, null);
            } else if (ACTION_SAVE.equals(action)) {
                setStatus(PlaylistStatus.SAVING);
                // savePlaylist validates both arguments itself, so a null playlist or filename
                // becomes ERROR_SAVING.
                savePlaylist(currentPlaylist, intent.getStringExtra(EXTRA_FILENAME));
            } else {
            }
        }
    }

    /**
     * currentPlaylist is assigned before sendBroadcast, so a receiver calling getCurrentPlaylist
     * gets the playlist named in EXTRA_PLAYLIST_ID.
     */
    private void broadcastPlaylist(String filename, Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_LOADED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_FILENAME, filename);
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    private void broadcastPlaylist(Playlist playlist) {
        if (playlist != null) {
            Intent intent = new Intent();
            intent.setAction(ACTION_EXPANDED_BROADCAST);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            currentPlaylist = playlist;
            intent.putExtra(EXTRA_PLAYLIST_ID, playlist.id);
            this.broadcastManager.sendBroadcast(intent);
        }
    }

    /**
     * Receivers tell the failure kind apart by EXTRA_STATUS. Filename and id are added only when
     * known: load failures pass a filename, expand failures an id.
     */
    private void broadcastError(String filename, String playlistId) {
        Intent intent = new Intent();
        intent.setAction(ACTION_ERROR_BROADCAST);
        intent.addCategory(Intent.CATEGORY_DEFAULT);
        intent.putExtra(EXTRA_STATUS, this.status.name());
        if (filename != null) {
            intent.putExtra(EXTRA_FILENAME, filename);
        }
        if (playlistId != null) {
            intent.putExtra(EXTRA_PLAYLIST_ID, playlistId);
        }
        this.broadcastManager.sendBroadcast(intent);
    }

    /**
     * Returns null on any failure or stale result and records why in status; only a fresh load
     * builds a Playlist and notifies AudioService.
     */
    private Playlist loadPlaylist(String filename, long maxAgeMillisecs) {
        Playlist playlist = null;
        this.loader = new Playlist.Loader();
        if (this.loader != null) {
            try {
                // The time is taken before loading, so the age excludes the time the load itself
                // takes.
                long loadStartMillisecs = System.currentTimeMillis();
                this.loader.load(this, filename);
                if (!this.loader.isCancelled() && this.loader.loadState != Playlist.Loader.LoadState.FAILED) {
                    // Example: start 10,000,000 and loadTimeMillis 9,000,000 give an age of
                    // 1,000,000 ms, which is within a one-day limit of 86,400,000 and counts as
                    // FRESH. With a loadTimeMillis of 11,000,000 the age is -1,000,000, which is
                    // STALE.
                    long ageMillisecs = loadStartMillisecs - this.loader.loadTimeMillis;
                    // A positive max age rejects playlists that are too old or dated in the future.
                    if (maxAgeMillisecs > 0 && (ageMillisecs < 0 || ageMillisecs > maxAgeMillisecs)) {
                        setStatus(PlaylistStatus.STALE);
                    } else {
                        playlist = new Playlist(this.loader);
                        setStatus(PlaylistStatus.FRESH);
                        AudioService.onPlaylistLoaded(playlist);
                    }
                }
            } catch (FileNotFoundException e) {
                // This catch must precede the IOException catch because FileNotFoundException is a
                // subclass of it.
                setStatus(PlaylistStatus.NOT_FOUND);
            } catch (IOException e) {
                e.printStackTrace();
                setStatus(PlaylistStatus.ERROR_LOADING);
            }
        }
        return playlist;
    }

    /**
     * Reports ERROR_SAVING with a broadcast instead of throwing, so the worker thread goes on to
     * the next intent.
     */
    private void savePlaylist(Playlist playlist, String filename) {
        if (playlist == null || filename == null || "".equals(filename)) {
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
            return;
        }
        setStatus(PlaylistStatus.SAVING);
        // Wraps the playlist in a Loader so it is written by the same class that reads it. Storing
        // the loader in the field also lets onDestroy see its SAVING state.
        this.loader = new Playlist.Loader(playlist);
        if (this.loader != null) {
            try {
                this.loader.loadState = Playlist.Loader.LoadState.SAVING;
                DataOutputStream out = null;
                try {
                    // openFileOutput writes to app-private internal storage, the same place
                    // Loader.load is given the filename to read from.
                    out = new DataOutputStream(new BufferedOutputStream(openFileOutput(filename, MODE_PRIVATE)));
                    this.loader.save(out);
                    this.loader.loadState = Playlist.Loader.LoadState.SAVED;
                } catch (IOException e) {
                    // The error is rethrown so the outer catch reports it after the finally has
                    // closed the stream.
                    this.loader.loadState = Playlist.Loader.LoadState.FAILED;
                    throw e;
                } finally {
                    // The nested finally closes the stream even if flush throws. An exception from
                    // flush or close reaches the outer catch, so the result is ERROR_SAVING even
                    // after save returned.
                    if (out != null) {
                        try {
                            out.flush();
                        } finally {
                            out.close();
                        }
                    }
                }
                // Only reached when writing, flushing and closing all succeeded.
                setStatus(PlaylistStatus.SAVED);
                Intent intent = new Intent();
                intent.setAction(ACTION_SAVED_BROADCAST);
                intent.addCategory(Intent.CATEGORY_DEFAULT);
                intent.putExtra(EXTRA_FILENAME, filename);
                this.broadcastManager.sendBroadcast(intent);
                return;
            } catch (IOException e) {
                e.printStackTrace();
            }
            setStatus(PlaylistStatus.ERROR_SAVING);
            broadcastError(filename, null);
        }
    }

    /**
     * Updates both the field used in broadcasts and the stored copy read by getStatus. commit
     * writes synchronously, so the new value is stored before the next step.
     */
    private void setStatus(PlaylistStatus status) {
        this.status = status;
        SharedPreferences prefs = getSharedPreferences(PREF_PACKAGE, MODE_PRIVATE);
        if (prefs != null) {
            SharedPreferences.Editor prefsEditor = prefs.edit();
            if (prefsEditor != null) {
                prefsEditor.putString(PREF_STATUS, status.name());
                prefsEditor.commit();
            }
        }
    }

    /**
     * The loader is cancelled only when status is not SAVING and the loader is still LOADING or
     * SAVING. The expander is cancelled only while STARTED or EXPANDING, so finished jobs are left
     * alone.
     */
    public void onDestroy() {
        if (!(this.status == PlaylistStatus.SAVING || this.loader == null || (this.loader.loadState != Playlist.Loader.LoadState.LOADING && this.loader.loadState != Playlist.Loader.LoadState.SAVING))) {
            this.loader.loadState = Playlist.Loader.LoadState.CANCELLED;
        }
        if (!(this.expander == null || (this.expander.expandState != Playlist.Expander.ExpandState.EXPANDING && this.expander.expandState != Playlist.Expander.ExpandState.STARTED))) {
            this.expander.cancel();
        }
        super.onDestroy();
    }

    /**
     * Reads the shared static playlist that load and expand set, with no lock.
     */
    static Playlist getCurrentPlaylist() {
        return currentPlaylist;
    }

    /**
     * Lets other code replace the playlist that later expand and save intents will use.
     */
    static void setCurrentPlaylist(Playlist pl) {
        currentPlaylist = pl;
    }
}
