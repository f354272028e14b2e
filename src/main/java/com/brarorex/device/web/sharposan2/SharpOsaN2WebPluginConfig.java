/*
 * Spring MVC configuration that attaches the Sharp OSA n2 user agent interceptor to every request
 * under the /sharp-osa-n2 and /toshiba-econnect-n2 prefixes, except scan uploads. The interceptor
 * arrives by constructor injection, and Spring then calls addInterceptors once while it builds the
 * MVC setup.
 */
package com.brarorex.device.web.sharposan2;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Registers the Sharp OSA n2 user agent interceptor.
 */
@Configuration
@EnableWebMvc
public class SharpOsaN2WebPluginConfig implements WebMvcConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2WebPluginConfig.class);

    private final SharpOsaN2UserAgentInterceptor sharpOsaN2UserAgentInterceptor;

    @Autowired
    public SharpOsaN2WebPluginConfig(final SharpOsaN2UserAgentInterceptor sharpOsaN2UserAgentInterceptor) {
        this.sharpOsaN2UserAgentInterceptor = sharpOsaN2UserAgentInterceptor;
    }
    
    @Override
    public void addInterceptors (final InterceptorRegistry registry) {
        logger.debug("Adding Sharp OSA n2 user agent interceptor");
        // Both include patterns and both exclusions below are added to this single registration,
        // so the two prefixes share one interceptor instance.
        final InterceptorRegistration interceptorRegistration = registry.addInterceptor(sharpOsaN2UserAgentInterceptor);
        interceptorRegistration.addPathPatterns("/sharp-osa-n2/**");
        interceptorRegistration.addPathPatterns("/toshiba-econnect-n2/**");
        interceptorRegistration.excludePathPatterns("/sharp-osa-n2/*/scan-upload");
        interceptorRegistration.excludePathPatterns("/toshiba-econnect-n2/*/scan-upload");
    }
}
