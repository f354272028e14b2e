package com.brarorex.device.web;

import java.lang.annotation.Annotation;
import java.util.Set;

/**
 * A web module registered under its own URI prefix.
 */
public interface Module {

    /**
     *
     * @return URI prefix of the module, i.e. the first path segment following "/device-web/".
     */
    String uriPrefix();

    /**
     * Whether requests to {@link Module#uriPrefix()} should go through the security interceptor.
     */
    boolean useSecurityInterceptor();

    /**
     *
     * @return annotation marking the components that handle this module's requests.
     */
    Class<? extends Annotation> qualifier();

    /**
     *
     * @return paths excluded by this module.
     */
    Set<String> excludePaths();

}
