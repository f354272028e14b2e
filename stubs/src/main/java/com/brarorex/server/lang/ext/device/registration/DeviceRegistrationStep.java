/*
 * Stands in for the host application server: one step of a device's registration. fail is told
 * of the step's failure; a step that is not required does not stop the registration when it fails.
 */
package com.brarorex.server.lang.ext.device.registration;

public interface DeviceRegistrationStep extends DeviceRegistration {

    void fail(Exception exception);

    default boolean isRequired() {
        return true;
    }
}
