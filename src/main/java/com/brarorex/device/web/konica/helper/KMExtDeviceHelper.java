/*
 * Looks up a device by ID through ExtDeviceAPI, typed as KMExtDevice.
 */
package com.brarorex.device.web.konica.helper;

import com.brarorex.device.web.konica.KMExtDevice;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Helper class to look up a Konica Minolta device
 */
@Component
public class KMExtDeviceHelper {

    @Autowired
    private ExtDeviceAPI extDeviceAPI;

    public KMExtDevice getDevice(final long deviceId) {
        // An absent device becomes an IllegalArgumentException naming the ID, so callers never
        // receive null.
        return extDeviceAPI.findDevice(deviceId, KMExtDevice.class).orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));
    }
}
