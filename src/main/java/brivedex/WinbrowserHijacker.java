package brivedex;

import com.jahastech.jahaslib.Lib;

import java.util.ArrayList;
import java.util.List;

// Keeps the Internet Settings proxy of every user hive on the local proxy, on Windows.
class WinbrowserHijacker extends Thread {
    private static final String SETTINGS_KEY = "\\Software\\Microsoft\\Windows\\CurrentVersion\\Internet Settings";

    // The user hives of a "reg query HKEY_USERS", as NetworkInfo walks them.
    static List<String> listUserHives(String outputStr) {
        List<String> hives = new ArrayList<String>();
        for (String line : outputStr.split("\n")) {
            line = line.trim();
            if (line.endsWith("_Classes"))
                hives.add(line.replaceFirst("_Classes$", ""));
        }
        return hives;
    }

    public void run() {
        while (true) {
            for (String hive : listUserHives(Lib.systemOutput(new String[] {"reg", "query", "HKEY_USERS"}))) {
                String key = hive + SETTINGS_KEY;
                Lib.systemOutput(new String[] {"reg", "add", key, "/v", "ProxyEnable", "/t", "REG_DWORD", "/d", "1", "/f"});
                Lib.systemOutput(new String[] {"reg", "add", key, "/v", "ProxyServer", "/t", "REG_SZ", "/d", "127.0.0.1:19088", "/f"});
            }
            Lib.sleep(10 * 1000);
        }
    }
}
