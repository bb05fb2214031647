/*
 * Fetches a stream's details on a background thread and delivers them on the main thread.
 * doInBackground either builds a StreamInfo from the response, or stores the failure's html and
 * status through fail and returns null. onPostExecute then calls onFailure with those stored
 * values before onResult(null), or calls onResult alone on success. The failure fields are written
 * before doInBackground ends and read only afterwards.
 */
package seven.jordanian.music.sh;

import android.os.AsyncTask;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Asks a radio stream for its details: GET with "Icy-MetaData: 1", the station from the icy-
 * headers and, where icy-metaint is sent, the first StreamTitle of the stream's metadata.
 */
class MetadataTask extends AsyncTask<String, Void, StreamInfo> {
    /** The server answered with an HTTP error; the html is its page. */
    static final int HTTP_ERROR = -1;
    /** No answer could be had; there is no html. */
    static final int NO_CONNECTION = -2;
    /** The url gave an HTML page instead of a stream. */
    static final int NOT_A_STREAM = -3;

    interface Listener {
        void onFailure(String html, int status);

        /**
         * Called last, with null after a failure.
         */
        void onResult(StreamInfo info);
    }

    /**
     * Set by fail in doInBackground and read in onPostExecute; after a success they keep their
     * defaults.
     */
    private final Listener listener;
    private String failureHtml;
    private int failureStatus;

    MetadataTask(Listener listener) {
        this.listener = listener;
    }

    @Override
    protected StreamInfo doInBackground(String... urls) {
        HttpURLConnection connection = null;
        try {
            connection = (HttpURLConnection) new URL(urls[0]).openConnection();
            // Without this request header, servers send no icy-metaint and no title is read.
            connection.setRequestProperty("Icy-MetaData", "1");
            // For these codes getInputStream would throw, so the page is read from the error
            // stream.
            if (connection.getResponseCode() >= 400) {
                return fail(readText(connection.getErrorStream()), HTTP_ERROR);
            }
            String type = connection.getContentType();
            // startsWith also matches "text/html; charset=..." but is case-sensitive.
            if (type != null && type.startsWith("text/html")) {
                return fail(readText(connection.getInputStream()), NOT_A_STREAM);
            }
            // This is 0 when the header is missing or not a number, which skips the title.
            int metaint = connection.getHeaderFieldInt("icy-metaint", 0);
            String title = metaint > 0 ? readStreamTitle(connection.getInputStream(), metaint) : null;
            // Each header may be absent, which leaves null in that field.
            return new StreamInfo(connection.getHeaderField("icy-name"), connection.getHeaderField("icy-genre"), connection.getHeaderField("icy-br"), title);
        } catch (IOException e) {
            // Any IOException, including one while reading an error page or the title after a
            // response, is reported as NO_CONNECTION with no html.
            return fail(null, NO_CONNECTION);
        } finally {
            if (connection != null) {
                connection.disconnect();
            }
        }
    }

    @Override
    protected void onPostExecute(StreamInfo info) {
        if (info == null) {
            // On failure the listener hears onFailure and then onResult(null), in that order.
            this.listener.onFailure(this.failureHtml, this.failureStatus);
        }
        this.listener.onResult(info);
    }

    private StreamInfo fail(String html, int status) {
        this.failureHtml = html;
        this.failureStatus = status;
        return null;
    }

    private static String readText(InputStream in) throws IOException {
        if (in == null) {
            // getErrorStream can be null when the server sent no body, which gives "".
            return "";
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = in.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        // Decoded as UTF-8 whatever charset the server named.
        return new String(out.toByteArray(), StandardCharsets.UTF_8);
    }

    /**
     * Skips metaint bytes of audio; then one byte gives the metadata's length in 16-byte blocks,
     * and the metadata reads StreamTitle='...';
     */
    private static String readStreamTitle(InputStream stream, int metaint) throws IOException {
        DataInputStream in = new DataInputStream(stream);
        // For example, metaint 16000 skips 16000 audio bytes; a stream that ends first throws
        // EOFException.
        in.readFully(new byte[metaint]);
        // For example, a length byte of 3 means 48 bytes; 0 means no metadata in this block, so
        // the title is null.
        byte[] metadata = new byte[in.readUnsignedByte() * 16];
        in.readFully(metadata);
        String text = new String(metadata, StandardCharsets.UTF_8);
        int start = text.indexOf("StreamTitle='");
        if (start < 0) {
            return null;
        }
        start += "StreamTitle='".length();
        int end = text.indexOf("';", start);
        // For example, "StreamTitle='Artist - Song';StreamUrl='';" gives "Artist - Song"; without
        // a closing "';" the rest is taken, and trim also strips trailing NUL padding.
        return end < 0 ? text.substring(start).trim() : text.substring(start, end);
    }
}
