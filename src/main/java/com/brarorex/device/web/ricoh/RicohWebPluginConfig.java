/*
 * Registers two MVC interceptors for the Ricoh web paths. The locale interceptor covers everything
 * under /ricoh except scan-upload requests, while the security interceptor is attached only to
 * scan-caps requests.
 */
package com.brarorex.device.web.ricoh;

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
public class RicohWebPluginConfig implements WebMvcConfigurer {

  private static final Logger logger = LoggerFactory.getLogger(RicohWebPluginConfig.class);

  final RicohLocaleInterceptor ricohLocaleInterceptor;
  final RicohSecurityInterceptor ricohSecurityInterceptor;

  @Autowired
  public RicohWebPluginConfig(
      final RicohLocaleInterceptor ricohLocaleInterceptor,
      final RicohSecurityInterceptor ricohSecurityInterceptor
  ) {
    this.ricohLocaleInterceptor = ricohLocaleInterceptor;
    this.ricohSecurityInterceptor = ricohSecurityInterceptor;
  }

  /**
   * Registration order sets the order the interceptors run, so on scan-caps the locale interceptor
   * runs before the security one. The single * matches exactly one path segment, so only
   * /ricoh/{x}/scan-upload is excluded.
   */
  public void addInterceptors(InterceptorRegistry registry) {
    logger.debug("Adding Ricoh locale interceptor");
    InterceptorRegistration interceptorRegistration = registry.addInterceptor(ricohLocaleInterceptor);
    interceptorRegistration.addPathPatterns("/ricoh/**");
    interceptorRegistration.excludePathPatterns("/ricoh/*/scan-upload");
    registry.addInterceptor(ricohSecurityInterceptor).addPathPatterns("/ricoh/*/scan-caps");
  }
}
