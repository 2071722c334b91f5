package brivedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import filterserver.FilterServer;

import org.junit.Test;

public class MainTest {
    @Test
    public void connectionTestReportsEachOutcome() throws Exception {
        StandIn.start();
        Config config = Config.getInstance();
        Main main = new Main();
        assertEquals(0, main.runTest());
        assertTrue(FilterServer.received.contains("ZX|ping.signal.nxfilter.org|secret|alice"));
        WebSocketClient client = new WebSocketClient();
        assertTrue(client.connect("ws://127.0.0.1/wsh"));
        client.sendMessage("ZX|ping.signal.nxfilter.org|secret|");
        try {
            config.token = "wrong";
            assertEquals(-3, main.runTest());
            config.token = "secret";
            StandIn.stop();
            assertEquals(-2, main.runTest());
            StandIn.start();
            config.server = "";
            assertEquals(-1, main.runTest());
        } finally {
            config.loadProperties();
        }
    }

    @Test
    public void dnsQueryBeforeTheVersionIsKnownIsAConnectionError() throws Exception {
        StandIn.start();
        assertEquals(DnsMonitorThread.RESULT_CONNECTION_ERROR,
                DnsMonitorThread.getInstance().queryResultCode("127.0.0.1", "ping.signal.nxfilter.org"));
    }
}
