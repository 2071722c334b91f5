package brivedex;

import com.jahastech.jahaslib.Lib;

// The macOS reaper: lists the listening local TCP ports with lsof.
class ProxyBlocker extends ProcessReaper {
    @Override
    protected void listPorts() {
        String outputStr = Lib.systemOutput(new String[] {"lsof", "-nP", "-iTCP", "-sTCP:LISTEN"});
        for (String line : outputStr.split("\n")) {
            // COMMAND PID USER FD TYPE DEVICE SIZE/OFF NODE NAME (LISTEN)
            String[] segArr = line.trim().split("\\s+");
            if (segArr.length >= 10 && segArr[segArr.length - 1].equals("(LISTEN)")) {
                int port = Lib.safeParseInt(segArr[segArr.length - 2].replaceFirst(".*:", ""));
                portEntries.add(new ConnectionEntry(port, segArr[1], segArr[0]));
            }
        }
    }
}
