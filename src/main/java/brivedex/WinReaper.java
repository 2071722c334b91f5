package brivedex;

import com.jahastech.jahaslib.Lib;

import java.util.HashMap;
import java.util.Map;

// The Windows reaper: lists the listening local TCP ports with netstat and their processes with tasklist.
class WinReaper extends ProcessReaper {
    public WinReaper() {
        killCommand = new String[] {"taskkill", "/F", "/PID"};
    }

    @Override
    protected void listPorts() {
        readPorts(Lib.systemOutput(new String[] {"netstat", "-ano", "-p", "TCP"}),
                Lib.systemOutput(new String[] {"tasklist", "/FO", "CSV", "/NH"}));
    }

    protected void readPorts(String netstatOutput, String tasklistOutput) {
        // "tor.exe","5678","Console","1","20,000 K"
        Map<String, String> names = new HashMap<String, String>();
        for (String line : tasklistOutput.split("\n")) {
            String[] segArr = line.trim().split("\",\"");
            if (segArr.length > 1)
                names.put(segArr[1], segArr[0].replace("\"", ""));
        }
        // TCP    127.0.0.1:9050    0.0.0.0:0    LISTENING    5678
        for (String line : netstatOutput.split("\n")) {
            String[] segArr = line.trim().split("\\s+");
            if (segArr.length == 5 && segArr[0].equals("TCP") && segArr[3].equals("LISTENING")) {
                int port = Lib.safeParseInt(segArr[1].replaceFirst(".*:", ""));
                portEntries.add(new ConnectionEntry(port, segArr[4], Lib.null2str(names.get(segArr[4]))));
            }
        }
    }
}
