/*
 * Runs a JDK HttpServer on localhost from construction until close(). Tests register canned
 * responses or custom handlers per path, and the calls chain because each returns this.
 */
package com.ixlerel.dev5820.app645061;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.concurrent.Executors;

/** An HTTP server on this machine, at the port that the app's track arrays name. */
final class LocalServer implements AutoCloseable {

    /**
     * Has to match the port bound in the constructor, since tests build request URLs from it.
     */
    static final String BASE = "http://localhost:18645";

    private final HttpServer server;

    LocalServer() throws IOException {
        // Binding throws an IOException if the port is taken, so a server from a previous test
        // must be closed first.
        server = HttpServer.create(new InetSocketAddress("localhost", 18645), 0);
        // A cached pool gives each request its own thread, so a slow handler does not hold up
        // other requests.
        server.setExecutor(Executors.newCachedThreadPool());
        server.start();
    }

    LocalServer serve(String path, int code, String type, byte[] body) {
        // The same code, type and body bytes are sent for every request to this path.
        return handle(path, exchange -> send(exchange, code, type, body));
    }

    LocalServer serve(String path, String type, String body) {
        return serve(path, 200, type, body.getBytes(StandardCharsets.UTF_8));
    }

    LocalServer handle(String path, HttpHandler handler) {
        // HttpServer matches contexts by path prefix, and registering the same path twice throws
        // IllegalArgumentException.
        server.createContext(path, handler);
        return this;
    }

    static void send(HttpExchange exchange, int code, String type, byte[] body) throws IOException {
        exchange.getResponseHeaders().set("Content-Type", type);
        // For an empty body the length is 0, which HttpServer treats as chunked, but closing the
        // stream still ends a response with no bytes.
        exchange.sendResponseHeaders(code, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    @Override
    public void close() {
        // A delay of 0 stops at once without waiting for exchanges still in progress.
        server.stop(0);
    }
}
