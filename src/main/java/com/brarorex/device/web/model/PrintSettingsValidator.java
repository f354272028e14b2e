/*
 * Validator for the PrintSettingsEnabled constraint on a Long device id; it applies the same
 * print-release check as PrintReleaseEnabledValidator, calling ExtDeviceAPI.isPrintReleaseEnabled.
 */
package com.brarorex.device.web.model;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class PrintSettingsValidator implements ConstraintValidator<PrintSettingsEnabled, Long> {

    private final ExtDeviceAPI extDeviceApi;

    @Autowired
    public PrintSettingsValidator(final ExtDeviceAPI extDeviceApi) {
        this.extDeviceApi = extDeviceApi;
    }

    @Override
    public void initialize(PrintSettingsEnabled printerSettingsEnabled) {

    }

    @Override
    public boolean isValid(Long deviceId, ConstraintValidatorContext constraintValidatorContext) {
        // A null id is accepted here without any API call; any exception from
        // isPrintReleaseEnabled propagates to the caller.
        return (deviceId == null) || extDeviceApi.isPrintReleaseEnabled(deviceId);
    }

}
