/*
 * Stands in for the host application server: a registration made of steps. Setup runs the steps
 * in order and stops at the first required step that fails; cleanup runs them in reverse order,
 * all of them, and then throws the first failure of a required step.
 */
package com.brarorex.server.lang.ext.device.registration;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class CompositeDeviceRegistration implements DeviceRegistration {

    private static final Logger logger = LoggerFactory.getLogger(CompositeDeviceRegistration.class);

    private final List<DeviceRegistrationStep> steps;

    public CompositeDeviceRegistration(List<? extends DeviceRegistrationStep> steps) {
        this.steps = List.copyOf(steps);
    }

    @Override
    public void setup() throws Exception {
        for (DeviceRegistrationStep step : steps) {
            try {
                step.setup();
            } catch (Exception e) {
                step.fail(e);
                if (step.isRequired()) {
                    throw e;
                }
                logger.debug("Optional registration step {} failed, going on", step.getClass().getName());
            }
        }
    }

    @Override
    public void cleanup() throws Exception {
        Exception first = null;
        List<DeviceRegistrationStep> reversed = new ArrayList<>(steps);
        Collections.reverse(reversed);
        for (DeviceRegistrationStep step : reversed) {
            try {
                step.cleanup();
            } catch (Exception e) {
                step.fail(e);
                if (step.isRequired() && first == null) {
                    first = e;
                }
            }
        }
        if (first != null) {
            throw first;
        }
    }
}
