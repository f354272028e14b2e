/*
 * Keeps the shared settings for registering HP OXPd device types with an ExtDeviceTypeRegistry and
 * leaves the actual registration to subclasses. Each subclass gets the registry through the
 * constructor, a fixed list of config options, and a builder that already has the HP defaults set.
 * The init method is abstract and marked @PostConstruct, so each subclass supplies its own
 * registration step there.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

/**
 * Base class for registering the HP OXP device types that this driver supports with the
 * {@link ExtDeviceTypeRegistry}. Provides the config options and builder defaults shared by all of them.
 */
public abstract class HpOxpDeviceTypeRegistration {

  /**
   * The list cannot be changed after it is built, and add or set calls throw
   * UnsupportedOperationException, so subclasses can share it safely. It mixes generic
   * CommonConfigOption entries with HP-specific HpFutureSmart4ConfigOption entries and keeps them
   * in the order written here.
   */
  static final List<ExtDeviceConfigOption> COMMON_CONFIG_OPTIONS = Collections.unmodifiableList(Arrays.asList(CommonConfigOption.PERIOD_PING,
      CommonConfigOption.PERIOD_ERROR,
      HpFutureSmart4ConfigOption.USE_SSL,
      CommonConfigOption.PORT_NUM,
      CommonConfigOption.RELEASE_SHOW_COST,
      CommonConfigOption.RELEASE_LIST_LIMIT,
      HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS,
      CommonConfigOption.LOGIN_INSTRUCTION,
      CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
      CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
      CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
      CommonConfigOption.RESTRICTED_MULTIPLE_TXNS,
      HpFutureSmart4ConfigOption.PERMISSION_WHITELIST,
      HpFutureSmart4ConfigOption.GUEST_PERMISSION_WHITELIST,
      HpFutureSmart4ConfigOption.ACCOUNT_LIST_LIMIT,
      HpFutureSmart4ConfigOption.REGISTER_ACCOUNT_SELECTION,
      HpFutureSmart4ConfigOption.REGISTER_CARD_READER,
      HpFutureSmart4ConfigOption.PERMISSION_SERVER_MANAGED,
      HpFutureSmart4ConfigOption.CARD_READER_REGISTRATION_OPTION,
      HpFutureSmart4ConfigOption.ADDITIONAL_CARD_READERS_VID_PID,
      HpFutureSmart4ConfigOption.FAST_SWIPE_LOGIN_FLOW,
      HpFutureSmart4ConfigOption.VIRTUAL_NUMBER_PAD,
      CommonConfigOption.HEADER_COLOR,
      CommonConfigOption.HEADER_TEXTCOLOR,
      HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_MESSAGE,
      HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_SUBJECT,
      HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_FROM,
      HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_TO,
      HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_CC,
      HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_BCC,
      CommonConfigOption.LOGIN_ID_FIELD_NUMERIC,
      CommonConfigOption.LOGIN_PIN_FIELD_NUMERIC
      ));

  /**
   * Package-visible and set only by the constructor, so subclasses in this package register
   * through this one instance.
   */
  final ExtDeviceTypeRegistry registry;

  HpOxpDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  /**
   * Builds a new builder on every call, so a subclass can change or add settings without affecting
   * the builders of other device types. The defaults store config under the "hp-oxpd" namespace
   * and use username-only login.
   */
  ExtDeviceTypeBuilder getDefaultDeviceTypeBuilder() {

    return new ExtDeviceTypeBuilder()
        .setRepresentsPrinterOrMFP(true)
        .setAllowSelfAssociationWithCard(true)
        .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
        .setLimitColorCopies(true)
        .setSupportsMaskIdNumber(true)
        .setSupportsConfiguringHpCommonCardReader(true)
        .setConfigNameSpace("hp-oxpd")
        .setNeedsAdminLogin(true)
        .setSupportsInactivityTimeout(true)
        .setAccountConfirmation(true)
        .setAllowReleaseAll(true)
        .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_ONLY)
        .setAllowOnReleaseErrorSupport(true);
  }

  /**
   * Each subclass must implement this method.
   */
  @PostConstruct
  public abstract void init();

}
