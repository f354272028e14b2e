package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

/**
 * Accepts a device id only when the server knows the device and its type is one of the three types
 * registered in SharpOsaN2DeviceTypeRegistration; a type added there must also be listed here.
 */
public class SharpOsaN2DeviceIdValidator implements ConstraintValidator<SharpOsaN2DeviceId, Long> {

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public SharpOsaN2DeviceIdValidator(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    /**
     * No per-annotation settings are read.
     */
    @Override
    public void initialize(final SharpOsaN2DeviceId constraintAnnotation) {
    }

    @Override
    public boolean isValid(Long deviceId, ConstraintValidatorContext context) {

        // Null value is not treated as invalid here.
        // Use @NotNull annotation to capture null value.
        if (deviceId == null) {
            return true;
        }

        // Validation passes when device is:
        // (1) defined in the system.
        // (2) is of this device type.
        return Optional.ofNullable(ConfigUtil.getDeviceTypeName(extDeviceAPI, deviceId))
          .filter(type -> type.equals("EXT_SHARP_OSA_N2")
                       || type.equals("EXT_SHARP_OSA_N2_SFP")
                       || type.equals("EXT_TOSHIBA_ECONN_N2"))
          .isPresent();
    }
}
