/*
 * doInBackground reads the tags of the first given path, and onPostExecute hands the result, or
 * null, to the callback given at construction.
 */
package seven.jordanian.music.sh;

import android.media.MediaMetadataRetriever;
import android.os.AsyncTask;

import java.io.IOException;

/**
 * Reads the artist, album and year tags of a local audio file off the main thread.
 */
class TrackInfoTask extends AsyncTask<String, Void, TrackInfo> {
    private final TrackInfoCallback callback;

    TrackInfoTask(TrackInfoCallback callback) {
        this.callback = callback;
    }

    @Override
    protected TrackInfo doInBackground(String... paths) {
        MediaMetadataRetriever retriever = new MediaMetadataRetriever();
        try {
            // Only paths[0] is read; a path the retriever cannot open throws a RuntimeException,
            // which is turned into null below.
            retriever.setDataSource(paths[0]);
            String artist = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ARTIST);
            String album = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_ALBUM);
            String year = retriever.extractMetadata(MediaMetadataRetriever.METADATA_KEY_YEAR);
            // A file with none of the three tags counts as unreadable, so the callback gets null
            // rather than an all-empty TrackInfo.
            if (artist == null && album == null && year == null) {
                return null;
            }
            return new TrackInfo(artist, album, year);
        } catch (RuntimeException e) {
            return null;
        } finally {
            // Release runs on every path, the early returns included, so the retriever is freed
            // whatever happens.
            try {
                retriever.release();
            } catch (IOException ignored) {
            }
        }
    }

    @Override
    protected void onPostExecute(TrackInfo info) {
        this.callback.onTrackInfo(info);
    }
}
