/* Stands in for the host application server: whether a host answers on the network. */
package com.brarorex.server.lang.helper;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Socket;

public final class WebUtil {

    private static final int TIMEOUT_MILLIS = 3000;

    private WebUtil() {
    }

    /**
     * True when the host answers within 3 seconds (ICMP or, where not allowed, TCP echo). Where
     * the setting "printer.port-map" sends printers' ports to stand-in printers on this machine,
     * which always answers a ping, the host answers when one of those ports takes a connection.
     */
    public static boolean ping(String host) {
        String portMap = System.getProperty("printer.port-map", "");
        try {
            if (portMap.isBlank()) {
                return InetAddress.getByName(host).isReachable(TIMEOUT_MILLIS);
            }
            for (String pair : portMap.split(",")) {
                String[] ports = pair.split("=");
                try (Socket socket = new Socket()) {
                    socket.connect(new InetSocketAddress(host, Integer.parseInt(ports[ports.length - 1].trim())), TIMEOUT_MILLIS);
                    return true;
                } catch (IOException e) {
                    // not this port
                }
            }
            return false;
        } catch (IOException e) {
            return false;
        }
    }
}
