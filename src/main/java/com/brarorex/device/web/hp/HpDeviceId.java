/*
 * Declares a Bean Validation constraint for HP device ids on fields, parameters and getters,
 * checked by HpDeviceIdValidator.
 */
package com.brarorex.device.web.hp;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated device id is checked by {@link HpDeviceIdValidator}.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = HpDeviceIdValidator.class)
public @interface HpDeviceId {

    // The braced value is a key looked up in the validation message bundle.
    String message() default "{device.web.validation.device-id.does-not-exist}";

    // groups and payload must be present on every Bean Validation constraint.
    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
