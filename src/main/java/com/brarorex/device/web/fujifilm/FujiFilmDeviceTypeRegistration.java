/*
 * Builds three external device type definitions at Spring startup and hands each one to the
 * injected registry. The constructor stores the registry. The @PostConstruct init method then
 * calls addFujiFilm, addFujiFilmSFP and addKatun in that order. Each of these methods runs a fresh
 * fluent builder through create() and passes the result to registry.addExtDeviceType with one of
 * two static option lists. The only state shared across the three calls is those lists, and the
 * Fujifilm list is handed over twice, once for the BI 7+ type and once for the SFP type.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceType;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeBuilder;
import com.brarorex.server.lang.ext.device.ExtDeviceTypeRegistry;
import com.brarorex.server.lang.ext.device.deploy.DeviceCreationOptions;
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
import com.brarorex.server.lang.ext.device.fujifilm.KatunConfigOption;

import java.util.Arrays;
import java.util.Collection;

import jakarta.annotation.PostConstruct;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Component;

/**
 * Spring bean that registers three external device types (Fujifilm BI 7+, its printer-only SFP
 * variant, and Katun) with the ExtDeviceTypeRegistry once the bean is built. Each type pairs a
 * builder-made ExtDeviceType with the config options it accepts.
 */
@Component
public class FujiFilmDeviceTypeRegistration {

    /**
     * Used only by init. It writes one info line before each registration, so if startup fails,
     * the last such line in the log names the type whose registration threw.
     */
    private static final Logger LOGGER = LoggerFactory.getLogger(FujiFilmDeviceTypeRegistration.class);

    /**
     * Type keys handed to setType for each registered type. They are public so other code can
     * compare a device's type against them.
     */
    public static final String EXT_DEVICE_TYPE_FUJIFILM = "EXT_FUJIFILM_V7";
    /**
     * Differs from EXT_DEVICE_TYPE_FUJIFILM even though both Fujifilm types use the "fujifilm"
     * config namespace, so this key, not the namespace, is what tells the printer-only type apart
     * from the BI 7+ type.
     */
    public static final String EXT_DEVICE_TYPE_FUJIFILM_SFP = "EXT_FUJIFILM_SFP";
    /**
     * The three type keys are distinct strings, and each one is passed to setType exactly once in
     * this class.
     */
    public static final String EXT_DEVICE_TYPE_KATUN = "EXT_KATUN";

    /**
     * Assigned once in the constructor and read only by the three add methods. Those run from
     * init, after construction, so the field is already set when they use it.
     */
    private final ExtDeviceTypeRegistry registry;

