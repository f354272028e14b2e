/*
 * Stands in for the host application server: what puts a device's integration onto the printer
 * (setup) and takes it off again (cleanup).
 */
package com.brarorex.server.lang.ext.device.registration;

public interface DeviceRegistration {

    void setup() throws Exception;

    void cleanup() throws Exception;
}
