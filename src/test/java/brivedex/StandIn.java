/*
 * Builds one shared test setup: files under NX_HOME, the filter server serving root, and a client
 * config and last user that point at it. Because start is synchronized and checks the server
 * field, any test class may call it while only the first call does the work. stop clears the field
 * so start can run again.
 */
package brivedex;

import filterserver.FilterServer;

import org.glassfish.tyrus.server.Server;

import java.net.Socket;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;

// Starts the stand-in filter server once for the test run, with the client's config pointing at it.
class StandIn {
    static final Path home = Paths.get(System.getenv("NX_HOME"));
    static final Path root = home.resolve("www");
    private static Server server = null;

    static synchronized void start() throws Exception {
        if (server != null)
            return;
        Files.createDirectories(root);
        Files.writeString(root.resolve("index.html"), "block page");
        Files.writeString(home.resolve("conf/cfg.properties"), "server=127.0.0.1\ntoken=secret\n");
        Files.writeString(home.resolve("conf/lastuser.txt"), "alice");
        server = FilterServer.start("secret", root.toString(), "blocked.example,allowed.example");
        // The reload must come after the files above are written, or Config and HxTalkie would not
        // see this server and user.
        Config.getInstance().loadProperties();
        HxTalkie.getInstance().updateUsername();
    }

    static synchronized void stop() {
        server.stop();
        server = null;
    }

    // Waits, up to 20 s, until something listens on the loopback port.
    static void awaitPort(int port) throws InterruptedException {
        // At 200 ms a try, 100 tries make the 20 s; after the last failure it returns without
        // error.
        for (int i = 0; i < 100; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return;
            } catch (Exception e) {
                Thread.sleep(200);
            }
        }
    }

    static void policy(String text) throws Exception {
        Files.writeString(root.resolve("policy"), text);
    }
}
