/*
 * Background thread that, once a minute while filtering is enabled, checks a ping name with each
 * configured server through HxTalkie and logs the outcome per server. Results other than OK,
 * connection error or login error are not logged.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

class PingThread extends Thread {
    private Logger logger = null;
    private Config appState = null;
    private HxTalkie client = null;

    public PingThread() {
        logger = LoggerFactory.getLogger(this.getClass());
        appState = Config.getInstance();
        client = HxTalkie.getInstance();
    }

    public void run() {
        while (true) {
            if (appState.isFilterEnabled()) {
                logger.info("NPr, Sending PING.");
                for (String serverStr : appState.getServers()) {
                    int retVal = client.checkDomain(serverStr, "ping.signal.contentguard.example");
                    if (retVal == HxTalkie.RESULT_OK)
                        logger.info("NPr, Ping success! IP = {}", serverStr);
                    else if (retVal == HxTalkie.RESULT_CONNECTION_ERROR)
                        logger.error("NPr, Connection error! IP = {}", serverStr);
                    else if (retVal == HxTalkie.RESULT_LOGIN_ERROR)
                        logger.error("NPr, Login error! IP = {}", serverStr);
                }
            }
            // The sleep also runs while filtering is disabled, so the enabled flag is rechecked
            // only once a minute.
            Lib.sleep(60 * 1000);
        }
    }
}
