/*
 * Registers two Konica Minolta external device types with the injected registry when the bean is
 * initialized: one for OpenAPI 3.1+ and one for OpenAPI 4.0+. Both are built with
 * ExtDeviceTypeBuilder and share the config namespace, license key, device class, auth and card
 * options, and the connector version as certification version. They also share the same config
 * option list from getExtDeviceConfigOptions. The 4.0+ type also turns on integrated scanning,
 * advanced scan-to-fax, language selection and staging, turns off on-release-error support, and
 * uses WEB_SERVICE_MFP creation options where the 3.1+ type uses DEFAULT. Registration order is v3
 * then v4.
 */
package com.brarorex.device.web.konica;

import com.brarorex.device.web.konica.config.KonicaConfigOption;
import com.brarorex.device.web.konica.ioption.KMExtBrowserDevice;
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

/**
 * As a Spring component it is created once per application context, and that creation is what
 * triggers the registration in init.
 */
@Component
public class KonicaMinoltaExtDeviceTypeInitializer {

    private static final Logger logger = LoggerFactory.getLogger(KonicaMinoltaExtDeviceTypeInitializer.class);
    /**
     * Type identifiers passed to setType; public so other classes can use the exact strings the
     * types are registered under.
     */
    public static final String EXT_DEVICE_TYPE_3 = "EXT_KONICA_MINOLTA_3";
    public static final String EXT_DEVICE_TYPE_4 = "EXT_KONICA_MINOLTA_4";

