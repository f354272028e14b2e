/*
 * Registers the two Ricoh SmartSDK v2 device types once the bean is built, then records how the
 * two older Ricoh types upgrade to them. Both types use the ricoh config namespace and share one
 * common option list. The MFP type adds scanning options on top of that list, and the printer-only
 * type gets the common list alone. The option lists are static, unmodifiable and built once at
 * class load. init relies on both registries having been injected through the constructor.
 */
package com.brarorex.device.web.ricoh;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeUpgradeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;

import jakarta.annotation.PostConstruct;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * The Ricoh qualifier marks this bean so injection points can select it by annotation.
 */
@Ricoh
@Component
public class RicohDeviceTypeRegistration {
    private static final Logger LOGGER = LoggerFactory.getLogger(RicohDeviceTypeRegistration.class);

    /**
     * Options shared by both v2 types: 21 common options followed by 8 Ricoh-specific ones, 29 in
     * all. They include INSTALLED_BINARY_VERSION, the one Ricoh option that is neither copied nor
     * propagated.
     */
    private static final List<ExtDeviceConfigOption> RICOH_COMMON_CONFIG_OPTIONS = Collections.unmodifiableList(
            Arrays.asList(
                    CommonConfigOption.LOCALE_OVERRIDE,
                    CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
                    CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
                    CommonConfigOption.HEADER_TEXTCOLOR,
                    CommonConfigOption.HEADER_COLOR,
                    CommonConfigOption.WELCOME_TEXT,
                    CommonConfigOption.GUEST_ACCESS_LABEL,
                    CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
                    CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
                    CommonConfigOption.ACCOUNTS_INITIAL_TAB,
                    CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,
                    CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
                    CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
                    CommonConfigOption.RELEASE_SHOW_COST,
                    CommonConfigOption.TIMEOUT_SESSION_MINS,
                    CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
                    CommonConfigOption.ACCOUNT_CONFIRM_AUTO_SWITCH_SECONDS,
                    CommonConfigOption.NETWORK_MAX_BACKOFF_MILLIS,
                    CommonConfigOption.PERIOD_PING,
                    CommonConfigOption.PERIOD_ERROR,
                    CommonConfigOption.USE_NUMERIC_INPUT_FOR_ID,
                    RicohConfigOption.CARD_READER_ALLOW_SLEEP,
                    RicohConfigOption.AAA_AUTHENTICATION_ENABLED,
                    RicohConfigOption.SOFT_KEYBOARD_USERNAME_OPTIMIZE_FOR_EMAIL_ADDRESS,
                    RicohConfigOption.USE_NUMERIC_INPUT_FOR_ACCOUNT_CODE,
                    RicohConfigOption.INSTALL_IGNORE_DEVICE_GENERATION,
                    RicohConfigOption.INSTALL_FORCE_SP_MODE_SETUP,
                    RicohConfigOption.COPY_OVERRUN_OFFSET_PAGES,
                    RicohConfigOption.INSTALLED_BINARY_VERSION
            ));

    /**
     * Full MFP list: the 29 common entries followed by 10 scanning options, 39 in all. It must
     * stay declared after the common list because static initialisers run in textual order.
     * listUnion copies, so the common list itself is never extended.
     */
    static final List<ExtDeviceConfigOption> RICOH_CONFIG_OPTIONS = Collections.unmodifiableList(
            listUnion(RICOH_COMMON_CONFIG_OPTIONS, Arrays.asList(
                    CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
                    CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
                    CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
                    CommonConfigOption.SCAN_HIGH_COMPRESSION_PDF_ENABLED,
                    CommonConfigOption.SCAN_PROMPT_CHECKBOX_CHECKED,
                    RicohConfigOption.SCAN_HIGH_COMPRESSION_PDF_IMAGE_QUALITY_PRIORITY,
                    RicohConfigOption.SCAN_HIGH_COMPRESSION_PDF_COLOR_COMPRESSION_LEVEL,
                    RicohConfigOption.SCAN_EDGE_ERASE_ENABLED,
                    RicohConfigOption.SCAN_EDGE_ERASE_VALUE_MILLIMETERS,
                    RicohConfigOption.SCAN_COLOR_COMPRESSION_LEVEL)
            ));

    private final ExtDeviceTypeRegistry registry;
    private final ExtDeviceTypeUpgradeRegistry upgradeRegistry;

    @Autowired
    public RicohDeviceTypeRegistration(ExtDeviceTypeRegistry registry,
                                       ExtDeviceTypeUpgradeRegistry upgradeRegistry) {
        this.registry = registry;
        this.upgradeRegistry = upgradeRegistry;
    }

