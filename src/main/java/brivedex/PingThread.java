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
                    if (retVal == 0)
                        logger.info("NPr, Ping success! IP = {}", serverStr);
                    else if (retVal == -2)
                        logger.error("NPr, Connection error! IP = {}", serverStr);
                    else if (retVal == -1)
                        logger.error("NPr, Login error! IP = {}", serverStr);
                }
            }
            Lib.sleep(60 * 1000);
        }
    }
}
