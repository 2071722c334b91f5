/*
 * A ProcessReaper whose lists allow explorer.exe and block iexplore.exe and chrome.exe. Its run
 * replaces the reaping loop and only prints two allow checks, true then false.
 */
package brivedex;

public class ExplorerReaper extends ProcessReaper {

    public ExplorerReaper() {
        allowedProcesses = new String[] {"explorer.exe"};
        blockedProcesses = new String[] {"iexplore.exe", "chrome.exe"};
    }

    public void run() {
        System.out.println(isAllowedProcess("explorer.exe"));
        System.out.println(isAllowedProcess("dfdfe"));
    }

    public static void main(String[] args) {
        (new ExplorerReaper()).start();
    }
}
