/*
 * Inherits SharpOsaModule's registration, security settings and excluded paths, and changes only
 * the URI prefix.
 */
package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.ModuleRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class SharpOsaLeModule extends SharpOsaModule implements com.brarorex.device.web.Module {

  @Autowired
  public SharpOsaLeModule(ModuleRegistry moduleRegistry) {
    super(moduleRegistry);
  }

  /**
   * Returns the URI prefix which this module is associated with
   */
  @Override
  public String uriPrefix() {
    // Matches the LE SOAP path and config namespace.
    return "sharp-osa-le";
  }
}
