/*
 * Backs the RicohDeviceId constraint by looking up the id's registered device type through
 * ExtDeviceAPI and accepting only the two Ricoh v2 type names.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceType;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

import java.util.Optional;

import org.springframework.beans.factory.annotation.Autowired;

public class RicohDeviceIdValidator implements ConstraintValidator<RicohDeviceId, Long> {

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public RicohDeviceIdValidator(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;
    }

    @Override
    public void initialize(final RicohDeviceId constraintAnnotation) {
    }

    @Override
    public boolean isValid(final Long deviceId, final ConstraintValidatorContext context) {
        // A null id passes, so this constraint alone never rejects an absent id.
        if (deviceId == null) {
            return true;
        }

        // A missing type or type name maps to false; e.g. an id registered as EXT_RICOH_V2_PRN
        // returns true, while one registered as EXT_RICOH_SMARTSDK returns false.
        return Optional.ofNullable(extDeviceAPI.getRegisteredDeviceType(deviceId))
                .map(ExtDeviceType::getType)
                .map((type) -> ("EXT_RICOH_V2".equals(type) || ("EXT_RICOH_V2_PRN".equals(type))))
                .orElse(false);
    }
}
