/* Stands in for the host application server: thrown inside a device when the host stopped it. */
package com.brarorex.server.lang.ext.device;

public class ExtDeviceStopRequestedException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ExtDeviceStopRequestedException(String message) {
        super(message);
    }
}
