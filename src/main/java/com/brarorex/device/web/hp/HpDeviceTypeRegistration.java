/*
 * Base for registering HP device types in an ExtDeviceTypeRegistry. It keeps the registry passed
 * up by a subclass constructor, a shared list of config options, and a builder preset with the
 * flags every HP type shares. Subclasses implement init, marked PostConstruct, to finish that
 * builder and add their type to the registry.
 */
package com.brarorex.device.web.hp;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import javax.annotation.PostConstruct;

public abstract class HpDeviceTypeRegistration {

  /**
   * Wrapped as unmodifiable, so subclasses can only concatenate it with their own options and
   * never change it in place.
   */
  static final List<ExtDeviceConfigOption> COMMON_CONFIG_OPTIONS = Collections.unmodifiableList(
      Arrays.asList(CommonConfigOption.PERIOD_PING, CommonConfigOption.PERIOD_ERROR,
          HpFutureSmart4ConfigOption.USE_SSL, CommonConfigOption.PORT_NUM,
          CommonConfigOption.RELEASE_SHOW_COST,
          HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS,
          CommonConfigOption.LOGIN_INSTRUCTION
      ));

  final ExtDeviceTypeRegistry registry;

  HpDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  /**
   * Each call returns a new builder, so one subclass's type-specific settings cannot leak into
   * another's. Defaults include username-only authentication and on-release error support switched
   * off.
   */
  ExtDeviceTypeBuilder getDefaultDeviceTypeBuilder() {
    return new ExtDeviceTypeBuilder().setRepresentsPrinterOrMFP(true)
        .setAllowSelfAssociationWithCard(true).setDisplayOnCreateScreen(true)
        .setLimitColorCopies(true).setSupportsMaskIdNumber(true)
        .setSupportsConfiguringHpCommonCardReader(true).setConfigNameSpace("hp-oxpd")
        .setNeedsAdminLogin(true).setSupportsInactivityTimeout(true).setAllowReleaseAll(true)
        .setAllowUserCreation(true).setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_ONLY)
        .setAllowOnReleaseErrorSupport(false);
  }

  /**
   * initialised in subclass.
   */
  @PostConstruct
  public abstract void init();

}
