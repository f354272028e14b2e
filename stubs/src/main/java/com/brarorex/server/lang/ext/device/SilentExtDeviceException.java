/*
 * Stands in for the host application server: a device failure that is expected at times; the
 * host shows its message as the device status without logging it as an error.
 */
package com.brarorex.server.lang.ext.device;

public class SilentExtDeviceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public SilentExtDeviceException(String message, Throwable cause) {
        super(message, cause);
    }
}
