package com.brarorex.device.web.validation;

import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.validation.ConstraintViolation;
import jakarta.validation.ConstraintViolationException;
import jakarta.validation.Validation;
import jakarta.validation.Validator;
import jakarta.validation.ValidatorFactory;

import java.lang.annotation.Annotation;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.stream.IntStream;

import javax.annotation.Nonnull;

import org.aopalliance.intercept.MethodInterceptor;
import org.aopalliance.intercept.MethodInvocation;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.core.BridgeMethodResolver;
import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.stereotype.Component;
import org.springframework.util.ClassUtils;
import org.springframework.validation.annotation.Validated;

/**
 * An extension to {@link jakarta.validation.executable.ExecutableValidator} that adds support for defining an extended
 * validation on a method attribute via a custom annotation.
 *
 * Your annotation must reference a class implementing <code>com.brarorex.device.web.validation.Wrapper</code>
 *  and reference the extension annotation <code>ExtendParameterValidation</code>:
 * <pre>
 *     &#64;ExtendParameterValidation(constraint=YOUR_ANNOTATION.class, wrapper=YOUR_WRAPPER.class)
 *      public &#64;interface YOUR_ANNOTATION {...
 * </pre>
 */
@Component
public class ExtensibleMethodValidationInterceptor implements MethodInterceptor {

    private static final Logger logger = LoggerFactory.getLogger(ExtensibleMethodValidationInterceptor.class);

    /**
     * Replaceable through setValidator; the constructors below all end by setting it.
     */
    private Validator validator;

    /**
     * Must be set before any extension marked transactional runs; only those runs use it.
     */
    private TransactionHelper transactionHelper;

    public ExtensibleMethodValidationInterceptor() {
        this(Validation.buildDefaultValidatorFactory());
    }

    public ExtensibleMethodValidationInterceptor(final ValidatorFactory validatorFactory) {
        this(validatorFactory.getValidator());
    }

    public ExtensibleMethodValidationInterceptor(final Validator validator) {
        this.validator = validator;
    }


    /**
     * True when any of the annotations is of the given annotation type.
     */
    private boolean hasAnnotationOfType(final Annotation[] annotations, final Class<? extends Annotation> annotationClass) {
        return Arrays.stream(annotations).anyMatch(a -> annotationClass.isAssignableFrom(a.annotationType()));
    }

    /**
     * Pairs one parameter's annotations with the argument passed for it.
     */
    private static class AnnotatedParameter {
        private final Annotation[] annotations;
        private final Object value;

        private AnnotatedParameter(Annotation[] annotations, Object value) {
            this.annotations = annotations;
            this.value = value;
        }
    }

    /**
     * Collects violations from executing all user defined validations on the given arguments of the given method.
     *
     * @param validationExtension  the extension annotation defining the user defined validation
     * @param annotations          annotations on the parameters to be checked
     * @param arguments            parameters to be checked
     * @param groups               group to use for the validation
     * @return collection of all violations of user defined validations occurred
     */
    private @Nonnull Set<ConstraintViolation<Object>> executeExtendedValidations(
            final ExtendParameterValidation validationExtension,
            final Annotation[][] annotations,
            final Object[] arguments,
            final Class<?>[] groups) {

        Set<ConstraintViolation<Object>> allViolations = new HashSet<>();

        // Without an extension on the method or its class there are no extended checks.
        if (validationExtension == null) {
            return allViolations;
        }

        final Class<? extends Annotation> constraint = validationExtension.constraint();
        // annotations[i] and arguments[i] refer to the same parameter; only parameters carrying
        // the extension's constraint annotation are checked.
        List<AnnotatedParameter> constraints = IntStream.range(0, arguments.length)
                .mapToObj((int i) -> new AnnotatedParameter(annotations[i], arguments[i]))
                .filter((AnnotatedParameter p) -> hasAnnotationOfType(p.annotations, constraint)).toList();

        if (!constraints.isEmpty()) {
            // Every checked parameter adds to the one shared set; with transactional set, all of
            // them run inside a single transaction.
            Runnable validationToRun = () -> constraints.forEach((AnnotatedParameter p) ->
                    allViolations.addAll(getExtendedViolations(validationExtension, p.value, groups)));
            if (validationExtension.transactional()) {
                transactionHelper.runInTransaction(() -> validationToRun.run());
            } else {
                validationToRun.run();
            }
        }

        return allViolations;
    }

