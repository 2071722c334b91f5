/*
 * Decides whether a domain is blocked by building it, with the token and current username, into a
 * DNS name and looking it up on the configured filtering servers with dnsjava; the answer is
 * cached per domain. A background loop refreshes the username and block-page IP each minute. Every
 * lookup reads and updates the singleton's shared state: the detected server version, the
 * failed-lookup count and the last failed server. Once ten lookups have failed, isDomainBlocked
 * allows everything until an answered lookup resets the count.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.net.UnknownHostException;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.xbill.DNS.Lookup;
import org.xbill.DNS.Record;
import org.xbill.DNS.Resolver;
import org.xbill.DNS.SimpleResolver;
import org.xbill.DNS.TextParseException;
import org.xbill.DNS.Type;

public class DnsMonitorThread extends Thread {
  /**
   * Created on the first call to getInstance and reused by every later call.
   */
  private static DnsMonitorThread instance = null;
  private Logger logger = null;
  private Config config = null;
  /**
   * Keyed by the domain exactly as passed to isDomainBlocked. Stale entries are overwritten by the
   * next lookup, not removed.
   */
  private Map<String, CacheEntry> domainCache = null;

  /**
   * Empty until updateBlockIp runs; getBlockIp falls back to the first configured server.
   */
  private String blockIp = "";
  /**
   * While this is empty, isDomainBlocked allows every domain.
   */
  private String username = "";
  /**
   * Codes returned by queryResultCode and compared against by Main.runTest.
   */
  public static final int RESULT_OK = 0;
  public static final int RESULT_LOGIN_ERROR = -1;
  public static final int RESULT_CONNECTION_ERROR = -2;
  /**
   * Passed to dnsjava's int setTimeout, which takes seconds.
   */
  private static final int DNS_TIMEOUT = 6;

  // Bypass filtering if maximum connection error count reached.
  private static final int MAX_CONN_ERRORS = 10;
  /**
   * Incremented for each lookup that gets no A answer and reset to zero by the next answered one.
   */
  private int connErrorCount = 0;

  // Detected NxFilter version, NOT_SET once detection has given up.
  private int nxfilterVersion = 0;
  /**
   * Counts detection passes that found nothing. On the sixth such pass the version becomes
   * NOT_SET, which is non-zero, so detectVersion stops querying.
   */
  private int versionRetryCount = 0;
  private final int NOT_SET = -1;
  private final int MAX_VERSION_RETRIES = 5;
  /**
   * resolveThroughServer skips this server; run clears it every minute.
   */
  private String lastErrorServerIp = "";

  /**
   * When true, the three log helpers below write nothing.
   */
  public boolean quiet = false;

  private DnsMonitorThread() {
    logger = LoggerFactory.getLogger(this.getClass());
    config = Config.getInstance();
    domainCache = new ConcurrentHashMap<>();
  }

  public static DnsMonitorThread getInstance() {
    if (instance == null)
      instance = new DnsMonitorThread();
    return instance;
  }

  private void logDebug(String msg) {
    if (!quiet)
      logger.debug(msg);
  }

  private void logInfo(String msg) {
    if (!quiet)
      logger.info(msg);
  }

  private void logError(String msg) {
    if (!quiet)
      logger.error(msg);
  }

  private String queryNxfilterVersion(String ip) {
    try {
      Resolver resolver = new SimpleResolver(ip);
      resolver.setTimeout(DNS_TIMEOUT);
      String fqdn = "version.signal.nxfilter.org";
      Lookup lookup = new Lookup(fqdn);
      lookup.setResolver(resolver);
      lookup.run();
      if (lookup.getResult() == Lookup.SUCCESSFUL) {
        String result = "";
        Record[] records = lookup.getAnswers();
        if (records != null && records.length > 0 && records[0].getType() == Type.A)
          result = records[0].rdataToString();
        if (Lib.isNotEmpty(result) && !result.startsWith("127.")) {
          return result;
        }
      } else {
        // A server that doesn't know the version signal is treated as 3.2.9.
        if (lookup.getResult() == Lookup.HOST_NOT_FOUND) {
          return "3.2.9.1";
        }
      }
    } catch (Exception e) {
      logError(String.format("NTfNV, ip = %s, e = %s.", ip, e.toString()));
    }
    return "";
  }

  private void detectVersion() {
    if (nxfilterVersion != 0)
      return;
    String[] servers = config.getServers();
    for (String ip : servers) {
      String version = queryNxfilterVersion(ip);
      if (Lib.isNotEmpty(version) && version.endsWith(".1")) {
        int v = Lib.safeParseInt(version.replaceFirst("\\.1$", "").replaceAll("\\.", ""));
        if (v > 0) {
          nxfilterVersion = v;
          logInfo("NTcNV, NxFilter version = " + nxfilterVersion);
        }
        return;
      }
    }
    logInfo("NTcNV, Version not detected yet!");
    // Pre-increment, so detection gives up on the sixth pass that finds nothing.
    if (++versionRetryCount > MAX_VERSION_RETRIES)
      nxfilterVersion = NOT_SET;
  }

  /**
   * The checks run in order: bypass, no user, single-label name, cache, then a lookup across the
   * servers. Every early exit allows the domain. A failed lookup is not cached, so the same domain
   * is queried again next time.
   */
  public boolean isDomainBlocked(String domain) {
    detectVersion();
    if (connErrorCount >= MAX_CONN_ERRORS) {
      logDebug(String.format("NTiB, Bypass filtering, connErrCnt = %s, domain = %s", connErrorCount, domain));
      return false;
    }
    if (Lib.isEmpty(username))
      return false;
    // Names without a dot are allowed without any query.
    if (domain.indexOf('.') == -1)
      return false;
    CacheEntry ce = getCachedDecision(domain);
    if (ce != null)
      return ce.blocked;
    // The signal suffix is appended here; resolveThroughServer later prepends the token and user.
    String queryDomain = domain + "." + "query.signal.nxfilter.org";
    String result = resolveThroughAllServers(queryDomain);
    if (Lib.isEmpty(result))
      return false;
    boolean blocked = !result.equals("127.100.100.100");
    domainCache.put(domain, new CacheEntry(this, domain, blocked));
    return blocked;
  }

  /**
   * The age check includes the limit. With a TTL of 60 and an entry stamped at 1000, the entry is
   * returned through 1060 and null from 1061.
   */
  private CacheEntry getCachedDecision(String domain) {
    CacheEntry ce = domainCache.get(domain);
    if (ce != null && LibDate.unixTimestamp() - ce.timestamp <= AppSettings.getInstance().getCacheTtl()) {
      return ce;
    }
    return null;
  }

  /**
   * With fewer than two servers this does nothing, so a lone server is never skipped.
   */
  public void setLastErrorServerIp(String _ip) {
    String[] servers = config.getServers();
    if (servers.length < 2)
      return;
    lastErrorServerIp = _ip;
  }

  /**
   * With filtering on, the block IP comes from the servers; otherwise it is the system's primary
   * DNS. Any empty or invalid result falls back to the first configured server.
   */
  public void updateBlockIp() {
    logDebug("NTsBI, Trying to set blockIp.");
    String ip = null;
    String queryDomain = "block.nxfilter.org";
    if (config.isFilterEnabled()) {
      queryDomain += ".query.signal.nxfilter.org";
      logDebug("NTsBI, queryDomain = " + queryDomain);
      ip = resolveThroughAllServers(queryDomain);
    } else {
      ip = NetworkInfo.getPrimaryDns();
    }
    if (Lib.isNotEmpty(ip) && LibNet.isValidIp(ip))
      blockIp = ip;
    else
      blockIp = config.getServers()[0];
    logInfo("NTsBI, blockIp = " + blockIp);
  }

  /**
   * On Windows this uses the logged-in user, then the Explorer owner; on macOS, the owner of
   * /dev/console. A name that is found is saved to lastUserFile. When none is found, the last
   * saved name is read back, so a brief logout keeps the previous user.
   */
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
      logInfo("NTsU, Nobody logged in! Trying to get uname from lastuser.txt.");
      uname = LibFile.readTextFile(AppPaths.lastUserFile).trim();
    }
    if (!uname.equals(username)) {
      username = uname;
      logInfo("NTsU, " + username);
    }
  }

  public String getUsername() {
    return username;
  }

  public boolean hasUsername() {
    return Lib.isNotEmpty(username);
  }

  public boolean hasBlockIp() {
    return Lib.isNotEmpty(blockIp);
  }

  public String getBlockIp() {
    if (Lib.isEmpty(blockIp)) {
      return config.getServers()[0];
    }
    return blockIp;
  }

  public String getBlockUrl() {
    return "http://" + getBlockIp();
  }

  /**
   * Only a lookup with no A answer counts as a failure and marks the server to be skipped.
   * Name-parse and host exceptions are only logged.
   */
  public String resolveThroughServer(String ip, String domain, String token, String username) {
    if (Lib.isEmpty(ip)) {
      logDebug("NTl, No server IP!");
      return null;
    }
    if (ip.equals(lastErrorServerIp)) {
      logDebug("NTl, Bypassing by lastErrorServerIp = " + ip);
      return null;
    }

    detectVersion();

    // Versions 1 to 329 end the process. 0 (not yet known) and NOT_SET continue.
    if (nxfilterVersion > 0 && nxfilterVersion < 330) {
      logError("NTl, NxFilter version is older than v3.3.0. We don't support old protocol!");
      System.exit(-1);
      return null;
    }

    if (Lib.isEmpty(token))
      return null;

    // With token "t1", user "alice" and domain "a.b" the name is "t1-alice.a.b"; with no user it
    // is "t1.a.b".
    String queryDomain = "";
    if (Lib.isNotEmpty(username))
      queryDomain = String.format("%s-%s.%s", token, username, domain);
    else
      queryDomain = String.format("%s.%s", token, domain);
    try {
      Resolver resolver = new SimpleResolver(ip);
      resolver.setTimeout(DNS_TIMEOUT);
      Lookup lookup = new Lookup(queryDomain);
      lookup.setResolver(resolver);
      lookup.run();
      if (lookup.getResult() == Lookup.SUCCESSFUL) {
        String result = "";
        Record[] records = lookup.getAnswers();
        if (records != null && records.length > 0 && records[0].getType() == Type.A)
          result = records[0].rdataToString();
        if (Lib.isNotEmpty(result)) {
          if (connErrorCount > 0) {
            logInfo("NTl, Reset connErrCnt.");
            connErrorCount = 0;
          }
          return result;
        }
      }
      // Reached when the lookup was unsuccessful or gave no usable A answer.
      connErrorCount += 1;
      setLastErrorServerIp(ip);
      logError(String.format("NTl, ip = %s, connErrCnt = %s.", ip, connErrorCount));
    } catch (UnknownHostException e) {
      logError(String.format("NTl, ip = %s, domain = %s, e = %s.", ip, domain, e.toString()));
    } catch (TextParseException e) {
      logError(String.format("NTl, ip = %s, domain = %s, e = %s.", ip, domain, e.toString()));
    }
    return null;
  }

  /**
   * Without a username no lookup is made. It returns the code that queryResultCode maps to a login
   * error.
   */
  public String resolveUserQuery(String ip, String query) {
    if (!hasUsername()) {
      logDebug("NTl, No username yet, " + query);
      return "127.100.100.1";
    }
    return resolveThroughServer(ip, query, config.token, Lib.null2str(username));
  }

  public int queryResultCode(String ip, String query) {
    String result = resolveThroughServer(ip, query, config.token, username);
    if (Lib.isEmpty(result))
      return RESULT_CONNECTION_ERROR;
    if (result.equals("127.100.100.100"))
      return RESULT_OK;
    if (result.equals("127.100.100.1"))
      return RESULT_LOGIN_ERROR;
    return RESULT_CONNECTION_ERROR;
  }

  /**
   * Tries servers in config order; the first non-empty answer wins, and null means all failed.
   */
  private String resolveThroughAllServers(String query) {
    for (String ip : config.getServers()) {
      String result = resolveUserQuery(ip, query);
      if (Lib.isNotEmpty(result))
        return result;
    }
    return null;
  }

  /**
   * The username is refreshed before the block IP because the block-IP lookup goes through
   * resolveUserQuery, which needs it. Clearing lastErrorServerIp gives a skipped server another
   * chance each minute.
   */
  @Override
  public void run() {
    while (true) {
      updateUsername();
      updateBlockIp();
      setLastErrorServerIp("");
      Lib.sleep(60 * 1000);
    }
  }
}
