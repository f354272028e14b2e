/*
 * Declares a runtime Spring qualifier annotation that tags beans or injection parameters so
 * autowiring picks the matching implementation.
 */
package com.brarorex.device.web.fujifilm;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import org.springframework.beans.factory.annotation.Qualifier;

/**
 * ANNOTATION_TYPE allows meta-annotating other annotations; fields and methods are not listed
 * targets, so those cannot carry it.
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.PARAMETER})
@Retention(RetentionPolicy.RUNTIME)
@Qualifier
@Documented
public @interface FujiFilm {
}
