/*
 * Stand-in for the remote audio host and radio station that the playlist's URLs name, which
 * can't be reached from here: an HTTP server on a free loopback port (the JDK's
 * com.sun.net.httpserver). It serves the files of a folder with their content types (404 with an
 * HTML page for a missing one), and at /stream it answers as a radio station does: icy- headers
 * and, when asked with "Icy-MetaData: 1", icy-metaint and a StreamTitle block after that many
 * bytes of audio. Tests and the start class point their URLs at it.
 */
package audiohost;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Map;

public final class AudioHost implements AutoCloseable {
    public static final int METAINT = 1024;
    private static final Map<String, String> TYPES = Map.of("mp3", "audio/mpeg", "ogg", "audio/ogg", "html", "text/html");

    private final HttpServer server;
    private final Path folder;
    private final String[] station;

    /**
     * Serves folder; the station is its name, genre, bitrate and the title now playing.
     */
    public AudioHost(Path folder, String name, String genre, String bitrate, String nowPlaying) throws IOException {
        this.folder = folder;
        this.station = new String[] {name, genre, bitrate, nowPlaying};
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/stream", this::stream);
        server.createContext("/", this::file);
        server.start();
    }

    public String url(String path) {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + path;
    }

    private void file(HttpExchange exchange) throws IOException {
        Path file = folder.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
        if (!file.startsWith(folder) || !Files.isRegularFile(file)) {
            send(exchange, 404, "text/html", "<html><body>Not found</body></html>".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String name = file.getFileName().toString();
        String type = TYPES.getOrDefault(name.substring(name.lastIndexOf('.') + 1), "application/octet-stream");
        send(exchange, 200, type, Files.readAllBytes(file));
    }

    private void stream(HttpExchange exchange) throws IOException {
        exchange.getResponseHeaders().add("icy-name", station[0]);
        exchange.getResponseHeaders().add("icy-genre", station[1]);
        exchange.getResponseHeaders().add("icy-br", station[2]);
        ByteArrayOutputStream body = new ByteArrayOutputStream();
        // The audio here is METAINT zero bytes, not encoded frames as a real radio station sends.
        body.write(new byte[METAINT]);
        if ("1".equals(exchange.getRequestHeaders().getFirst("Icy-MetaData"))) {
            exchange.getResponseHeaders().add("icy-metaint", String.valueOf(METAINT));
            byte[] text = ("StreamTitle='" + station[3] + "';").getBytes(StandardCharsets.UTF_8);
            int blocks = (text.length + 15) / 16;
            body.write(blocks);
            body.write(text);
            body.write(new byte[blocks * 16 - text.length]);
            // The body ends after this one metadata block and a second run of audio, unlike a real
            // ICY station, which streams without end and repeats a metadata block after every
            // icy-metaint bytes.
            body.write(new byte[METAINT]);
        }
        send(exchange, 200, "audio/mpeg", body.toByteArray());
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
