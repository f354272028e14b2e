/*
 * Represents one Ricoh device to the server's external device framework as a Spring prototype
 * bean, so each device gets its own instance. The constructor takes the device API and install
 * manager, and the post-construct step builds a registration tied back to this instance;
 * getRegistration later wraps that registration in a composite. Reading configuration starts in
 * readAndVerifyAdditionalConfiguration, which calls verifyCommonConfiguration first; that call
 * fills deviceDetails, which the hostname and details getters rely on. Exception handling chains
 * the base class check before the Ricoh-specific one, and the ping and error periods are read from
 * config with random jitter.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.device.web.ricoh.installer.DeviceValidationException;
import com.brarorex.device.web.ricoh.util.RicohUtils;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;

import jakarta.annotation.PostConstruct;

import java.io.IOException;
import java.util.Collections;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.config.ConfigurableBeanFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Component
@Scope(value = ConfigurableBeanFactory.SCOPE_PROTOTYPE)
public class RicohWebExtDevice extends ExtDeviceCommon {

  private static final Logger logger = LoggerFactory.getLogger(RicohWebExtDevice.class);
  /**
   * Shared with the registration built in init and used by verifyDeviceStatus to ask whether the
   * app is running.
   */
  private final RicohInstallManager installManager;
  /**
   * Null until verifyCommonConfiguration runs, and replaced with a fresh object from current
   * config on every such call.
   */
  protected RicohDeviceDetails deviceDetails;
  /**
   * Assigned in init rather than the constructor, so it is null during construction.
   */
  protected RicohDeviceRegistration ricohDeviceRegistration;

  /**
   * @param extDeviceAPI The device api
   * @param installManager The install manager to use
   */
  @Autowired
  public RicohWebExtDevice(final ExtDeviceAPI extDeviceAPI, final RicohInstallManager installManager) {
    // Set first so that getDeviceAPI and getDeviceId-based lookups work for everything that
    // follows.
    setDeviceAPI(extDeviceAPI);
    this.installManager = installManager;
  }

  /**
   * Runs after constructor injection completes; passing this makes the registration refer back to
   * this exact device instance.
   */
  @PostConstruct
  private void init() {
    this.ricohDeviceRegistration = new RicohDeviceRegistration(this.installManager, this);
  }

  /**
   * Looks up hostname and admin credentials by this device's id and combines them with the id and
   * name into a new details object.
   */
  protected RicohDeviceDetails createDeviceDetailsFromConfig() {
    String hostname = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
    String adminUser = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.username");
    String adminPassword = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.password");
    return new RicohDeviceDetails(getDeviceId(), getDeviceName(), hostname, adminUser, adminPassword);
  }

  /**
   * Handles only DeviceValidationException: it records the exception as the device's error state,
   * marks the status as not OK with that class's error status, and returns true so the caller
   * treats it as handled; any other exception returns false untouched.
   */
  protected boolean updateStatusWithKnownRicohException(final Exception exception) {
    if (exception instanceof DeviceValidationException) {
      getDeviceAPI().setDeviceErrorState(getDeviceId(), exception);
      getDeviceAPI().updateDeviceStatus(getDeviceId(), false, DeviceValidationException.getErrorStatus());
      return true;
    }
    return false;
  }

  /**
   * Common checks run first because they also rebuild deviceDetails; the scan options follow.
   * Numeric options pass two limits and then a value lying between them, e.g. 0, 600, 5 for the
   * scan job completion timeout.
   */
  protected void readAndVerifyAdditionalConfiguration() {
    verifyCommonConfiguration();
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL), "DEFAULT");
    // 10 * 60 gives a 600-second upper limit; the prompt timeout below uses the same limit but
    // starts at 1.
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS), 0, 10 * 60, 5);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS), 1, 10 * 60, 30);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED), false);

    verifyConfigWithDefault(getConfigKey(CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL), 1, 2, 1);

    verifyConfigWithDefault(getConfigKey(RicohConfigOption.SCAN_EDGE_ERASE_ENABLED), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.SCAN_EDGE_ERASE_VALUE_MILLIMETERS), 2, 99, 10);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.SCAN_COLOR_COMPRESSION_LEVEL), 1, 5, 3);
  }

  /**
   * Also called directly by the SFP subclass, so anything added here applies to both device modes.
   */
  protected void verifyCommonConfiguration() {
    deviceDetails = createDeviceDetailsFromConfig();

    verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOCALE_OVERRIDE), "DEFAULT");
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.WELCOME_TEXT), "DEFAULT");
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_TEXTCOLOR), "DEFAULT");
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_COLOR), "DEFAULT");
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.GUEST_ACCESS_LABEL), "DEFAULT");
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL), "DEFAULT");
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.ACCOUNTS_INITIAL_TAB), "DEFAULT");

    verifyConfigWithDefault(getConfigKey(CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT), false);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN), false);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE), false);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS), false);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);
    // Both periods are in seconds with a limit of 60 * 60 = 3600; ping uses 300 and error uses 120
    // as the third value.
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING), 1, 60 * 60, 60 * 5);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR), 1, 60 * 60, 60 * 2);
    // The value comes from the JVM default locale at the time of the call, so servers with
    // different locales can produce different values here.
    verifyConfigWithDefault(
        getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE),
        PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault()).getName()
    );
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX), false);
    verifyConfigWithDefault(getConfigKey(CommonConfigOption.ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS), "DEFAULT");

    verifyConfigWithDefault(getConfigKey(CommonConfigOption.USE_NUMERIC_INPUT_FOR_ID), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.CARD_READER_ALLOW_SLEEP), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.AAA_AUTHENTICATION_ENABLED), true);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.USE_NUMERIC_INPUT_FOR_ACCOUNT_CODE), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.SOFT_KEYBOARD_USERNAME_OPTIMIZE_FOR_EMAIL_ADDRESS), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.INSTALL_IGNORE_DEVICE_GENERATION), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.INSTALL_FORCE_SP_MODE_SETUP), false);
    verifyConfigWithDefault(getConfigKey(RicohConfigOption.COPY_OVERRUN_OFFSET_PAGES), 0, 999, 0);
  }

  /**
   * @param extConfigOption packaged ExtDeviceConfigOption
   * @return key extracted from the config option
   */
  protected String getConfigKey(ExtDeviceConfigOption extConfigOption) {
    return RicohUtils.getDeviceConfigKey(extConfigOption);
  }

  public RicohDeviceDetails getDeviceDetails() {
    return deviceDetails;
  }

  /**
   * Throws NullPointerException if called before verifyCommonConfiguration has filled
   * deviceDetails.
   */
  protected String getDeviceHostName() {
    return deviceDetails.getHostname();
  }

  /**
   * Fixed at 80 rather than read from device config.
   */
  protected short getDevicePort() {
    return 80;
  }

  /**
   * Multiplies seconds by a long literal, then scales by a factor in [0.9, 1.1). Example:
   * PERIOD_ERROR of 120 gives 120000 ms, so the result falls between 108000 and just under 132000.
   */
  public long getPeriodErrorInMillis() {
    long basePeriod = this.getConfigInt(CommonConfigOption.PERIOD_ERROR) * 1000L;
    return (long) (basePeriod * (0.9 + (Math.random() * 0.2)));  // Base period +/- 10%
  }

  /**
   * Same jitter as the error period; a ping period of 300 seconds yields between 270000 and just
   * under 330000 ms.
   */
  public long getPeriodPingInMillis() {
    long basePeriod = this.getConfigInt(CommonConfigOption.PERIOD_PING) * 1000L;
    return (long) (basePeriod * (0.9 + (Math.random() * 0.2)));  // Base period +/- 10%
  }

  /**
   * Fails with IOException whenever the install manager reports the app as not installed or not
   * running.
   */
  protected void verifyDeviceStatus() throws IOException {
    if (!installManager.isAppInstalledAndRunning(this)) {
      throw new IOException("PaperCut app is not responding on the device.");
    }
  }

  /**
   * The short-circuit OR means the Ricoh check runs only when the base class did not recognise the
   * exception.
   */
  @Override
  protected boolean updateStatusWithKnownException(final Exception exception) {
    return super.updateStatusWithKnownException(exception)
        || updateStatusWithKnownRicohException(exception);
  }

  /**
   * Base class bookkeeping for the address happens before completeSuccessfulSetup, then the
   * deployment is logged.
   */
  @Override
  public void deviceRegistered(String ipAddress) {
    super.deviceRegistered(ipAddress);
    completeSuccessfulSetup();

    logger.debug("Device {} has been deployed.", getDeviceId());
  }

  /**
   * Builds a new composite on every call around the single registration created in init.
   */
  protected DeviceRegistration getRegistration() {
    return new CompositeDeviceRegistration(Collections.singletonList(ricohDeviceRegistration));
  }
}
