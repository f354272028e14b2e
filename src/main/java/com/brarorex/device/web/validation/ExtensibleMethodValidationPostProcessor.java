package com.brarorex.device.web.validation;

import jakarta.validation.Validator;

import java.util.function.Supplier;

import org.aopalliance.aop.Advice;
import org.springframework.validation.beanvalidation.MethodValidationPostProcessor;

/**
 * A post processor similar to {@link MethodValidationPostProcessor} using {@link ExtensibleMethodValidationInterceptor}
 * instead of {@link org.springframework.validation.beanvalidation.MethodValidationInterceptor} to provide additional
 * functionality.
 */
public class ExtensibleMethodValidationPostProcessor extends MethodValidationPostProcessor {

    /**
     * Serialisation marker only.
     */
    private static final long serialVersionUID = -758228619291834288L;

    /**
     * Marked transient so it is skipped when this post processor is serialised.
     */
    private final transient ExtensibleMethodValidationInterceptor interceptor;

    public ExtensibleMethodValidationPostProcessor(final ExtensibleMethodValidationInterceptor interceptor) {
        this.interceptor = interceptor;
    }

    @Override
    protected Advice createMethodValidationAdvice(Supplier<Validator> validator) {
        return interceptor;
    }
}
