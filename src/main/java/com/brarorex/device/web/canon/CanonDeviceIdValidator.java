/*
 * Validates a Long annotated with CanonDeviceId by asking ExtDeviceAPI for the registered device
 * type of that id. It accepts only the type string EXT_CANON, which is the type that
 * CanonDeviceTypeRegistration registers.
 */
package com.brarorex.device.web.canon;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class CanonDeviceIdValidator implements ConstraintValidator<CanonDeviceId, Long> {

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public CanonDeviceIdValidator(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public void initialize(final CanonDeviceId constraintAnnotation) {}

    @Override
    public boolean isValid(final Long deviceId,
                           final ConstraintValidatorContext context) {
        // A null id passes here, leaving any null check to a separate constraint, as is usual in
        // Bean Validation.
        if (deviceId == null) return true;
        // An id with no registered type maps to an empty Optional and yields false, as does any
        // type other than EXT_CANON.
        return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
                .map(ExtDeviceType::getType)
                .map(type -> "EXT_CANON".equals(type))
                .orElse(false);
    }
}
