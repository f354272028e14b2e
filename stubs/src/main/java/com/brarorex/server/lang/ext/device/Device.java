/* Stands in for the host application server: rules for device ids. */
package com.brarorex.server.lang.ext.device;

public final class Device {

    private Device() {
    }

    /** Device ids are positive; -1 and 0 mean "no device". */
    public static boolean isValidDeviceId(long deviceId) {
        return deviceId > 0;
    }
}
