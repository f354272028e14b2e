/*
 * Base for registering HP OXP device types with the device type registry. It holds the shared
 * registry and the list of configuration options common to every HP type. It also supplies a
 * pre-filled ExtDeviceTypeBuilder carrying the default capabilities. Concrete subclasses implement
 * init, which is annotated as a post-construction callback, and can start from these defaults and
 * options when registering their type.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import java.util.List;

public abstract class HpOxpDeviceTypeRegistration {
  /**
   * List.of makes the list immutable and rejects null elements, so a subclass wanting extra
   * options must build a new list rather than add to this one. The order written here is kept.
   */
  static final List<ExtDeviceConfigOption> COMMON_CONFIG_OPTIONS =
      List.of(
          CommonConfigOption.PERIOD_PING,
          CommonConfigOption.PERIOD_ERROR,
          HpFutureSmart4ConfigOption.USE_SSL,
          CommonConfigOption.PORT_NUM,
          CommonConfigOption.RELEASE_SHOW_COST,
          CommonConfigOption.RELEASE_LIST_LIMIT,
          HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS,
          CommonConfigOption.LOGIN_INSTRUCTION,
          CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
          CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
          CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
          CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
          CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
          CommonConfigOption.RESTRICTED_MULTIPLE_TXNS,
          CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
          CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
          HpFutureSmart4ConfigOption.PERMISSION_WHITELIST,
          HpFutureSmart4ConfigOption.GUEST_PERMISSION_WHITELIST,
          HpFutureSmart4ConfigOption.ACCOUNT_LIST_LIMIT,
          HpFutureSmart4ConfigOption.REGISTER_ACCOUNT_SELECTION,
          HpFutureSmart4ConfigOption.REGISTER_CARD_READER,
          HpFutureSmart4ConfigOption.PERMISSION_SERVER_MANAGED,
          HpFutureSmart4ConfigOption.REGISTER_QUOTA_SERVICE,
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
          HpFutureSmart4ConfigOption.FORCE_AUTH_UNREGISTER,
          CommonConfigOption.LOGIN_ID_FIELD_NUMERIC,
          CommonConfigOption.LOGIN_PIN_FIELD_NUMERIC,
          HpFutureSmart4ConfigOption.KIOSK_MODE,
          HpFutureSmart4ConfigOption.HID_SKIP_RESTART);

  /**
   * Package-private so subclasses in this package can register their types with it, and set once
   * in the constructor.
   */
  final ExtDeviceTypeRegistry registry;

  /**
   * Package-private constructor, so only classes in this package can extend this base.
   */
  HpOxpDeviceTypeRegistration(final ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  @PostConstruct
  public abstract void init();

  /**
   * Returns a new builder on every call, so one subclass's further changes do not leak into
   * another's. Defaults include the hp-oxpd config namespace and username-only authentication.
   * They also turn on card PIN exemption groups while leaving ID PIN exemption groups off, and set
   * web-service MFP creation options.
   */
  ExtDeviceTypeBuilder getDefaultDeviceTypeBuilder() {
    return new ExtDeviceTypeBuilder()
        .setRepresentsPrinterOrMFP(true)
        .setAllowSelfAssociationWithCard(true)
        .setSupportsCardPINExemptGroups(true)
        .setSupportsIdPINExemptGroups(false)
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
        .setAllowOnReleaseErrorSupport(true)
        .setSupportsUiTheme(true);
  }
}
