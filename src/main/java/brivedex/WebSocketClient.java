/*
 * Minimal javax.websocket client. connect opens a connection to a URL with a 2-second async send
 * timeout, and the container calls setSession on open. sendMessage then sends text over that
 * session, and received text is printed to standard output. sendMessage needs a prior successful
 * connect, since session is null until the open callback has run.
 */
package brivedex;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class WebSocketClient {
    private Session session = null;

    public boolean connect(String urlStr) {
        try {
            WebSocketContainer container = ContainerProvider.getWebSocketContainer();
            container.setAsyncSendTimeout(2 * 1000);

            // Failures such as a bad URI or a refused handshake are caught below and reported as
            // false.
            container.connectToServer(this, new URI(urlStr));

            return true;
        } catch (Exception e) {
            e.printStackTrace();
            return false;
        }
    }

    @OnOpen
    public void setSession(Session session) {
        this.session = session;
    }

    @OnMessage
    public void onMessage(String text, Session session) {
        System.out.println(text);
    }

    public void sendMessage(String text) {
        try {
            // Uses the blocking remote endpoint; an IOException is caught and dropped, so the
            // caller is not told whether the text went out.
            session.getBasicRemote().sendText(text);
        } catch (IOException e) {
        }
    }
}
