/*
 * Stand-in for the push dispatcher (a server that commands other machines, not rebuilt): HTTP on a
 * port of this machine, answering every GET with the push servers' "host:port" lines. The code reads
 * the dispatcher's address from GPushDispatcherInfo.dat in the app's files folder: point() writes it
 * there, and unpoint() removes it.
 */
package push;

import com.sun.net.httpserver.HttpServer;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

import org.robolectric.RuntimeEnvironment;

public class PushDispatcher {
    private final HttpServer server;

    public PushDispatcher(String... pushServers) throws IOException {
        server = HttpServer.create(new InetSocketAddress(InetAddress.getByName("127.0.0.1"), 0), 10);
        final byte[] answer = (String.join("\r\n", pushServers) + "\r\n").getBytes(StandardCharsets.UTF_8);
        server.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, answer.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(answer);
            }
        });
        server.start();
    }

    public String url() {
        return "http://localhost:" + server.getAddress().getPort() + "/?secure";
    }

    /** Writes this dispatcher's address where the push service looks for it. */
    public void point() throws IOException {
        Files.write(addressFile().toPath(), url().getBytes(StandardCharsets.UTF_8));
    }

    public void unpoint() {
        addressFile().delete();
    }

    private static File addressFile() {
        return new File(RuntimeEnvironment.getApplication().getFilesDir(), "GPushDispatcherInfo.dat");
    }

    public void stop() {
        server.stop(0);
    }
}
