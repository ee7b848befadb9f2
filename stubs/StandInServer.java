// Stands in for the podcast host and the SHOUTcast v1 stream server that the app reaches (http://127.0.0.1:18080).
package stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Executors;

/**
 * Serves, from stubs/www (relative to the working directory):
 * /feed.xml (RSS 2.0 of the files in www/audio), /audio/NAME (those files), /stream (www/stream.ogg,
 * the live stream), /7.html (SHOUTcast v1 status line) and /page.html.
 */
public final class StandInServer {

    public static final int PORT = 18080;
    public static final String BASE_URL = "http://127.0.0.1:" + PORT;
    static final int MAX_LISTENERS = 32;

    private static StandInServer instance;

    private final Path www = Paths.get("stubs", "www");
    /** Open /stream connections per client address. */
    private final Map<String, Integer> listeners = new HashMap<>();
    private int currentListeners;
    private int peakListeners;

    /** Binds and starts the server; with bind false the object only refers to the one another class loader started. */
    private StandInServer(boolean bind) throws IOException {
        if (!bind) {
            return;
        }
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", this::handle);
        server.setExecutor(Executors.newCachedThreadPool(r -> {
            Thread t = new Thread(r, "stand-in-server");
            t.setDaemon(true);
            return t;
        }));
        server.start();
    }

    /**
     * Starts the server once per JVM and returns it. Robolectric loads this class again in each sandbox, so the
     * running server is also noted in the system properties; a later loader's copy then only refers to it.
     */
    public static synchronized StandInServer start() {
        if (instance == null) {
            synchronized (System.getProperties()) {
                boolean running = System.getProperties().containsKey(StandInServer.class.getName());
                try {
                    instance = new StandInServer(!running);
                } catch (IOException e) {
                    throw new IllegalStateException("cannot bind 127.0.0.1:" + PORT, e);
                }
                System.getProperties().put(StandInServer.class.getName(), BASE_URL);
            }
        }
        return instance;
    }

    public static void main(String[] args) throws InterruptedException {
        start();
        System.out.println("Stand-in server on " + BASE_URL + " (serving " + Paths.get("stubs", "www").toAbsolutePath() + ")");
        Thread.currentThread().join();
    }

    private void handle(HttpExchange ex) throws IOException {
        try {
            String path = ex.getRequestURI().getPath();
            if (path.equals("/feed.xml")) {
                send(ex, 200, "application/rss+xml; charset=utf-8", feed().getBytes(StandardCharsets.UTF_8));
            } else if (path.startsWith("/audio/")) {
                Path file = www.resolve("audio").resolve(path.substring("/audio/".length())).normalize();
                if (file.getParent() != null && file.getParent().equals(www.resolve("audio").normalize())
                        && Files.isRegularFile(file)) {
                    send(ex, 200, "audio/ogg", Files.readAllBytes(file));
                } else {
                    send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
                }
            } else if (path.equals("/stream")) {
                stream(ex);
            } else if (path.equals("/7.html")) {
                send(ex, 200, "text/html", status().getBytes(StandardCharsets.UTF_8));
            } else if (path.equals("/page.html")) {
                String page = "<html><head><title>Tone Radio</title></head><body><h1>Tone Radio</h1>"
                        + "<p><a href=\"/feed.xml\">Podcast feed</a> | <a href=\"/stream\">Live stream</a></p></body></html>";
                send(ex, 200, "text/html; charset=utf-8", page.getBytes(StandardCharsets.UTF_8));
            } else {
                send(ex, 404, "text/plain", "not found".getBytes(StandardCharsets.UTF_8));
            }
        } finally {
            ex.close();
        }
    }

    private static void send(HttpExchange ex, int code, String type, byte[] body) throws IOException {
        ex.getResponseHeaders().set("Content-Type", type);
        boolean head = "HEAD".equals(ex.getRequestMethod());
        ex.sendResponseHeaders(code, head ? -1 : body.length);
        if (!head) {
            try (OutputStream out = ex.getResponseBody()) {
                out.write(body);
            }
        }
    }

