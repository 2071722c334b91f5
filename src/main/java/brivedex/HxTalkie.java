package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;
import com.jahastech.jahaslib.LibFile;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HxTalkie extends Thread {
  private static HxTalkie instance = null;
  private Logger logger = null;
  private Config config = null;
  private Map<String, DomainData> cache = null;
  private String username = "";

  public static final int RESULT_OK = 0;
  public static final int RESULT_LOGIN_ERROR = -1;
  public static final int RESULT_CONNECTION_ERROR = -2;
  public static final int DNS_TIMEOUT = 6;
  public boolean quiet = false;

  private String[] servers = null;
  private int serverIndex = 0;
  private int connErrorCount = 0;
  private final int MAX_CONN_ERRORS = 10;

  private HxTalkie() {
    logger = LoggerFactory.getLogger(this.getClass());
    config = Config.getInstance();
    cache = new ConcurrentHashMap<>();
    servers = config.getServers();
  }

  public static HxTalkie getInstance() {
    if (instance == null) {
      instance = new HxTalkie();
    }
    return instance;
  }

  public void flushState() {
    config.loadProperties();
  }

  public void logDebug(String _msg) {
    if (!quiet)
      logger.debug(_msg);
  }

  public void logInfo(String _msg) {
    if (!quiet)
      logger.info(_msg);
  }

  public void logError(String _msg) {
    if (!quiet)
      logger.error(_msg);
  }

  private void recordConnectionError() {
    connErrorCount += 1;
    logInfo("ZT_aCEC, connErrCnt = " + connErrorCount);
    if (connErrorCount == MAX_CONN_ERRORS) {
      logError("ZT_aCEC, Maximum connection error count reached!");
      logError("ZT_aCEC, We bypass filtering until the connection restored!");
    }
  }

  private void resetConnectionErrors() {
    if (connErrorCount == 0)
      return;
    connErrorCount = 0;
    logInfo("ZT_rCEC, connErrCnt reset!");
    logInfo("ZT_rCEC, We resume filtering!");
  }

  public String currentServer() {
    return servers[serverIndex];
  }

  private void rotateServer() {
    int maxIndex = config.getServers().length - 1;
    if (serverIndex < maxIndex)
      serverIndex += 1;
    else
      serverIndex = 0;
  }

  private String currentWsUrl() {
    return String.format("ws://%s/wsh", currentServer());
  }

  private String buildWsUrl(String server) {
    return String.format("ws://%s/wsh", server);
  }

  private String buildLoginMessage(String name) {
    return "ZX|" + name + "|" + config.token + "|" + username;
  }

  private String buildBypassMessage(String name) {
    return "ZX|" + name + "|" + "192.168.0.100" + "|";
  }

  private void queryServer(String domain) {
    WsClient client = new WsClient(domain, null, this);
    if (client.connect(currentWsUrl())) {
      client.send(buildLoginMessage(domain));
    } else {
      rotateServer();
      recordConnectionError();
    }
  }

  public void notifySignal(String ip, String name) {
    WsClient client = new WsClient(name, null, this);
    if (client.connect(buildWsUrl(ip)))
      client.send(buildLoginMessage(name));
  }

  public void sendSignal(String ip, String name) {
    WsClient client = new WsClient(name, null, this);
    if (client.connect(buildWsUrl(ip)))
      client.send(buildBypassMessage(name));
  }

  private void queryWithResult(String ip, String domain, ResultHolder result) {
    WsClient client = new WsClient(domain, result, this);
    if (client.connect(buildWsUrl(ip))) {
      client.send(buildLoginMessage(domain));
      resetConnectionErrors();
    }
  }

  public boolean isBlocked(String domain) {
    if (connErrorCount >= MAX_CONN_ERRORS)
      return false;
    if (Lib.isEmpty(username))
      return false;
    if (domain.indexOf('.') == -1)
      return false;
    DomainData dd = getCacheEntry(domain);
    if (dd != null)
      return dd.blocked;
    queryServer(domain);
    // Wait up to two seconds for the answer to land in the cache.
    for (int i = 0; i < 20; i++) {
      Lib.sleep(100);
      dd = getCacheEntry(domain);
      if (dd != null)
        return dd.blocked;
    }
    return false;
  }

  private DomainData getCacheEntry(String domain) {
    DomainData dd = cache.get(domain);
    if (dd != null && LibDate.unixTimestamp() - dd.timestamp <= AppSettings.getInstance().getCacheTtl()) {
      return dd;
    }
    return null;
  }

  public void cacheResult(DomainData dd) {
    cache.put(dd.domain, dd);
  }

  public void updateUsername() {
    String uname = "";
    if (Lib.isWindows()) {
      uname = NetworkInfo.getLoggedInUsername();
      if (Lib.isEmpty(uname))
        uname = NetworkInfo.getExplorerUsername();
    } else if (Lib.isMacOs()) {
      String cmd[] = { "/usr/bin/stat", "-f", "%Su", "/dev/console" };
      uname = Lib.systemOutput(cmd).trim();
    }
    if (Lib.isNotEmpty(uname)) {
      LibFile.writeTextFile(AppPaths.lastUserFile, uname);
    } else {
      logInfo("ZT_fU, Nobody logged in! Trying to get uname from lastuser.txt.");
      uname = LibFile.readTextFile(AppPaths.lastUserFile).trim();
    }
    if (!uname.equals(username)) {
      username = uname;
      logInfo("ZT_fU, " + username);
    }
  }

  public String getLoggedInUser() {
    return username;
  }

  public boolean hasUsername() {
    return Lib.isNotEmpty(username);
  }

  public String getServerUrl() {
    return "http://" + currentServer();
  }

  public String getServerHost() {
    return currentServer();
  }

  public int checkDomain(String ip, String domain) {
    ResultHolder result = new ResultHolder();
    queryWithResult(ip, domain, result);
    String res = "";
    for (int i = 0; i < 60; i++) {
      Lib.sleep(100);
      res = result.getValue();
      if (Lib.isNotEmpty(res))
        break;
    }
    if (Lib.isEmpty(res))
      return RESULT_CONNECTION_ERROR;
    if (res.equals("127.100.100.100"))
      return RESULT_OK;
    if (res.equals("127.100.100.1"))
      return RESULT_LOGIN_ERROR;
    return RESULT_CONNECTION_ERROR;
  }

  @Override
  public void run() {
    while (true) {
      updateUsername();
      Lib.sleep(60 * 1000);
    }
  }
}
