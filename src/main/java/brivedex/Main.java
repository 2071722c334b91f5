/*
 * Entry point that sets up logging, then runs a one-shot server test (-t), turns off system web
 * proxies (-up), or starts the agent. The agent signals start to every server, launches the
 * background threads for the current OS and a loopback-only HTTP proxy on port 19088. It then
 * polls once a second for a stop file. When the file appears, it sends a stop signal to each
 * server, deletes the file and halts the JVM.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;

import java.io.File;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;

import brivedex.dns.DnsQueryQueue;

import org.apache.log4j.PropertyConfigurator;
import org.littleshoot.proxy.impl.DefaultHttpProxyServer;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class Main {
  Logger logger = null;
  private Config config = null;
  private HxTalkie zxTalkie = null;
  DnsQueryQueue messageQueue = null;

  int retryCount = 0;

  /**
   * The shutdown hook is registered first. Default configs are installed before the log4j
   * properties are read, and the rolling log file path is replaced with AppPaths.logFile.
   */
  public Main() {
    Runtime.getRuntime().addShutdownHook(new ShutdownLogger(this));
    AppPaths.installDefaultConfigs();
    Properties log4jProperties = LibFile.readProperties(AppPaths.log4jPropertiesFile);
    log4jProperties.setProperty("log4j.appender.rollingfile.File", AppPaths.logFile);
    PropertyConfigurator.configure(log4jProperties);
    logger = LoggerFactory.getLogger(getClass());

    this.config = Config.getInstance();
    this.zxTalkie = HxTalkie.getInstance();
    messageQueue = new DnsQueryQueue(1000);
  }

  public static boolean isDnsPortFree() {
    try {
      DatagramSocket dSocket = new DatagramSocket(53, InetAddress.getByName("127.0.0.1"));
      dSocket.close();
      return true;
    } catch (Exception e) {
      System.out.println(e.toString());
    }
    return false;
  }

  public void doWork() {
    // Exits before any thread or the proxy starts.
    if (!config.isConfigValid()) {
      logger.error("Main.doWork, Invalid config value!");
      System.exit(-1);
    }

    System.out.println("*********************************************************************");
    System.out.println("BriveDex 9.1.6");
    System.out.println("  Company : Example Vendor");
    System.out.println("  Homepage : http://www.vendor.example");
    System.out.println("  Email : support@vendor.example");
    System.out.println("*********************************************************************");
    logger.info("Main.doWork, Starting {}", "BriveDex 9.1.6");
    // A stop file left from an earlier run is deleted so the first poll does not end this run.
    File file = new File(AppPaths.stopFile);
    if (file.exists()) {
      logger.info("Main.doWork, Stop file found at startup. We delete the file.");
      file.delete();
    }
    logger.debug(config.toString());

    // Send a start signal to every server.
    for (String ip : config.getServers()) {
      zxTalkie.checkDomain(ip, "start.signal.nxfilter.org");
    }

    logger.info("Main.doWork, Starting ZxTalkie.");
    zxTalkie.start();
    logger.info("Main.doWork, Starting NxPing.");
    new PingThread().start();
    logger.info("Main.doWork, Starting NxLogon.");
    new LocalNetworkChecker().start();
    logger.info("Main.doWork, Starting NxPolicy.");
    AppSettings.getInstance().start();

    if (Lib.isWindows()) {
      logger.info("Main.doWork, Starting WinBrowserHijack.");
      new WinbrowserHijacker().start();
      // Reaper threads are skipped when the config disables them.
      if (!config.isNoReaper()) {
        logger.info("Main.doWork, Starting WinReaper.");
        new WinReaper().start();
      }
    } else if (Lib.isMacOs()) {
      logger.info("Main.doWork, Starting MacBrowserHijack.");
      new MacBrowserHijack().start();
      if (!config.isNoReaper()) {
        logger.info("Main.doWork, Starting MacReaper.");
        new ProxyBlocker().start();
      }
    } else
      logger.error("Main.doWork, Not supported OS!");

    logger.info("Main.doWork, Starting proxy.");
    try {
      // Local HTTP proxy on port 19088.
      DefaultHttpProxyServer.bootstrap().withName("BriveDex").withAllowLocalOnly(true).withPort(19088)
          .withFiltersSource(RequestFilter.filtersSource()).start();
    } catch (Exception e) {
      System.out.println(e);
      System.exit(-1);
    }

    // Send a start signal to every server.
    for (String ip : config.getServers()) {
      zxTalkie.checkDomain(ip, "start.signal.nxfilter.org");
    }

    while (true) {
      Lib.sleep(1000);

      if (file.exists()) {
        logger.info("Main.doWork, Stop file found. We are closing.");
        // Send a stop signal to every server.
        for (String ip : config.getServers()) {
          zxTalkie.checkDomain(ip, "stop.signal.nxfilter.org");
        }
        file.delete();
        // halt skips shutdown hooks, ShutdownLogger included.
        Runtime.getRuntime().halt(0);
      }
    }
  }

  /**
   * Pings each server in order and stops at the first failure. It returns 0 on success, -1 for
   * invalid config, -2 for a connection error and -3 for a login error.
   */
  public int runTest() {
    if (!config.isConfigValid()) {
      System.out.println("Invalid config values!");
      return -1;
    }
    zxTalkie.quiet = true;
    for (String ip : config.getServers()) {
      int result = zxTalkie.checkDomain(ip, "ping.signal.nxfilter.org");
      if (result == DnsMonitorThread.RESULT_CONNECTION_ERROR) {
        System.out.println("Connection error! IP = " + ip);
        return -2;
      } else if (result == DnsMonitorThread.RESULT_LOGIN_ERROR) {
        System.out.println("Login error! IP = " + ip);
        return -3;
      }
    }
    System.out.println("Test succeed!");
    return 0;
  }

  /**
   * For each network service, turns off the web and secure web proxy and resets the bypass list to
   * the two entries below.
   */
  public void resetSystemProxies() {
    String networkSetup = "/usr/sbin/networksetup";
    List<String> ifaceList = NetworkInfo.listNetworkServices();
    String[] exceptions = { "*.local", "169.254/16" };
    for (String iface : ifaceList) {
      Lib.systemOutput(new String[] { networkSetup, "-setwebproxystate", iface, "Off" });
      Lib.systemOutput(new String[] { networkSetup, "-setsecurewebproxystate", iface, "Off" });
      Lib.systemOutput(new String[] { networkSetup, "-setproxybypassdomains", iface, exceptions[0], exceptions[1] });
    }
  }

  /**
   * "-t" is checked first, so "-t -up" only runs the test. Each path builds a new Main, which also
   * configures logging and the shutdown hook.
   */
  public static void main(String[] args) {
    if (Arrays.asList(args).contains("-t"))
      System.exit(new Main().runTest());
    if (Arrays.asList(args).contains("-up")) {
      new Main().resetSystemProxies();
      System.exit(0);
    }
    new Main().doWork();
  }
}
