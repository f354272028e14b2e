package com.brarorex.device.api.config;

import com.brarorex.device.api.version.MediaTypeVersion;
import com.brarorex.device.api.version.MediaTypeVersionRequestCondition;

import java.lang.reflect.Method;

import org.springframework.core.annotation.AnnotationUtils;
import org.springframework.web.servlet.mvc.condition.RequestCondition;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;

/**
 * Custom request mapping handler which allows to perform media type version based URL mapping. This handler looks for
 * the corresponding annotations on device API controllers (see {@link MediaTypeVersion}) and converts them into
 * {@link RequestCondition}s of type {@link MediaTypeVersionRequestCondition}. This enables serving the same API
 * and media type with different versions at the same time.
 */
public class MediaTypeVersionRequestMappingHandlerMapping extends RequestMappingHandlerMapping {

    /**
     * Return a custom request condition which is employed in API controller type level.
     *
     * @param handlerType handler class
     * @return a custom request mapping condition if given class is annotated, <code>null</code> otherwise.
     */
    @Override
    protected RequestCondition<MediaTypeVersionRequestCondition> getCustomTypeCondition(Class<?> handlerType) {
        // Also finds @MediaTypeVersion when it is used as a meta-annotation, as on
        // @DeviceApiRestController and @DeviceApiVersionTwoOnlyRestController. It searches
        // superclasses and interfaces too. Version 1 only controllers carry none.
        MediaTypeVersion typeAnnotation = AnnotationUtils.findAnnotation(handlerType, MediaTypeVersion.class);

        // Null adds no custom condition, so the mapping matches as a plain request mapping.
        return (typeAnnotation != null) ? new MediaTypeVersionRequestCondition(typeAnnotation) : null;
    }

    /**
     * Return a custom request condition which is employed in API controller methods level.
     *
     * @param method the handler method
     * @return a custom request mapping condition if given method is annotated, <code>null</code> otherwise.
     */
    @Override
    protected RequestCondition<MediaTypeVersionRequestCondition> getCustomMethodCondition(Method method) {
        // Also searches the same method declared on superclasses and interfaces, as well as
        // meta-annotations.
        MediaTypeVersion methodAnnotation = AnnotationUtils.findAnnotation(method, MediaTypeVersion.class);

        // Null leaves only the type level condition, if any, in effect for this method.
        return (methodAnnotation != null) ? new MediaTypeVersionRequestCondition(methodAnnotation) : null;
    }
}
