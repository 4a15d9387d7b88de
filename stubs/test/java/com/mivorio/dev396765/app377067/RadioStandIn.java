// Stand-in for the radio server the stations stream from: a small HTTP server on localhost:8000
// with a live stream, a .pls playlist, a Shoutcast-style 7.html status line and an on-demand file.
package com.mivorio.dev396765.app377067;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.Charset;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executors;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * The radio stand-in. Test sandboxes load this class each with their own class loader, so its
 * server and state live in one map of JDK types kept in the system properties: one server per JVM.
 */
public class RadioStandIn {

    private static final int PORT = 8000;
    private static final long LIVE_MILLIS = 5000;
    /** One silent MPEG-1 Layer III frame, 128 kbit/s at 44.1 kHz: a 4-byte header and padding. */
    private static final byte[] FRAME = new byte[417];

    static {
        FRAME[0] = (byte) 0xFF;
        FRAME[1] = (byte) 0xFB;
        FRAME[2] = (byte) 0x90;
        FRAME[3] = (byte) 0x64;
    }

    private final Map<String, Object> state;

    private RadioStandIn(Map<String, Object> state) {
        this.state = state;
    }

    /** Starts the server once per JVM and returns the running one. */
    @SuppressWarnings("unchecked")
    public static synchronized RadioStandIn start() {
        Map<String, Object> state = (Map<String, Object>) System.getProperties().computeIfAbsent(
                RadioStandIn.class.getName(), k -> new ConcurrentHashMap<String, Object>());
        synchronized (state) {
            if (!state.containsKey("server")) {
                try {
                    HttpServer server = HttpServer.create(new InetSocketAddress("localhost", PORT), 0);
                    state.put("title", "RadioStandIn");
                    state.put("current", new AtomicInteger());
                    state.put("peak", new AtomicInteger());
                    state.put("unique", Collections.newSetFromMap(new ConcurrentHashMap<String, Boolean>()));
                    RadioStandIn handler = new RadioStandIn(state);
                    server.createContext("/", handler::handle);
                    server.setExecutor(Executors.newCachedThreadPool(r -> {
                        Thread t = new Thread(r, "RadioStandIn");
                        t.setDaemon(true);
                        return t;
                    }));
                    server.start();
                    state.put("server", server);
                } catch (IOException e) {
                    throw new IllegalStateException("Radio stand-in cannot listen on port " + PORT, e);
                }
            }
        }
        return new RadioStandIn(state);
    }

    public void stop() {
        synchronized (state) {
            HttpServer server = (HttpServer) state.remove("server");
            if (server != null) {
                server.stop(0);
            }
        }
    }

    public void setSongTitle(String title) {
        state.put("title", title);
    }

    public int port() {
        return PORT;
    }

    private AtomicInteger counter(String name) {
        return (AtomicInteger) state.get(name);
    }

    private void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        String base = "http://localhost:" + PORT;
        try {
            if (path.equals("/live")) {
                live(exchange);
            } else if (path.equals("/playlist.pls")) {
                send(exchange, "audio/x-scpls", ("[playlist]\nNumberOfEntries=2\n"
                        + "File1=" + base + "/live\nTitle1=Live\nLength1=-1\n"
                        + "File2=" + base + "/ondemand.mp3\nTitle2=On demand\nLength2=-1\n"
                        + "Version=2\n").getBytes(Charset.forName("UTF-8")));
            } else if (path.equals("/7.html")) {
                String line = counter("current").get() + ",1," + counter("peak").get() + ",100,"
                        + ((Set<?>) state.get("unique")).size() + ",128," + state.get("title");
                send(exchange, "text/html", ("<html><body>" + line + "</body></html>")
                        .getBytes(Charset.forName("UTF-8")));
            } else if (path.equals("/ondemand.mp3")) {
                byte[] body = new byte[FRAME.length * 8];
                for (int i = 0; i < 8; i++) {
                    System.arraycopy(FRAME, 0, body, i * FRAME.length, FRAME.length);
                }
                send(exchange, "audio/mpeg", body);
            } else if (path.equals("/page.html")) {
                send(exchange, "text/html", "<html><body>A page, not audio.</body></html>"
                        .getBytes(Charset.forName("UTF-8")));
            } else {
                exchange.sendResponseHeaders(404, -1);
            }
        } finally {
            exchange.close();
        }
    }

    private static void send(HttpExchange exchange, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        exchange.sendResponseHeaders(200, body.length);
        exchange.getResponseBody().write(body);
    }

    /**
     * Writes frames in 32 KB bursts every 10 ms until LIVE_MILLIS have passed or the listener
     * hangs up, counting it among the current, peak and unique listeners meanwhile.
     */
    @SuppressWarnings("unchecked")
    private void live(HttpExchange exchange) throws IOException {
        int now = counter("current").incrementAndGet();
        counter("peak").accumulateAndGet(now, Math::max);
        ((Set<String>) state.get("unique")).add(exchange.getRemoteAddress().getAddress().getHostAddress());
        try {
            exchange.getResponseHeaders().set("Content-Type", "audio/mpeg");
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            long end = System.currentTimeMillis() + LIVE_MILLIS;
            while (System.currentTimeMillis() < end) {
                for (int i = 0; i < 32 * 1024 / FRAME.length; i++) {
                    out.write(FRAME);
                }
                out.flush();
                Thread.sleep(10);
            }
        } catch (IOException | InterruptedException e) {
            // The listener hung up, or the server stopped.
        } finally {
            counter("current").decrementAndGet();
        }
    }
}
