/*
 * A local HTTP server for promotion tests, plus static helpers for building zips, finding DeltaDNA
 * events in Unity messages and waiting on the main looper. Tests fill bodies by path and may set
 * an ETag, then point the SDK at address(). Every request is logged with its URI and any
 * If-None-Match value, so tests can count requests by prefix.
 */
package com.caltavia.ttplugins.promotion;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.caltavia.ttplugins.TestGame;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BooleanSupplier;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

/**
 * The promotion / native campaign server of a test: serves the bodies the test put under a path,
 * answers 304 when If-None-Match carries the current ETag, and records each request.
 */
public final class PromoServer implements AutoCloseable {
    /**
     * Looked up by path alone, so a query such as ?v=3 still reaches the body stored under the
     * bare path.
     */
    public final Map<String, byte[]> bodies = new ConcurrentHashMap<>();
    /**
     * Each entry is the request URI with the query, followed by " If-None-Match:" and its value
     * when that header was sent.
     */
    public final List<String> requests = Collections.synchronizedList(new ArrayList<>());
    /**
     * Volatile because the server's handler thread reads it while the test thread sets it.
     */
    public volatile String etag;
    private final HttpServer server;

    public PromoServer() throws IOException {
        // Port 0 lets the system pick a free port; address() reads it back.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            String ifNoneMatch = exchange.getRequestHeaders().getFirst("If-None-Match");
            requests.add(exchange.getRequestURI() + (ifNoneMatch != null ? " If-None-Match:" + ifNoneMatch : ""));
            byte[] body = bodies.get(exchange.getRequestURI().getPath());
            // The ETag header goes on every response, including 304 and 500, whenever one is set.
            if (etag != null) {
                exchange.getResponseHeaders().add("ETag", etag);
            }
            // A matching If-None-Match wins even when no body is stored for the path.
            if (etag != null && etag.equals(ifNoneMatch)) {
                // A length of -1 sends headers with no body.
                exchange.sendResponseHeaders(304, -1);
            } else if (body == null) {
                // A path with no body answers 500, so a test gets a failed load simply by not
                // serving the path.
                exchange.sendResponseHeaders(500, -1);
            } else {
                exchange.sendResponseHeaders(200, body.length);
                exchange.getResponseBody().write(body);
            }
            exchange.close();
        });
        server.start();
    }

    public String address() {
        return "127.0.0.1:" + server.getAddress().getPort();
    }

    public void put(String path, String body) {
        bodies.put(path, body.getBytes(StandardCharsets.UTF_8));
    }

    public long count(String prefix) {
        // A synchronized list must be locked by hand while it is streamed, or a request logged
        // mid-count could break the iteration.
        synchronized (requests) {
            return requests.stream().filter(r -> r.startsWith(prefix)).count();
        }
    }

    @Override
    public void close() {
        server.stop(0);
    }

    /** A zip of name/content pairs. */
    public static byte[] zip(String... namesAndContents) throws IOException {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(bytes)) {
            for (int i = 0; i < namesAndContents.length; i += 2) {
                zip.putNextEntry(new ZipEntry(namesAndContents[i]));
                zip.write(namesAndContents[i + 1].getBytes(StandardCharsets.UTF_8));
                zip.closeEntry();
            }
        }
        return bytes.toByteArray();
    }

    /** The analytics module's DeltaDNA agent handed Unity that event with that text in its parameters. */
    public static boolean deltaDna(String event, String params) {
        // Matches on substrings, so params may be any fragment of the logged JSON, such as
        // "\"k\":\"v\"".
        return TestGame.messages().stream().anyMatch(m -> m.contains(".OnDDNALogEventCalled(")
                && m.contains("\"eventName\":\"" + event + "\"") && m.contains(params));
    }

    /** Runs the main looper until the condition holds, for at most 10 s. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 10000;
        boolean met;
        // Queued main-thread work runs between checks, so callbacks posted by background threads
        // can land; the 20 ms sleep gives those threads time to work.
        while (!(met = condition.getAsBoolean()) && System.currentTimeMillis() < end) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(20);
        }
        // One last idle leaves the looper drained for the caller's next assertions, while the
        // assertion still uses the last condition result taken before it.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(what, met);
    }
}
