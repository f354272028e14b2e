package com.brarorex.device.web.sharposa;

import com.google.common.collect.Sets;
import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.device.web.controller.LogoutController;
import com.brarorex.device.web.security.SecurityInterceptor;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.annotation.Annotation;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Module implementation with Sharp OSA N2.0 specific configuration options.
 */
@SharpOsa
@Component
public class SharpOsaModule implements com.brarorex.device.web.Module {

  private final ModuleRegistry moduleRegistry;

  @Autowired
  public SharpOsaModule(final ModuleRegistry moduleRegistry) {
    this.moduleRegistry = moduleRegistry;
  }

  @PostConstruct
  public void init() {
    // Registers itself on startup and unregisters on shutdown. SharpOsaLeModule inherits both, so
    // each module registers separately.
    moduleRegistry.register(this);
  }

  @PreDestroy
  public void destroy() {
    moduleRegistry.unregister(this);
  }

  /**
   * Returns the URI prefix which this module is associated with
   */
  @Override
  public String uriPrefix() {
    // Must match the /device-web/sharp-osa-n2 path mapped in SharpOsaInitializer.
    return "sharp-osa-n2";
  }

  /**
   * Returns whether the security interceptor is used for this module.
   */
  @Override
  public boolean useSecurityInterceptor() {
    return true;
  }

  /**
   * Returns the qualifier that is applied to this module.
   */
  @Override
  public Class<? extends Annotation> qualifier() {
    return SharpOsa.class;
  }

  /**
   * Returns a list of paths to exclude from security interceptor
   */
  @Override
  public Set<String> excludePaths() {
    // Sets.newHashSet copies the shared exclusions, so additions here leave
    // SecurityInterceptor.EXCLUDE_PATHS unchanged. Every path listed bypasses the security
    // interceptor.
    final Set<String> excludePaths = Sets.newHashSet(SecurityInterceptor.EXCLUDE_PATHS);
    excludePaths.add("/index");
    excludePaths.add("/home-app");
    excludePaths.add("/print-release-app");
    excludePaths.add("/scan-app");
    excludePaths.add(LogoutController.PAGE_PATH);
    excludePaths.add("/*/scan-upload");
    return excludePaths;
  }
}
