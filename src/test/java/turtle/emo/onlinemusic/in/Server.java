/*
 * Runs a local HTTP server for tests on 127.0.0.1. Each answer call registers a fixed reply for
 * one path. Each request to that path counts a hit, waits delayMillis, records its Accept header
 * and then sends the reply. Tests read hits and acceptHeaders directly and must call stop
 * themselves.
 */
package turtle.emo.onlinemusic.in;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Serves fixed answers from this machine, on 127.0.0.1 and a free port, and counts the requests
 * for each path. Tests stop it themselves.
 */
final class Server {
    private final HttpServer server;
    /**
     * Request count per registered path, updated from the server's handler threads.
     */
    final Map<String, AtomicInteger> hits = new ConcurrentHashMap<>();
    /**
     * Last Accept header seen per path; a missing header is stored as an empty string because
     * ConcurrentHashMap refuses null values.
     */
    final Map<String, String> acceptHeaders = new ConcurrentHashMap<>();
    /**
     * How long each answer waits before it starts.
     */
    volatile long delayMillis;

    Server() throws IOException {
        // Port 0 lets the system pick a free port, and url reads that port back from the bound
        // address.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.start();
    }

    Server answer(String path, int status, String contentType, byte[] body) {
        // The counter is put before the context exists, so the handler's get never finds it
        // missing.
        hits.put(path, new AtomicInteger());
        server.createContext(path, exchange -> {
            hits.get(path).incrementAndGet();
            try {
                Thread.sleep(delayMillis);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            String accept = exchange.getRequestHeaders().getFirst("Accept");
            acceptHeaders.put(path, accept == null ? "" : accept);
            exchange.getResponseHeaders().add("Content-Type", contentType);
            // The body length is sent as a fixed length; an empty body gives 0, which HttpServer
            // treats as chunked encoding rather than no body.
            exchange.sendResponseHeaders(status, body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return this;
    }

    String url(String path) {
        return "http://127.0.0.1:" + server.getAddress().getPort() + path;
    }

    void stop() {
        server.stop(0);
    }
}