    /**
     * Runs once after constructor injection. The MFP type is registered before the printer-only
     * type, and upgrade paths are recorded only after both are registered.
     */
    @PostConstruct
    public void init() {
        LOGGER.info("Adding Ricoh device types dynamically");

        {
            // MFP type: scanner and fax functions, integrated scanning on and advanced
            // scan-to-fax, backed by RicohWebExtDevice and sharing the ricoh namespace with the
            // printer-only type.
            final ExtDeviceType ricohDevType = new ExtDeviceTypeBuilder()
                    .setType("EXT_RICOH_V2")
                    .setDisplayName("Ricoh (SmartSDK) v2")
                    .setConfigNameSpace("ricoh")
                    .setRepresentsPrinterOrMFP(true)
                    .setExtDeviceClass(RicohWebExtDevice.class)
                    .addSupportedFunction(ExtDeviceFunction.SCANNER)
                    .addSupportedFunction(ExtDeviceFunction.FAX)
                    .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                    .setCustomCreationMessageKey("ExtDeviceType.create-success")
                    .addSupportsAutoLogin()
                    .setSupportsMaskIdNumber(true)
                    .setAccountConfirmation(true)
                    .setSwipeLogoutSupport(true)
                    .setAllowSelfAssociationWithCard(true)
                    .setAllowReleaseAll(true)
                    .setSupportsInactivityTimeout(true)
                    .setClearLoginOnTxnCompletion(true)
                    .setLicenseExtraKey("ext-devices-ricoh")
                    .setNeedsAdminLogin(true)
                    .setLimitColorCopies(true)
                    .setAllowOnReleaseErrorSupport(true)
                    .setIntegratedScanningSupport(true)
                    .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                    .setLanguageSelectionSupport(true)
                    .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                    .setGuestAccessAndUserAuthMix(true)
                    .setSupportsStaging(true)
                    .setSupportsUiTheme(true)
                    .create();
            // Registered with the full 39-option list, so the scan settings apply to this type.
            registry.addExtDeviceType(ricohDevType, RICOH_CONFIG_OPTIONS);
        }
        {
            // Printer-only type: release functions only, integrated scanning off and no fax,
            // backed by RicohWebSFPExtDevice with its own licence extra key; every other builder
            // setting matches the MFP type.
            final ExtDeviceType ricohSfpDevType = new ExtDeviceTypeBuilder()
                    .setType("EXT_RICOH_V2_PRN")
                    .setDisplayName("Ricoh (SmartSDK) v2 Printer Only")
                    .setConfigNameSpace("ricoh")
                    .setRepresentsPrinterOrMFP(true)
                    .setSupportedFunctions(ExtDeviceTypeBuilder.RELEASE_FUNCS)
                    .setExtDeviceClass(RicohWebSFPExtDevice.class)
                    .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                    .setCustomCreationMessageKey("ExtDeviceType.create-success")
                    .addSupportsAutoLogin()
                    .setSupportsMaskIdNumber(true)
                    .setAccountConfirmation(true)
                    .setSwipeLogoutSupport(true)
                    .setAllowSelfAssociationWithCard(true)
                    .setAllowReleaseAll(true)
                    .setSupportsInactivityTimeout(true)
                    .setClearLoginOnTxnCompletion(true)
                    .setLicenseExtraKey("ext-devices-ricoh-prn")
                    .setNeedsAdminLogin(true)
                    .setLimitColorCopies(true)
                    .setAllowOnReleaseErrorSupport(true)
                    .setIntegratedScanningSupport(false)
                    .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
                    .setLanguageSelectionSupport(true)
                    .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                    .setGuestAccessAndUserAuthMix(true)
                    .setSupportsStaging(true)
                    .setSupportsUiTheme(true)
                    .create();

            // Gets only the common list, so none of the scanning options are offered for this
            // type.
            registry.addExtDeviceType(ricohSfpDevType, RICOH_COMMON_CONFIG_OPTIONS);
        }

        LOGGER.info("Ricoh (SmartSDK) v2 device types added.");

        // The older SmartSDK MFP type upgrades to EXT_RICOH_V2; both paths use the same hook
        // class.
        upgradeRegistry.registerExtDeviceTypeUpgradePath("EXT_RICOH_SMARTSDK", "EXT_RICOH_V2", RicohV1ToV2UpgradeHooks.class);
        // The older printer-only type upgrades to EXT_RICOH_V2_PRN, so each old type maps to the
        // v2 type with the matching functions.
        upgradeRegistry.registerExtDeviceTypeUpgradePath("EXT_RICOH_SSDK_PRN", "EXT_RICOH_V2_PRN", RicohV1ToV2UpgradeHooks.class);
    }

    /**
     * Returns a new mutable list holding list1's elements and then list2's, with duplicates kept;
     * neither input is changed.
     */
    private static <T> List<T> listUnion(Collection<T> list1, Collection<T> list2) {
        final List<T> out = new ArrayList<>(list1);
        out.addAll(list2);
        return out;
    }
}
