// Stand-in for the maker's utility library com.jahastech.jahaslib (not served anywhere).
package com.jahastech.jahaslib;

public class LibDate {
    public static int unixTimestamp() {
        return (int) (System.currentTimeMillis() / 1000);
    }
}
