/*
 * Registers this module with ModuleRegistry once construction is done and unregisters it before
 * destruction. The module declares the "ricoh" URI prefix and the @Ricoh qualifier, and it turns
 * on the security interceptor. Its excluded paths are two scan-related paths plus
 * SecurityInterceptor.EXCLUDE_PATHS.
 */
package com.brarorex.device.web.ricoh;

import com.google.common.collect.Sets;
import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.device.web.security.SecurityInterceptor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Ricoh
@Component
public class RicohModule implements com.brarorex.device.web.Module {

  private static final Logger logger = LoggerFactory.getLogger(RicohModule.class);

  private final ModuleRegistry moduleRegistry;

  @Autowired
  public RicohModule(ModuleRegistry moduleRegistry) {
    this.moduleRegistry = moduleRegistry;
  }

  @PostConstruct
  public void init() {
    logger.info("Ricoh module init...");
    // Registration runs in the @PostConstruct method, after the registry has been injected.
    moduleRegistry.register(this);
  }

  @PreDestroy
  public void destroy() {
    moduleRegistry.unregister(this);
  }

  @Override
  public String uriPrefix() {
    return "ricoh";
  }

  @Override
  public boolean useSecurityInterceptor() {
    return true;
  }

  @Override
  public Class<? extends Annotation> qualifier() {
    return Ricoh.class;
  }

  @Override
  public Set<String> excludePaths() {
    // Builds a new mutable set on each call, so adding the shared exclusions never modifies
    // SecurityInterceptor.EXCLUDE_PATHS.
    Set<String> excludePaths = Sets.newHashSet("/*/scan-caps", "/*/scan-complete-event");
    excludePaths.addAll(SecurityInterceptor.EXCLUDE_PATHS);
    return excludePaths;
  }
}
