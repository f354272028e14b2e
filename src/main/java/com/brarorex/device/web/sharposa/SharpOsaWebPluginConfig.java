/*
 * Registers SharpOsaUserAgentInterceptor with Spring MVC for every path under the three module
 * prefixes, except each module's scan-upload path.
 */
package com.brarorex.device.web.sharposa;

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
public class SharpOsaWebPluginConfig implements WebMvcConfigurer {

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaWebPluginConfig.class);
  private final SharpOsaUserAgentInterceptor sharpOsaUserAgentInterceptor;

  @Autowired
  public SharpOsaWebPluginConfig(SharpOsaUserAgentInterceptor sharpOsaUserAgentInterceptor) {
    this.sharpOsaUserAgentInterceptor = sharpOsaUserAgentInterceptor;
  }

  @Override
  public void addInterceptors(InterceptorRegistry registry) {
    logger.debug("Adding Sharp OSA n2 user agent interceptor");
    final InterceptorRegistration interceptorRegistration = registry
        .addInterceptor(sharpOsaUserAgentInterceptor);
    interceptorRegistration.addPathPatterns("/" + SharpOsaServerConstants.MODULE_URI_PREFIX + "/**");
    interceptorRegistration.addPathPatterns("/" + SharpOsaServerConstants.MODULE_URI_PREFIX_TOSHIBA + "/**");
    interceptorRegistration.addPathPatterns("/" + SharpOsaServerConstants.MODULE_URI_PREFIX_LE + "/**");
    // The "*" matches a single path segment, so "/sharp-osa-n2/3/scan-upload" bypasses the
    // interceptor while "/sharp-osa-n2/3/x/scan-upload" does not. The same rule applies to the
    // Toshiba and LE exclusions.
    interceptorRegistration.excludePathPatterns("/" + SharpOsaServerConstants.MODULE_URI_PREFIX + "/*/scan-upload");
    interceptorRegistration.excludePathPatterns("/" + SharpOsaServerConstants.MODULE_URI_PREFIX_TOSHIBA + "/*/scan-upload");
    interceptorRegistration.excludePathPatterns("/" + SharpOsaServerConstants.MODULE_URI_PREFIX_LE + "/*/scan-upload");
  }
}