    /** Sends the stream's bytes; the client counts as a listener while it is connected. */
    private void stream(HttpExchange ex) throws IOException {
        Path file = www.resolve("stream.ogg");
        if (!Files.isRegularFile(file)) {
            send(ex, 404, "text/plain", "stream offline".getBytes(StandardCharsets.UTF_8));
            return;
        }
        String address = ex.getRemoteAddress().getAddress().getHostAddress();
        synchronized (this) {
            listeners.merge(address, 1, Integer::sum);
            currentListeners++;
            peakListeners = Math.max(peakListeners, currentListeners);
        }
        try {
            byte[] data = Files.readAllBytes(file);
            ex.getResponseHeaders().set("Content-Type", "audio/ogg");
            ex.getResponseHeaders().set("icy-name", "Tone Radio");
            ex.sendResponseHeaders(200, data.length);
            // Paced at the stream's bitrate, a quarter second at a time, as a live stream arrives.
            int chunk = Math.max(256, (nominalBitrate(data) > 0 ? nominalBitrate(data) : 16000) / 8 / 4);
            try (OutputStream out = ex.getResponseBody()) {
                for (int off = 0; off < data.length; off += chunk) {
                    out.write(data, off, Math.min(chunk, data.length - off));
                    out.flush();
                    Thread.sleep(250);
                }
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
        } finally {
            synchronized (this) {
                currentListeners--;
                if (listeners.merge(address, -1, Integer::sum) <= 0) {
                    listeners.remove(address);
                }
            }
        }
    }

    /** CURRENTLISTENERS,STREAMSTATUS,PEAKLISTENERS,MAXLISTENERS,UNIQUELISTENERS,BITRATE,SONGTITLE */
    private String status() throws IOException {
        Path file = www.resolve("stream.ogg");
        boolean online = Files.isRegularFile(file);
        int bitrate = 0;
        String song = "";
        if (online) {
            byte[] data = Files.readAllBytes(file);
            bitrate = nominalBitrate(data) / 1000;
            Map<String, String> tags = comments(data);
            song = tags.containsKey("ARTIST") ? tags.get("ARTIST") + " - " + tags.getOrDefault("TITLE", "")
                    : tags.getOrDefault("TITLE", "");
        }
        int current;
        int peak;
        int unique;
        synchronized (this) {
            current = currentListeners;
            peak = peakListeners;
            unique = listeners.size();
        }
        return "<html><body>" + current + "," + (online ? 1 : 0) + "," + peak + "," + MAX_LISTENERS + ","
                + unique + "," + bitrate + "," + song + "</body></html>";
    }

    private String feed() throws IOException {
        List<Path> files = new ArrayList<>();
        Path dir = www.resolve("audio");
        if (Files.isDirectory(dir)) {
            try (java.util.stream.Stream<Path> list = Files.list(dir)) {
                list.filter(Files::isRegularFile).forEach(files::add);
            }
        }
        Collections.sort(files);
        StringBuilder sb = new StringBuilder();
        sb.append("<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n<rss version=\"2.0\">\n<channel>\n")
                .append("<title>Tone Podcast</title>\n<link>").append(BASE_URL).append("/page.html</link>\n")
                .append("<description>Short tones, one per episode.</description>\n");
        for (Path file : files) {
            byte[] data = Files.readAllBytes(file);
            Map<String, String> tags = comments(data);
            String name = file.getFileName().toString();
            String url = BASE_URL + "/audio/" + name;
            sb.append("<item>\n<title>").append(xml(tags.getOrDefault("TITLE", name))).append("</title>\n")
                    .append("<description>").append(xml(tags.getOrDefault("DESCRIPTION", ""))).append("</description>\n")
                    .append("<enclosure url=\"").append(xml(url)).append("\" length=\"").append(data.length)
                    .append("\" type=\"audio/ogg\"/>\n")
                    .append("<guid>").append(xml(url)).append("</guid>\n</item>\n");
        }
        return sb.append("</channel>\n</rss>\n").toString();
    }

    private static String xml(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\"", "&quot;");
    }

    /** The Vorbis comments (KEY=value, keys upper-cased) of an Ogg Vorbis file whose comment header fits one page. */
    static Map<String, String> comments(byte[] data) {
        Map<String, String> tags = new HashMap<>();
        int p = indexOf(data, "\u0003vorbis");
        if (p < 0) {
            return tags;
        }
        p += 7;
        p += 4 + le32(data, p); // vendor string
        int count = le32(data, p);
        p += 4;
        for (int i = 0; i < count && p + 4 <= data.length; i++) {
            int len = le32(data, p);
            p += 4;
            if (len < 0 || p + len > data.length) {
                break;
            }
            String entry = new String(data, p, len, StandardCharsets.UTF_8);
            p += len;
            int eq = entry.indexOf('=');
            if (eq > 0) {
                tags.put(entry.substring(0, eq).toUpperCase(java.util.Locale.ROOT), entry.substring(eq + 1));
            }
        }
        return tags;
    }

    /** The nominal bitrate (bits/s) from the Vorbis identification header, 0 if unknown. */
    static int nominalBitrate(byte[] data) {
        int p = indexOf(data, "\u0001vorbis");
        if (p < 0 || p + 24 > data.length) {
            return 0;
        }
        return Math.max(0, le32(data, p + 20)); // after version(4), channels(1), rate(4), maximum(4)
    }

    private static int indexOf(byte[] data, String marker) {
        byte[] m = marker.getBytes(StandardCharsets.ISO_8859_1);
        int limit = Math.min(data.length, 8192) - m.length;
        for (int i = 0; i <= limit; i++) {
            int j = 0;
            while (j < m.length && data[i + j] == m[j]) {
                j++;
            }
            if (j == m.length) {
                return i;
            }
        }
        return -1;
    }

    private static int le32(byte[] d, int p) {
        if (p < 0 || p + 4 > d.length) {
            return -1;
        }
        return (d[p] & 0xff) | (d[p + 1] & 0xff) << 8 | (d[p + 2] & 0xff) << 16 | (d[p + 3] & 0xff) << 24;
    }
}
