package brivedex;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import filterserver.FilterServer;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import brivedex.registry.RegistryReader;

import org.junit.Test;

public class ReaperTest {
    private static final String LISTENER = "import socket,sys\n"
            + "s=socket.socket();s.setsockopt(socket.SOL_SOCKET,socket.SO_REUSEADDR,1)\n"
            + "s.bind(('127.0.0.1',int(sys.argv[1])));s.listen()\n"
            + "while True:\n c,_=s.accept();c.sendall(sys.argv[2].encode()+b'\\r\\n');c.close()\n";

    private static Process listen(int port, String answer) throws Exception {
        Process p = new ProcessBuilder("python3", "-c", LISTENER, String.valueOf(port), answer).start();
        StandIn.awaitPort(port);
        return p;
    }

    @Test
    public void proxyBlockerKillsTorAndProxyListenersOnly() throws Exception {
        StandIn.start();
        Process tor = listen(39050, "HTTP/1.0 501 Tor is not an HTTP Proxy");
        Process proxy = listen(39128, "HTTP/1.1 502 Bad Gateway");
        Process ordinary = listen(39022, "SSH-2.0-OpenSSH");
        Process own = listen(19088, "HTTP/1.1 502 Bad Gateway");
        List<String> pids = new ArrayList<>();
        for (Process p : new Process[] { tor, proxy, ordinary, own })
            pids.add(String.valueOf(p.pid()));
        try {
            // Only this test's listeners are the reaper's to judge.
            new ProxyBlocker() {
                @Override
                protected void listPorts() {
                    super.listPorts();
                    portEntries.removeIf(entry -> !pids.contains(entry.pid));
                }
            }.reap();
            assertTrue(tor.waitFor(5, TimeUnit.SECONDS));
            assertTrue(proxy.waitFor(5, TimeUnit.SECONDS));
            assertTrue(ordinary.isAlive());
            assertTrue(own.isAlive());
            assertTrue(FilterServer.received.stream().anyMatch(msg -> msg.contains(".killed.app.applog.signal.")));
        } finally {
            for (Process p : new Process[] { tor, proxy, ordinary, own })
                p.destroyForcibly();
        }
    }

    @Test
    public void windowsCommandOutputsAreRead() {
        WinReaper reaper = new WinReaper();
        reaper.readPorts("\r\nActive Connections\r\n\r\n  Proto  Local Address          Foreign Address        State           PID\r\n"
                + "  TCP    0.0.0.0:135            0.0.0.0:0              LISTENING       912\r\n"
                + "  TCP    127.0.0.1:9150         127.0.0.1:50000        ESTABLISHED     5678\r\n"
                + "  TCP    127.0.0.1:9150         0.0.0.0:0              LISTENING       5678\r\n",
                "\"System Idle Process\",\"0\",\"Services\",\"0\",\"8 K\"\r\n\"tor.exe\",\"5678\",\"Console\",\"1\",\"20,000 K\"\r\n");
        assertEquals(2, reaper.portEntries.size());
        ConnectionEntry tor = reaper.portEntries.get(1);
        assertEquals(9150, tor.port);
        assertEquals("5678", tor.pid);
        assertEquals("tor.exe", tor.name);
        assertEquals("", reaper.portEntries.get(0).name);

        assertEquals(List.of("HKEY_USERS\\S-1-5-21-1-1001"), WinbrowserHijacker.listUserHives(
                "\r\nHKEY_USERS\\.DEFAULT\r\nHKEY_USERS\\S-1-5-21-1-1001\r\nHKEY_USERS\\S-1-5-21-1-1001_Classes\r\n"));
        String regOutput = "\r\nHKEY_USERS\\S-1-5-21-1-1001\\Volatile Environment\r\n    USERDOMAIN    REG_SZ    HOME-PC\r\n"
                + "    USERNAME    REG_SZ    Jane Doe\r\n\r\n";
        assertEquals("Jane Doe", RegistryReader.parseValue(regOutput, "USERNAME"));
        assertEquals("", RegistryReader.parseValue(regOutput, "HOMEPATH"));
    }
}
