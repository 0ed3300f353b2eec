// Stands in for the remote sticker server (no such service here): serves the placeholder PNGs
// under stubs/stickerserver/PIPStickers/<folder>/ on http://127.0.0.1:8765/, the app's "baseUrl".
package stickerserver;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.file.Files;

public class StickerServer {
    public static final int PORT = 8765;
    private static HttpServer server;

    /** Starts serving, once; a second call while it runs does nothing. */
    public static synchronized void start() throws IOException {
        if (server != null) {
            return;
        }
        final File root = new File(System.getProperty("user.dir"), "stubs/stickerserver").getCanonicalFile();
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", PORT), 0);
        server.createContext("/", exchange -> {
            // baseUrl ends with "/" and the app appends "/PIPStickers/...", so slashes collapse;
            // the raw text is read because URI parsing takes "//PIPStickers" for a host.
            String path = exchange.getRequestURI().toString().split("\\?")[0].replaceAll("/+", "/");
            File file = new File(root, path).getCanonicalFile();
            boolean found = path.startsWith("/PIPStickers/") && file.isFile()
                    && file.getPath().startsWith(root.getPath() + File.separator);
            byte[] body = found ? Files.readAllBytes(file.toPath()) : new byte[0];
            exchange.getResponseHeaders().set("Content-Type", found ? "image/png" : "text/plain");
            exchange.sendResponseHeaders(found ? 200 : 404, found ? body.length : -1);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
    }

    public static synchronized void stop() {
        if (server != null) {
            server.stop(0);
            server = null;
        }
    }
}
