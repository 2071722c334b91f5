// Stand-in for the filter server that BriveDex talks to (not rebuilt here). On port 80 (Tyrus' Grizzly
// container listens on every local address, so 127.0.0.1 and 127.0.0.2 alike) it answers "ZX|<domain>|<token>|<user>" on /wsh: a wrong token gets 127.100.100.1, a domain on the block
// list /BLOCK, any other 127.100.100.100; it prints every message it gets. Its static root serves plain
// files on the same port: the block page (index.html) and the policy (a file named "policy").
// Usage: filterserver.FilterServer <token> <static-root> <blocked,domains>
package filterserver;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.websocket.DeploymentException;
import javax.websocket.OnMessage;
import javax.websocket.server.ServerEndpoint;

import org.glassfish.tyrus.server.Server;

@ServerEndpoint("/wsh")
public class FilterServer {
    private static String token = "";
    private static List<String> blockList = List.of();
    public static final List<String> received = new CopyOnWriteArrayList<>();

    @OnMessage
    public String onMessage(String msg) {
        System.out.println(msg);
        received.add(msg);
        String[] fields = msg.split("\\|", -1);
        if (fields.length < 3 || !fields[2].equals(token))
            return "127.100.100.1";
        return blockList.contains(fields[1]) ? "/BLOCK" : "127.100.100.100";
    }

    public static Server start(String token, String root, String blocked) throws DeploymentException {
        FilterServer.token = token;
        FilterServer.blockList = Arrays.asList(blocked.split(","));
        Server server = new Server("127.0.0.1", 80, "/", Map.<String, Object>of("org.glassfish.tyrus.server.staticContentRoot", root),
                FilterServer.class);
        server.start();
        return server;
    }

    public static void main(String[] args) throws Exception {
        start(args[0], args[1], args[2]);
        Thread.currentThread().join();
    }
}
