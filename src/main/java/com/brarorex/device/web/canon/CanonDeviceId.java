/*
 * A Bean Validation constraint checked by CanonDeviceIdValidator, usable on methods, fields and
 * parameters and kept at run time so validation can find it.
 */
package com.brarorex.device.web.canon;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated device id must name a device registered as a Canon MEAP device.
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = CanonDeviceIdValidator.class)
public @interface CanonDeviceId {

    // The default message is a key in braces, which is resolved from message bundles when the
    // violation is reported.
    String message() default "{device.web.validation.device-id.does-not-exist}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
