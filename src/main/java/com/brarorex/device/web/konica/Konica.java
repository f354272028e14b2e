/*
 * Spring qualifier annotation for types, annotation types and parameters, kept at runtime so
 * injection can select Konica-marked beans such as KonicaMessagesPackage.
 */
package com.brarorex.device.web.konica;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Qualifier
public @interface Konica {
}