    /**
     * Target of both addExtDeviceType calls; set by constructor injection and never reassigned
     * afterwards.
     */
    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public KonicaMinoltaExtDeviceTypeInitializer(final ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs after constructor injection. If the builder or either addExtDeviceType call throws, the
     * exception leaves init and the bean fails to initialize; when the first registration throws,
     * the 4.0+ type is never attempted.
     */
    @PostConstruct
    public void init() {
        // Logged before any registration, so it appears even if building or adding a type then
        // fails.
        logger.debug("Adding konica minolta v3 and v4 devices dynamically");
        // Fetched once so both device types carry the same certification version; the value is
        // used as returned, with no null check here.
        final String connectorVersion = ConnectorInfo.getInstance().getVersion();
        // 3.1+ type: scanner and fax functions, auto login, ID masking, self card association,
        // account confirmation and admin login are enabled, release-all is disabled, and
        // integrated scanning is explicitly off. Scan-to-fax, language selection, on-release-error
        // support and staging are not set here, so they keep whatever the builder defaults to.
        // Each type gets a fresh option list from getExtDeviceConfigOptions.
        registry.addExtDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_3)
                .setConfigNameSpace("konica-minolta")
                .setRepresentsPrinterOrMFP(true)
                .setDisplayName("Konica Minolta (OpenAPI 3.1+)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportsAutoLogin()
                .setSupportsMaskIdNumber(true)
                .setAllowSelfAssociationWithCard(true)
                .setAllowReleaseAll(false)
                .setAccountConfirmation(true)
                .setLicenseExtraKey("ext-devices-konica-minolta")
                .setDeviceCreationOptions(DeviceCreationOptions.DEFAULT)
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setNeedsAdminLogin(true)
                .setLimitColorCopies(true)
                .setNetworkCardReaderOptions(true, false, true)
                .setSupportsInactivityTimeout(true)
                .setExtDeviceClass(KMExtBrowserDevice.class)
                .setCertificationVersion(connectorVersion)
                .setIntegratedScanningSupport(false)
                .setGuestAccessAndUserAuthMix(true)
                .setSupportsUiTheme(true)
                .create(),
                getExtDeviceConfigOptions());
        // Reached only when the 3.1+ registration returned normally.
        logger.info("Konica Minolta (OpenAPI 3.1+) device type added");

        // 4.0+ type: same settings as the 3.1+ one except that integrated scanning is on,
        // scan-to-fax uses ADVANCED_FAX, language selection and staging are enabled,
        // on-release-error support is explicitly disabled and creation uses WEB_SERVICE_MFP
        // instead of DEFAULT. Because both types use the same config namespace and option list, an
        // option added to getExtDeviceConfigOptions appears on both.
        registry.addExtDeviceType(new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_4)
                .setConfigNameSpace("konica-minolta")
                .setRepresentsPrinterOrMFP(true)
                .setDisplayName("Konica Minolta (OpenAPI 4.0+)")
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportsAutoLogin()
                .setSupportsMaskIdNumber(true)
                .setAllowSelfAssociationWithCard(true)
                .setAllowReleaseAll(false)
                .setAccountConfirmation(true)
                .setLicenseExtraKey("ext-devices-konica-minolta")
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setNeedsAdminLogin(true)
                .setLimitColorCopies(true)
                .setNetworkCardReaderOptions(true, false, true)
                .setSupportsInactivityTimeout(true)
                .setExtDeviceClass(KMExtBrowserDevice.class)
                .setCertificationVersion(connectorVersion)
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setLanguageSelectionSupport(true)
                .setAllowOnReleaseErrorSupport(false)
                .setGuestAccessAndUserAuthMix(true)
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setSupportsStaging(true)
                .setSupportsUiTheme(true)
                .create(),
                getExtDeviceConfigOptions());
        // Logged only after the 4.0+ registration returned normally, so at this point both types
        // have been handed to the registry.
        logger.info("Konica Minolta (OpenAPI 4.0+) device type added");
    }

    /**
     * Builds the config options offered for both Konica Minolta types, mixing common options with
     * Konica-specific ones. Each call creates a new array through the varargs, so callers never
     * share an instance. The result from Arrays.asList is fixed-size: add or remove throw
     * UnsupportedOperationException, while set is allowed.
     */
    public static Collection<ExtDeviceConfigOption> getExtDeviceConfigOptions() {
        // Order is kept exactly as written and nothing is de-duplicated, so an option listed twice
        // would be returned twice.
        return Arrays.asList(
                CommonConfigOption.PERIOD_PING,
                CommonConfigOption.PERIOD_ERROR,
                CommonConfigOption.PERIOD_FATAL,
                CommonConfigOption.RESTRICTED_ALLOW_MULTIPLE_LOGIN,
                CommonConfigOption.LOCALE,
                CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
                CommonConfigOption.LOGIN_SHOW_RELEASE,
                CommonConfigOption.RELEASE_LIST_FORMAT,
                CommonConfigOption.ACCOUNTS_INITIAL_TAB,
                CommonConfigOption.TIMEOUT_SESSION_MINS,
                CommonConfigOption.LOGIN_RELEASE_SHOW_COST,
                CommonConfigOption.DEVICE_CONFIG_STATE,
                CommonConfigOption.KEYBOARD_CARD_DECODER_REGX,
                KonicaConfigOption.KM_AUTH_PUBLIC_SETTING,
                KonicaConfigOption.KM_USER_AUTH_OVERRIDING,
                KonicaConfigOption.KM_ENABLE_AUTO_SUBMIT_AT_LOGIN,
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
                KonicaConfigOption.APP_SCAN_TITLE,
                KonicaConfigOption.USERNAME_BUTTON_LABEL,
                KonicaConfigOption.PASSWORD_BUTTON_LABEL,
                KonicaConfigOption.ID_NUMBER_BUTTON_LABEL,
                KonicaConfigOption.KM_DELETE_SESSION_BATCH_SIZE,
                KonicaConfigOption.AVOID_ADDITIONAL_MEDIA_INFO,
                KonicaConfigOption.LOGIN_SHOW_ACCOUNT_CODE,
                KonicaConfigOption.LOGIN_SHOW_ACCOUNT_SEARCH,
                KonicaConfigOption.LOGIN_ALLOW_ACCOUNT_LIST,
                KonicaConfigOption.LOGIN_HOST_BASED_ENABLED,
                KonicaConfigOption.LOGIN_PRIORITISE_CARD,
                KonicaConfigOption.LOGIN_HOST_BASED_AUTH_ENABLED,
                KonicaConfigOption.DISPLAY_BALANCE,
                KonicaConfigOption.TIMEOUT_ESCROW_MINS,
                KonicaConfigOption.TIMEOUT_LATE_JOB_MINS,
                KonicaConfigOption.COMPATIBILITY_MODE,
                KonicaConfigOption.CARD_DECODER_FORCE_MODE,
                KonicaConfigOption.LOGIN_CONFIRMATION_MESSAGE,
                KonicaConfigOption.HOST_BASED,
                KonicaConfigOption.ADAPTIVE_KEYBOARD,
                KonicaConfigOption.MAX_STORED_SESSIONS,
                KonicaConfigOption.MAX_SESSION_AGE_DAYS,
                KonicaConfigOption.DELETE_SESSIONS_ON_REGISTER,
                KonicaConfigOption.TRACK_PARTIAL_JOBS,
                KonicaConfigOption.LOGS_ACCEPT_AFTER_LOGOUT_MINS,
                KonicaConfigOption.APPNO_AUTO_OVERWRITE,
                KonicaConfigOption.APPNO_AUTO_REGISTERING,
                KonicaConfigOption.FORCE_APP_REGISTRATION,
                KonicaConfigOption.LOGOUT_BEFORE_APP_REGISTRATION,
                KonicaConfigOption.LOGOUT_ON_NET_READER_SWIPE,
                KonicaConfigOption.KEEP_DEVICE_SETTINGS,
                KonicaConfigOption.URL_CHANGE_RETRY_PERIOD,
                CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
                KonicaConfigOption.CUSTOM_MY_PANEL,
                KonicaConfigOption.KM_LIMIT_DEVICE_FUNCTION_ON_ZERO_BALANCE,
                KonicaConfigOption.KM_ELASTIC_BALANCE,
                KonicaConfigOption.KM_CARD_DECODE_SCHEME,
                KonicaConfigOption.KM_DEVICE_TYPE_A4,
                KonicaConfigOption.KM_ALLOW_THIRD_PARTY_PULLPRINT_APPS,
                KonicaConfigOption.KM_ALLOW_THIRD_PARTY_SCAN_APPS,
                KonicaConfigOption.KM_INTERNAL_ERR_HANDLING_ENABLED,
                KonicaConfigOption.KM_INTERNAL_ERR_HANDLING_MSG,
                KonicaConfigOption.BROWSER_SUPPRESS_HOME_SCREEN,
                KonicaConfigOption.BROWSER_SHOW_SHA1_MESSAGE,
                KonicaConfigOption.DELETE_JOB_ON_INSUFFICIENT_CREDIT,
                KonicaConfigOption.BROWSER_ENABLED,
                KonicaConfigOption.BROWSER_SCREEN_HEIGHT,
                KonicaConfigOption.BROWSER_SCREEN_WIDTH,
                KonicaConfigOption.BROWSER_CONNECTION_TIMEOUT_SECS,
                KonicaConfigOption.BROWSER_HEADER_COLOR,
                KonicaConfigOption.BROWSER_HEADER_TEXT_COLOR,
                KonicaConfigOption.BROWSER_HEADER_IMAGE_COLOR,
                KonicaConfigOption.BROWSER_SHOW_HOSTNAME,
                KonicaConfigOption.BROWSER_SHOW_STATUS_BAR,
                KonicaConfigOption.BROWSER_SHOW_LOGOUT_BUTTON,
                KonicaConfigOption.BROWSER_SHOW_BACK_BUTTON,
                KonicaConfigOption.BROWSER_CERTIFICATE_IDS,
                CommonConfigOption.GUEST_ACCESS_LABEL,
                KonicaConfigOption.BROWSER_FAST_LOGIN_FLOW_ENABLED,
                KonicaConfigOption.KM_ENABLE_SCREEN_LOGOUT_BUTTON,
                KonicaConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
                KonicaConfigOption.SCAN_ADDITIONAL_PAGES_CHECKBOX_CHECKED,
                KonicaConfigOption.KM_USE_HIGH_SECURITY_PORT,
                KonicaConfigOption.BROWSER_INTEGSCAN_COMPACTPDF,
                KonicaConfigOption.BROWSER_DEVICE_FUNCTION_BUTTON_TITLE,
                KonicaConfigOption.BROWSER_INTEGRATED_SCANNING_BUTTON_TITLE,
                KonicaConfigOption.BROWSER_INTEGSCAN_MERGEPDF,
                KonicaConfigOption.BROWSER_INTEGSCAN_MERGETIFF,
                KonicaConfigOption.BROWSER_CHROMIUM_POPUP_KEYBOARD,
                KonicaConfigOption.BROWSER_CUSTOM_LOGO_FILENAME
        );
    }
}
