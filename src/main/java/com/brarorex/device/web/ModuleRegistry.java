package com.brarorex.device.web;

import java.lang.annotation.Annotation;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import javax.annotation.Nullable;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Holds at most one qualifier per URI prefix. The concurrent map lets registration and lookup run
 * on different threads.
 */
@Component
public class ModuleRegistry {

    private static final Logger logger = LoggerFactory.getLogger(ModuleRegistry.class);

    private final ConcurrentMap<String, Class<? extends Annotation>> qualifierMappings = new ConcurrentHashMap<>();

    /**
     * Associate a URI prefix, as returned by {@link Module#uriPrefix()},
     * to a Spring qualifier class, as returned by {@link Module#qualifier()}.
     *
     * @throws IllegalArgumentException if the qualifier's URI prefix is already registered
     */
    public void register(final Module module) {
        String uriPrefix = module.uriPrefix();
        Class<? extends Annotation> qualifier = module.qualifier();

        // putIfAbsent checks and inserts in one atomic step, so a second module with the same
        // prefix is rejected and the first mapping is kept.
        Class<? extends Annotation> previous = qualifierMappings.putIfAbsent(uriPrefix, qualifier);
        if (previous != null) {
            throw new IllegalArgumentException("URI prefix " + uriPrefix +
                    " is already registered for " + qualifierMappings.get(uriPrefix).getSimpleName());
        }
        logger.info("Registered module with URI prefix {} and annotation {}", uriPrefix, qualifier.getSimpleName());
    }

    public void unregister(final Module module) {
        // Removes whatever qualifier is held under this prefix, even one that a different module
        // registered.
        qualifierMappings.remove(module.uriPrefix());
    }

    @Nullable
    private Class<? extends Annotation> getQualifier(String uri) {
        // For example, "/device-web/print/jobs/1" becomes "print". The context path is stripped
        // only when the URI starts with it.
        String uriPrefix = uri
                .replaceFirst("^\\/device-web\\/", "")  // the device-web context path
                .replaceAll("\\/.*", "");               // everything that follows the actual module's root URI
        return qualifierMappings.get(uriPrefix);
    }

    /**
     * Whether the given object is annotated with the qualifier associated with the given URI.
     *
     * @param component any value
     * @param uri a request URI that may be handled by a module
     * @return true if the URI is handled by the module whose qualifier annotates the given object
     */
    public boolean isHandlingUri(final Object component, final String uri) {
        Class<? extends Annotation> annotationClassForUri = getQualifier(uri);
        // Looks only at annotations on the component's runtime class. A URI with no registered
        // module always yields false.
        return annotationClassForUri != null && component.getClass().getAnnotation(annotationClassForUri) != null;
    }

}
