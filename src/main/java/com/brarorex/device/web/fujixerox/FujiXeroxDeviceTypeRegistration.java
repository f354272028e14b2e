/*
 * Registers two external device types with the ExtDeviceTypeRegistry once Spring has built this
 * component. The first is the ApeosPort VI type, shown as ApeosPort V+ (AIP), with scanner and fax
 * functions, every auth mode and many release and scanning features. The second is a Fujifilm
 * Business type with no auth modes and a hidden embedded creation option. Both types use the same
 * device class, the same config namespace and the same list of config options. The public type
 * keys let other code, such as FujiXeroxDeviceIdValidator, recognise devices of these types.
 */
package com.brarorex.device.web.fujixerox;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;

import java.util.Arrays;
import java.util.Collection;

import javax.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Registers the Fuji Xerox ApeosPort V+ (AIP) and Fujifilm Business device types at startup.
 */
@Component
public class FujiXeroxDeviceTypeRegistration {

  private static final Logger LOGGER = LoggerFactory
      .getLogger(FujiXeroxDeviceTypeRegistration.class);

  /**
   * FujiXeroxDeviceIdValidator compares registered device types with this exact string, so only
   * devices registered under this key pass that constraint.
   */
  public static final String EXT_DEVICE_TYPE_FUJI_XEROX_APEOSPORT_VI = "EXT_FX_APEOSPORT_VI";

  /**
   * FujiXeroxDeviceIdValidator compares only against the VI key, so devices of this type fail that
   * constraint.
   */
  public static final String EXT_DEVICE_TYPE_FUJIFILM_BUSINESS = "EXT_FUJIFILM";
  /**
   * Receives both type registrations made during init.
   */
  private final ExtDeviceTypeRegistry registry;

  /**
   * One fixed-size list built by Arrays.asList and passed to both registrations. Adding or
   * removing entries through it throws UnsupportedOperationException, so options must be added
   * here in the source. Any change applies to both device types at once.
   */
  private static final Collection<ExtDeviceConfigOption> FUJI_XEROX_CONFIG_OPTIONS = Arrays.asList(
      CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
      CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
      CommonConfigOption.DEVICE_CONFIG_STATE,
      FujiXeroxConfigOption.FX_UI_HEADER_COLOR,
      FujiXeroxConfigOption.FX_APP_TO_DESTINATION,
      FujiXeroxConfigOption.FX_UI_HEADER_TEXT_COLOR,
      FujiXeroxConfigOption.FX_UI_INITIAL_SCREEN,
      FujiXeroxConfigOption.FX_LOGS_ACTIVE_JOB_IDS,
      FujiXeroxConfigOption.FX_LOGS_LAST_JOB_ID,
      FujiXeroxConfigOption.FX_LOGS_LAST_LOG_NO,
      FujiXeroxConfigOption.FX_LOGS_DEVICE_IDENTIFIER,
      FujiXeroxConfigOption.FX_FORCE_CONFIGURE_AUTHENTICATION,
      FujiXeroxConfigOption.FX_FORCE_INSTALL_PLUGINS,
      FujiXeroxConfigOption.FX_FORCE_INSTALL_REBOOT,
      FujiXeroxConfigOption.FX_FORCE_INSTALL_SERVICES,
      FujiXeroxConfigOption.FX_FORCE_UNINSTALL_PLUGINS,
      FujiXeroxConfigOption.FX_SET_AUTHENTICATION_MODE_ENABLED,
      FujiXeroxConfigOption.FX_UI_CONSOLE_ENABLED,
      FujiXeroxConfigOption.FX_UI_FORCE_DEVICE_URL,
      FujiXeroxConfigOption.FX_UI_LOCK_INPUT,
      FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES,
      FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS,
      CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
      FujiXeroxConfigOption.FX_HOME_DIRECTORY_PERSONALIZED,
      FujiXeroxConfigOption.FX_LOGIN_JOB_LIMITS,
      FujiXeroxConfigOption.FX_UI_STATUSBAR_ENABLED,
      FujiXeroxConfigOption.FX_UI_TOOLBAR_ENABLED,
      FujiXeroxConfigOption.FX_INTEGRATION_ENABLED,
      FujiXeroxConfigOption.FX_SCAN_MAX_IDLE_TIME_SECONDS,
      FujiXeroxConfigOption.FX_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS,
      FujiXeroxConfigOption.FX_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN,
      CommonConfigOption.LOCALE_OVERRIDE,
      CommonConfigOption.PERIOD_PING,
      CommonConfigOption.PERIOD_ERROR,
      CommonConfigOption.WELCOME_TEXT,
      CommonConfigOption.LOGIN_INSTRUCTION,
      CommonConfigOption.GUEST_ACCESS_LABEL,
      CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
      CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
      FujiXeroxConfigOption.FX_ACCOUNT_CACHE_TIMEOUT_MINS,
      FujiXeroxConfigOption.FX_SCAN_PROMPT_CHECKBOX_CHECKED,
      CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
      CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
      FujiXeroxConfigOption.FX_SCAN_TRANSFER_TIMEOUT_MINS,
      FujiXeroxConfigOption.FX_SCAN_INTERRUPTED_TIMEOUT_SECS,
      CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
      CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
      CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
      CommonConfigOption.RELEASE_SHOW_COST,
      CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS,
      CommonConfigOption.LOGIN_ID_FIELD_NUMERIC,
      FujiXeroxConfigOption.FX_DISABLE_CONFLICTING_SERVICES,
      CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,
      FujiXeroxConfigOption.FX_UI_FORCE_VIRTUAL_KEYPAD);

