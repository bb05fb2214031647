/*
 * Receives the outcome of TrackInfoTask once tag reading ends.
 */
package seven.jordanian.music.sh;

interface TrackInfoCallback {
    /**
     * Called on the main thread, with null when the file's tags cannot be read.
     */
    void onTrackInfo(TrackInfo ti);
}
