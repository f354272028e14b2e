/*
 * Spring MVC configuration that adds the shared device locale interceptor to requests under /fb/,
 * leaving out the scan-upload path one segment below it.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.config.CommonDeviceLocaleInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

@Configuration
@EnableWebMvc
public class FujiFilmWebPluginConfig implements WebMvcConfigurer {

    private static final Logger logger = LoggerFactory.getLogger(FujiFilmWebPluginConfig.class);

    final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor;

    @Autowired
    public FujiFilmWebPluginConfig(final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor) {
        this.commonDeviceLocaleInterceptor = commonDeviceLocaleInterceptor;
    }

    @Override
    public void addInterceptors(InterceptorRegistry registry) {
        logger.debug("Adding FujiFilm locale interceptor");
        // The registration returned here scopes the path rules that follow to this interceptor
        // alone.
        InterceptorRegistration interceptorRegistration = registry.addInterceptor(commonDeviceLocaleInterceptor);
        interceptorRegistration.addPathPatterns("/fb/**");
        // A single * matches exactly one path segment. For example, /fb/123/scan-upload skips the
        // interceptor, while /fb/123/home and /fb/a/b/scan-upload still pass through it.
        interceptorRegistration.excludePathPatterns("/fb/*/scan-upload");
    }
}
