// Stand-in for the maker's utility library com.jahastech.jahaslib (not served anywhere):
// file helpers; a missing file reads as "" or as empty properties.
package com.jahastech.jahaslib;

import java.io.IOException;
import java.io.StringReader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.util.Properties;

public class LibFile {
    public static Properties readProperties(String path) {
        Properties props = new Properties();
        try {
            props.load(new StringReader(readTextFile(path)));
        } catch (IOException e) {
        }
        return props;
    }

    public static String readTextFile(String path) {
        try {
            return Files.readString(Paths.get(path));
        } catch (Exception e) {
            return "";
        }
    }

    public static boolean writeTextFile(String path, String text) {
        try {
            Path p = Paths.get(path);
            Files.createDirectories(p.toAbsolutePath().getParent());
            Files.writeString(p, text);
            return true;
        } catch (Exception e) {
            return false;
        }
    }

    public static boolean cp(String from, String to) {
        try {
            Files.copy(Paths.get(from), Paths.get(to), StandardCopyOption.REPLACE_EXISTING);
            return true;
        } catch (Exception e) {
            return false;
        }
    }
}
