package webdir;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

/**
 * Stand-in for the web directory the playlist's tracks live in: an HTTP server on a free loopback
 * port serving the files of stubs/webdir/tracks (.mp3 as audio/mpeg, .html as text/html, anything
 * else 404). It remembers the last Authorization header it was sent.
 */
public final class TrackServer implements AutoCloseable {

    private final HttpServer server;
    public volatile String lastAuthorization;

    public TrackServer() throws IOException {
        final Path dir = Paths.get("stubs/webdir/tracks").toAbsolutePath();
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.createContext("/", exchange -> {
            lastAuthorization = exchange.getRequestHeaders().getFirst("Authorization");
            final Path file = dir.resolve(exchange.getRequestURI().getPath().substring(1)).normalize();
            final boolean found = file.startsWith(dir) && Files.isRegularFile(file);
            final byte[] body = found ? Files.readAllBytes(file) : "Not found".getBytes(StandardCharsets.UTF_8);
            exchange.getResponseHeaders().set("Content-Type",
                    !found ? "text/plain" : file.toString().endsWith(".html") ? "text/html; charset=utf-8" : "audio/mpeg");
            exchange.sendResponseHeaders(found ? 200 : 404, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    /** The web directory's URL, ending in a slash. */
    public String url() {
        return "http://" + server.getAddress().getHostString() + ":" + server.getAddress().getPort() + "/";
    }

    @Override
    public void close() {
        server.stop(0);
    }
}
