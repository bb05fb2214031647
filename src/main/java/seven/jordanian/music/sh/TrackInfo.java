/*
 * Immutable holder of file tags; the constructor turns nulls into empty strings so no field is
 * null.
 */
package seven.jordanian.music.sh;

/**
 * The tags of an audio file; "" where a tag is absent.
 */
class TrackInfo {
    final String artist;
    final String album;
    final String year;

    TrackInfo(String artist, String album, String year) {
        this.artist = artist == null ? "" : artist;
        this.album = album == null ? "" : album;
        this.year = year == null ? "" : year;
    }
}