    /**
     * Options exposed to Fujifilm devices. Both the BI 7+ type and the SFP type use this one list,
     * so adding an option here adds it to both. Arrays.asList gives a fixed-size list, so entries
     * cannot be added or removed at runtime.
     */
    private static final Collection<ExtDeviceConfigOption> FUJIFILM_CONFIG_OPTIONS = Arrays.asList(
            CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
            CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
            CommonConfigOption.DEVICE_CONFIG_STATE,
            CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
            CommonConfigOption.LOCALE_OVERRIDE,
            CommonConfigOption.PERIOD_PING,
            CommonConfigOption.PERIOD_ERROR,
            CommonConfigOption.WELCOME_TEXT,
            CommonConfigOption.LOGIN_INSTRUCTION,
            CommonConfigOption.GUEST_ACCESS_LABEL,
            CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
            CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
            CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
            CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
            CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
            CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
            CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
            CommonConfigOption.RELEASE_SHOW_COST,
            CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS,
            CommonConfigOption.LOGIN_ID_FIELD_NUMERIC,
            CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,

            FujiFilmConfigOption.FB_UI_HEADER_COLOR,
            FujiFilmConfigOption.FB_APP_TO_DESTINATION,
            FujiFilmConfigOption.FB_UI_HEADER_TEXT_COLOR,
            FujiFilmConfigOption.FB_UI_INITIAL_SCREEN,
            FujiFilmConfigOption.FB_LOGS_ACTIVE_JOB_IDS,
            FujiFilmConfigOption.FB_LOGS_LAST_JOB_ID,
            FujiFilmConfigOption.FB_LOGS_LAST_LOG_NO,
            FujiFilmConfigOption.FB_LOGS_DEVICE_IDENTIFIER,
            FujiFilmConfigOption.FB_FORCE_CONFIGURE_AUTHENTICATION,
            FujiFilmConfigOption.FB_FORCE_INSTALL_PLUGINS,
            FujiFilmConfigOption.FB_FORCE_INSTALL_REBOOT,
            FujiFilmConfigOption.FB_FORCE_INSTALL_SERVICES,
            FujiFilmConfigOption.FB_FORCE_UNINSTALL_PLUGINS,
            FujiFilmConfigOption.FB_SET_AUTHENTICATION_MODE_ENABLED,
            FujiFilmConfigOption.FB_UI_CONSOLE_ENABLED,
            FujiFilmConfigOption.FB_UI_FORCE_DEVICE_URL,
            FujiFilmConfigOption.FB_UI_LOCK_INPUT,
            FujiFilmConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES,
            FujiFilmConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS,
            FujiFilmConfigOption.FB_HOME_DIRECTORY_PERSONALIZED,
            FujiFilmConfigOption.FB_LOGIN_JOB_LIMITS,
            FujiFilmConfigOption.FB_UI_STATUSBAR_ENABLED,
            FujiFilmConfigOption.FB_UI_TOOLBAR_ENABLED,
            FujiFilmConfigOption.FB_INTEGRATION_ENABLED,
            FujiFilmConfigOption.FB_SCAN_MAX_IDLE_TIME_SECONDS,
            FujiFilmConfigOption.FB_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS,
            FujiFilmConfigOption.FB_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN,
            FujiFilmConfigOption.FB_ACCOUNT_CACHE_TIMEOUT_MINS,
            FujiFilmConfigOption.FB_SCAN_PROMPT_CHECKBOX_CHECKED,
            FujiFilmConfigOption.FB_SCAN_TRANSFER_TIMEOUT_MINS,
            FujiFilmConfigOption.FB_SCAN_INTERRUPTED_TIMEOUT_SECS,
            FujiFilmConfigOption.FB_DISABLE_CONFLICTING_SERVICES,
            FujiFilmConfigOption.FB_UI_FORCE_VIRTUAL_KEYPAD,
            FujiFilmConfigOption.FB_SCAN_FORCE_ZULU_TIME_CORRECTION);

    /**
     * Katun's counterpart list. It covers the same common options, with the device-specific ones
     * taken from KatunConfigOption rather than FujiFilmConfigOption, to match the "katun" config
     * namespace.
     */
    private static final Collection<ExtDeviceConfigOption> KATUN_CONFIG_OPTIONS = Arrays.asList(
            CommonConfigOption.LOCALE_OVERRIDE,
            CommonConfigOption.PERIOD_PING,
            CommonConfigOption.PERIOD_ERROR,
            CommonConfigOption.WELCOME_TEXT,
            CommonConfigOption.LOGIN_INSTRUCTION,
            CommonConfigOption.GUEST_ACCESS_LABEL,
            CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL,
            CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL,
            CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE,
            CommonConfigOption.LIMIT_REFERENCE_DUPLEX,
            CommonConfigOption.DEVICE_CONFIG_STATE, CommonConfigOption.EMAIL_PERSONALIZED_SENDER,
            CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS,
            CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS,
            CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN,
            CommonConfigOption.DIRECT_TO_RELEASE_PAGE,
            CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS,
            CommonConfigOption.RELEASE_SHOW_COST,
            CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS,
            CommonConfigOption.LOGIN_ID_FIELD_NUMERIC,
            CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT,

            KatunConfigOption.FB_UI_HEADER_COLOR,
            KatunConfigOption.FB_APP_TO_DESTINATION,
            KatunConfigOption.FB_UI_HEADER_TEXT_COLOR,
            KatunConfigOption.FB_UI_INITIAL_SCREEN,
            KatunConfigOption.FB_LOGS_ACTIVE_JOB_IDS,
            KatunConfigOption.FB_LOGS_LAST_JOB_ID,
            KatunConfigOption.FB_LOGS_LAST_LOG_NO,
            KatunConfigOption.FB_LOGS_DEVICE_IDENTIFIER,
            KatunConfigOption.FB_FORCE_CONFIGURE_AUTHENTICATION,
            KatunConfigOption.FB_FORCE_INSTALL_PLUGINS,
            KatunConfigOption.FB_FORCE_INSTALL_REBOOT,
            KatunConfigOption.FB_FORCE_INSTALL_SERVICES,
            KatunConfigOption.FB_FORCE_UNINSTALL_PLUGINS,
            KatunConfigOption.FB_SET_AUTHENTICATION_MODE_ENABLED,
            KatunConfigOption.FB_UI_CONSOLE_ENABLED,
            KatunConfigOption.FB_UI_FORCE_DEVICE_URL,
            KatunConfigOption.FB_UI_LOCK_INPUT,
            KatunConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES,
            KatunConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS,
            KatunConfigOption.FB_HOME_DIRECTORY_PERSONALIZED,
            KatunConfigOption.FB_LOGIN_JOB_LIMITS,
            KatunConfigOption.FB_UI_STATUSBAR_ENABLED,
            KatunConfigOption.FB_UI_TOOLBAR_ENABLED,
            KatunConfigOption.FB_INTEGRATION_ENABLED,
            KatunConfigOption.FB_SCAN_MAX_IDLE_TIME_SECONDS,
            KatunConfigOption.FB_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS,
            KatunConfigOption.FB_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN,
            KatunConfigOption.FB_ACCOUNT_CACHE_TIMEOUT_MINS,
            KatunConfigOption.FB_SCAN_PROMPT_CHECKBOX_CHECKED,
            KatunConfigOption.FB_SCAN_TRANSFER_TIMEOUT_MINS,
            KatunConfigOption.FB_SCAN_INTERRUPTED_TIMEOUT_SECS,
            KatunConfigOption.FB_DISABLE_CONFLICTING_SERVICES,
            KatunConfigOption.FB_UI_FORCE_VIRTUAL_KEYPAD,
            KatunConfigOption.FB_SCAN_FORCE_ZULU_TIME_CORRECTION);

