/*
 * Background thread that, every 15 seconds, decides whether the machine sits on a local network
 * and flips Config's filter-disabled flag to match. It is local only when a user is logged in and
 * the DNS server has a private IP. That server must also answer "/OK" on port 19002 to the MD5 of
 * the user name, with the socket probe made at most once a minute.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;
import com.jahastech.jahaslib.LibDate;
import com.jahastech.jahaslib.LibNet;
import com.jahastech.jahaslib.LibSock;

import org.apache.commons.codec.digest.DigestUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class LocalNetworkChecker extends Thread {
    private Logger logger = null;
    private Config appState = null;
    private HxTalkie client = null;

    /**
     * Unix time in seconds of the last socket probe. It starts at 0 so the first check always
     * probes.
     */
    private int lastCheckTime = 0;

    public LocalNetworkChecker() {
        logger = LoggerFactory.getLogger(this.getClass());
        appState = Config.getInstance();
        client = HxTalkie.getInstance();
    }

    private boolean isOnLocalNetwork() {
        String uname = client.getLoggedInUser();
        // With no logged-in user the answer is always "remote", which re-enables filtering in run.
        if (Lib.isEmpty(uname)) {
            logger.debug("NLsU, No username found yet!");
            return false;
        }
        // A loopback DNS address says nothing about the network, so the saved DNS is used instead;
        // loadSavedDns never returns a 127.x value.
        String ipStr = NetworkInfo.getPrimaryDns();
        if (ipStr.startsWith("127."))
            ipStr = NetworkInfo.loadSavedDns();

        // Only a valid private address can be a local filter server; public or unparsable
        // addresses count as remote.
        if (!LibNet.isValidIp(ipStr) || !LibNet.isPrivateIp(ipStr)) {
            logger.debug("NLsU, Not a private IP! - {}", ipStr);
            return false;
        }

        // Within 60 seconds of the last probe the current filter-disabled state is reused as the
        // answer. For example, a probe at 1000 and a check at 1045 returns the old state without a
        // socket call.
        if (LibDate.unixTimestamp() - lastCheckTime < 60)
            return appState.isFilterDisabled();

        String unameMd5 = DigestUtils.md5Hex(uname);
        logger.info("NLsU, Testing local server, ip = {}, uname = {} / {}", ipStr, uname, unameMd5);
        // Sends "/LNX <md5>" and reads one line, waiting up to 2000 ms; only the hash of the user
        // name leaves the machine.
        String response = LibSock.printAndReadLine(ipStr, 19002, "/LNX " + unameMd5, 2000);
        // Set after every probe, failed or not, so an unreachable server is retried at most once a
        // minute.
        lastCheckTime = LibDate.unixTimestamp();
        if (Lib.isNotEmpty(response) && response.equals("/OK")) {
            logger.info("NLsU, He knows my name! - {}", uname);
            return true;
        } else {
            logger.info("NLsU, He doesn't know my name! - {}", uname);
            return false;
        }
    }

    public void run() {
        while(true) {
            boolean onLocal = isOnLocalNetwork();
            // Filtering is switched off only when on the local network and not already off; the
            // noSwitch setting keeps it on.
            if (onLocal && !appState.isFilterDisabled()) {
                logger.info("NLr, We're on local network!");
                if (appState.isNoSwitch())
                    logger.info("NLr, But we don't switch.");
                else
                    appState.setFilterDisabled(true);
            }
            // Leaving the local network re-enables filtering regardless of noSwitch.
            if (!onLocal && appState.isFilterDisabled()) {
                logger.info("NLr, We're on remote network!");
                appState.setFilterDisabled(false);
            }
            Lib.sleep(15000);
        }
    }
}
