/*
 * Registers the EXT_CANON device type with the shared ExtDeviceTypeRegistry once Spring has built
 * this bean. init describes the type through ExtDeviceTypeBuilder: its capabilities, its default
 * and supported auth modes, the canon config namespace, CanonExtDevice as the class used for
 * devices of this type, and a license key. It then hands the finished type to the registry
 * together with CANON_CONFIG_OPTIONS. The type string must stay in step with the one
 * CanonDeviceIdValidator compares against.
 */
package com.brarorex.device.web.canon;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

@Canon
@Component
public class CanonDeviceTypeRegistration {

    private static final Logger LOGGER = LoggerFactory.getLogger(CanonDeviceTypeRegistration.class);

    /**
     * The options offered for Canon devices: common options first, then the four CanonConfigOption
     * values. List.of makes the list immutable and keeps this order.
     * CanonExtDevice.readAndVerifyAdditionalConfiguration seeds defaults for only some of these,
     * so an option added here gets a Canon-side default only if it is also added there.
     */
    static final List<ExtDeviceConfigOption> CANON_CONFIG_OPTIONS = List.of(
            CommonConfigOption.LOCALE_OVERRIDE,
            CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
            CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
            CommonConfigOption.RESTRICTED_ALLOW_MULTIPLE_LOGIN,
            CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
            CommonConfigOption.LOGIN_SHOW_RELEASE,
            CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE,
            CommonConfigOption.HEADER_TEXTCOLOR,
            CommonConfigOption.HEADER_COLOR,
            CommonConfigOption.LOGIN_SELECT_FUNCTION,
            CommonConfigOption.ACCOUNTS_INITIAL_TAB,
            CommonConfigOption.TIMEOUT_SESSION_MINS,
            CommonConfigOption.LOGIN_RELEASE_SHOW_COST,
            CommonConfigOption.SWIPE_TO_LOGOUT,
            CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
            CommonConfigOption.GUEST_ACCESS_LABEL,
            CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
            CommonConfigOption.LOGIN_INSTRUCTION,
            CommonConfigOption.PERIOD_PING,
            CommonConfigOption.PERIOD_ERROR,
            CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED,
            CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
            CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
            CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
            CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
            CommonConfigOption.RELEASE_SHOW_COST,
            CommonConfigOption.WELCOME_TEXT,
            CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
            CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
            CanonConfigOption.EMBEDDED_VERSION,
            CanonConfigOption.CARD_READER_IDS,
            CanonConfigOption.MESSAGE_TIMEOUT_SECS,
            CanonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SCREEN_SECS);

    private final ExtDeviceTypeRegistry registry;

    @Autowired
    public CanonDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * PostConstruct runs after constructor injection, so the registry is already set when init
     * registers the type.
     */
    @PostConstruct
    public void init(){
        LOGGER.info("Adding Canon MEAP device types dynamically");
        // Username and card is the default auth mode, while all auth modes are supported. Fax and
        // scanner are the functions added explicitly. The canon namespace matches the
        // ext-device.canon prefix that CanonExtDevice builds its keys with.
        ExtDeviceType canonDevType = new ExtDeviceTypeBuilder()
                .setType("EXT_CANON")
                .setAccountConfirmation(true)
                .setAllowReleaseAll(true)
                .setAllowSelfAssociationWithCard(true)
                .setDeviceCreationOptions(DeviceCreationOptions.EMBEDDED_MFP)
                .setConfigNameSpace("canon")
                .setDefaultAuthModes(ExtDeviceTypeBuilder.AUTH_USERNAME_AND_CARD)
                .setDisplayName("Canon (MEAP)")
                .setExtDeviceClass(CanonExtDevice.class)
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setLanguageSelectionSupport(true)
                .setLimitColorCopies(true)
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .setSupportsInactivityTimeout(true)
                .setGuestAccessAndUserAuthMix(true)
                .setSupportsMaskIdNumber(true)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-canon")
                .setAllowOnReleaseErrorSupport(true)
                .setSupportsUiTheme(true)
                .create();

        // Registration comes only after create() has produced the finished type, so the registry
        // never sees a partly configured builder.
        registry.addExtDeviceType(canonDevType, CANON_CONFIG_OPTIONS);
        LOGGER.info("Canon MEAP device type added.");
    }


}
