/*
 * Declares a Spring qualifier annotation kept at runtime, so beans and injection points carrying
 * it are matched when several candidates share a type.
 */
package com.brarorex.device.web.hp.scan;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Its targets let it mark bean classes, factory methods, injected parameters, or other
 * annotations.
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
@Qualifier
public @interface HpScan {}
