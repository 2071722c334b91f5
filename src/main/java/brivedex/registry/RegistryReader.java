package brivedex.registry;

import com.jahastech.jahaslib.Lib;

public class RegistryReader {
    // Value of a Windows registry entry, "" when absent.
    public static String readValue(String path, String name) {
        return parseValue(Lib.systemOutput(new String[] {"reg", "query", path, "/v", name}), name);
    }

    // Reads a "reg query" line such as "    USERNAME    REG_SZ    alice".
    public static String parseValue(String outputStr, String name) {
        for (String line : outputStr.split("\n")) {
            String[] segArr = line.trim().split("\\s+REG_\\w+\\s*", 2);
            if (segArr.length == 2 && segArr[0].equalsIgnoreCase(name))
                return segArr[1].trim();
        }
        return "";
    }
}
