/* Stands in for the host application server: whether a host answers on the network. */
package com.brarorex.server.lang.helper;

import java.io.IOException;
import java.net.InetAddress;

public final class WebUtil {

    private static final int TIMEOUT_MILLIS = 3000;

    private WebUtil() {
    }

    /** True when the host answers within 3 seconds (ICMP or, where not allowed, TCP echo). */
    public static boolean ping(String host) {
        try {
            return InetAddress.getByName(host).isReachable(TIMEOUT_MILLIS);
        } catch (IOException e) {
            return false;
        }
    }
}
