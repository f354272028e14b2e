/*
 * Plugs the device's web pages into the module registry. It registers itself after construction
 * and unregisters before destruction. In between, it supplies the URI prefix, its qualifier
 * annotation and the paths the security interceptor must skip.
 */
package com.brarorex.device.web.sharposan2;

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

@SharpOsaN2
@Component
public class SharpOsaN2Module implements com.brarorex.device.web.Module {

  private final ModuleRegistry moduleRegistry;

  /**
   * Creates a new {@code SharpOsaN2Module} with the specified components.
   *
   * @param moduleRegistry the {@code ModuleRegistry}
   */
  @Autowired
  public SharpOsaN2Module(final ModuleRegistry moduleRegistry) {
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
    return "sharp-osa-n2";
  }

  @Override
  public boolean useSecurityInterceptor() {
    return true;
  }

  @Override
  public Class<? extends Annotation> qualifier() {
    // Returns the same annotation this class carries.
    return SharpOsaN2.class;
  }

  @Override
  public Set<String> excludePaths() {
    // Guava's newHashSet copies the shared EXCLUDE_PATHS, so adding this module's app paths leaves
    // the shared set unchanged.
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
