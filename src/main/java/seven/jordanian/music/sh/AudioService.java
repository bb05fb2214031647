/*
 * Keeps the last playlist passed to either hook in one static field; volatile makes a write from a
 * worker thread visible to other threads.
 */
package seven.jordanian.music.sh;

/**
 * The hooks through which the playlist service hands on each playlist that it loads or expands.
 * They keep the playlist; this program plays nothing.
 */
final class AudioService {
    private static volatile Playlist playlist;

    private AudioService() {
    }

    static void onPlaylistLoaded(Playlist loaded) {
        playlist = loaded;
    }

    static void onPlaylistExpanded(Playlist expanded) {
        playlist = expanded;
    }
}
