package com.lannerel.myapp.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * STAND-IN for a SHOUTcast stream server, for tests and local runs only; not part of the app.
 * Listens on 127.0.0.1 and serves, from its own state:
 * <ul>
 * <li>/7.html: the status page, "&lt;html&gt;&lt;body&gt;currentListeners,online,peakListeners,
 * maxListeners,uniqueListeners,bitrate,song&lt;/body&gt;&lt;/html&gt;" (404 while statusPage is false);</li>
 * <li>/stream: a few bytes of audio/mpeg;</li>
 * <li>any path given to putFile (playlist files and the like; it may replace /7.html too);</li>
 * <li>404 for anything else.</li>
 * </ul>
 */
public final class StreamServerStub {
    public volatile int currentListeners = 3;
    public volatile boolean online = true;
    public volatile int peakListeners = 10;
    public volatile int maxListeners = 100;
    public volatile int uniqueListeners = 2;
    public volatile int bitrate = 128;
    public volatile String song = "Stub Artist - Stub Song";
    /** When false, /7.html answers 404. */
    public volatile boolean statusPage = true;
    /** How many times /7.html was asked for, whoever answered it. */
    public final AtomicInteger statusRequests = new AtomicInteger();
    /** How many times each path was asked for. */
    public final Map<String, Integer> requests = new ConcurrentHashMap<>();

    private final Map<String, String[]> files = new ConcurrentHashMap<>();
    private final HttpServer server;

    /**
     * Starts the stand-in on 127.0.0.1.
     *
     * @param port the port, or 0 for any free one
     */
    public StreamServerStub(int port) throws IOException {
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
        server.createContext("/", this::handle);
        server.start();
    }

    /** The base URL, "http://127.0.0.1:PORT". */
    public String baseUrl() {
        return "http://127.0.0.1:" + server.getAddress().getPort();
    }

    /** Serves body with the given content type at path (e.g. "/list.m3u"). */
    public void putFile(String path, String contentType, String body) {
        files.put(path, new String[] {contentType, body});
    }

    /** The status page as it is now. */
    public String statusPageBody() {
        return "<html><body>" + currentListeners + "," + (online ? 1 : 0) + "," + peakListeners
                + "," + maxListeners + "," + uniqueListeners + "," + bitrate + "," + song
                + "</body></html>";
    }

    public void stop() {
        server.stop(0);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        requests.merge(path, 1, Integer::sum);
        if (path.equals("/7.html"))
            statusRequests.incrementAndGet();
        String[] file = files.get(path);
        if (file != null) {
            send(exchange, 200, file[0], file[1].getBytes(StandardCharsets.UTF_8));
        } else if (path.equals("/7.html")) {
            if (statusPage)
                send(exchange, 200, "text/html", statusPageBody().getBytes(StandardCharsets.UTF_8));
            else
                send(exchange, 404, "text/plain", new byte[0]);
        } else if (path.equals("/stream")) {
            // An MPEG audio frame header followed by silence.
            byte[] bytes = new byte[4096];
            bytes[0] = (byte) 0xFF;
            bytes[1] = (byte) 0xFB;
            bytes[2] = (byte) 0x90;
            send(exchange, 200, "audio/mpeg", bytes);
        } else {
            send(exchange, 404, "text/plain", new byte[0]);
        }
    }

    private static void send(HttpExchange exchange, int code, String contentType, byte[] body)
            throws IOException {
        exchange.getResponseHeaders().set("Content-Type", contentType);
        exchange.sendResponseHeaders(code, body.length == 0 ? -1 : body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    /** Runs the stand-in on the port given as the first argument (default 8000) until killed. */
    public static void main(String[] args) throws IOException {
        StreamServerStub stub = new StreamServerStub(args.length > 0 ? Integer.parseInt(args[0]) : 8000);
        System.out.println("Stream server stand-in at " + stub.baseUrl());
    }
}