  /**
   * Constructor injection sets the registry before the PostConstruct hook runs.
   */
  @Autowired
  public FujiXeroxDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
    this.registry = registry;
  }

  /**
   * Runs once after injection, so the registry is already set. It registers the ApeosPort type
   * first and the Fujifilm Business type second.
   */
  @PostConstruct
  public void init() {
    LOGGER.info("Adding Fuji Xerox ApeosPort V+ device dynamically");
    addApeosV();

    addFujifilmBusiness();
  }

  private void addApeosV() {
    // Scanner and fax are the only functions added, and scan-to-fax is limited to basic fax. Every
    // auth mode is allowed, and devices are created as web service MFPs under the
    // ext-devices-fuji-xerox-aip license key.
    ExtDeviceType fujiXeroxDevType = new ExtDeviceTypeBuilder()
        .setType(EXT_DEVICE_TYPE_FUJI_XEROX_APEOSPORT_VI)
        .setDisplayName("Fuji Xerox ApeosPort V+ (AIP)")
        .setRepresentsPrinterOrMFP(true)
        .addSupportedFunction(ExtDeviceFunction.SCANNER)
        .addSupportedFunction(ExtDeviceFunction.FAX)
        .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
        .setAllowSelfAssociationWithCard(true)
        .addSupportsAutoLogin()
        .setLicenseExtraKey("ext-devices-fuji-xerox-aip")
        .setDeviceCreationOptions(
            DeviceCreationOptions.WEB_SERVICE_MFP)
        .setAccountConfirmation(true)
        .setAllowReleaseAll(true)
        .setSupportsInactivityTimeout(true)
        .setLimitColorCopies(true)
        .setCustomCreationMessageKey(
            "ExtDeviceType.create-success")
        .setConfigNameSpace("fuji_xerox_aip")
        .setNeedsAdminLogin(true)
        .setSupportsMaskIdNumber(true)
        .setIntegratedScanningSupport(true)
        .setScanToFaxSupport(ExtDeviceType.FaxSupport.BASIC_FAX)
        .setAllowOnReleaseErrorSupport(true)
        .setGuestAccessAndUserAuthMix(true)
        .setExtDeviceClass(FujiXeroxApeosPortVIExtDevice.class)
        .setSupportsStaging(true)
        .create();

    // The type becomes known to the registry only here, together with the shared option list.
    registry.addExtDeviceType(fujiXeroxDevType, FUJI_XEROX_CONFIG_OPTIONS);
  }

  /**
   * Registers the Fujifilm Business device type, which shares the AIP device class and config
   * namespace but supports no authentication modes.
   */
  private void addFujifilmBusiness() {
    // Unlike the ApeosPort type, it adds no supported functions and uses the hidden embedded MFP
    // creation option. It has its own license key.
    ExtDeviceType fujifilmBusinessDevType = new ExtDeviceTypeBuilder()
        .setType(EXT_DEVICE_TYPE_FUJIFILM_BUSINESS)
        .setDisplayName("Fujifilm Business")
        .setRepresentsPrinterOrMFP(true)
        .setLicenseExtraKey("ext-devices-fujifilm")
        .setDeviceCreationOptions(DeviceCreationOptions.HIDDEN_EMBEDDED_MFP)
        .setExtDeviceClass(FujiXeroxApeosPortVIExtDevice.class)
        .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_NONE)
        .setConfigNameSpace("fuji_xerox_aip")
        .create();

    // Passes the same option list instance as the ApeosPort registration, so both types offer
    // identical config options.
    registry.addExtDeviceType(fujifilmBusinessDevType, FUJI_XEROX_CONFIG_OPTIONS);
  }
}
