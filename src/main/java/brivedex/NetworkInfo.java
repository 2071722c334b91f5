package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import brivedex.registry.RegistryReader;

public class NetworkInfo {
    /**
     * Filled by the static initializer, so every static method here may log.
     */
    private static AppLogger log = null;

    private static final String NETWORK_SETUP_PATH = "/usr/sbin/networksetup";

    static {
        log = AppLogger.getInstance();
    }

    /**
     * Returns macOS network service names for setDnsServers, skipping Bluetooth and FireWire
     * entries. It tries the service-order listing first and falls back to hardware ports only if
     * that yields nothing.
     */
    public static List<String> listNetworkServices() {
        List<String> serviceNameList = new ArrayList<String>();

        String outputStr = Lib.systemOutput(new String[] {NETWORK_SETUP_PATH, "-listnetworkserviceorder"});
        if (Lib.isNotEmpty(outputStr)) {
            String[] lineArr = outputStr.split("\n");
            for (String line : lineArr) {
                line = line.trim();
                if (line.contains("Bluetooth") || line.contains("FireWire"))
                    continue;
                // Drops the first whitespace-separated token. Only what then begins with a
                // numbered "(n)" marker is kept, with the marker removed.
                line = line.replaceFirst("[^\\s]+\\s", "").trim();
                if (line.matches("^\\(\\d+\\).*")) {
                    line = line.replaceFirst("\\(\\d+\\)", "");
                    if (Lib.isNotEmpty(line))
                        serviceNameList.add(line);
                }
            }
        }

        // Returning here keeps the fallback command from running when the first listing found at
        // least one service.
        if (!serviceNameList.isEmpty()) {
            log.logDebug("NxLib.getNetworkServiceList, " + Arrays.toString(serviceNameList.toArray()));
            return serviceNameList;
        }

        outputStr = Lib.systemOutput(new String[] {NETWORK_SETUP_PATH, "-listallhardwareports"});
        if (Lib.isNotEmpty(outputStr)) {
            String[] lineArr = outputStr.split("\n");
            for (String line : lineArr) {
                line = line.trim();
                if (!line.contains("Hardware Port:"))
                    continue;
                // Keeps the text after the label, e.g. "Hardware Port: Wi-Fi" gives "Wi-Fi".
                line = line.replaceFirst("Hardware Port:", "").trim();
                if (line.contains("Bluetooth") || line.contains("FireWire"))
                    continue;
                if (Lib.isNotEmpty(line))
                    serviceNameList.add(line);
            }
        }

        log.logDebug("NxLib.getNetworkServiceList, " + Arrays.toString(serviceNameList.toArray()));

        return serviceNameList;
    }

    public static String extractIp(String outputStr) {
        String ipStr = "0.0.0.0";

        Pattern p = Pattern.compile("\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}\\.\\d{1,3}");
        Matcher m = p.matcher(outputStr);
        if (m.find())
            ipStr = m.group();

        return ipStr == null ? "" : ipStr.trim();
    }

    /**
     * nslookup prints the answering server's address before the lookup result, so the first valid
     * address found is taken as the DNS server. Reverse-lookup "in-addr" lines are skipped.
     * Returns "" on other systems or when there is no output.
     */
    private static String findDnsViaNslookup() {
        String outputStr = "";
        if (Lib.isWindows())
            outputStr = Lib.systemOutput(new String[] {"nslookup", "nslookup.contentguard.example"});
        else if (Lib.isMacOs())
            outputStr = Lib.systemOutput(new String[] {"/usr/bin/nslookup", "nslookup.contentguard.example"});

        if (Lib.isEmpty(outputStr))
            return "";
        String[] lineArr = outputStr.split("\n");
        for (String line : lineArr) {
            if (line.trim().contains("in-addr"))
                continue;
            String ipStr = extractIp(line);
            if (LibNet.isValidIp(ipStr) && !ipStr.startsWith("0."))
                return ipStr;
        }

        return "";
    }

