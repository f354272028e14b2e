/*
 * Marks beans as Canon-specific with a runtime Spring qualifier; CanonModule returns this
 * annotation as its module qualifier so Canon components can be picked out.
 */
package com.brarorex.device.web.canon;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

@Target({ ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER })
@Retention(value = RetentionPolicy.RUNTIME)
@Documented
@Qualifier
public @interface Canon {}
