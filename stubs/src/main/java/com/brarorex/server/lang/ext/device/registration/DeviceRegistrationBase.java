/* Stands in for the host application server: the base of a registration step (logs its failures). */
package com.brarorex.server.lang.ext.device.registration;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class DeviceRegistrationBase implements DeviceRegistrationStep {

    private static final Logger logger = LoggerFactory.getLogger(DeviceRegistrationBase.class);

    @Override
    public void fail(Exception exception) {
        logger.warn("Registration step {} failed: {}", getClass().getName(), exception.getMessage(), exception);
    }
}