    @Autowired
    public FujiFilmDeviceTypeRegistration(ExtDeviceTypeRegistry registry) {
        this.registry = registry;
    }

    /**
     * Runs once after the registry is injected. The three registrations run in sequence, so if one
     * of them throws, the types after it are not registered.
     */
    @PostConstruct
    public void init() {
        // The log line comes before the call rather than after, so it records an attempt, not a
        // success.
        LOGGER.info("Adding FujiFilm 7+ device dynamically");
        // The full BI 7+ type is registered first. It and the SFP type that follows both pass the
        // same FUJIFILM_CONFIG_OPTIONS instance.
        addFujiFilm();

        LOGGER.info("Adding FujiFilm 7+ SFP device dynamically");
        // Runs only if addFujiFilm returned normally.
        addFujiFilmSFP();

        LOGGER.info("Adding Katun device dynamically");
        // Katun shares no option list, namespace, license key or device class with the two
        // Fujifilm types. Its place last in this sequence therefore only decides that it is the
        // type left unregistered when an earlier registration throws.
        addKatun();
    }

    /**
     * Full multifunction type: scanner and fax functions, integrated scanning, advanced
     * scan-to-fax, card self-association and card PIN exempt groups, but no ID PIN exempt groups.
     */
    private void addFujiFilm() {
        // A new builder is created for each type, so no setting from one type can carry into
        // another. The two addSupportedFunction calls add SCANNER and FAX to the same type, and
        // create() ends the chain and yields the type that is registered below. setExtDeviceClass
        // ties this type to FujiFilmExtDevice, and setLicenseExtraKey gives it the
        // "ext-devices-fujifilm" key that the SFP and Katun types do not share.
        ExtDeviceType fujiFilmType = new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_FUJIFILM)
                .setDisplayName("Fujifilm BI 7+")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setAllowSelfAssociationWithCard(true)
                .setSupportsCardPINExemptGroups(true)
                .setSupportsIdPINExemptGroups(false)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-fujifilm")
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setAccountConfirmation(true)
                .setAllowReleaseAll(true)
                .setSupportsInactivityTimeout(true)
                .setLimitColorCopies(true)
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setConfigNameSpace("fujifilm")
                .setNeedsAdminLogin(true)
                .setSupportsMaskIdNumber(true)
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setExtDeviceClass(FujiFilmExtDevice.class)
                .setSupportsStaging(true)
                .create();
        // Registration happens only after create() returns, so an exception inside the builder
        // chain leaves this type unregistered. The list passed here holds 55 entries: 21
        // CommonConfigOption values and 34 FujiFilmConfigOption values.
        registry.addExtDeviceType(fujiFilmType, FUJIFILM_CONFIG_OPTIONS);
    }

    /**
     * Printer-only variant. It adds no scanner or fax functions, turns integrated scanning off,
     * uses NO_FAX, and has its own license key and device class. It keeps the "fujifilm" config
     * namespace, so its settings share keys with the BI 7+ type.
     */
    private void addFujiFilmSFP() {
        // Apart from the type key, display name, license key, device class, integrated scanning
        // flag, fax support and the missing addSupportedFunction calls, every setter here carries
        // the same value as in addFujiFilm. A change meant for both Fujifilm types has to be made
        // in both chains. The local name fujiFilmType repeats the one in addFujiFilm, but each is
        // scoped to its own method.
        ExtDeviceType fujiFilmType = new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_FUJIFILM_SFP)
                .setDisplayName("Fujifilm BI 7+ (Printer only)")
                .setRepresentsPrinterOrMFP(true)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setAllowSelfAssociationWithCard(true)
                .setSupportsCardPINExemptGroups(true)
                .setSupportsIdPINExemptGroups(false)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-fujifilm-prn")
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setAccountConfirmation(true)
                .setAllowReleaseAll(true)
                .setSupportsInactivityTimeout(true)
                .setLimitColorCopies(true)
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setConfigNameSpace("fujifilm")
                .setNeedsAdminLogin(true)
                .setSupportsMaskIdNumber(true)
                .setIntegratedScanningSupport(false)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.NO_FAX)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setExtDeviceClass(FujiFilmSFPExtDevice.class)
                .setSupportsStaging(true)
                .create();
        // Reuses the Fujifilm option list, including the scan and fax options, even though this
        // type has no scanning.
        registry.addExtDeviceType(fujiFilmType, FUJIFILM_CONFIG_OPTIONS);
    }

    /**
     * Katun has the same scanner and fax support as BI 7+, but uses its own namespace, license key
     * and option list. Neither PIN exempt group flag is set here, so both are left at the
     * builder's defaults.
     */
    private void addKatun() {
        // Matches the addFujiFilm chain setter for setter, except for the type key, display name,
        // license key "ext-devices-katun", namespace "katun", device class KatunExtDevice, and the
        // two PIN exempt group calls, which are left out. Like the SFP chain, it does not pick up
        // edits made to addFujiFilm, so shared behaviour has to be changed in each place.
        ExtDeviceType katunType = new ExtDeviceTypeBuilder()
                .setType(EXT_DEVICE_TYPE_KATUN)
                .setDisplayName("Katun")
                .setRepresentsPrinterOrMFP(true)
                .addSupportedFunction(ExtDeviceFunction.SCANNER)
                .addSupportedFunction(ExtDeviceFunction.FAX)
                .setSupportedAuthModes(ExtDeviceTypeBuilder.AUTH_ALL)
                .setAllowSelfAssociationWithCard(true)
                .addSupportsAutoLogin()
                .setLicenseExtraKey("ext-devices-katun")
                .setDeviceCreationOptions(DeviceCreationOptions.WEB_SERVICE_MFP)
                .setAccountConfirmation(true)
                .setAllowReleaseAll(true)
                .setSupportsInactivityTimeout(true)
                .setLimitColorCopies(true)
                .setCustomCreationMessageKey("ExtDeviceType.create-success")
                .setConfigNameSpace("katun")
                .setNeedsAdminLogin(true)
                .setSupportsMaskIdNumber(true)
                .setIntegratedScanningSupport(true)
                .setScanToFaxSupport(ExtDeviceType.FaxSupport.ADVANCED_FAX)
                .setAllowOnReleaseErrorSupport(true)
                .setGuestAccessAndUserAuthMix(true)
                .setExtDeviceClass(KatunExtDevice.class)
                .setSupportsStaging(true)
                .create();
        // KATUN_CONFIG_OPTIONS holds the same 21 CommonConfigOption entries as the Fujifilm list,
        // with the first four moved later. It also holds 34 KatunConfigOption entries named one
        // for one and in the same order as the FujiFilmConfigOption ones, for 55 in all. An option
        // added to either list is not added to the other.
        registry.addExtDeviceType(katunType, KATUN_CONFIG_OPTIONS);
    }
}
