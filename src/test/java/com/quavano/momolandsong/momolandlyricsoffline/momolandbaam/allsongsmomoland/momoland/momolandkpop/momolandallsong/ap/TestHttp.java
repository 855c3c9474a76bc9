package com.quavano.momolandsong.momolandlyricsoffline.momolandbaam.allsongsmomoland.momoland.momolandkpop.momolandallsong.ap;

import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;

/** A small HTTP server on 127.0.0.1 for the tests: serve(path, status, contentType, body). */
final class TestHttp implements AutoCloseable {
    private final HttpServer server;

    TestHttp() throws IOException {
        // Port 0 makes the OS choose a free port, and url() reads the chosen port back from
        // getAddress() each time it builds a URL.
        this.server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        this.server.start();
    }

    /** Answers GET path with the status, content type and body; returns the full URL. */
    String serve(String path, int status, String contentType, byte[] body) {
        this.server.createContext(path, exchange -> {
            exchange.getResponseHeaders().set("Content-Type", contentType);
            // HttpServer takes -1 as "no body"; a length of 0 would mean a chunked body of unknown
            // length instead, so an empty body is sent as -1.
            exchange.sendResponseHeaders(status, body.length == 0 ? -1 : body.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        return url(path);
    }

    String serve(String path, String contentType, String body) {
        return serve(path, 200, contentType, body.getBytes(StandardCharsets.UTF_8));
    }

    String url(String path) {
        return "http://127.0.0.1:" + this.server.getAddress().getPort() + path;
    }

    @Override
    public void close() {
        this.server.stop(0);
    }
}
