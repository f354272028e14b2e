/*
 * Bean Validation constraint for a device ID, checked by IntegratedScanningEnabledValidator. The
 * @NotNull meta-annotation makes a null ID fail even though the validator itself accepts null.
 */
package com.brarorex.device.web.scan;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;
import jakarta.validation.constraints.NotNull;

import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Check if the device id specified has at least one enabled integrated scanning action.
 *
 */
@Target({ElementType.METHOD, ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@NotNull
@Constraint(validatedBy = {IntegratedScanningEnabledValidator.class})
public @interface IntegratedScanningEnabled {

  // The braces make this a message key, which is resolved through message interpolation rather
  // than shown literally.
  String message() default "{device.web.validation.device-id.no-scanning}";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
