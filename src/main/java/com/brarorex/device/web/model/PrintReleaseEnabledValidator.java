/*
 * Backs the PrintReleaseEnabled constraint by asking ExtDeviceAPI whether print release is enabled
 * for the device id.
 */
package com.brarorex.device.web.model;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PrintReleaseEnabledValidator implements ConstraintValidator<PrintReleaseEnabled, Long> {

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public PrintReleaseEnabledValidator(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public void initialize(final PrintReleaseEnabled constraintAnnotation) {
    }

    @Override
    public boolean isValid(final Long value, final ConstraintValidatorContext context) {
        // Null counts as valid since the @NotNull on the annotation reports it; unlike
        // DeviceIdValidator, an exception from the API call is not caught and leaves this method.
        return (value == null) || extDeviceAPI.isPrintReleaseEnabled(value);
    }

}
