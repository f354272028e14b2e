/*
 * Variant of the Ricoh device used in SFP mode that keeps all inherited behaviour but verifies
 * only the common configuration, leaving the scan, compression and edge-erase options unchecked.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RicohWebSFPExtDevice extends RicohWebExtDevice {

  @Autowired
  public RicohWebSFPExtDevice(final ExtDeviceAPI extDeviceAPI, final RicohInstallManager installManager) {
    super(extDeviceAPI, installManager);
  }

  /**
   * Still calls verifyCommonConfiguration, which is what fills deviceDetails for this variant.
   */
  @Override
  protected void readAndVerifyAdditionalConfiguration() {
    verifyCommonConfiguration();

    // Do not apply device specific config for SFP device mode
  }
}
