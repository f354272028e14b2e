/* Stands in for the host application server: a way of logging in that a device type offers. */
package com.brarorex.server.lang.ext.device;

public enum DeviceAuthMode {
    USERNAME,
    CARD,
    ID,
    GUEST,
    AUTO_LOGIN
    // --- constants added for vendor modules ---
}
