/*
 * One-shot WebSocket client for a single domain. connect registers this annotated instance with
 * the container, and the open callback stores the session that send uses. The first text message
 * goes into the ResultHolder and is cached through the owning HxTalkie, marked blocked only when
 * it equals "/BLOCK". The session is then closed.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;

import java.io.IOException;
import java.net.URI;

import javax.websocket.ClientEndpoint;
import javax.websocket.ContainerProvider;
import javax.websocket.OnMessage;
import javax.websocket.OnOpen;
import javax.websocket.Session;
import javax.websocket.WebSocketContainer;

@ClientEndpoint
public class WsClient {
  private String domain = "";
  private Session session = null;
  private ResultHolder result = null;
  private HxTalkie owner = null;

  public WsClient(String domain, ResultHolder result, HxTalkie owner) {
    this.domain = domain;
    this.result = result;
    this.owner = owner;
  }

  public boolean connect(String url) {
    try {
      WebSocketContainer wc = ContainerProvider.getWebSocketContainer();
      // The javax.websocket API measures this send timeout in milliseconds.
      wc.setAsyncSendTimeout(36);
      wc.connectToServer(this, new URI(url));
      return true;
    } catch (Exception e) {
      e.printStackTrace();
    }
    return false;
  }

  @OnOpen
  public void setSession(Session session) {
    this.session = session;
  }

  @OnMessage
  public void handleMessage(String _msg, Session session) {
    if (result != null) {
      result.setValue(_msg);
    }
    // An empty reply still reaches the holder but adds no cache entry.
    if (Lib.isNotEmpty(_msg)) {
      DomainData dd = new DomainData(domain, _msg.equals("/BLOCK"));
      owner.cacheResult(dd);
      owner.logDebug("ZWC_oM, Domain cache added, " + dd.toString());
    }
    try {
      session.close();
    } catch (IOException e) {
    }
  }

  /**
   * Needs the session stored by the open callback, so call it only after connect has returned
   * true.
   */
  public void send(String msg) {
    try {
      session.getBasicRemote().sendText(msg);
    } catch (IOException e) {
      owner.logError("ZWC_sM, " + e.toString());
    }
  }
}
