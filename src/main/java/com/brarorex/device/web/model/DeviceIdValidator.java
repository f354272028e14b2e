/*
 * Backs the DeviceId constraint by asking ExtDeviceAPI whether the given id names an enabled
 * device.
 */
package com.brarorex.device.web.model;

import biz.papercut.pcng.util.ApplicationException;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class DeviceIdValidator implements ConstraintValidator<DeviceId, Long> {

    private static final Logger logger = LoggerFactory.getLogger(DeviceIdValidator.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public DeviceIdValidator(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public void initialize(final DeviceId constraintAnnotation) {
    }

    @Override
    public boolean isValid(final Long value, final ConstraintValidatorContext context) {
        try {
            // Null passes here because the @NotNull on DeviceId reports it; any other value,
            // including 0 or negatives also flagged by @Min, is sent to isDeviceEnabled.
            return (value == null) || extDeviceAPI.isDeviceEnabled(value);
        } catch (ApplicationException ex) {
            // A lookup failure is logged at debug level and the id is treated as invalid by
            // falling through to return false.
            logger.debug("isDeviceEnabled check failed {}", ex);
        }

        return false;
    }

}
