/*
 * Enables Spring MVC and adds CanonLocaleInterceptor to the interceptor chain for every path under
 * /canon-meap except the per-device scan-upload path.
 */
package com.brarorex.device.web.canon;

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
public class CanonWebPluginConfig implements WebMvcConfigurer {
	
 	private static final Logger logger = LoggerFactory.getLogger(CanonWebPluginConfig.class);

    final CanonLocaleInterceptor canonLocaleInterceptor;

	@Autowired
	public CanonWebPluginConfig(final CanonLocaleInterceptor canonLocaleInterceptor) {
		this.canonLocaleInterceptor = canonLocaleInterceptor;
	}

	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		logger.debug("Adding Canon locale interceptor");

		InterceptorRegistration interceptorRegistration = registry.addInterceptor(canonLocaleInterceptor);
		interceptorRegistration.addPathPatterns("/canon-meap/**");
		// Only scan-upload is excluded, so that request keeps whatever locale the resolver already
		// holds. Other scan callbacks, such as scan-upload-complete, still go through the
		// interceptor.
		interceptorRegistration.excludePathPatterns("/canon-meap/*/scan-upload");
	}
}
