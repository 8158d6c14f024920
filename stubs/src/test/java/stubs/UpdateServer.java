/*
 * Stand-in for the firmware and app update server, which can't be had here: a small HTTP server on
 * 127.0.0.1:8800 (the port the app's URLs name; stubs/hosts maps their host names to this machine)
 * that answers each GET from a file in a folder: <folder>/<path>, or <folder>/<path>/<query> when
 * the URL has a query. A missing file answers 404.
 * On its own: mvn -q test-compile && java -cp target/test-classes stubs.UpdateServer <folder>
 */
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URI;
import java.nio.file.Files;

public class UpdateServer {
    public static final int PORT = 8800;

    public static HttpServer start(final File folder) throws IOException {
        HttpServer server = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PORT), 0);
        server.createContext("/", exchange -> {
            URI uri = exchange.getRequestURI();
            File file = new File(folder, uri.getPath());
            if (uri.getQuery() != null) file = new File(file, uri.getQuery());
            byte[] body = file.isFile() ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.sendResponseHeaders(file.isFile() ? 200 : 404, body.length > 0 ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        return server;
    }

    public static void main(String[] args) throws IOException {
        start(new File(args.length > 0 ? args[0] : "."));
        System.out.println("update server stand-in on 127.0.0.1:" + PORT);
    }
}
