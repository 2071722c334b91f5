package brivedex;

import com.jahastech.jahaslib.LibFile;
import com.jahastech.jahaslib.LibNet;

import java.io.IOException;
import java.io.StringWriter;
import java.util.Properties;

public class Config {
    private static Config instance = null;

    public String server = "";
    public String token = "";
    private boolean noReaper = false;
    private boolean noSwitch = false;
    private boolean filterDisabled = false;

    private Config() {
        loadProperties();
    }

    public static synchronized Config getInstance() {
        if (instance == null)
            instance = new Config();
        return instance;
    }

    public void loadProperties() {
        Properties props = LibFile.readProperties(AppPaths.cfgPropertiesFile);
        server = props.getProperty("server", "").trim();
        token = props.getProperty("token", "").trim();
        noReaper = props.getProperty("no_reaper", "0").trim().equals("1");
        noSwitch = props.getProperty("no_switch", "0").trim().equals("1");
    }

    public void saveProperties() {
        Properties props = LibFile.readProperties(AppPaths.cfgPropertiesFile);
        props.setProperty("server", server);
        props.setProperty("token", token);
        StringWriter text = new StringWriter();
        try {
            props.store(text, null);
        } catch (IOException e) {
        }
        LibFile.writeTextFile(AppPaths.cfgPropertiesFile, text.toString());
    }

    public String[] getServers() {
        return server.split("\\s*,\\s*");
    }

    public boolean isConfigValid() {
        for (String ip : getServers()) {
            if (!LibNet.isValidIp(ip))
                return false;
        }
        return !token.isEmpty();
    }

    public boolean isNoReaper() {
        return noReaper;
    }

    public boolean isNoSwitch() {
        return noSwitch;
    }

    public boolean isFilterEnabled() {
        return !filterDisabled;
    }

    public boolean isFilterDisabled() {
        return filterDisabled;
    }

    public void setFilterDisabled(boolean disabled) {
        filterDisabled = disabled;
    }

    @Override
    public String toString() {
        return String.format("Config, server = %s, token = %s, no_reaper = %s, no_switch = %s", server, token, noReaper, noSwitch);
    }
}
