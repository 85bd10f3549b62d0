/*
 * Serves files from stubs/webapp over HTTP on localhost at SVC_URL's port, maps / to index.html
 * and answers 404 for anything that is not a file.
 */
package com.QuateVex;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

// Test helper: serves the stand-in web application (stubs/webapp) on SVC_URL's port
class WebAppServer {
    static HttpServer server;

    /**
     * Synchronized and created once per JVM, so every later caller gets the server already
     * running.
     */
    static synchronized HttpServer start(String svcUrl) throws Exception {
        if (server == null) {
            server = HttpServer.create(new InetSocketAddress("localhost", URI.create(svcUrl).getPort()), 0);
            server.createContext("/", ex -> {
                String path = ex.getRequestURI().getPath();
                File f = new File("stubs/webapp" + (path.equals("/") ? "/index.html" : path));
                byte[] body = f.isFile() ? Files.readAllBytes(f.toPath()) : null;
                // Length -1 sends the 404 with no body.
                ex.sendResponseHeaders(body == null ? 404 : 200, body == null ? -1 : body.length);
                if (body != null) ex.getResponseBody().write(body);
                ex.close();
            });
            server.start();
        }
        return server;
    }
}
