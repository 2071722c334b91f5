/*
 * Holds the program's file locations as static strings. The static initializer runs once, before
 * any caller reads them, and rebases every path except launchDaemonPlist and HOSTS_FILE_WINDOWS
 * onto a home directory. The home is NX_HOME if set, else a Windows drive prefix, else empty.
 * installDefaultConfigs then copies shipped defaults into place, and readAppName reads the
 * configured name.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;

import java.io.File;

public class AppPaths {
    /**
     * Home prefix for all relative paths below. It stays empty on non-Windows systems without a
     * usable NX_HOME, so paths such as "/conf/cfg.properties" are then taken from the filesystem
     * root.
     */
    public static String nxHome = "";

    public static String cfgPropertiesFile = "/conf/cfg.properties";
    public static String log4jPropertiesFile = "/conf/log4j.properties";
    public static String logDir = "/log";
    public static String logFile = "/log/brivedex.log";
    public static String cfgDefaultFile = "/conf/cfg.default";
    public static String log4jDefaultFile = "/conf/log4j.default";
    public static String lastUserFile = "/conf/lastuser.txt";
    public static String lastPolicyFile = "/conf/lastpolicy.txt";
    public static String appNameFile = "/conf/appname";
    public static String iconFile = "/nxd16.png";
    /**
     * Already absolute, so the static initializer leaves it unprefixed; on macOS
     * installDefaultConfigs copies plistDefaultFile here.
     */
    public static String launchDaemonPlist = "/Library/LaunchDaemons/example.contentguard.brivedex.plist";
    public static String plistDefaultFile = "/conf/plist.default";
    public static String stopFile = "/stop.tmp";
    public static String killChromeScript = "/bin/kill-chrome.sh";
    public static String findChromeScript = "/bin/find-chrome.sh";
    public static String chgDnsScript = "/bin/chgdns.vbs";
    public static String unDnsScript = "/bin/undns.vbs";
    public static String lastDnsFile = "/conf/lastdns.txt";
    public static String readPpidExe = "/bin/readppid.exe";

    public static String googleSafeHostsFile = "/conf/hosts-google-safe.txt";
    public static String youtubeModerateHostsFile = "/conf/hosts-youtube-moderate.txt";
    public static String youtubeStrictHostsFile = "/conf/hosts-youtube-strict.txt";

    /**
     * Fixed Windows location; being final it is not rebased on nxHome.
     */
    public static final String HOSTS_FILE_WINDOWS = "c:/windows/system32/drivers/etc/hosts";

    static {
        // NX_HOME is used only when it is non-empty and names an existing directory. Otherwise
        // Windows gets "c:" (nxHome is still "" here), and other systems keep the empty prefix.
        String nxHomeStr = System.getenv().get("NX_HOME");
        if (nxHomeStr != null && nxHomeStr.length() > 0 && (new File(nxHomeStr)).isDirectory())
            nxHome = nxHomeStr;
        else if (Lib.isWindows())
            nxHome = "c:" + nxHome;
        // Backslashes become forward slashes so the "/conf/..." suffixes join cleanly, e.g.
        // "C:\nx" gives "C:/nx" and then "C:/nx/conf/cfg.properties".
        if (Lib.isWindows())
            nxHome = nxHome.replace('\\', '/');

        // Each field is prefixed exactly once because a static block runs once per class load; a
        // field added above must also be added here to be rebased.
        log4jPropertiesFile = nxHome + log4jPropertiesFile;
        cfgPropertiesFile = nxHome + cfgPropertiesFile;
        logDir = nxHome + logDir;
        logFile = nxHome + logFile;
        cfgDefaultFile = nxHome + cfgDefaultFile;
        log4jDefaultFile = nxHome + log4jDefaultFile;
        lastUserFile = nxHome + lastUserFile;
        lastPolicyFile = nxHome + lastPolicyFile;
        appNameFile = nxHome + appNameFile;
        iconFile = nxHome + iconFile;
        plistDefaultFile = nxHome + plistDefaultFile;
        stopFile = nxHome + stopFile;
        killChromeScript = nxHome + killChromeScript;
        findChromeScript = nxHome + findChromeScript;
        chgDnsScript = nxHome + chgDnsScript;
        unDnsScript = nxHome + unDnsScript;
        lastDnsFile = nxHome + lastDnsFile;
        readPpidExe = nxHome + readPpidExe;
        googleSafeHostsFile = nxHome + googleSafeHostsFile;
        youtubeModerateHostsFile = nxHome + youtubeModerateHostsFile;
        youtubeStrictHostsFile = nxHome + youtubeStrictHostsFile;
    }

    /**
     * Copies a default only when the target file is missing, so existing edited configs are kept.
     * The launch daemon plist is installed only on macOS.
     */
    public static void installDefaultConfigs() {
        if (!(new File(cfgPropertiesFile)).exists())
            LibFile.cp(cfgDefaultFile, cfgPropertiesFile);
        if (!(new File(log4jPropertiesFile)).exists())
            LibFile.cp(log4jDefaultFile, log4jPropertiesFile);
        if (Lib.isMacOs() && !(new File(launchDaemonPlist)).exists())
            LibFile.cp(plistDefaultFile, launchDaemonPlist);
    }

    public static String readAppName() {
        // Removes all whitespace, inner spaces included, e.g. "My App\n" becomes "MyApp".
        return LibFile.readTextFile(appNameFile).replaceAll("\\s+", "");
    }
}
