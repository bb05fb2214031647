/*
 * Holds one playlist track; isStream decides whether Audio45381 fetches the track's details from
 * the network.
 */
package seven.jordanian.music.sh;

/**
 * One track of a playlist: the uri of its file or stream, its title, description and track type.
 */
class AudioItem {
    static final String TYPE_STREAM = "stream";

    final String file;
    final String title;
    final String description;
    final String type;

    AudioItem(String file, String title, String description, String type) {
        this.file = file;
        this.title = title;
        this.description = description;
        this.type = type;
    }

    boolean isStream() {
        // Compared case-sensitively; a null type is not a stream.
        return TYPE_STREAM.equals(this.type);
    }

    /**
     * The title, so that a plain ArrayAdapter lists the item by it.
     */
    @Override
    public String toString() {
        return this.title;
    }
}
