/* Stands in for the host application server: a device type upgrade of a device cannot go ahead. */
package com.brarorex.server.lang.ext.device;

public class ExtDeviceUpgradeException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtDeviceUpgradeException(String message) {
        super(message);
    }
}
