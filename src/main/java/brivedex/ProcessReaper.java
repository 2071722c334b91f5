/*
 * Base thread that, every 5 seconds, kills local processes listening on ports that behave like Tor
 * or an HTTP proxy, or whose names are blocked. Subclasses fill portEntries in listPorts and set
 * the allow/block lists and killCommand. reap classifies each new port once by probing it, gathers
 * one target per pid, runs killCommand with the pid and reports each kill through AppLogger.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibSock;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class ProcessReaper extends Thread {
    protected Logger logger = null;
    protected AppSettings proxyState = null;
    protected AppLogger appLogger = null;

    /**
     * Maps used as sets (values are always null) that persist across rounds, so a port keeps its
     * verdict for the thread's lifetime even if another program later takes it.
     */
    protected Map<Integer, String> checkedPorts = null;
    protected Map<Integer, String> torPorts = null;
    protected Map<Integer, String> proxyPorts = null;

    protected List<ProcessEntry> reapTargets = null;
    protected List<ConnectionEntry> portEntries = null;

    /**
     * Compared by exact, case-sensitive process name; reap passes entry.name to isAllowedProcess
     * and isBlockedProcess.
     */
    protected String[] allowedProcesses = new String[] {};
    protected String[] blockedProcesses = new String[] {};

    protected String extensionId = "YOUR_EXTENSION_ID";

    /**
     * The pid is appended as the last argument, e.g. {"kill", "-9", "1234"}; subclasses may
     * replace the array.
     */
    protected String[] killCommand = new String[] {"kill", "-9"};

    public ProcessReaper() {
        logger = LoggerFactory.getLogger(this.getClass());
        proxyState = AppSettings.getInstance();
        appLogger = AppLogger.getInstance();

        checkedPorts = new HashMap<Integer, String>();
        torPorts = new HashMap<Integer, String>();
        proxyPorts = new HashMap<Integer, String>();

        reapTargets = new ArrayList<ProcessEntry>();
        portEntries = new ArrayList<ConnectionEntry>();
    }

    protected boolean isAllowedProcess(String pid) {
        return Arrays.asList(allowedProcesses).contains(pid);
    }

    protected boolean isBlockedProcess(String pid) {
        return Arrays.asList(blockedProcesses).contains(pid);
    }

    protected String queryLocalProxy(int port) {
        logger.debug("NxReaper.talkLocalProxy, port = " + port);

        return Lib.null2str(LibSock.printAndReadLine("127.0.0.1", port, "GET http://www.google.com HTTP/1.0\r\n", 1000)).trim();
    }

    protected boolean isTorPort(int port) {
        // Ports below 1024 are never probed or treated as Tor.
        if(port < 1024)
            return false;

        logger.debug("NxReaper.isTorPort, port = {}.", port);

        String responseStr = queryLocalProxy(port);
        // A reply containing "514 Authentication" or " Tor " marks the port as Tor.
        return responseStr.contains("514 Authentication") || responseStr.contains(" Tor ");
    }

    protected boolean isChecked(int port) {
        return checkedPorts.containsKey(port);
    }

    protected void markChecked(int port) {
        checkedPorts.put(port, null);
    }

    protected boolean hasTorPort(int port) {
        return torPorts.containsKey(port);
    }

    protected void markTorPort(int port) {
        torPorts.put(port, null);
    }

    protected boolean hasProxyPort(int port) {
        return proxyPorts.containsKey(port);
    }

    protected void markProxyPort(int port) {
        proxyPorts.put(port, null);
    }

    // Each OS's reaper adds the listening local TCP ports with their processes to portEntries.
    protected void listPorts() {
    }

    protected void reap() {
        portEntries.clear();
        reapTargets.clear();
        listPorts();
        for (ConnectionEntry entry : portEntries) {
            // Port 19088 and allowed process names are skipped before any probe, so they are never
            // classified or killed.
            if (entry.port == 19088 || isAllowedProcess(entry.name))
                continue;
            // A port is probed only the first time it is seen; later rounds use the stored
            // verdict.
            if (!isChecked(entry.port)) {
                markChecked(entry.port);
                // A port that is not Tor gets a second probe, and a reply starting with "HTTP/",
                // e.g. "HTTP/1.1 200 OK", marks it as a proxy.
                if (isTorPort(entry.port))
                    markTorPort(entry.port);
                else if (entry.port >= 1024 && queryLocalProxy(entry.port).startsWith("HTTP/"))
                    markProxyPort(entry.port);
            }
            boolean isTarget = hasTorPort(entry.port) || hasProxyPort(entry.port) || isBlockedProcess(entry.name);
            // One process can listen on several ports, so targets are de-duplicated by pid and
            // each process is killed once per round.
            if (isTarget && reapTargets.stream().noneMatch(target -> target.pid.equals(entry.pid)))
                reapTargets.add(entry);
        }
        for (ProcessEntry target : reapTargets) {
            logger.info("NxReaper.reap, Killing {}, pid = {}.", target.name, target.pid);
            // Copies killCommand with one extra slot so the shared array is never modified.
            String[] cmd = Arrays.copyOf(killCommand, killCommand.length + 1);
            cmd[killCommand.length] = target.pid;
            Lib.systemOutput(cmd);
            // Reports the kill as the app event "<name>.killed".
            appLogger.logAppEvent(target.name, "killed");
        }
    }

    public void run() {
        while (true) {
            reap();
            Lib.sleep(5000);
        }
    }
}
