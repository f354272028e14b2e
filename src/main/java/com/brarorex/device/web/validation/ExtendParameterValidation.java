package com.brarorex.device.web.validation;

import java.lang.annotation.Annotation;
import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

/**
 * Declares an extra validation of the method parameters that carry the {@link #constraint()}
 * annotation: ExtensibleMethodValidationInterceptor puts each such value into a new
 * {@link #wrapper()} and validates the wrapper. Placed on a method, on a controller class, or on a
 * stereotype annotation of controller classes.
 */
@Target({ElementType.TYPE, ElementType.ANNOTATION_TYPE, ElementType.METHOD})
@Retention(RetentionPolicy.RUNTIME)
@Documented
public @interface ExtendParameterValidation {

    /**
     * The parameter annotation that selects the values to check.
     */
    Class<? extends Annotation> constraint();

    /**
     * The wrapper whose constraints are checked; it needs a no-argument constructor.
     */
    Class<? extends Wrapper<?>> wrapper();

    /**
     * Whether the checks run inside one transaction.
     */
    boolean transactional() default false;
}
