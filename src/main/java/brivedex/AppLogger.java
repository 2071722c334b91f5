/*
 * Singleton that writes plain lines to slf4j and turns app and proxy events into dotted signal
 * names for the HxTalkie singleton's current server. logAppEvent and logProxyEvent both normalise
 * the name, build the signal and pass it to sendSignal. sendSignal picks the HxTalkie call from
 * Config's filter-enabled flag.
 */
package brivedex;

import com.jahastech.jahaslib.Lib;

import java.net.IDN;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class AppLogger {
    private static AppLogger instance = null;
    private Logger logger = null;
    private Config appState = null;
    private HxTalkie client = null;

    private AppLogger () {
        logger = LoggerFactory.getLogger(this.getClass());
        appState = Config.getInstance();
        client = HxTalkie.getInstance();
    }

    /**
     * Created lazily on the first call. The constructor fetches the Config and HxTalkie
     * singletons, so both must be obtainable by then.
     */
    public static AppLogger getInstance() {
        if (instance == null)
            instance = new AppLogger();
        return instance;
    }

    /**
     * With filtering enabled the signal goes out through notifySignal, otherwise through
     * sendSignal. Both are sent to client.currentServer() as it is at the moment of the call.
     */
    private void sendSignal(String signal) {
        if (appState.isFilterEnabled()) {
            logger.debug("NLsL, Remote log, {}", signal);
            client.notifySignal(client.currentServer(), signal);
        } else {
            logger.debug("NLsL, Local log, {}", signal);
            client.sendSignal(client.currentServer(), signal);
        }
    }

    public void logAppEvent(String appName, String event) {
        logger.info("NLaL.appLog, {}.{}", appName, event);
        // Whitespace runs become underscores so the name stays one dotted label, e.g. "My App"
        // with event "killed" gives "My_App.killed.app.applog.signal.contentguard.example".
        appName = appName.replaceAll("\\s+", "_");
        String signal = String.format("%s.%s.app.%s", appName, event, "applog.signal.contentguard.example");
        // A signal with non-ASCII characters is converted by IDN.toASCII to its ASCII-compatible
        // form before sending.
        if (!Lib.isAsciiStr(signal))
            signal = IDN.toASCII(signal);
        sendSignal(signal);
    }

    public void logProxyEvent(String host, String event) {
        logger.info("NLpL, {}/{}", host, event);

        host = host.replaceAll("\\s+", "_");
        String signal = String.format("%s.%s.proxy.%s", host, event, "proxylog.signal.contentguard.example");
        if (!Lib.isAsciiStr(signal))
            signal = IDN.toASCII(signal);
        sendSignal(signal);
    }

    public void logDebug(String line) {
        logger.debug(line);
    }

    public void logInfo(String line) {
        logger.info(line);
    }

    public void logError(String line) {
        logger.error(line);
    }
}
