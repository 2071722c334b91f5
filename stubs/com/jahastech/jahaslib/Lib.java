// Stand-in for the maker's utility library com.jahastech.jahaslib (not served anywhere):
// only the members BriveDex calls, doing the work with the JDK.
package com.jahastech.jahaslib;

import java.io.ByteArrayOutputStream;

public class Lib {
    private static final String OS = System.getProperty("os.name").toLowerCase();

    public static boolean isWindows() {
        return OS.startsWith("windows");
    }

    public static boolean isMacOs() {
        return OS.startsWith("mac");
    }

    public static void sleep(long millis) {
        try {
            Thread.sleep(millis);
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
    }

    // Runs a command and gives what it printed, "" when it could not run.
    public static String systemOutput(String[] cmd) {
        try {
            Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            p.getInputStream().transferTo(out);
            p.waitFor();
            return out.toString();
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean isEmpty(String s) {
        return s == null || s.isEmpty();
    }

    public static boolean isNotEmpty(String s) {
        return !isEmpty(s);
    }

    public static String null2str(String s) {
        return s == null ? "" : s;
    }

    public static int safeParseInt(String s) {
        try {
            return Integer.parseInt(s.trim());
        } catch (Exception e) {
            return 0;
        }
    }

    public static String join(String[] arr, String sep) {
        return String.join(sep, arr);
    }

    public static boolean isAsciiStr(String s) {
        return s.chars().allMatch(c -> c < 128);
    }
}
