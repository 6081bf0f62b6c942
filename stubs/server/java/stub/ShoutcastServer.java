/*
 * Stand-in for a SHOUTcast (v1) server and for the remote host of the app's remote tracks, run on
 * this machine (loopback address only) by the tests and the app's start. It serves what its content
 * folder holds: GET /<path> sends that file's bytes, and counts the request as a listener of the
 * stream <path>. GET <stream>/7.html sends the folder's own <stream>/7.html when it holds one, else
 * the stream's statistics in SHOUTcast v1 form, "current,status,peak,max,unique,bitrate,song",
 * from the server's own counts (status 1 when the folder holds the stream's file; the song is that
 * file's name; the bitrate is the nominal one of that file's Ogg Vorbis header).
 * Settings (system properties): stub.port (default 8765), stub.content (default stubs/content),
 * stub.maxListeners (default 32).
 */
package stub;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URLConnection;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

public final class ShoutcastServer {
    public static final int DEFAULT_PORT = 8765;

    /** One stream's listener counts. */
    private static final class Listeners {
        int current;
        int peak;
        final Set<String> unique = new HashSet<>();
    }

    private final File content;
    private final HttpServer server;
    private final ExecutorService executor = Executors.newCachedThreadPool();
    private final Map<String, Listeners> streams = new HashMap<>();

    /** A server for the files under content, on the loopback address; port 0 picks a free port. */
    public ShoutcastServer(File content, int port) throws IOException {
        this.content = content;
        server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), port), 0);
        server.createContext("/", this::handle);
        server.setExecutor(executor);
    }

    /** A server on the port and content folder that the settings name. */
    public static ShoutcastServer fromSettings() throws IOException {
        return new ShoutcastServer(new File(System.getProperty("stub.content", "stubs/content")),
                Integer.getInteger("stub.port", DEFAULT_PORT));
    }

    public ShoutcastServer start() {
        server.start();
        return this;
    }

    public void stop() {
        server.stop(0);
        executor.shutdownNow();
    }

    /** The address it answers at, such as http://127.0.0.1:8765 */
    public String address() {
        InetSocketAddress bound = server.getAddress();
        return "http://" + bound.getAddress().getHostAddress() + ":" + bound.getPort();
    }

    private void handle(HttpExchange exchange) throws IOException {
        try {
            String path = exchange.getRequestURI().getPath();
            File file = new File(content, path);
            if (path.endsWith("/7.html")) {
                if (file.isFile()) {
                    send(exchange, 200, "text/html", Files.readAllBytes(file.toPath()));
                } else {
                    send(exchange, 200, "text/html", stats(path.substring(0, path.length() - "/7.html".length())));
                }
            } else if (file.isFile()) {
                stream(exchange, path, file);
            } else {
                send(exchange, 404, "text/plain", "Not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            exchange.close();
        }
    }

    private void stream(HttpExchange exchange, String path, File file) throws IOException {
        Listeners listeners;
        synchronized (streams) {
            listeners = streams.get(path);
            if (listeners == null) {
                listeners = new Listeners();
                streams.put(path, listeners);
            }
            listeners.current++;
            listeners.peak = Math.max(listeners.peak, listeners.current);
            listeners.unique.add(exchange.getRemoteAddress().getAddress().getHostAddress());
        }
        try {
            String type = URLConnection.guessContentTypeFromName(file.getName());
            exchange.getResponseHeaders().set("Content-Type", type != null ? type : "application/octet-stream");
            exchange.sendResponseHeaders(200, file.length());
            try (OutputStream out = exchange.getResponseBody()) {
                Files.copy(file.toPath(), out);
            }
        } finally {
            synchronized (streams) {
                listeners.current--;
            }
        }
    }

    private byte[] stats(String stream) {
        File file = new File(content, stream);
        boolean online = file.isFile();
        String song = online ? file.getName().replaceFirst("\\.[^.]*$", "") : "";
        String line;
        synchronized (streams) {
            Listeners listeners = streams.containsKey(stream) ? streams.get(stream) : new Listeners();
            line = listeners.current + "," + (online ? 1 : 0) + "," + listeners.peak + ","
                    + Integer.getInteger("stub.maxListeners", 32) + "," + listeners.unique.size() + ","
                    + bitrate(file) + "," + song;
        }
        return ("<html><body>" + line + "</body></html>").getBytes(StandardCharsets.UTF_8);
    }

    /**
     * The nominal bitrate, in kbps rounded down, of the file's Ogg Vorbis identification header
     * (packet type 1, "vorbis", then version, channels, sample rate, maximum and nominal bitrate as
     * little-endian integers), which lies in the first page; 0 when the file has no such header.
     */
    private static int bitrate(File file) {
        byte[] head = new byte[512];
        int length = 0;
        try (InputStream in = new FileInputStream(file)) {
            for (int n; length < head.length && (n = in.read(head, length, head.length - length)) > 0; ) {
                length += n;
            }
        } catch (IOException e) {
            return 0;
        }
        int at = new String(head, 0, length, StandardCharsets.ISO_8859_1).indexOf("\1vorbis");
        return at >= 0 && at + 24 <= length
                ? ByteBuffer.wrap(head, at + 20, 4).order(ByteOrder.LITTLE_ENDIAN).getInt() / 1000 : 0;
    }

    private static void send(HttpExchange exchange, int status, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(status, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    public static void main(String[] args) throws IOException {
        ShoutcastServer server = fromSettings().start();
        System.out.println("Stand-in SHOUTcast server at " + server.address() + ", serving " + server.content);
    }
}
