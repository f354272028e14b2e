/*
 * At Spring startup, builds four external device types (Sharp OSA n2, its printer-only variant,
 * Toshiba eConnect n2 and Sharp OSA LE) and adds each one, with its configuration options, to the
 * injected registry. Each create method passes fixed values to createDeviceType, which applies one
 * shared set of builder flags and then either full scanner and fax settings or printer-only
 * settings. The registry comes in through the constructor, so init can only do its work once
 * Spring has finished injection, which @PostConstruct ensures.
 */
package com.brarorex.device.web.sharposa;

import com.github.zafarkhaja.semver.Version;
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
 * Registration class for the Sharp OSA N2.0 device types.
 */
@Component
public class SharpOsaDeviceTypeRegistration {

  private static final Logger logger = LoggerFactory.getLogger(SharpOsaDeviceTypeRegistration.class);

  private final ExtDeviceTypeRegistry registry;

  @Autowired
  public SharpOsaDeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  /**
   * Full Sharp n2 type: auto-setup creation options, language selection enabled, and scanner plus
   * fax functions because isSFP is false.
   */
  static ExtDeviceType createSharpDeviceType() {
    return createDeviceType(
        "EXT_SHARP_OSA_N2",
        "Sharp OSA (HTML Browser n2.0+)",
        "ext-devices-sharp-osa",
        "sharp-osa-n2",
        DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build(),
        /* languageSelection= */ true,
        /* isSFP= */ false);
  }

  /**
   * Shares the sharp-osa-n2 config namespace with the full Sharp type but uses its own license
   * key, and isSFP true means scanner and fax are never added.
   */
  static ExtDeviceType createSharpSFPDeviceType() {
    return createDeviceType(
        "EXT_SHARP_OSA_N2_SFP",
        "Sharp OSA (HTML Browser n2.0+) (Printer Only)",
        "ext-devices-sharp-prn",
        "sharp-osa-n2",
        DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build(),
        /* languageSelection= */ true,
        /* isSFP= */ true);
  }

  /**
   * Unlike the Sharp types, passes EMBEDDED_MFP as it is rather than the built auto-setup options,
   * and disables language selection.
   */
  static ExtDeviceType createToshibaDeviceType() {
    return createDeviceType(
        "EXT_TOSHIBA_ECONN_N2",
        "Toshiba (eConnect, HTML Browser n2.0+)",
        "ext-devices-toshiba",
        "toshiba-econnect-n2",
        DeviceCreationOptions.EMBEDDED_MFP,
        /* languageSelection= */ false,
        /* isSFP= */ false);
  }

  /**
   * Reuses the full Sharp type's license key but has its own sharp-osa-le config namespace, so its
   * settings are kept apart from n2 devices.
   */
  static ExtDeviceType createSharpOsaLeDeviceType() {
    return createDeviceType(
        "EXT_SHARP_OSA_LE",
        "Sharp OSA LE",
        "ext-devices-sharp-osa",
        "sharp-osa-le",
        DeviceCreationOptions.EMBEDDED_MFP_WITH_AUTO_SETUP.build(),
        /* languageSelection= */ true,
        /* isSFP= */ false);
  }

  /**
   * Every type built here represents a printer or MFP and gets the same login, release, staging
   * and theme flags; only these seven parameters change between types.
   */
  static ExtDeviceType createDeviceType(
      final String deviceType,
      final String displayName,
      final String licenseKey,
      final String configNameSpace,
      final DeviceCreationOptions creationOptions,
      final boolean languageSelection,
      final boolean isSFP) {
    final ExtDeviceTypeBuilder builder =
        new ExtDeviceTypeBuilder()
            .setType(deviceType)
            .setDisplayName(displayName)
            .setRepresentsPrinterOrMFP(true)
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
            .setNeedsAdminLogin(false)
            .setSupportsAdminLogin(true)
            .setAllowOnReleaseErrorSupport(true)
            .setGuestAccessAndUserAuthMix(true)
            .setExtDeviceClass(SharpOsaExtDevice.class)
            .setSwipeLogoutSupport(false)
            .setSupportsStaging(true)
            .setLanguageSelectionSupport(languageSelection)
            .setSupportsUiTheme(true);
    if (isSFP) {
      /*
       * SFP devices are printer only, so scanning and fax are disabled.
       */
      builder.setIntegratedScanningSupport(false).setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX);
    } else {
      // Non-SFP types add both functions and advanced fax on top of the shared flags.
      builder
          .addSupportedFunction(ExtDeviceFunction.SCANNER)
          .addSupportedFunction(ExtDeviceFunction.FAX)
          .setIntegratedScanningSupport(true)
          .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX);
    }
    // create() runs only after the branch, so the function and fax choices are part of the
    // returned type.
    return builder.create();
  }

  /**
   * Create and register the device type.
   */
  @PostConstruct
  public void init() {
    // The first three types each register the full SharpOsaConfigOption list; only the LE type
    // below gets a reduced one.
    logger.info("Adding {} device dynamically", "Sharp OSA (HTML Browser n2.0+)");
    ExtDeviceType sharpOsaN2DevType;
    sharpOsaN2DevType = createSharpDeviceType();
    registry.addExtDeviceType(
        sharpOsaN2DevType, Arrays.asList(SharpOsaConfigOption.values()));

    logger.info("Adding {} device dynamically", "Sharp OSA (HTML Browser n2.0+) (Printer Only)");
    ExtDeviceType sharpOsaN2SFPDevType;
    sharpOsaN2SFPDevType = createSharpSFPDeviceType();
    registry.addExtDeviceType(
        sharpOsaN2SFPDevType, Arrays.asList(SharpOsaConfigOption.values()));

    logger.info("Adding {} device dynamically", "Toshiba (eConnect, HTML Browser n2.0+)");
    ExtDeviceType toshibaEConnectN2DevType;
    toshibaEConnectN2DevType = createToshibaDeviceType();
    // The end-of-life version (25.0.10) is set on the created type before it is registered, so the
    // registry receives it already marked.
    toshibaEConnectN2DevType.setEndOfLifeVersion(Version.of(25, 0, 10));
    registry.addExtDeviceType(
        toshibaEConnectN2DevType, Arrays.asList(SharpOsaConfigOption.values()));

    logger.info("Adding {} device dynamically", "Sharp OSA LE");
    ExtDeviceType sharpOsaLeDevType;
    sharpOsaLeDevType = createSharpOsaLeDeviceType();
    // LE omits OFFLINE_AWAKE_INTERVAL_MINUTES, and SharpOsaExtDevice skips the same option when
    // verifying EXT_SHARP_OSA_LE configuration; keep the two in step when changing options.
    registry.addExtDeviceType(
        sharpOsaLeDevType,
        Arrays.stream(SharpOsaConfigOption.values())
            .filter(option -> option != SharpOsaConfigOption.OFFLINE_AWAKE_INTERVAL_MINUTES)
            .toList());
  }
}
