/*
 * Builds the Spring context for the device web pages. It scans two packages for classes marked,
 * directly or through meta-annotations, as Controller or ControllerAdvice, enables
 * annotation-driven transactions, and logs each context refresh at debug level.
 */
package com.brarorex.device.web.config;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.event.ContextRefreshedEvent;
import org.springframework.context.event.EventListener;
import org.springframework.stereotype.Controller;
import org.springframework.transaction.annotation.EnableTransactionManagement;

/**
 * With default filters off, services and other components in these packages are not registered by
 * this scan.
 */
@Configuration
@ComponentScan(basePackages = {"biz.papercut.pcng.ext.device", "com.brarorex.device.web"}, 
		useDefaultFilters = false, includeFilters = {@ComponentScan.Filter(Controller.class),
		@ComponentScan.Filter(org.springframework.web.bind.annotation.ControllerAdvice.class)})
@EnableTransactionManagement
public class DeviceWebControllersConfig {
	
	private static final Logger logger = LoggerFactory.getLogger(DeviceWebControllersConfig.class);

	// Runs on every refresh of a context that contains this bean.
	@EventListener
	public void contextEvent(final ContextRefreshedEvent event) {
		logger.debug("Application context refreshed: {}", event.getApplicationContext());
	}
}
