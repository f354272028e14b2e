/*
 * Registers the printer-only HP OXP device type with the extension registry when init is called.
 * It takes the base class's default builder, clones it, turns off integrated scanning and fax,
 * enables release-error handling and staging, and then registers the result with the shared config
 * options.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.stereotype.Component;

/**
 * Registers the HP OXP printer-only extension device type.
 */
@Component
public class HpPrintOnlyOxpDeviceTypeRegistration extends HpOxpDeviceTypeRegistration {

  private static final Logger logger = LoggerFactory.getLogger(HpPrintOnlyOxpDeviceTypeRegistration.class);
  private static final String HP_OXPD_PRINT_ONLY_DISPLAY_NAME = "HP OXP (Printer Only)";
  protected static final String HP_OXPD_PRINT_ONLY_EXT_DEVICE_TYPE = "EXT_HP-OXPD-PO";

  HpPrintOnlyOxpDeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
    super(registry);
  }

  @Override
  public void init() {
    logger.info("Adding {} device type", HP_OXPD_PRINT_ONLY_DISPLAY_NAME);
    // Chains on a clone of the default builder, whereas the Pro registration chains on the builder
    // returned by getDefaultDeviceTypeBuilder directly.
    final ExtDeviceType oxpdPrinter = getDefaultDeviceTypeBuilder().clone()
        .setLicenseExtraKey("ext-devices-hp-prn")
        .setType(HP_OXPD_PRINT_ONLY_EXT_DEVICE_TYPE)
        .setDisplayName(HP_OXPD_PRINT_ONLY_DISPLAY_NAME)
        .setExtDeviceClass(HpOxpEntExtDevice.class)
        .setIntegratedScanningSupport(false)
        .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
        .setAllowOnReleaseErrorSupport(true)
        .setSupportsStaging(true)
        .create();
    // Uses the inherited COMMON_CONFIG_OPTIONS, so this type offers the same options as the base
    // HP OXP type.
    registry.addExtDeviceType(oxpdPrinter, COMMON_CONFIG_OPTIONS);
    logger.info("{} device type supported.", HP_OXPD_PRINT_ONLY_DISPLAY_NAME);
  }
}
