/*
 * Bean Validation constraint whose rule lives in PrintSettingsValidator; because it is
 * meta-annotated with NotNull, a null value also fails.
 */
package com.brarorex.device.web.model;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.constraints.NotNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@NotNull
@Constraint(validatedBy = PrintSettingsValidator.class)
@SuppressWarnings("WeakerAccess")
public @interface PrintSettingsEnabled {
    // The braces make this a key looked up in the validation message bundle rather than literal
    // text.
    String message() default "{device.web.validation.device-id.no-release-explained}";

    Class<?>[] groups() default {};

    Class<? extends Payload>[] payload() default {};
}
