package com.brarorex.device.web.sharposan2;

import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Register different Sharp OSA N2 device types.
 */
@SuppressWarnings("CdiInjectionPointsInspection")
@Component
public class SharpOsaN2DeviceTypeRegistration {

  private static final Logger logger =
      LoggerFactory.getLogger(SharpOsaN2DeviceTypeRegistration.class);

  private final ExtDeviceTypeRegistry registry;

  /**
   * Creates a new instance of {@code SharpOsaN2DeviceTypeRegistration}.
   *
   * @param registry the {@code ExtDeviceTypeRegistry} for registering custom device types
   */
  @Autowired
  public SharpOsaN2DeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  /**
   * Creates a custom Sharp device type.
   *
   * @return the Sharp device type
   */
  static ExtDeviceType createSharpDeviceType() {
    // Only the Sharp type uses auto-setup creation options and language selection. Every other
    // capability is shared with Toshiba through createDeviceType.
    return createDeviceType(
        "EXT_SHARP_OSA_N2",
        "Sharp OSA (HTML Browser n2.0+)",
        "ext-devices-sharp-osa",
        "sharp-osa-n2",
        DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build(),
        true);
  }

  /**
   * Creates a custom Toshiba device type.
   *
   * @return the Toshiba device type
   */
  static ExtDeviceType createToshibaDeviceType() {
    // Toshiba uses plain EMBEDDED_MFP, with no build() step, and has language selection turned
    // off.
    return createDeviceType(
        "EXT_TOSHIBA_ECONN_N2",
        "Toshiba (eConnect, HTML Browser n2.0+)",
        "ext-devices-toshiba",
        "toshiba-econnect-n2",
        DeviceCreationOptions.EMBEDDED_MFP,
        false);
  }

  /**
   * Creates a custom device type.
   *
   * @param deviceType the unique identifying name for the device type
   * @param displayName the user-facing name for the device type
   * @param licenseKey the license key for the device type
   * @param configNameSpace the config namespace for the device type
   * @param creationOptions the {@code DeviceCreationOptions} for the device type
   * @param languageSelection {@code true} if the device type supports language selection, {@code
   *     false} otherwise
   * @return the custom device type
   */
  static ExtDeviceType createDeviceType(
      final String deviceType,
      final String displayName,
      final String licenseKey,
      final String configNameSpace,
      DeviceCreationOptions creationOptions,
      boolean languageSelection) {
    // Both vendor types go through this one builder and both map to SharpOsaN2ExtDevice, so any
    // change here affects Sharp and Toshiba devices alike.
    return new ExtDeviceTypeBuilder()
        .setType(deviceType)
        .setDisplayName(displayName)
        .setRepresentsPrinterOrMFP(true)
        .addSupportedFunction(ExtDeviceFunction.SCANNER)
        .addSupportedFunction(ExtDeviceFunction.FAX)
        .setAllowSelfAssociationWithCard(true)
        .addSupportsAutoLogin()
        .setLicenseExtraKey(licenseKey)
        .setDeviceCreationOptions(creationOptions)
        .setAccountConfirmation(true)
        .setAllowReleaseAll(true)
        .setSupportsInactivityTimeout(true)
        .setLimitColorCopies(true)
        .setConfigNameSpace(configNameSpace)
        .setSupportsMaskIdNumber(true)
        .setIntegratedScanningSupport(true)
        .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
        .setNeedsAdminLogin(false)
        .setSupportsAdminLogin(true)
        .setAllowOnReleaseErrorSupport(true)
        .setGuestAccessAndUserAuthMix(true)
        .setExtDeviceClass(SharpOsaN2ExtDevice.class)
        .setSwipeLogoutSupport(false)
        .setSupportsStaging(true)
        .setLanguageSelectionSupport(languageSelection)
        .create();
  }

  /**
   * Runs once, after Spring constructs the bean. Both types register the full
   * SharpOsaN2ConfigOption set, which is the same set SharpOsaN2ExtDevice iterates when reading
   * configuration.
   */
  @PostConstruct
  public void init() {
    // The logged name repeats the display name in createSharpDeviceType; keep the two in step.
    logger.info("Adding {} device dynamically", "Sharp OSA (HTML Browser n2.0+)");
    final ExtDeviceType sharpOsaN2DevType = createSharpDeviceType();
    registry.addExtDeviceType(sharpOsaN2DevType, Arrays.asList(SharpOsaN2ConfigOption.values()));

    logger.info("Adding {} device dynamically", "Toshiba (eConnect, HTML Browser n2.0+)");
    final ExtDeviceType toshibaEConnectN2DevType = createToshibaDeviceType();
    registry.addExtDeviceType(
        toshibaEConnectN2DevType, Arrays.asList(SharpOsaN2ConfigOption.values()));
  }
}
