/*
 * Logs a single startup line once Spring creates this Canon-qualified bean; it holds no state.
 */
package com.brarorex.device.web.canon;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

@Canon
@Component
public final class CanonInitializer {

	private static final Logger logger = LoggerFactory.getLogger(CanonInitializer.class);
	
	@PostConstruct
	public void init() {
		logger.info("Canon MEAP device init...");
	}
}
