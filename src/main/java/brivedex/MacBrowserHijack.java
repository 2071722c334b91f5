package brivedex;

import com.jahastech.jahaslib.Lib;

// Keeps the web and secure web proxy of every network service on the local proxy, on macOS.
class MacBrowserHijack extends Thread {
    public void run() {
        String networkSetup = "/usr/sbin/networksetup";
        while (true) {
            for (String iface : NetworkInfo.listNetworkServices()) {
                Lib.systemOutput(new String[] { networkSetup, "-setwebproxy", iface, "127.0.0.1", "19088" });
                Lib.systemOutput(new String[] { networkSetup, "-setsecurewebproxy", iface, "127.0.0.1", "19088" });
            }
            Lib.sleep(10 * 1000);
        }
    }
}