    /**
     * Takes the first valid IP segment on any line mentioning DNS, after splitting on colons.
     */
    private static String findDnsViaIpconfig() {
        String outputStr = Lib.systemOutput(new String[] {"ipconfig", "/all"});
        if (Lib.isEmpty(outputStr))
            return "";
        String[] lineArr = outputStr.split("\n");
        for (String line : lineArr) {
            line = line.trim();
            if (!line.contains("DNS"))
                continue;
            String[] segArr = line.split(":");
            for (String seg : segArr) {
                seg = seg.trim();
                if (LibNet.isValidIp(seg))
                    return seg;
            }
        }

        return "";
    }

    private static String findDnsViaResolvConf() {
        String filePath = "/etc/resolv.conf";
        if (!(new File(filePath)).exists())
            return "";
        String[] lineArr = LibFile.readTextFile(filePath).split("\n");
        for (String line : lineArr) {
            line = line.trim();
            if (!line.contains("nameserver"))
                continue;
            String[] segArr = line.split("\\s+");
            for (String seg : segArr) {
                if (LibNet.isValidIp(seg))
                    return seg;
            }
        }
        return "";
    }

    /**
     * Windows asks nslookup and macOS reads resolv.conf; other systems get "" and so the fallback.
     */
    public static String getPrimaryDns() {
        String dns = "";
        if (Lib.isWindows())
            dns = findDnsViaNslookup();
        else if (Lib.isMacOs())
            dns = findDnsViaResolvConf();
        if (LibNet.isValidIp(dns) && !dns.startsWith("0."))
            return dns;

        return "8.8.8.8";
    }

    /**
     * Applies the same dnsaddrs string as one argument to each service from listNetworkServices,
     * so nothing changes when that list is empty.
     */
    public static void setDnsServers(String dnsaddrs) {
        List<String> serviceList = listNetworkServices();
        for (String service : serviceList) {
            Lib.systemOutput(new String[] {NETWORK_SETUP_PATH, "-setdnsservers", service, dnsaddrs});
        }
    }

    public static String loadSavedDns() {
        String dns = LibFile.readTextFile(AppPaths.lastDnsFile);
        if (!LibNet.isValidIp(dns) || dns.startsWith("0.") || dns.startsWith("127.")) {
            dns = "8.8.8.8";
            saveDns(dns);
        }
        return dns;
    }

    public static void saveDns(String dnsaddrs) {
        LibFile.writeTextFile(AppPaths.lastDnsFile, dnsaddrs);
    }

    /**
     * Finds the interactive user from the registry. For each HKEY_USERS key ending in "_Classes",
     * the suffix is removed and USERNAME is read under "\Volatile Environment" of that key; the
     * first non-empty value wins.
     */
    public static String getLoggedInUsername() {
        String outputStr = Lib.systemOutput(new String[] {"reg", "query", "HKEY_USERS"});
        if (Lib.isEmpty(outputStr))
            return "";

        int loop = 0;
        String[] lineArr = outputStr.split("\n");
        for (String line : lineArr) {
            line = line.trim();
            if (!line.endsWith("_Classes"))
                continue;
            String regPath = line.replaceFirst("_Classes$", "");
            regPath = regPath + "\\Volatile Environment";
            String uname = RegistryReader.readValue(regPath, "USERNAME");
            if (Lib.isNotEmpty(uname))
                return uname;
            // At most 11 such keys are read before giving up with "".
            if (++loop > 10)
                break;
        }

        return "";
    }

    public static String getExplorerUsername() {
        // Lists explorer.exe processes in verbose CSV form, and the user is read from the first
        // matching line.
        String outputStr = Lib.systemOutput(new String[] {"tasklist", "/V", "/FO", "CSV", "/FI", "IMAGENAME eq explorer.exe"});
        String[] lineArr = outputStr.split("\n");
        for (String line : lineArr) {
            line = line.trim();
            if (line.contains("explorer.exe")) {
                String[] segArr = line.split(",");
                if (segArr.length >= 8) {
                    // Takes the eighth comma-separated field, strips everything through its last
                    // backslash and blanks out quotes. For example, "PC\bob" in quotes gives
                    // "bob".
                    return segArr[7].replaceFirst("^.+\\\\", "").replace('"', ' ').trim();
                }
            }
        }
        return "";
    }
}
