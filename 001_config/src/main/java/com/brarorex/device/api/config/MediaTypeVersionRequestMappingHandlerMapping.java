/*
 * Adds a request-mapping condition built from a MediaTypeVersion annotation on a handler class or
 * handler method, so Spring MVC matches requests on it alongside the usual path and method rules.
 */
package com.brarorex.device.api.config;

import com.brarorex.device.api.version.MediaTypeVersion;
import com.brarorex.device.api.version.MediaTypeVersionRequestCondition;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

public class MediaTypeVersionRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    protected RequestCondition<MediaTypeVersionRequestCondition> getCustomTypeCondition(Class<?> handlerType) {
        // findAnnotation also searches superclasses, interfaces and meta-annotations, so inherited
        // annotations count; returning null leaves the mapping without a custom condition.
        MediaTypeVersion annotation = AnnotationUtils.findAnnotation(handlerType, MediaTypeVersion.class);
        return annotation != null ? new MediaTypeVersionRequestCondition(annotation) : null;
    }

    protected RequestCondition<MediaTypeVersionRequestCondition> getCustomMethodCondition(Method method) {
        // Same lookup per handler method; Spring combines a method-level condition with the
        // class-level one.
        MediaTypeVersion annotation = AnnotationUtils.findAnnotation(method, MediaTypeVersion.class);
        return annotation != null ? new MediaTypeVersionRequestCondition(annotation) : null;
    }

}
