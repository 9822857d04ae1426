package server;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;

/**
 * Starts the backend stand-in once per JVM on free loopback ports and points the app's settings at
 * it. Call start() before any app class reads the settings (e.g. in a static block or @BeforeClass).
 * The property itself is the guard, so the Robolectric sandboxes of one JVM share one server.
 */
public final class TestServer {
    private TestServer() {
    }

    public static synchronized String start() {
        if (System.getProperty("torvovex.api") == null) {
            try {
                Server server = new Server(new File("stubs/server"), 0, 0);
                String base = "http://127.0.0.1:" + server.httpPort();
                System.setProperty("torvovex.upload", base);
                System.setProperty("torvovex.socket.host", "127.0.0.1");
                System.setProperty("torvovex.socket.port", String.valueOf(server.socketPort()));
                System.setProperty("torvovex.api", base);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return System.getProperty("torvovex.api");
    }

    /** The login code the stand-in "sent" to this mobile number, or "" when none is waiting. */
    public static String sentCode(String mobile) {
        try (InputStream in = new URL(start() + "/outbox?mobile=" + mobile).openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
