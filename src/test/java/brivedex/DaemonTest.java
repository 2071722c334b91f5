package brivedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;

import filterserver.FilterServer;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.URL;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.TimeUnit;

import org.junit.Test;

public class DaemonTest {
    private static String fetchThroughProxy(String url) throws Exception {
        Proxy proxy = new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", 19088));
        HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection(proxy);
        try (InputStream in = conn.getInputStream()) {
            return new String(in.readAllBytes());
        }
    }

    @Test
    public void daemonFiltersThroughItsProxyAndStopsOnStopFile() throws Exception {
        StandIn.start();
        StandIn.policy("block_ip_host=0\n");
        HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.2", 0), 0);
        origin.createContext("/", exchange -> {
            exchange.sendResponseHeaders(200, 6);
            exchange.getResponseBody().write("origin".getBytes());
            exchange.close();
        });
        origin.start();
        String java = Paths.get(System.getProperty("java.home"), "bin", "java").toString();
        Process daemon = new ProcessBuilder(java, "-cp", System.getProperty("java.class.path"), "brivedex.Main").inheritIO().start();
        try {
            StandIn.awaitPort(19088);
            assertEquals("block page", fetchThroughProxy("http://blocked.example/"));
            assertEquals("origin", fetchThroughProxy("http://127.0.0.2:" + origin.getAddress().getPort() + "/"));

            Files.writeString(StandIn.home.resolve("stop.tmp"), "");
            assertTrue(daemon.waitFor(15, TimeUnit.SECONDS));
            assertTrue(FilterServer.received.contains("ZX|stop.signal.nxfilter.org|secret|alice"));
        } finally {
            daemon.destroyForcibly();
            origin.stop(0);
        }
    }
}
