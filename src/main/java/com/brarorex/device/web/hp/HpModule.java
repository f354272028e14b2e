/*
 * Describes the HP web module to the module registry, registering itself after construction and
 * unregistering before destruction. It supplies the URI prefix hp, the Hp annotation as qualifier,
 * a request for the security interceptor and the set of paths to exclude.
 */
package com.brarorex.device.web.hp;

import com.google.common.collect.Sets;
import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.device.web.hp.controller.HpKioskController;
import com.brarorex.device.web.resource.MessageSourceFactory;
import com.brarorex.device.web.security.SecurityInterceptor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Hp
@Component
public class HpModule implements com.brarorex.device.web.Module {
    private static final Logger logger = LoggerFactory.getLogger(HpModule.class);


    private final ModuleRegistry moduleRegistry;

    @Autowired
    public HpModule(final ModuleRegistry moduleRegistry, final MessageSourceFactory messageSourceFactory) {
        this.moduleRegistry = moduleRegistry;
    }

    @PostConstruct
    public void init() {
        logger.info("HP OXP module init...");

        moduleRegistry.register(this);
    }

    @PreDestroy
    public void destroy() {
        moduleRegistry.unregister(this);
    }

    @Override
    public String uriPrefix() {
        return "hp";
    }

    public boolean useSecurityInterceptor() {
        return true;
    }

    public Class<? extends Annotation> qualifier() {
        return Hp.class;
    }

    /**
     * Builds a new set on each call, so callers may change it freely. It holds the
     * integration-in-progress wildcard, the interceptor's shared exclusions, the kiosk page and
     * the spinner page, and duplicates collapse in the set.
     */
    public Set<String> excludePaths() {
        Set<String> excludePaths = Sets.newHashSet("/*/integration-in-progress");
        excludePaths.addAll(SecurityInterceptor.EXCLUDE_PATHS);
        excludePaths.add(HpKioskController.PAGE_PATH);
        excludePaths.add("/{deviceId}/spinner");

        return excludePaths;
    }
}
