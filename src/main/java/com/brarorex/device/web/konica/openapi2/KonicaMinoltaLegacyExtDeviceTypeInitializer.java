/*
 * At Spring start-up, init assembles one external device type for the Konica Minolta OpenAPI 2.3+
 * connector with ExtDeviceTypeBuilder and registers it with the injected ExtDeviceTypeRegistry,
 * together with the list of config options that the static getExtDeviceConfigOptions builds.
 * Constructor injection sets the registry before the @PostConstruct callback runs, so init can
 * rely on it. Because the option list comes from a static method, other code can read the same
 * list without an instance of this component.
 */
package com.brarorex.device.web.konica.openapi2;

import com.github.zafarkhaja.semver.Version;
import com.brarorex.device.web.konica.ConnectorInfo;
import com.brarorex.device.web.konica.config.KonicaConfigOption;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import java.util.Arrays;
import java.util.Collection;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Component
public class KonicaMinoltaLegacyExtDeviceTypeInitializer {

  private static final Logger logger = LoggerFactory.getLogger(KonicaMinoltaLegacyExtDeviceTypeInitializer.class);

  /**
   * Key handed to setType; being public and static, other code can match a registered type against
   * it.
   */
  public static final String EXT_DEVICE_TYPE = "EXT_KONICA_MINOLTA";

  /**
   * Assigned once in the constructor and only read afterwards, in init.
   */
  private final ExtDeviceTypeRegistry registry;

  @Autowired
  public KonicaMinoltaLegacyExtDeviceTypeInitializer(ExtDeviceTypeRegistry registry) {

    this.registry = registry;
  }

  /**
   * Spring calls this once, after constructor injection, so registry is already set when it runs.
   */
  @PostConstruct
  public void init() {

    logger.debug("Adding konica minolta v2 device dynamically");
    // The certification version is read from ConnectorInfo each time this runs, while the
    // end-of-life version is fixed at 25.0.10; SCANNER and FAX are the functions added.
    ExtDeviceType extDeviceType = new ExtDeviceTypeBuilder()
      .setType(EXT_DEVICE_TYPE)
      .setConfigNameSpace("konica-minolta")
      .setRepresentsPrinterOrMFP(true)
      .setDisplayName("Konica Minolta (OpenAPI 2.3+)")
      .addSupportedFunction(ExtDeviceFunction.SCANNER)
      .addSupportedFunction(ExtDeviceFunction.FAX)
      .addSupportsAutoLogin()
      .setSupportsMaskIdNumber(true)
      .setLicenseExtraKey("ext-devices-konica-minolta")
      .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
      .setNeedsAdminLogin(true)
      .setLimitColorCopies(true)
      .setExtDeviceClass(KMExtDevice.class)
      .setCertificationVersion(ConnectorInfo.getInstance().getVersion())
      .setEndOfLifeVersion(Version.of(25, 0, 10))
      .create();

    // The type and its options are registered in one call, so the registry receives the type
    // together with its option list.
    registry.addExtDeviceType(extDeviceType, getExtDeviceConfigOptions());
    logger.info("Konica Minolta (OpenAPI 2.3+) device type added");
  }

  public static Collection<ExtDeviceConfigOption> getExtDeviceConfigOptions() {

    // Each call builds a new fixed-size list backed by an array, holding CommonConfigOption and
    // KonicaConfigOption values together; add or remove on it throws
    // UnsupportedOperationException, so a caller that needs to extend it must copy it first.
    return Arrays.asList(
      CommonConfigOption.PERIOD_PING,
      CommonConfigOption.PERIOD_ERROR,
      CommonConfigOption.PERIOD_FATAL,
      CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
      CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
      CommonConfigOption.RESTRICTED_ALLOW_MULTIPLE_LOGIN,
      CommonConfigOption.LOCALE,
      CommonConfigOption.RELEASE_LIST_FORMAT,
      CommonConfigOption.DEVICE_CONFIG_STATE,
      KonicaConfigOption.LOGIN_SHOW_USER_LIST,
      KonicaConfigOption.LOGIN_CONFIRMATION_ENABLED,
      KonicaConfigOption.APPNO_PULLPRINT,
      KonicaConfigOption.APPNO_AUTH,
      KonicaConfigOption.OPENAPI_SSLPORT,
      KonicaConfigOption.OPENAPI_NON_SSLPORT,
      KonicaConfigOption.OPENAPI_SSL_ENABLED,
      KonicaConfigOption.OPENAPI_USERNAME,
      KonicaConfigOption.OPENAPI_PASSWORD,
      KonicaConfigOption.MESSAGE_WELCOME_LINE1,
      KonicaConfigOption.MESSAGE_WELCOME_LINE2,
      KonicaConfigOption.AUTH_SCREEN_TITLE,
      KonicaConfigOption.CARD_DECODER_HID,
      KonicaConfigOption.SKIP_SETUP,
      KonicaConfigOption.APP_BUTTON_TITLE,
      KonicaConfigOption.APP_RELEASE_TITLE,
      KonicaConfigOption.USERNAME_BUTTON_LABEL,
      KonicaConfigOption.PASSWORD_BUTTON_LABEL,
      KonicaConfigOption.ID_NUMBER_BUTTON_LABEL,
      KonicaConfigOption.PAPER_SIZE_LARGE,
      KonicaConfigOption.PAPER_SIZE_REGULAR,
      KonicaConfigOption.DUPLEX_DETECTION,
      KonicaConfigOption.LOGIN_SHOW_ACCOUNT_LIST,
      KonicaConfigOption.LOGIN_SHOW_ACCOUNT,
      CommonConfigOption.KEYBOARD_CARD_DECODER_REGX,
      KonicaConfigOption.RESTRICTED_MAX_PAGES_PER_LOGIN
    );
  }
}
