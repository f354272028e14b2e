/*
 * Defines a runtime-retained Spring qualifier annotation for types, other annotations and
 * parameters; RicohDeviceTypeRegistration carries it to mark its bean.
 */
package com.brarorex.device.web.ricoh;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER })
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Qualifier
public @interface Ricoh {
}
