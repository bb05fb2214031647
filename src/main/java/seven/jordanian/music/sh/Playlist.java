/*
 * Holds an immutable playlist and two ways to make one. Loader reads a playlist from a private
 * file whose layout is the save time, six header strings, an item count and four strings per item,
 * and its save writes that same layout. Expander builds items from four parallel arrays, and build
 * returns a Playlist only once the expansion has finished. Both keep a volatile state that is
 * checked between items, so setting it to CANCELLED from another thread stops the work.
 */
package seven.jordanian.music.sh;

import android.content.Context;

import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * A named list of tracks. Loader reads and writes it in a private file; Expander builds its
 * items from parallel string arrays.
 */
class Playlist {
    final String id;
    final String folder;
    final String root;
    final String title;
    final String artist;
    final String description;
    final List<AudioItem> items;

    Playlist(String id, String folder, String root, String title, String artist, String description, List<AudioItem> items) {
        this.id = id;
        this.folder = folder;
        this.root = root;
        this.title = title;
        this.artist = artist;
        // Only description is defaulted; other null strings pass through unchanged.
        this.description = description == null ? "" : description;
        // Copied, so later changes to the given list do not reach the playlist, and made
        // unmodifiable, so users of the playlist cannot change it.
        this.items = Collections.unmodifiableList(new ArrayList<>(items));
    }

    /**
     * The playlist that the loader has read.
     */
    Playlist(Loader loader) {
        // The loader's items are copied again here, so the loader can be reused without changing
        // this playlist.
        this(loader.id, loader.folder, loader.root, loader.title, loader.artist, loader.description, loader.items);
    }

    static class Loader {
        enum LoadState { LOADING, LOADED, SAVING, SAVED, FAILED, CANCELLED }

        /**
         * Null until load starts; the Loader(Playlist) constructor leaves it null.
         */
        volatile LoadState loadState;
        /** When the loaded playlist was saved. */
        long loadTimeMillis;
        private String id = "";
        private String folder = "";
        private String root = "";
        private String title = "";
        private String artist = "";
        private String description = "";
        private final List<AudioItem> items = new ArrayList<>();

        Loader() {
        }

        /**
         * A loader that saves the given playlist.
         */
        Loader(Playlist playlist) {
            this.id = playlist.id;
            this.folder = playlist.folder;
            this.root = playlist.root;
            this.title = playlist.title;
            this.artist = playlist.artist;
            this.description = playlist.description;
            // Copied into the loader's own list.
            this.items.addAll(playlist.items);
        }

        boolean isCancelled() {
            return this.loadState == LoadState.CANCELLED;
        }

        /**
         * Reads the playlist from the private file. A missing file throws FileNotFoundException;
         * a cancel stops the load between items.
         */
        void load(Context context, String filename) throws IOException {
            this.loadState = LoadState.LOADING;
            // A missing file throws FileNotFoundException from openFileInput, which the catch
            // below marks FAILED and rethrows.
            try (DataInputStream in = new DataInputStream(new BufferedInputStream(context.openFileInput(filename)))) {
                // Read in the order that save writes.
                this.loadTimeMillis = in.readLong();
                this.id = in.readUTF();
                this.folder = in.readUTF();
                this.root = in.readUTF();
                this.title = in.readUTF();
                this.artist = in.readUTF();
                this.description = in.readUTF();
                // Cleared so that a second load replaces the items instead of adding to them.
                this.items.clear();
                for (int count = in.readInt(); count > 0; count--) {
                    if (isCancelled()) {
                        // A cancel keeps the header fields and the items read so far, and
                        // loadState stays CANCELLED; try-with-resources still closes the stream.
                        return;
                    }
                    // Java evaluates arguments left to right, so file, title, description and type
                    // are read in the order save writes them.
                    this.items.add(new AudioItem(in.readUTF(), in.readUTF(), in.readUTF(), in.readUTF()));
                }
            } catch (IOException e) {
                // Marked FAILED and then rethrown, so callers see both the state and the
                // exception.
                this.loadState = LoadState.FAILED;
                throw e;
            }
            if (!isCancelled()) {
                // A cancel that came in after the last item keeps CANCELLED instead of LOADED.
                this.loadState = LoadState.LOADED;
            }
        }

        /**
         * Writes the time of saving, the playlist's fields and its items.
         */
        void save(DataOutputStream out) throws IOException {
            // Saving leaves loadTimeMillis as it is; the new time is seen only on the next load.
            out.writeLong(System.currentTimeMillis());
            out.writeUTF(this.id);
            out.writeUTF(this.folder);
            out.writeUTF(this.root);
            out.writeUTF(this.title);
            out.writeUTF(this.artist);
            out.writeUTF(this.description);
            // The count goes before the items because load reads it first; writeUTF throws
            // UTFDataFormatException for a string over 65535 encoded bytes.
            out.writeInt(this.items.size());
            for (AudioItem item : this.items) {
                out.writeUTF(item.file);
                out.writeUTF(item.title);
                out.writeUTF(item.description);
                out.writeUTF(item.type);
            }
        }
    }

    static class Expander {
        enum ExpandState { STARTED, EXPANDING, EXPANDED, CANCELLED }

        /**
         * A cancel before expand makes expand do nothing.
         */
        volatile ExpandState expandState = ExpandState.STARTED;
        /**
         * Not set by the constructor, so these stay null until the caller assigns them; a null
         * description becomes "" in the built Playlist.
         */
        String root;
        String title;
        String artist;
        String description;
        private final String id;
        private final String folder;
        private final List<AudioItem> items = new ArrayList<>();

        Expander(String id, String folder) {
            this.id = id;
            this.folder = folder;
        }

        void cancel() {
            this.expandState = ExpandState.CANCELLED;
        }

        boolean isCancelled() {
            return this.expandState == ExpandState.CANCELLED;
        }

        /**
         * Makes one item for each index of the four arrays; arrays that don't line up make none.
         */
        Expander expand(String[] files, String[] titles, String[] descriptions, String[] trackTypes) {
            if (isCancelled()) {
                // A cancelled expander stays cancelled; expand returns itself so that build can
                // follow directly.
                return this;
            }
            this.expandState = ExpandState.EXPANDING;
            this.items.clear();
            // For example, 3 files, 3 titles, 2 descriptions and 3 types make no items and leave
            // the state at EXPANDING, so build returns null.
            if (files.length == titles.length && files.length == descriptions.length && files.length == trackTypes.length) {
                // A cancel mid-loop keeps the items added so far and leaves the state CANCELLED.
                for (int i = 0; i < files.length && !isCancelled(); i++) {
                    this.items.add(new AudioItem(files[i], titles[i], descriptions[i], trackTypes[i]));
                }
                if (!isCancelled()) {
                    this.expandState = ExpandState.EXPANDED;
                }
            }
            return this;
        }

        /**
         * The expanded playlist, or null when the expansion did not finish.
         */
        Playlist build() {
            if (this.expandState != ExpandState.EXPANDED) {
                // STARTED, EXPANDING and CANCELLED all give null.
                return null;
            }
            return new Playlist(this.id, this.folder, this.root, this.title, this.artist, this.description, this.items);
        }
    }
}
