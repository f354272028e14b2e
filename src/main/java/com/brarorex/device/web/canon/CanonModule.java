/*
 * Registers the Canon web module with ModuleRegistry after construction and removes it on
 * shutdown. The module is described by the canon-meap URI prefix, the Canon qualifier, use of the
 * security interceptor and a set of excluded paths. That set is SecurityInterceptor's own
 * exclusions plus two scan callback endpoints.
 */
package com.brarorex.device.web.canon;

import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.device.web.security.SecurityInterceptor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.annotation.Annotation;
import java.util.HashSet;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Canon
@Component
public class CanonModule implements com.brarorex.device.web.Module {

    private static final Logger logger = LoggerFactory.getLogger(CanonModule.class);
	/**
	 * Filled once at class load; excludePaths returns this same set on every call.
	 */
	private static final Set<String> EXCLUDE_PATHS = new HashSet<>();
	static {
        EXCLUDE_PATHS.addAll(SecurityInterceptor.EXCLUDE_PATHS);
        // The wildcard stands for the segment after the prefix, the one CanonLocaleInterceptor
        // parses as a device id.
        EXCLUDE_PATHS.add("/*/send-scan-failed-event");
        EXCLUDE_PATHS.add("/*/scan-upload-complete");
    }
	
	private final ModuleRegistry moduleRegistry;

	@Autowired
	public CanonModule(ModuleRegistry moduleRegistry) {
		this.moduleRegistry = moduleRegistry;
	}

	@PostConstruct
	public void init() {
		logger.info("Canon MEAP module init...");
		moduleRegistry.register(this);
	}

	@PreDestroy
	public void destroy() {
		moduleRegistry.unregister(this);
	}

	@Override
	public String uriPrefix() {
		return "canon-meap";
	}

	@Override
	public boolean useSecurityInterceptor() {
		return true;
	}

	@Override
	public Class<? extends Annotation> qualifier() {
		// the Canon annotation serves as the module qualifier
		return Canon.class;
	}

	@Override
	public Set<String> excludePaths() {
		return EXCLUDE_PATHS;
	}
}
