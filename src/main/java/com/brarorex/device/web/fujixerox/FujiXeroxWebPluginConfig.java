/*
 * Enables Spring MVC and attaches the shared device locale interceptor to requests under /fx,
 * except scan uploads.
 */
package com.brarorex.device.web.fujixerox;

import com.brarorex.device.web.config.CommonDeviceLocaleInterceptor;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.EnableWebMvc;
import org.springframework.web.servlet.config.annotation.InterceptorRegistration;
import org.springframework.web.servlet.config.annotation.InterceptorRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * Spring configuration specific to the Fuji Xerox device plugin
 */
@Configuration
@EnableWebMvc
public class FujiXeroxWebPluginConfig implements WebMvcConfigurer {

	private static final Logger logger = LoggerFactory.getLogger(FujiXeroxWebPluginConfig.class);

	final CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor;


	@Autowired
	public FujiXeroxWebPluginConfig(CommonDeviceLocaleInterceptor commonDeviceLocaleInterceptor) {
		this.commonDeviceLocaleInterceptor = commonDeviceLocaleInterceptor;
	}

	/**
	 * Add locale interceptor for the Fuji Xerox paths except the scan upload.
	 */
	@Override
	public void addInterceptors(InterceptorRegistry registry) {
		// register the interceptor
		logger.debug("Adding Fuji Xerox locale interceptor");
		InterceptorRegistration interceptorRegistration = registry.addInterceptor(commonDeviceLocaleInterceptor);
		// The ** pattern matches /fx itself and any depth below it.
		interceptorRegistration.addPathPatterns("/fx/**");
		// The single * matches exactly one segment, so /fx/abc/scan-upload skips the interceptor
		// while /fx/a/b/scan-upload still passes through it; exclusions win over the include
		// pattern.
		interceptorRegistration.excludePathPatterns("/fx/*/scan-upload");
	}
}
