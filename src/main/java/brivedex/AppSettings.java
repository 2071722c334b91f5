package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibFile;

import java.io.IOException;
import java.io.InputStream;
import java.io.StringReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

// The user's policy, fetched from the current server as plain "key=value" text.
public class AppSettings extends Thread {
    private static AppSettings instance = null;
    private Logger logger = null;

    public boolean proxyEnabled = true;
    public boolean blockHttps = false;
    public boolean httpsPassThrough = false;
    public boolean blockIpHosts = false;
    private int cacheTtl = 60;
    private List<String> keywords = List.of();
    private List<String> whitelistedHosts = List.of();
    private List<String> whitelistDomains = List.of();
    private Map<String, String> safeSearchIps = new HashMap<>();

    private AppSettings() {
        logger = LoggerFactory.getLogger(this.getClass());
    }

    public static synchronized AppSettings getInstance() {
        if (instance == null)
            instance = new AppSettings();
        return instance;
    }

    public int getCacheTtl() {
        return cacheTtl;
    }

    public String findKeyword(String text) {
        for (String keyword : keywords) {
            if (text.contains(keyword))
                return keyword;
        }
        return "";
    }

    public boolean isWhitelistedDomain(String host) {
        return whitelistedHosts.contains(host);
    }

    public boolean isWhitelistDomain(String host) {
        for (String domain : whitelistDomains) {
            if (host.equals(domain) || host.endsWith("." + domain))
                return true;
        }
        return false;
    }

    public String getSafeSearchIp(String host) {
        return Lib.null2str(safeSearchIps.get(host));
    }

    private String fetchPolicy() {
        HxTalkie client = HxTalkie.getInstance();
        try {
            String query = "token=" + URLEncoder.encode(Config.getInstance().token, StandardCharsets.UTF_8)
                    + "&user=" + URLEncoder.encode(client.getLoggedInUser(), StandardCharsets.UTF_8);
            HttpURLConnection conn = (HttpURLConnection) new URL(client.getServerUrl() + "/policy?" + query).openConnection();
            conn.setConnectTimeout(5000);
            conn.setReadTimeout(5000);
            try (InputStream in = conn.getInputStream()) {
                return new String(in.readAllBytes(), StandardCharsets.UTF_8);
            }
        } catch (IOException e) {
            logger.info("NPfP, No policy from the server, " + e);
            return "";
        }
    }

    private static List<String> listOf(Properties policy, String key) {
        return Arrays.stream(policy.getProperty(key, "").toLowerCase().split(",")).map(String::trim)
                .filter(Lib::isNotEmpty).collect(Collectors.toList());
    }

    private static boolean isOn(Properties policy, String key) {
        return policy.getProperty(key, "0").trim().equals("1");
    }

    private static void readHostsFile(String path, Map<String, String> ips) {
        for (String line : LibFile.readTextFile(path).split("\n")) {
            String[] segArr = line.trim().split("\\s+");
            if (segArr.length == 2)
                ips.put(segArr[1], segArr[0]);
        }
    }

    // Takes the server's policy and saves it; when the server gives nothing, the last one saved.
    public void updatePolicy() {
        String text = fetchPolicy();
        if (text.isBlank())
            text = LibFile.readTextFile(AppPaths.lastPolicyFile);
        else
            LibFile.writeTextFile(AppPaths.lastPolicyFile, text);

        Properties policy = new Properties();
        try {
            policy.load(new StringReader(text));
        } catch (IOException e) {
        }
        proxyEnabled = policy.getProperty("proxy_enabled", "1").trim().equals("1");
        blockHttps = isOn(policy, "block_https");
        httpsPassThrough = isOn(policy, "https_pass_through");
        blockIpHosts = isOn(policy, "block_ip_host");
        cacheTtl = Lib.safeParseInt(policy.getProperty("cache_ttl", "60"));
        keywords = listOf(policy, "keywords");
        whitelistedHosts = listOf(policy, "whitelisted_hosts");
        whitelistDomains = listOf(policy, "whitelist_domains");

        Map<String, String> ips = new HashMap<>();
        if (isOn(policy, "google_safe"))
            readHostsFile(AppPaths.googleSafeHostsFile, ips);
        if (isOn(policy, "youtube_moderate"))
            readHostsFile(AppPaths.youtubeModerateHostsFile, ips);
        if (isOn(policy, "youtube_strict"))
            readHostsFile(AppPaths.youtubeStrictHostsFile, ips);
        safeSearchIps = ips;
        logger.info("NPuP, Policy = " + policy);
    }

    public void run() {
        while (true) {
            updatePolicy();
            Lib.sleep(60 * 1000);
        }
    }
}
