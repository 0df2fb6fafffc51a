/*
 * Stands in for the automation platform's socket helpers.
 */
package org.nordador.orqa.core;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Socket;

public class SocketUtils {

    private static final int CONNECT_TIMEOUT = 3000;

    public static boolean isPortOpen(String host, int port) {
        try (Socket socket = new Socket()) {
            socket.connect(new InetSocketAddress(host, port), CONNECT_TIMEOUT);
            return true;
        } catch (IOException e) {
            return false;
        }
    }
}
