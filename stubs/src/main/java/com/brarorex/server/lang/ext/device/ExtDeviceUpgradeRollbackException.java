/*
 * Stands in for the host application server: a device type upgrade failed and the device is to
 * stay on its old type.
 */
package com.brarorex.server.lang.ext.device;

public class ExtDeviceUpgradeRollbackException extends Exception {

    private static final long serialVersionUID = 1L;

    public ExtDeviceUpgradeRollbackException(String message) {
        super(message);
    }

    public ExtDeviceUpgradeRollbackException(String message, Throwable cause) {
        super(message, cause);
    }
}
