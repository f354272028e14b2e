/*
 * Bean Validation constraint checked by SharpOsaN2DeviceIdValidator; unlike RicohDeviceId, it is
 * allowed only on fields and parameters.
 */
package com.brarorex.device.web.sharposan2;

import jakarta.validation.Constraint;
import jakarta.validation.Payload;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * The annotated device id must reference a Sharp OSA N2 (or SFP, or Toshiba eConnect N2) device.
 */
@Target({ElementType.FIELD, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Constraint(validatedBy = SharpOsaN2DeviceIdValidator.class)
public @interface SharpOsaN2DeviceId {

  // The braces mark a key into the message bundle; groups and payload are the members every
  // constraint annotation must declare.
  String message() default "{sharp-osa-n2.validation.device-id.not-n2}";

  Class<?>[] groups() default {};

  Class<? extends Payload>[] payload() default {};
}
