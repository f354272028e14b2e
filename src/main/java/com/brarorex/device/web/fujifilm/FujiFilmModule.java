/*
 * Spring component that joins the module registry under the "fb" URI prefix once it is constructed
 * and leaves the registry before it is destroyed. It turns on the security interceptor, returns
 * the qualifier annotation that also tags this module's beans, and lists the paths the interceptor
 * should skip.
 */
package com.brarorex.device.web.fujifilm;

import com.google.common.collect.Sets;
import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.device.web.security.SecurityInterceptor;

import java.lang.annotation.Annotation;
import java.util.Set;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@FujiFilm
@Component
public class FujiFilmModule implements com.brarorex.device.web.Module {

    public static final String URI_PREFIX = "fb";

    private final ModuleRegistry moduleRegistry;

    @Autowired
    public FujiFilmModule(ModuleRegistry moduleRegistry) {
        this.moduleRegistry = moduleRegistry;
    }

    @PostConstruct
    public void init() {
        moduleRegistry.register(this);
    }

    @PreDestroy
    public void destroy() {
        moduleRegistry.unregister(this);
    }

    @Override
    public String uriPrefix() {
        return URI_PREFIX;
    }

    public boolean useSecurityInterceptor() {
        return true;
    }

    public Class<? extends Annotation> qualifier() {
        return FujiFilm.class;
    }

    public Set<String> excludePaths() {
        // A new mutable set is built on each call, so callers may change it; the shared
        // interceptor paths are added to the four module paths, and duplicates collapse.
        Set<String> excludePaths = Sets.newHashSet(
                "/*/init",
                "/*/logout",
                "/*/login/csProp.xml",
                "/*/print-release/csProp.xml");
        excludePaths.addAll(SecurityInterceptor.EXCLUDE_PATHS);
        return excludePaths;
    }
}
