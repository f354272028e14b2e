/*
 * Toshiba eConnect n2 module: reuses SharpOsaModule behaviour and only overrides the URI prefix,
 * giving "toshiba-econnect-n2". It is registered as a qualified Spring component.
 */
package com.brarorex.device.web.sharposa;

import com.brarorex.device.web.ModuleRegistry;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@ToshibaEConnectN2
@Component
public class ToshibaEConnectN2Module extends SharpOsaModule implements com.brarorex.device.web.Module {

  @Autowired
  public ToshibaEConnectN2Module(final ModuleRegistry moduleRegistry) {
    super(moduleRegistry);
  }

  @Override
  public String uriPrefix() {
    return SharpOsaServerConstants.MODULE_URI_PREFIX_TOSHIBA;
  }
}
