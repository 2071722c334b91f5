// Stand-in for the maker's utility library com.jahastech.jahaslib (not served anywhere).
package com.jahastech.jahaslib;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.nio.charset.StandardCharsets;

public class LibSock {
    // Sends a line to host:port and gives the first line of the answer, null on failure.
    public static String printAndReadLine(String host, int port, String text, int timeoutMillis) {
        try (Socket sock = new Socket()) {
            sock.connect(new InetSocketAddress(host, port), timeoutMillis);
            sock.setSoTimeout(timeoutMillis);
            sock.getOutputStream().write((text + "\r\n").getBytes(StandardCharsets.UTF_8));
            return new BufferedReader(new InputStreamReader(sock.getInputStream(), StandardCharsets.UTF_8)).readLine();
        } catch (Exception e) {
            return null;
        }
    }
}