    /**
     * Wrap the given value in the given wrapper class and executes all validations on it.
     *
     * @param validationExtension  the extension annotation defining the user defined validation
     * @param value                value to be checked
     * @param groups               group to use for the validation
     * @return collection of all violations of user defined validations occurred
     */
    private Set<ConstraintViolation<Object>> getExtendedViolations(final ExtendParameterValidation validationExtension,
                                                                   final Object value,
                                                                   final Class<?>[] groups) {
        try {
            // A new wrapper is built for each value, so the wrapper class needs an accessible
            // no-argument constructor. Failing to build one becomes an IllegalStateException.
            @SuppressWarnings("unchecked") Wrapper<Object> wrapper = (Wrapper<Object>) validationExtension.wrapper()
                    .getDeclaredConstructor().newInstance();
            wrapper.setValue(value);
            // The constraints checked are those declared on the wrapper class, in the given
            // groups.
            return validator.validate(wrapper, groups);
        } catch (InstantiationException | IllegalAccessException | NoSuchMethodException | InvocationTargetException ex) {
            throw new IllegalStateException(ex);
        }
    }

    @SuppressWarnings("unchecked")
    public Object invoke(final MethodInvocation invocation) throws Throwable {
        // Groups come from @Validated on the method, else on the target class; none found gives an
        // empty array.
        Class<?>[] groups = determineValidationGroups(invocation);

        Method methodToValidate = invocation.getMethod();
        ExtendParameterValidation validationExtension = findAnnotation(invocation,
                ExtendParameterValidation.class);
        logger.trace("Validating\n    method call: {}\n    on         : {}\n    extended by: {}",
                invocation.getMethod().getName(), invocation.getThis().getClass().getName(), validationExtension);
        Set<ConstraintViolation<Object>> standardViolations;
        Set<ConstraintViolation<Object>> extendedViolations;
        // If the validator rejects the invoked method, both checks are retried against the most
        // specific method of the target class, with bridge methods unwrapped.
        try {
            standardViolations = validator.forExecutables()
                    .validateParameters(invocation.getThis(), methodToValidate, invocation.getArguments(), groups);
            extendedViolations = executeExtendedValidations(validationExtension,
                    methodToValidate.getParameterAnnotations(), invocation.getArguments(), groups);
        } catch (IllegalArgumentException ex) {
            // Retry against the most specific, bridged method of the target class
            methodToValidate = BridgeMethodResolver.findBridgedMethod
                    (ClassUtils.getMostSpecificMethod(invocation.getMethod(), invocation.getThis().getClass()));
            standardViolations = validator.forExecutables()
                    .validateParameters(invocation.getThis(), methodToValidate, invocation.getArguments(), groups);
            extendedViolations = executeExtendedValidations(validationExtension,
                    methodToValidate.getParameterAnnotations(), invocation.getArguments(), groups);
        }
        // Standard and extended violations are reported together in one exception.
        Set<ConstraintViolation<Object>> violations = new HashSet<>(standardViolations.size() + extendedViolations.size());
        violations.addAll(standardViolations);
        violations.addAll(extendedViolations);

        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }

        // The target runs only when no parameter violations were found.
        Object returnValue = invocation.proceed();

        // The return value is checked against the same method the parameters were checked against,
        // including the resolved one after a retry.
        violations = validator.forExecutables().validateReturnValue(invocation.getThis(), methodToValidate, returnValue, groups);
        if (!violations.isEmpty()) {
            throw new ConstraintViolationException(violations);
        }

        return returnValue;
    }

    /**
     * Determine the validation groups to validate against for the given method invocation.
     * <p>
     * Default are the validation groups as specified in the {@link org.springframework.validation.annotation.Validated}
     * annotation on the method or, as a fallback, on the containing target class.
     *
     * @param invocation the current MethodInvocation
     * @return the applicable validation groups as a Class array
     */
    private Class<?>[] determineValidationGroups(final MethodInvocation invocation) {
        Validated validatedAnn = findAnnotation(invocation, Validated.class);
        return (validatedAnn != null ? validatedAnn.value() : new Class[0]);
    }

    /**
     * Find the given annotation declared on the method or, as a fallback, on the
     * containing target class.
     *
     * @param invocation  the currently intercepted method invocation
     * @param annotationType         the annotation type to look for
     * @return the annotation, or <code>null</code> if none found
     */
    private <A extends Annotation> A findAnnotation(final MethodInvocation invocation, final Class<A> annotationType) {
        // Try this method first
        A annotation = AnnotationUtils.findAnnotation(invocation.getMethod(), annotationType);
        // An annotation on the method takes precedence over one on the class.
        if (annotation == null) {
            // No annotation on actual method -> check the target class
            annotation = AnnotationUtils.findAnnotation(invocation.getThis().getClass(), annotationType);
        }

        return annotation;
    }

    public void setValidator(final Validator validator) {
        this.validator = validator;
    }

    @Autowired
    public void setTransactionHelper(final TransactionHelper transactionHelper) {
        this.transactionHelper = transactionHelper;
    }
}
