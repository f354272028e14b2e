/*
 * Constraint validator that the HpDeviceId annotation uses on Long values. It keeps no state from
 * the annotation and returns true for every value, null included.
 */
package com.brarorex.device.web.hp;

import jakarta.validation.ConstraintValidator;
import jakarta.validation.ConstraintValidatorContext;

public class HpDeviceIdValidator implements ConstraintValidator<HpDeviceId, Long> {
    @Override
    public void initialize(final HpDeviceId constraintAnnotation) {

    }

    @Override
    public boolean isValid(final Long value, final ConstraintValidatorContext context) {
        return true;
    }
}
