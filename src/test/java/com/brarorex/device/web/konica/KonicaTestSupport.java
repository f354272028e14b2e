/*
 * Gives the device tests of this package one shared wait: setUp looks the device up in the host
 * data and polls its status text until isSetUp accepts it.
 */
package com.brarorex.device.web.konica;

import com.brarorex.server.host.HostData;
import com.brarorex.server.host.StartedProgram;

/** Waits until a Konica Minolta (or Sindoh) device of the host data is set up on its stand-in printer. */
abstract class KonicaTestSupport extends StartedProgram {

    static HostData.DeviceData setUp(long deviceId) throws InterruptedException {
        servletContext();
        HostData.DeviceData device = HostData.current().findDevice(deviceId);
        // At most 120 polls, 500 ms apart, so about 60 seconds; the device is returned either way,
        // and callers must assert isSetUp themselves.
        for (int i = 0; i < 120 && !isSetUp(device); i++) {
            Thread.sleep(500);
        }
        return device;
    }

    /** The device status the host shows once the device is set up, and then while it is watched. */
    static boolean isSetUp(HostData.DeviceData device) {
        return device.statusText.startsWith("Set up OK") || device.statusText.startsWith("Device connection confirmed");
    }
}
