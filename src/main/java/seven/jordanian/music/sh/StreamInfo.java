/*
 * Immutable holder of a stream's reported details whose fields are never null, so callers can show
 * or join them directly.
 */
package seven.jordanian.music.sh;

/**
 * What a radio stream tells of itself: the station's name, genre and bitrate from its icy-
 * headers, and the title now playing from its first metadata block ("" where not sent).
 */
class StreamInfo {
    final String name;
    final String genre;
    final String bitrate;
    final String title;

    /**
     * Each null argument becomes an empty string.
     */
    StreamInfo(String name, String genre, String bitrate, String title) {
        this.name = name == null ? "" : name;
        this.genre = genre == null ? "" : genre;
        this.bitrate = bitrate == null ? "" : bitrate;
        this.title = title == null ? "" : title;
    }
}
