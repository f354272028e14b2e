/*
 * Registers the HP Pro swipe-to-release device type, a card-only release terminal. When init is
 * called, it fills the base class's default builder with release-only settings: card-only
 * authentication, no PINs, auto release only, and no scanning or fax. It registers the result with
 * its own list of config options instead of the common set.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers HP Professional devices
 */
@Component
@HpPro
public class HpProSwipeToReleaseDeviceTypeRegistration extends HpOxpDeviceTypeRegistration {
  private static final Logger logger = LoggerFactory.getLogger(HpProSwipeToReleaseDeviceTypeRegistration.class);

  protected static final String HP_PRO_SWIPE_TO_RELEASE_NAME = "HP Pro";
  protected static final String HP_PRO_SWIPE_TO_RELEASE_DEVICE_TYPE = "EXT_HP-OXPD-PRO-STR";
  /**
   * Defines the config options offered for this type, mixing common ping, error and port options
   * with FutureSmart 4 options for SSL, setup delay, extra card readers and accessory polling.
   * List.of makes the list unmodifiable, and it keeps the order given here.
   */
  private static final List<ExtDeviceConfigOption> HP_PRO_CONFIG_OPTIONS = List.of(
      CommonConfigOption.PERIOD_PING,
      CommonConfigOption.PERIOD_ERROR,
      HpFutureSmart4ConfigOption.USE_SSL,
      CommonConfigOption.PORT_NUM,
      HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS,
      HpFutureSmart4ConfigOption.ADDITIONAL_CARD_READERS_VID_PID,
      HpFutureSmart4ConfigOption.ACCESSORY_POLL_RETRY
  );

  @Autowired
  HpProSwipeToReleaseDeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
    super(registry);
  }

  @Override
  public void init() {
    // Default and supported auth modes are both AUTH_CARD_ONLY, and every PIN flag is false, so a
    // card swipe is the only way to sign in. Together with setAutoReleaseOnly(true) and
    // setAllowReleaseAll(false), release is restricted to the automatic path.
    final ExtDeviceType oxpdMfd = getDefaultDeviceTypeBuilder()
        .setDisplayName(HP_PRO_SWIPE_TO_RELEASE_NAME)
        .setType(HP_PRO_SWIPE_TO_RELEASE_DEVICE_TYPE)
        .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
        .setExtDeviceClass(HpProSwipeToReleaseExtDevice.class)
        .setAccountConfirmation(false)
        .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
        .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_CARD_ONLY)
        .setAllowSelfAssociationWithCard(false)
        .setAutoReleaseOnly(true)
        .setSupportsCardPIN(false)
        .setSupportsCardPINExemptGroups(false)
        .setSupportsIDPIN(false)
        .setSupportsIdPINExemptGroups(false)
        .setDefaultAuthRequirePIN(false)
        .setLicenseExtraKey("ext-devices-hp-pro-fr")
        .setIntegratedScanningSupport(false)
        .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
        .setAllowReleaseAll(false)
        .setAllowOnReleaseErrorSupport(false)
        .create();
    // Registers with HP_PRO_CONFIG_OPTIONS rather than the inherited common options.
    registry.addExtDeviceType(oxpdMfd, HP_PRO_CONFIG_OPTIONS);
    logger.info("{} device type supported.", HP_PRO_SWIPE_TO_RELEASE_NAME);
  }
}
