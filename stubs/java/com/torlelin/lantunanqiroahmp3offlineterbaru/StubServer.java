/*
 * Answers every path through one context. Each request path is resolved against the root, and the
 * content type is chosen by the file extension. A HEAD request gets the file's length as a header
 * but no body.
 */
package com.torlelin.lantunanqiroahmp3offlineterbaru;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

/**
 * A small HTTP server standing in for the remote servers the app's data names (the
 * remote playlists, the live stream and its station page), which cannot be had here. It serves
 * the files under a folder (stubs/www/) on localhost, at the port of the system property
 * "stub.port" (default 18089). A missing file gives 404; only GET and HEAD are served.
 */
public class StubServer {

    private final HttpServer server;

    private StubServer(HttpServer server) {
        this.server = server;
    }

    public static StubServer start(final File root, int port) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress("localhost", port), 0);
        server.createContext("/", new HttpHandler() {
            @Override
            public void handle(HttpExchange exchange) throws IOException {
                serve(root, exchange);
            }
        });
        server.start();
        return new StubServer(server);
    }

    public void stop() {
        server.stop(0);
    }

    private static void serve(File root, HttpExchange exchange) throws IOException {
        try {
            String method = exchange.getRequestMethod();
            URI uri = exchange.getRequestURI();
            File file = new File(root, uri.getPath()).getCanonicalFile();
            // Requiring the root path plus a separator as the prefix makes a path that leaves the
            // root through "..", a sibling folder whose name starts with the root's name, or the
            // root itself answer 404.
            boolean inRoot = file.getPath().startsWith(root.getCanonicalPath() + File.separator);
            if (!"GET".equals(method) && !"HEAD".equals(method)) {
                exchange.sendResponseHeaders(405, -1);
            } else if (!inRoot || !file.isFile()) {
                exchange.sendResponseHeaders(404, -1);
            } else {
                byte[] body = Files.readAllBytes(file.toPath());
                exchange.getResponseHeaders().set("Content-Type", contentType(file.getName()));
                if ("HEAD".equals(method)) {
                    exchange.getResponseHeaders().set("Content-Length", String.valueOf(body.length));
                    exchange.sendResponseHeaders(200, -1);
                } else {
                    exchange.sendResponseHeaders(200, body.length);
                    OutputStream out = exchange.getResponseBody();
                    out.write(body);
                    out.close();
                }
            }
        } finally {
            exchange.close();
        }
    }

    static String contentType(String name) {
        String lower = name.toLowerCase();
        if (lower.endsWith(".m3u")) {
            return "audio/x-mpegurl";
        } else if (lower.endsWith(".ogg")) {
            return "audio/ogg";
        } else if (lower.endsWith(".mp3")) {
            return "audio/mpeg";
        } else if (lower.endsWith(".html")) {
            return "text/html";
        } else if (lower.endsWith(".xml") || lower.endsWith(".xsl")) {
            return "text/xml";
        }
        return "application/octet-stream";
    }

    /**
     * Serves stubs/www (or the folder given as the first argument) until the process is stopped.
     */
    public static void main(String[] args) throws IOException {
        File root = new File(args.length > 0 ? args[0] : "stubs/www");
        int port = Integer.parseInt(System.getProperty("stub.port", "18089"));
        start(root, port);
        System.out.println("Stub server: serving " + root.getAbsolutePath() + " at http://localhost:" + port + "/");
    }
}
