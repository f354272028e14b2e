/*
 * Registers this Spring component as a module in the shared ModuleRegistry after creation and
 * removes it before shutdown. The module is served under the "konica" URI prefix, has no security
 * interceptor and no excluded paths, and is selected by the Konica annotation.
 */
package com.brarorex.device.web.konica.config;

import com.brarorex.device.web.ModuleRegistry;
import com.brarorex.device.web.konica.Konica;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;

import java.lang.annotation.Annotation;
import java.util.Collections;
import java.util.Set;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KonicaModule implements com.brarorex.device.web.Module {

  @PostConstruct
  public void init() {
    // This runs after field injection, so moduleRegistry is already set even though it is declared
    // below.
    moduleRegistry.register(this);
  }

  @PreDestroy
  public void destroy() {
    moduleRegistry.unregister(this);
  }

  @Autowired
  private ModuleRegistry moduleRegistry;

  @Override
  public String uriPrefix() {
    return "konica";
  }

  @Override
  public boolean useSecurityInterceptor() {
    return false;
  }

  @Override
  public Class< ? extends Annotation> qualifier() {
    return Konica.class;
  }

  @Override
  public Set<String> excludePaths() {
    return Collections.emptySet();
  }

}
