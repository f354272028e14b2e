/*
 * Connects one printer to the server through the OXPd web services. It checks the stored
 * configuration, reads the device's discovery tree and builds one client per service. It then runs
 * an ordered chain of registration steps while the device shows a temporary in-progress page.
 * readAndVerifyAdditionalConfiguration must run before registration because it builds
 * adminDetails, which registerDevice, setupClients and the host and port getters all read. The
 * volatile integrationInProgress and integrationSuccessful flags are written during setup and
 * decide login readiness, whether re-registration is skipped and whether logout follow-up runs.
 * After setup, card swipes, logouts, card reader restarts and scan-to-email overrides are handled
 * through the clients and the device configuration.
 */
package com.brarorex.device.web.hp;

import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.NetworkUtils;

import com.google.common.base.Preconditions;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeature;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeatures;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.accessories.Accessory;
import com.hp.www.schemas.imaging.OXPd.service.deviceinfo.ManufacturerInfo;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.event.AccountSelectedEvent;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.hp.accessories.HpAccessory;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesClient;
import com.brarorex.device.web.hp.accessories.HpOxpAccessoriesEventService;
import com.brarorex.device.web.hp.accessories.HpOxpCardReaderRegistration;
import com.brarorex.device.web.hp.auth.HpAuthInfo;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.auth.HpAuthorizationAdminClient;
import com.brarorex.device.web.hp.auth.HpAuthorizationRegistration;
import com.brarorex.device.web.hp.auth.HpOxpAuthenticationAdminClient;
import com.brarorex.device.web.hp.auth.HpOxpAuthenticationRegistration;
import com.brarorex.device.web.hp.auth.HpOxpCertificateManagement;
import com.brarorex.device.web.hp.auth.HpOxpCertificateRegistration;
import com.brarorex.device.web.hp.deviceinfo.HpDeviceInfoClient;
import com.brarorex.device.web.hp.quota.HpQuotaAdminClient;
import com.brarorex.device.web.hp.quota.HpQuotaRegistration;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.statistics.HpStatisticsAdminClient;
import com.brarorex.device.web.hp.statistics.HpStatisticsRegistration;
import com.brarorex.device.web.hp.ui.HpDefaultAppRegistration;
import com.brarorex.device.web.hp.ui.HpDeviceUiClient;
import com.brarorex.device.web.hp.ui.HpEntAccountSelectionAppRegistration;
import com.brarorex.device.web.hp.ui.HpEntPrintReleaseAppRegistration;
import com.brarorex.device.web.hp.ui.HpHomeScreenSignInMessageSetup;
import com.brarorex.device.web.hp.ui.HpKioskAppRegistration;
import com.brarorex.device.web.hp.ui.HpUiContextCache;
import com.brarorex.device.web.session.ChargingSettings;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.session.UserSessionImpl;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.GeneralAuthStatus;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.SilentExtDeviceException;
import com.brarorex.server.lang.ext.device.UserDetails;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;

import jakarta.annotation.Nonnull;
import jakarta.annotation.Nullable;
import jakarta.mail.internet.AddressException;
import jakarta.mail.internet.InternetAddress;

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope makes Spring build a new instance for every lookup, so the clients, registration
 * chain and flags held in the fields below are never shared between instances.
 */
@Hp
@Component
@Scope("prototype")
public class HpOxpEntExtDevice extends HpOxpExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpEntExtDevice.class);
    private static final String MESSAGE_INVALID_DEVICE_TYPE_KEY = "ext-device.validation.registration.invalid-device-type";
    private static final String STATUS_REGISTRATION_FAILED_KEY = "ext-device.status.registration-failed";
    private static final String MESSAGE_SSL_NOT_ENABLED = "hp-oxpd.ssl-not-enabled";
    /**
     * Number of tries showIntegrationInProgressPage makes to reserve the in-progress UI context,
     * with a one-second sleep after each failed try.
     */
    private static final int IN_PROGRESS_PAGE_LOAD_ATTEMPT = 3;
    /**
     * Compared exactly and case-sensitively with each discovered feature's resource type; a device
     * that lists it counts as able to scan.
     */
    private static final String SCAN_FEATURE = "OXPd:Scan";
    /**
     * Config value that hands the choice back to the device. The email getters match it after
     * trimming and ignoring case, so " device " also counts.
     */
    public static final String DEVICE_VALUE_MARKER = "DEVICE";
    /**
     * Config value that makes the address getters return the signed-in user's email in place of a
     * configured address list.
     */
    public static final String USER_EMAIL_ADDRESS_MARKER = "USER_EMAIL";

    protected final EventBus eventBus;
    protected final HpUiContextCache uiContextCache;
    protected final HpAuthenticationState authState;
    protected final HpOxpUtils oxpdUtils;
    protected final ServerConfig serverConfig;
    /**
     * Set only at the end of readAndVerifyAdditionalConfiguration and null before that, so
     * registration and the host and port getters depend on that method having run.
     */
    protected HpDeviceAdminDetails adminDetails;
    protected HpOxpCertificateManagement hpOxpCertificateManagement;
    /**
     * This client and those below are rebuilt by setupClients on every setup from adminDetails and
     * the fresh discovery tree. cleanupClients nulls several of them, which is why
     * showIntegrationInProgressPage and isAccessoriesClientAvailable test for null.
     */
    protected HpDeviceUiClient uiClient;
    protected HpOxpAuthenticationAdminClient authenticationAdminClient;
    protected HpAuthorizationAdminClient authorizationAdminClient;
    protected HpOxpAccessoriesClient accessoriesClient;
    protected HpQuotaAdminClient quotaAdminClient;
    protected HpStatisticsAdminClient statisticsAdminClient;
    protected HpDeviceInfoClient deviceInfoClient;
    /**
     * Replaced on every setupDevice and null until the first setup gets that far; unregisterDevice
     * uses the null to skip teardown.
     */
    protected CompositeDeviceRegistration registration;
    /**
     * Kept in fields after the step list is built because logoutCompleted runs the home screen
     * setup again and getAppDetailsList reads the authorization step long after registration.
     */
    protected HpHomeScreenSignInMessageSetup homeScreenSignInMessageSetup;
    protected HpAuthorizationRegistration authorizationReg;
    private final HpOxpAppDetailsLogger appDetailsLogger;
    protected final HpOxpAccessoriesEventService accessoriesEventService;
    /**
     * Declared volatile so a value written by the registering thread is seen by other threads that
     * read it, such as callers of isDeviceReadyToLogin. True only while the in-progress page is up
     * and the steps run.
     */
    protected volatile boolean integrationInProgress;
    /**
     * registerDevice clears this at its start and sets it only after every step has passed. A
     * failed setup therefore leaves it false, and isSkipRegisterDevice then lets registration run
     * again.
     */
    protected volatile boolean integrationSuccessful;

    protected final HpSecurityProvider securityProvider;

    // Waits a configured number of seconds after registration before declaring setup done.
    class SleepAfterRegistration extends DeviceRegistrationBase {

        @Override
        public void setup() {
            // readAndVerifyAdditionalConfiguration passes 0, 20 and 5 for this option. Multiplying
            // by 1000L widens to long before the product, so 5 becomes 5000 ms and no int value
            // can overflow.
            final int deviceConfigSetupDelaySec =
                    getConfigInt(HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS);
            sleep(deviceConfigSetupDelaySec * 1000L);
        }

        @Override
        public void cleanup() {
            // No action on deregistration.
        }

    }

    /**
     * setDeviceAPI has to run here because almost every method reads configuration, user data and
     * authentication through getDeviceAPI.
     */
    @Autowired
    public HpOxpEntExtDevice(
            final EventBus eventBus,
            final ExtDeviceAPI extDeviceAPI,
            final HpUiContextCache uiContextCache,
            final HpAuthenticationState authState,
            final HpOxpUtils oxpdUtils,
            final ServerConfig serverConfig,
            final HpOxpAppDetailsLogger appDetailsLogger,
            final HpSecurityProvider securityProvider,
            final HpOxpAccessoriesEventService accessoriesEventService) {
        this.eventBus = eventBus;
        this.uiContextCache = uiContextCache;
        this.authState = authState;
        this.oxpdUtils = oxpdUtils;
        this.serverConfig = serverConfig;
        this.appDetailsLogger = appDetailsLogger;
        this.securityProvider = securityProvider;
        this.accessoriesEventService = accessoriesEventService;
        setDeviceAPI(extDeviceAPI);
    }

    @Override
    protected void registerDevice() throws Exception {
        // Each pass builds a fresh discovery tree from adminDetails. Any exception from
        // setupDevice propagates with integrationSuccessful still false, so the SSL warning is
        // refreshed only after a full success.
        long deviceId = getDeviceId();
        String deviceName = getDeviceName();
        integrationSuccessful = false;
        logger.debug("Registering device {} / {}", deviceId, deviceName);
        NetworkUtils.safelySetupHTTPSToIgnoreHostnameAndTrustErrors("com.hp.www");
        OXPdDiscoveryTree discoveryTree = oxpdUtils.createDiscoveryTree(adminDetails);
        setupDevice(deviceId, discoveryTree, deviceName);
        integrationSuccessful = true;
        sslWarning();
        logger.debug("Registered device {} / {}", deviceId, deviceName);
    }

    /**
     * Order matters here. The device type is checked first so a mismatch stops before any client
     * exists. The clients must exist before the in-progress page, because that loop needs the UI
     * and authentication clients. Old accessory context ids are cleared before the card reader
     * step registers new ones.
     */
    protected void setupDevice(final long deviceId, final OXPdDiscoveryTree discoveryTree, final String deviceName)
            throws Exception {
        String serverBaseUrl = serverBaseUrl();
        validateDeviceType(deviceId, discoveryTree);
        setupClients(deviceId, discoveryTree);
        accessoriesEventService.cleanAccessoriesContextIds(deviceId);
        // Stays null if the page could not be shown because the clients were gone. In that case
        // the finally block has no context to release.
        String uiContextId = null;
        try {
            integrationInProgress = true;
            uiContextId = showIntegrationInProgressPage(serverBaseUrl(true));
            registration = new CompositeDeviceRegistration(getRegistrationSteps(discoveryTree, serverBaseUrl));
            getRegistration().setup();
        } finally {
            // The nested finally clears integrationInProgress even if releasing the page throws,
            // so logins are never blocked by a flag left set.
            try {
                if (uiContextId != null) {
                    hideIntegrationInProgressPage(uiContextId);
                }
            } finally {
                integrationInProgress = false;
            }
        }
        integrationSuccessful = true;

        // Runs only after every step has succeeded; getAppDetailsList reads the authorization step
        // built during this setup.
        appDetailsLogger.log(getDeviceId(), getDeviceName(), getAppDetailsList());

        // Manufacturer info is only logged. When the Optional is empty, nothing happens and setup
        // still counts as done.
        if (deviceInfoClient != null) {
            Optional<ManufacturerInfo> deviceManufacturerInfo =
                    deviceInfoClient.getDeviceManufacturerInfo(deviceId);
            deviceManufacturerInfo.ifPresent(info ->
                    logger.debug("Device Manufacturer Info for device {} : {}", deviceId, info));
        }
    }

    @Override
    protected void verifyDeviceStatus() throws MalformedURLException, ConnectException {
        verifyDeviceStatus(adminDetails);
    }

    /**
     * The retry time shown is now plus the error period. For example, 60000 ms at 10:15:00 formats
     * as "10:16:00 AM". Forcing re-registration makes the next cycle rebuild the clients and the
     * card reader step.
     */
    public void updateDeviceStatusWithCardReaderException(Exception e) {
        final String retryPeriod = formatTime(LocalDateTime.now().plus(getPeriodErrorInMillis(), ChronoUnit.MILLIS),
                "hh:mm:ss a");
        String message = Messages.getString(MessagesPackage.class, "hp-oxpd.open-card-reader.error",
                new String[] { retryPeriod });
        updateStatus(e, message);
        forceDeviceReregistration();
    }

    @SuppressWarnings("squid:S1192")
    List<DeviceRegistrationStep> getRegistrationSteps(final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl) {
        // Steps are added in the order they are given to CompositeDeviceRegistration: certificate
        // (SSL only), card reader, capabilities, authentication, the three app steps, the default
        // app (kiosk only), authorization, quota and statistics, the delay, then the home screen
        // message. The 12 is only an initial capacity.
        List<DeviceRegistrationStep> steps = new ArrayList<>(12);
        final long deviceId = getDeviceId();
        // The certificate step is added only when SSL is in use, so plain HTTP setups have no
        // certificate work.
        if (useSsl()) {
            steps.add(new HpOxpCertificateRegistration(deviceId, discoveryTree, serverBaseUrl,
                    hpOxpCertificateManagement, serverConfig));
        }
        boolean cardSwipeEnabled = getDeviceAPI().getAuthenticationOptions(deviceId).isAllowLoginByCard();
        boolean registerCardReader = getConfigBoolean(HpFutureSmart4ConfigOption.REGISTER_CARD_READER);
        boolean registerAuthorization = getConfigBoolean(HpFutureSmart4ConfigOption.PERMISSION_SERVER_MANAGED);
        boolean forceAuthUnregister = getConfigBoolean(HpFutureSmart4ConfigOption.FORCE_AUTH_UNREGISTER);
        boolean registerQuotaService = getConfigBoolean(HpFutureSmart4ConfigOption.REGISTER_QUOTA_SERVICE);
        logger.debug("1. registerQuotaService = {}", registerQuotaService);
        final String additionalCardReadersVidPid = getConfig(HpFutureSmart4ConfigOption.ADDITIONAL_CARD_READERS_VID_PID);
        final String cardReaderRegistrationOption = getConfigWithDefault(
                HpFutureSmart4ConfigOption.CARD_READER_REGISTRATION_OPTION, "DEFAULT", new String[]{"OVERRIDE"});
        // The card reader step is always added, carrying this flag. It is true when login by card
        // is allowed or REGISTER_CARD_READER is on, and false only when both are off.
        boolean cardReaderEnabled = cardSwipeEnabled || registerCardReader;
        steps.add(new HpOxpCardReaderRegistration(deviceId, discoveryTree, serverBaseUrl, accessoriesClient,
                cardReaderEnabled, additionalCardReadersVidPid, cardReaderRegistrationOption));
        // Built before the list and stored in a field, so it can go in after the app steps and
        // still be read later by getAppDetailsList.
        authorizationReg = new HpAuthorizationRegistration(deviceId, discoveryTree, serverBaseUrl,
                authorizationAdminClient, getWhitelistAppNames(), getGuestWhitelistAppNames(), registerAuthorization);
        // Stored in a field so logoutCompleted can reapply it. It goes last so the sign-in message
        // is set after the configured delay has passed.
        homeScreenSignInMessageSetup = new HpHomeScreenSignInMessageSetup(deviceId, discoveryTree,
                serverBaseUrl, getDeviceAPI(), uiClient, isKioskModeEnabled());
        steps.addAll(Arrays.asList(
                getCapabilitiesRegistration(discoveryTree),
                new HpOxpAuthenticationRegistration(deviceId, discoveryTree, serverBaseUrl,
                        authenticationAdminClient, forceAuthUnregister)
        ));
        steps.addAll(getAppRegistrations(deviceId, discoveryTree, serverBaseUrl));
        // This extra app step exists only in kiosk mode and takes a fixed app id that is passed
        // through as written.
        if (isKioskModeEnabled()) {
            steps.add(new HpDefaultAppRegistration(deviceId, discoveryTree, serverBaseUrl, uiClient,
                    "f8f8b7c2-0a48-4f7b-977a-c3a4a46ab2ad", isKioskModeEnabled()));
        }
        steps.add(authorizationReg);
        steps.addAll(getServiceRegistrations(deviceId, discoveryTree, serverBaseUrl, registerQuotaService));
        // The delay step runs after all device registrations and before the home screen message,
        // giving the device its configured pause first.
        steps.addAll(Arrays.asList(
                new SleepAfterRegistration(),
                homeScreenSignInMessageSetup
        ));
        return steps;
    }

    /**
     * Statistics are registered in both branches; only the quota step depends on
     * registerQuotaService.
     */
    protected List<DeviceRegistrationStep> getServiceRegistrations(final long deviceId,
            final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl, final boolean registerQuotaService) {
        logger.debug("2. registerQuotaService = {}", registerQuotaService);
        if (registerQuotaService) {
            return Arrays.asList(
                    new HpQuotaRegistration(deviceId, discoveryTree, serverBaseUrl, quotaAdminClient),
                    new HpStatisticsRegistration(deviceId, discoveryTree, serverBaseUrl,
                            statisticsAdminClient)
            );
        } else {
            // Clean up any previously registered quota service
            HpQuotaRegistration tempQuotaRegistration = new HpQuotaRegistration(deviceId, discoveryTree,
                    serverBaseUrl, quotaAdminClient);
            // This cleanup runs at once, while the step list is being built, not when the
            // composite setup runs. A quota service left from an earlier registration is therefore
            // removed before any step runs.
            tempQuotaRegistration.cleanup();
            return List.of(new HpStatisticsRegistration(deviceId, discoveryTree, serverBaseUrl,
                    statisticsAdminClient));
        }
    }

    protected List<DeviceRegistrationStep> getAppRegistrations(final long deviceId,
            final OXPdDiscoveryTree discoveryTree, final String serverBaseUrl) {
        // All three app steps are always returned, each with its own enabled flag. In kiosk mode
        // the flags come out false, false, true. With kiosk off, print release follows the server
        // setting and account selection follows REGISTER_ACCOUNT_SELECTION.
        boolean printReleaseEnabled = getDeviceAPI().isPrintReleaseEnabled(getDeviceId());
        boolean registerAccountSelection = getConfigBoolean(HpFutureSmart4ConfigOption.REGISTER_ACCOUNT_SELECTION);
        return Arrays.asList(
                new HpEntPrintReleaseAppRegistration(deviceId, discoveryTree,
                        serverBaseUrl, uiClient, oxpdUtils, !isKioskModeEnabled() && printReleaseEnabled),
                new HpEntAccountSelectionAppRegistration(deviceId, discoveryTree,
                        serverBaseUrl, uiClient, oxpdUtils, !isKioskModeEnabled() && registerAccountSelection),
                new HpKioskAppRegistration(deviceId, discoveryTree,
                        serverBaseUrl, uiClient, oxpdUtils, isKioskModeEnabled())
        );
    }

    @Override
    protected DeviceRegistration getRegistration() {
        // Null until setupDevice has built a chain at least once.
        return registration;
    }

    /**
     * Each option is checked against a fallback, and the integer options also take two limits; for
     * example, the setup delay gets 0, 20 and 5. The email options are checked separately by
     * verifyEmailConfigWithDefault, which also accepts the marker values.
     */
    @Override
    protected void readAndVerifyAdditionalConfiguration() {
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.USE_SSL), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PORT_NUM), "80");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING), 1, 3600, 300);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR), 1, 3600, 60);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS), 0, 20, 5);
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.PERMISSION_WHITELIST), HpOxpPermission.getCommaSeparatedWhitelist());
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.GUEST_PERMISSION_WHITELIST), "");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_INSTRUCTION), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE), "N");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS), "N");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS), "N");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX), "Y");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE), "Y");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE), "A4");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.ACCOUNT_LIST_LIMIT), 1, 500, 100);
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.REGISTER_ACCOUNT_SELECTION), "Y");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_COLOR), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_TEXTCOLOR), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.REGISTER_CARD_READER), "Y");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.PERMISSION_SERVER_MANAGED), "Y");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.REGISTER_QUOTA_SERVICE), "Y");
        verifyConfigWithDefault(getConfigKey(
                HpFutureSmart4ConfigOption.CARD_READER_REGISTRATION_OPTION), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.ADDITIONAL_CARD_READERS_VID_PID), "");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.FAST_SWIPE_LOGIN_FLOW), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.VIRTUAL_NUMBER_PAD), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_SUBJECT), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_MESSAGE), "DEFAULT");
        verifyEmailConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_TO), "DEFAULT", true);
        verifyEmailConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_FROM), "DEFAULT", false);
        verifyEmailConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_CC), "DEFAULT", true);
        verifyEmailConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_BCC), "DEFAULT", true);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_NUMERIC), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_LIST_LIMIT), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_PIN_FIELD_NUMERIC), "Y");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_LIST_LIMIT), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.KIOSK_MODE), "GLOBAL");
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.HID_SKIP_RESTART), "DEFAULT");
        // Built last, once the options it may read have been checked. Everything that talks to the
        // device reads this object.
        adminDetails = createAdminDetailsFromConfig();
    }

    /**
     * Reads the volatile flag. It is true only after a complete registerDevice or setupDevice
     * pass.
     */
    public boolean isIntegrationSuccessful() {
        return integrationSuccessful;
    }

    /**
     * Only the print-only registered type is checked. If such a device reports the scan feature,
     * forceRequestStop is called with a registration-failed status and an invalid-type message. A
     * scan-capable device registered as print-only is refused, while any device may be registered
     * under other types.
     */
    void validateDeviceType(final long deviceId, final OXPdDiscoveryTree discoveryTree) {
        String registeredDeviceTypeName = getDeviceAPI().getRegisteredDeviceType(deviceId).getType();
        boolean isPrintOnlyDeviceType = registeredDeviceTypeName.equals("EXT_HP-OXPD-PO");
        if (isPrintOnlyDeviceType && !isSingleFunctionPrinter(discoveryTree)) {
            String statusMessage = Messages.getString(MessagesPackage.class, STATUS_REGISTRATION_FAILED_KEY);
            String errorMessage = Messages.getString(HpMessagesPackage.class, MESSAGE_INVALID_DEVICE_TYPE_KEY);
            forceRequestStop(statusMessage, errorMessage);
        }
    }

    /**
     * Reserves a UI context that points the device screen at this server's in-progress page and
     * returns its id. It returns null without throwing when the clients are missing. It throws
     * SilentExtDeviceException after three failed tries, and the message carries the retry time.
     */
    protected String showIntegrationInProgressPage(final String serverBaseUrl) {
        String uiContextId = null;
        int pageLoadTryCount = IN_PROGRESS_PAGE_LOAD_ATTEMPT;
        Exception exception = null;
        // The client checks are part of the loop condition, so if the clients are nulled mid-retry
        // the loop stops without further calls.
        while (pageLoadTryCount > 0 && authenticationAdminClient != null && uiClient != null) {
            // The clients are null after cleanupClients().
            authenticationAdminClient.releasePreviousAuthContext(true);
            String inProgressUri = serverBaseUrl + "/device-web/hp/" + getDeviceId() + "/integration-in-progress";
            try {
                uiContextId = uiClient.reserveUiContext(inProgressUri, getDeviceId());
                break;
            } catch (Exception ex) {
                exception = ex;
                logger.debug("Failed to load integration-in-progress page due to {}. Don't worry, will try {} more time(s).",
                        ex, pageLoadTryCount);
                // After a failure the method waits one second and counts down. With three tries,
                // the worst case is three failures and about three seconds of sleep before the
                // exception.
                sleep(1000);
                pageLoadTryCount--;
            }
        }
        // Throws only when the clients still exist, so a teardown during the retries ends quietly
        // with null, not with a registration failure.
        if (uiContextId == null && authenticationAdminClient != null && uiClient != null) {
            // The clients are null after cleanupClients().
            String formattedRetryPeriod = formatTime(LocalDateTime
                    .now()
                    .plus(getPeriodErrorInMillis(), ChronoUnit.MILLIS), "hh:mm:ss a");
            // The last exception is kept as the cause. The retry time is now plus the error
            // period, in the same format as the card reader status message.
            throw new SilentExtDeviceException("Failed to load integration-in-progress page. Skipping device registration. "
                    + "If a user is logged in on the device, try logging the user out. Setup will be retried at "
                    + formattedRetryPeriod + ". To retry now, press \"Apply\" below", exception);
        }
        return uiContextId;
    }

    /**
     * Failures are swallowed, so this can run in setupDevice's finally block without hiding the
     * exception from the registration steps.
     */
    protected void hideIntegrationInProgressPage(final String uiContextId) {
        try {
            uiClient.releaseUiContext(uiContextId, getDeviceId());
        } catch (Exception e) {
            // Ignore. The UI context for this page will time out eventually.
            logger.debug("Failed to close integration-in-progress page for deviceId: {}. "
                    + "Don't worry, it will time out eventually", getDeviceId(), e);
        }
    }

    /**
     * Registers one reader, identified by vendor and product id, with the same callback URL used
     * for accessory events. hidRestartReading falls back to this call.
     */
    public void registerCardReader(final int vendorId, final int productId) {
        accessoriesClient.registerCardReaders(getDeviceId(),
                Collections.singleton(new HpAccessory(vendorId, productId)),
                getAccessoryCallbackUrl());
    }

    String getAccessoryCallbackUrl() {
        return serverBaseUrl() + "/device-web/hp-ws/accessories-event";
    }

    /**
     * Runs after every successful registration. It sets the warning when USE_SSL is off and clears
     * it with null when it is on, so turning SSL on removes an old warning at the next
     * registration.
     */
    protected void sslWarning() {
        if (!getConfigBoolean(HpFutureSmart4ConfigOption.USE_SSL)) {
            String sslNotEnabledMessage =
                    Messages.getString(HpMessagesPackage.class, MESSAGE_SSL_NOT_ENABLED);
            getDeviceAPI().setDeviceWarning(getDeviceId(), sslNotEnabledMessage);
        } else {
            // Clear device warning if needed.
            getDeviceAPI().setDeviceWarning(getDeviceId(), null);
        }
    }

    /**
     * When no chain was ever built, super.unregisterDevice is skipped. cleanupClients always runs,
     * so the listed clients are null after this call either way.
     */
    @Override
    protected void unregisterDevice() throws Exception {
        long deviceId = getDeviceId();
        String deviceName = getDeviceName();
        logger.debug("Unregistering device {} / {}", deviceId, deviceName);
        if (registration != null) {
            super.unregisterDevice();
        } else {
            logger.debug("unregisterDevice skipped as earlier registration does not exist");
        }
        cleanupClients();
        logger.debug("Unregistered device {} / {}", deviceId, deviceName);
    }

    /**
     * Registration is skipped only when both are true: stored authentication info exists for this
     * device and the last integration finished. If either is missing, a full setup runs.
     */
    @Override
    protected boolean isSkipRegisterDevice() {
        // Setup is required if there is no auth info or if no integration has succeeded with this printer
        return authState.getAuthInfoPerDevice(getDeviceId()).isPresent() && isIntegrationSuccessful();
    }

    /**
     * Needs uiClient, so it only works after setupClients and before cleanupClients.
     */
    public void setHomeScreenMessage(final String messageKey, final boolean visibleForGuestOnly) {
        uiClient.setHomeScreenMessage(messageKey, visibleForGuestOnly, getDeviceId());
    }

    /**
     * Because && binds tighter than ||, the check is (neither fast swipe nor kiosk) or device
     * enabled. With both modes off, readiness depends only on integrationInProgress and the
     * registration error. With fast swipe on and the device disabled, the result is false without
     * checking the flags.
     */
    public boolean isDeviceReadyToLogin() {
        if (!isFastSwipeLoginFlow() && !isKioskModeEnabled() || isDeviceEnabled()) {
            boolean isDeviceReadyToLogin = !integrationInProgress && !hasRegistrationError();
            logger.debug("isDeviceReadyToLogin {} deviceId: {}, integrationInProgress: {} hasRegistrationError: {}",
                    isDeviceReadyToLogin, getDeviceId(), integrationInProgress, hasRegistrationError());
            return isDeviceReadyToLogin;
        }
        logger.debug("isDeviceReadyToLogin false deviceId: {} due to fast swipe and device disabled.", getDeviceId());
        return false;
    }

    /**
     * Always present. A stored DEFAULT comes back as it is, unlike the color and label getters
     * below, which turn DEFAULT into empty.
     */
    public Optional<String> getLoginInstruction() {
        return Optional.of(getConfig(CommonConfigOption.LOGIN_INSTRUCTION));
    }

    public boolean isShowCost() {
        return getConfigBoolean(CommonConfigOption.RELEASE_SHOW_COST);
    }

    public List<HpDeviceAppDetails> getAppDetailsList() {
        return authorizationReg.getAppDetailsList();
    }

    private String getWhitelistAppNames() {
        return getConfig(HpFutureSmart4ConfigOption.PERMISSION_WHITELIST);
    }

    private String getGuestWhitelistAppNames() {
        return getConfig(HpFutureSmart4ConfigOption.GUEST_PERMISSION_WHITELIST);
    }

    public Optional<String> getHeaderColor() {
        String color = getConfig(CommonConfigOption.HEADER_COLOR);
        // DEFAULT is matched ignoring case and becomes empty, so callers keep their own color. Any
        // other value, including an empty string, is passed through as is.
        return "DEFAULT".equalsIgnoreCase(color) ? Optional.empty() : Optional.of(color);
    }

    public Optional<String> getHeaderTextColor() {
        String color = getConfig(CommonConfigOption.HEADER_TEXTCOLOR);
        return "DEFAULT".equalsIgnoreCase(color) ? Optional.empty() : Optional.of(color);
    }

    public Optional<String> getAccessDeviceLabel() {
        String deviceAccessLabel = getConfig(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL);
        return "DEFAULT".equalsIgnoreCase(deviceAccessLabel) ? Optional.empty() : Optional.of(deviceAccessLabel);
    }

    public Optional<String> getIntegratedSettingLabel() {
        String intScanLabel = getConfig(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL);
        return "DEFAULT".equalsIgnoreCase(intScanLabel) ? Optional.empty() : Optional.of(intScanLabel);
    }

    /**
     * In fast swipe or kiosk mode the card is checked first. On success this builds a user
     * session, picks the account, saves the session for a login token and records the login in
     * authState. Outside kiosk mode the device's login process is started at the end whatever the
     * outcome. In kiosk mode it is started only after a successful card login.
     */
    public void startLoginProcess(String cardNumber) {
        if (isFastSwipeLoginFlow() || isKioskModeEnabled()) {
            CardIDAuthResponse authResponse = getDeviceAPI().authenticateUserWithCard(getDeviceId(), cardNumber, null);
            logger.debug("startLoginProcess for deviceId: {}, authResponse: {}", getDeviceId(), authResponse);
            if (GeneralAuthStatus.SUCCESS.equals(authResponse.getStatus())) {
                UserSession userSession = new UserSessionImpl();
                userSession.setDeviceId(getDeviceId());
                userSession.setUsername(authResponse.getUserName());
                UserDetails details = getDeviceAPI().getUserDetails(getDeviceId(), authResponse.getUserName());
                // A missing user record leaves the full name empty rather than failing the login.
                String fullName = Optional.ofNullable(details).map(BasicUserDetails::getFullName).orElse("");
                userSession.setFullName(fullName);
                userSession.setReleaseAllEnabled(getDeviceAPI().isReleaseAllEnabled(getDeviceId()));

                getDeviceAPI().getPersonalAccount(authResponse.getUserName(), null, getDeviceId())
                        .ifPresent(userSession::setPersonalAccount);
                AccountSelectionOptions options = getDeviceAPI()
                        .getUserAccountSelectionOptions(userSession.getUsername(), getDeviceId());
                // With no selection options there is no default shared account;
                // publishAccountSelectedEvent then falls back to the personal account set just
                // above.
                SharedAccount defaultSharedAccount = (options != null) ? options.getDefaultSharedAccount() : null;
                userSession.setDefaultSharedAccount(defaultSharedAccount);
                publishAccountSelectedEvent(userSession, options);
                userSession.setHomeButtonEnabled(true);

                // The session is stored before authState records the login, so the token in
                // HpAuthInfo already refers to a saved session.
                String loginToken = securityProvider.saveSession(userSession);
                HpAuthInfo authInfo = new HpAuthInfo(getDeviceId(), authResponse.getUserName(), loginToken, details,
                        authResponse.getAutoReleasedJobs());
                authState.loginSuccess(authInfo);
                // Clears the card number stored for this device once the login has been recorded.
                authState.invalidateCardNumberPerDevice(getDeviceId());
                if (isKioskModeEnabled()) {
                    logger.debug("Triggering login process in enhanced mode for device {}", getDeviceId());
                    authenticationAdminClient.startLoginProcess();
                }
            } else if (isKioskModeEnabled()) {
                // To force render the screen
                logger.debug("Resetting screen of device {} to re-render page", getDeviceId());
                reset();
            }
        }
        // Runs even after a failed card check in fast swipe mode, so outside kiosk mode the device
        // login process always starts once per call.
        if (!isKioskModeEnabled()) {
            logger.debug("Triggering login process in non-enhanced mode for device {}", getDeviceId());
            authenticationAdminClient.startLoginProcess();
        }
    }

    /**
     * Reserves a UI context for the spinner page and releases it at once, which makes the device
     * load a page and draw its screen again. It needs uiClient to be set.
     */
    public void reset() {
        String uiContextId = uiClient.reserveUiContext(
                serverBaseUrl() + "/device-web/hp/" + getDeviceId() + "/spinner", getDeviceId());
        uiClient.releaseUiContext(uiContextId, getDeviceId());
    }

    /**
     * A blank or GLOBAL device value defers to the server-wide setting, and only "Y" turns kiosk
     * mode on. Any other device value is read as a boolean, so the device setting overrides the
     * global one.
     */
    public boolean isKioskModeEnabled() {
        // If the kiosk configuration is empty or GLOBAL - it means that the device is using global/default
        // configuration
        String deviceSetting = getConfig(getConfigKey(HpFutureSmart4ConfigOption.KIOSK_MODE));
        if (StringUtils.isBlank(deviceSetting) || deviceSetting.equals("GLOBAL")) {
            String globalSetting = getDeviceAPI().getServerConfig("ext-device.hp-oxpd.enhanced-mode", "N");
            return "Y".equals(globalSetting);
        } else {
            return getConfigBoolean(getConfigKey(HpFutureSmart4ConfigOption.KIOSK_MODE));
        }
    }

    /**
     * Blank or DEFAULT returns true, so the restart is skipped unless the device value says
     * otherwise.
     */
    public boolean isHIDRestartSkipped() {
        // If configuration is empty or DEFAULT then the restart is skipped
        String deviceSetting = getConfig(getConfigKey(HpFutureSmart4ConfigOption.HID_SKIP_RESTART));
        if (StringUtils.isBlank(deviceSetting) || deviceSetting.equals("DEFAULT")) {
            return true;
        } else {
            return getConfigBoolean(getConfigKey(HpFutureSmart4ConfigOption.HID_SKIP_RESTART));
        }
    }

    public void triggerLogin() {
        authenticationAdminClient.startLoginProcess();
    }

    /**
     * The event is posted only when no account has to be chosen and account confirmation is off;
     * otherwise the user's choice drives charging. The account used is the options' auto-charged
     * account, or the personal account when options are null or name none.
     */
    private void publishAccountSelectedEvent(UserSession userSession, AccountSelectionOptions options) {
        // We don't need to manually trigger charging account if user manually selects the account on the UI.
        if ( (options ==  null || !options.isAccountSelectionRequired()) && !getDeviceAPI().isAccountConfirmationEnabled(getDeviceId())) {
            SharedAccount autoSelectedAccount = Optional.ofNullable(options).map(
                    AccountSelectionOptions::getAutoChargedSharedAccount)
                    .orElse(userSession.getPersonalAccount());
            // Invoicing is true only when an account was found and it invoices by default; a null
            // account gives a non-invoiced setting.
            ChargingSettings chargingSettings = new ChargingSettings(autoSelectedAccount, null,
                    autoSelectedAccount != null && autoSelectedAccount.isDefaultInvoicing());
            userSession.setSelectedAccountDetails(chargingSettings);
            // Credit and balance are looked up for the session's device, user and shared account
            // id and copied into the event. A null isInvoiced becomes false.
            AvailableCreditAndBalance creditAndBalance = getDeviceAPI().getAvailableCreditAndBalance(
                    userSession.getDeviceId(), userSession.getUsername(), userSession.getSharedAccountId());
            AccountSelectedEvent event = new AccountSelectedEvent(userSession.getDeviceId(),
                    creditAndBalance.isUnrestricted(), creditAndBalance.getBalance(),
                    creditAndBalance.getAvailableCredit(), chargingSettings.getSharedAccount(),
                    chargingSettings.getComment(), Optional.ofNullable(chargingSettings.isInvoiced()).orElse(false));
            eventBus.post(event);
        }
    }

    /**
     * Logs out through the UI context cached for this device, then runs the shared logout
     * follow-up.
     */
    public void logoutUsingUiContext() {
        String uiContextId = uiContextCache.getUiContextIdPerDevice(getDeviceId());
        uiClient.logout(uiContextId, getDeviceId());
        logoutCompleted();
    }

    /**
     * Logs out by releasing the authentication context; the follow-up is the same as for the UI
     * context path.
     */
    public void logoutUsingAuthContext() {
        authenticationAdminClient.releasePreviousAuthContext(true);
        logoutCompleted();
    }

    /**
     * interruptSleep runs first. The rest needs a finished integration, which also makes sure
     * homeScreenSignInMessageSetup was built during that setup.
     */
    public void logoutCompleted() {
        interruptSleep();

        if (isIntegrationSuccessful()) {
            eventBus.post(new LogoutCompletedEvent(getDeviceId()));

            // Set the home screen message again.
            homeScreenSignInMessageSetup.setup();
        }
    }

    public void hidClose(final String accessoryContextId) {
        accessoriesClient.hidClose(accessoryContextId, getDeviceId());
    }

    public void hidOpen(final String accessoryContextId) {
        accessoriesClient.hidOpen(accessoryContextId, getDeviceId());
    }

    public boolean isAccessoriesClientAvailable() {
        return accessoriesClient != null;
    }

    public void configureCommonCardReader(final String accessoryContextId) {
        AuthenticationOptions authOptions = getDeviceAPI().getAuthenticationOptions(getDeviceId());
        accessoriesClient.configureCommonCardReader(accessoryContextId, authOptions);
    }

    @Nonnull
    public Accessory[] getAccessories() {
        return accessoriesClient.getAccessories();
    }

    /**
     * The reader is stopped and then started with the same context and callback URL. If either
     * call reports failure, the reader is registered again and the method returns, so a failed
     * stop never leads to a start.
     */
    public void hidRestartReading(int vendorId, int productId, final String serial, String accessoryContextId,
            boolean quickRestart) {
        final String callBackUrl = serverBaseUrl() + "/device-web/hp-ws/accessories-event";
        if (!accessoriesClient.hidStopReading(vendorId, productId, serial, accessoryContextId, quickRestart)) {
            logger.debug("Failed hidStopReading for device {}, re-register the card reader.", getDeviceId());
            registerCardReader(vendorId, productId);
            return;
        }
        if (!accessoriesClient.hidStartReading(vendorId, productId, serial, accessoryContextId, getDeviceId(),
                callBackUrl, quickRestart)) {
            logger.debug("Failed hidStartReading for device {}, re-register the card reader.", getDeviceId());
            registerCardReader(vendorId, productId);
        }
    }

    /**
     * Every client shares adminDetails, the same discovery tree and oxpdUtils, so they all address
     * the device as discovered in this pass. The look-and-feel logging happens right after the UI
     * client exists.
     */
    protected void setupClients(final long deviceId, final OXPdDiscoveryTree discoveryTree) {
        uiClient = new HpDeviceUiClient(adminDetails, discoveryTree, oxpdUtils);
        uiClient.logLookAndFeel(deviceId);
        authenticationAdminClient = new HpOxpAuthenticationAdminClient(adminDetails, authState,
                discoveryTree, oxpdUtils);
        authorizationAdminClient = new HpAuthorizationAdminClient(adminDetails, discoveryTree, oxpdUtils);
        quotaAdminClient = new HpQuotaAdminClient(adminDetails, discoveryTree, oxpdUtils);
        statisticsAdminClient = new HpStatisticsAdminClient(adminDetails, discoveryTree, oxpdUtils);
        deviceInfoClient = new HpDeviceInfoClient(adminDetails, discoveryTree, oxpdUtils);
        hpOxpCertificateManagement = new HpOxpCertificateManagement(adminDetails, discoveryTree, oxpdUtils);
        accessoriesClient = new HpOxpAccessoriesClient(adminDetails, discoveryTree, oxpdUtils);
    }

    /**
     * Determine if the device supports scanning.
     *
     * @return true if the device reports the scan feature. False otherwise.
     */
    protected final boolean scanningFeatureAvailable(OXPdDiscoveryTree discoveryTree) {
        // When this fake scan capability config is turned on, we forcibly return true for canScan.
        if (getConfigBoolean(HpFutureSmart4ConfigOption.FAKE_SCAN_CAPABILITY, false)) {
            return true;
        }

        // A null tree or a missing feature list gives an empty list, so the result is false.
        // Without the fake capability option, such a device counts as single-function.
        List<DiscoveredFeature> discoveredFeatures = Optional.ofNullable(discoveryTree)
                .map(OXPdDiscoveryTree::getDiscoveredFeatures)
                .map(DiscoveredFeatures::getDiscoveredFeature)
                .orElse(Collections.emptyList());
        return discoveredFeatures.stream()
                .map(DiscoveredFeature::getResourceType)
                .anyMatch(resourceType -> SCAN_FEATURE.equals(resourceType));
    }

    /**
     * Nulls the UI, authentication, authorization, quota and statistics clients. The in-progress
     * page logic then stops retrying, and methods that use these clients need a new setupClients
     * call.
     */
    protected void cleanupClients() {
        uiClient = null;
        authenticationAdminClient = null;
        authorizationAdminClient = null;
        quotaAdminClient = null;
        statisticsAdminClient = null;
    }

    /**
     * Single-function means the scan feature was not found. With the fake scan option on, no
     * device counts as single-function, so the print-only check never refuses one.
     */
    private boolean isSingleFunctionPrinter(OXPdDiscoveryTree discoveryTree) {
        return !scanningFeatureAvailable(discoveryTree);
    }

    @Override
    protected String getDeviceHostName() {
        // Reads adminDetails, so it needs readAndVerifyAdditionalConfiguration to have run.
        return adminDetails.getHostname();
    }

    @Override
    protected short getDevicePort() {
        return adminDetails.getDiscoveryTreePort();
    }

    /**
     * Hook that supplies the capabilities step for the chain; this device and the discovery tree
     * are passed in with null as the middle argument.
     */
    protected HpCapabilitiesRegistration getCapabilitiesRegistration(final OXPdDiscoveryTree discoveryTree) {
        return new HpCapabilitiesRegistration(this, null, discoveryTree);
    }

    /**
     * The second argument is the fallback given to getConfigBoolean; fast swipe, the number pad
     * and a numeric id field all fall back to false.
     */
    public boolean isFastSwipeLoginFlow() {
        return getConfigBoolean(HpFutureSmart4ConfigOption.FAST_SWIPE_LOGIN_FLOW, false);
    }

    public boolean isVirtualNumberPadSupported() {
        return getConfigBoolean(HpFutureSmart4ConfigOption.VIRTUAL_NUMBER_PAD, false);
    }

    public boolean isLoginIdFieldNumeric() {
        return getConfigBoolean(CommonConfigOption.LOGIN_ID_FIELD_NUMERIC, false);
    }

    public boolean isLoginPinFieldNumeric() {
        // Unlike the id field, the PIN field falls back to numeric, matching the "Y" set during
        // configuration checks.
        return getConfigBoolean(CommonConfigOption.LOGIN_PIN_FIELD_NUMERIC, true);
    }

    /**
     * Get the email subject with marker resolution.
     * @return empty if blank or DEFAULT, null if the marker is DEVICE. Otherwise return the configuration string.
     */
    @Nullable
    public String getOverrideEmailSubject() {
        // Blank or DEFAULT gives "", a DEVICE marker gives null, and any other value is returned
        // untrimmed. For example, " Device " gives null, while "Scan from floor 2" is returned as
        // it is.
        String overrideEmailSubject = getConfig(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_SUBJECT);
        if (isBlankOrDefault(overrideEmailSubject)) {
            return "";
        }
        if (overrideEmailSubject.trim().equalsIgnoreCase(DEVICE_VALUE_MARKER)) {
            return null;
        }
        return overrideEmailSubject;
    }

    /**
     * Get the email message with marker resolution.
     * @return empty if blank or DEFAULT, null if the marker is DEVICE. Otherwise return the configuration string.
     */
    @Nullable
    public String getOverrideEmailMessage() {
        // Same rules as the subject: "" for blank or DEFAULT, null for DEVICE, otherwise the raw
        // value.
        String overrideEmailMessage = getConfig(HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_MESSAGE);
        if (isBlankOrDefault(overrideEmailMessage)) {
            return "";
        }
        if (overrideEmailMessage.trim().equalsIgnoreCase(DEVICE_VALUE_MARKER)) {
            return null;
        }
        return overrideEmailMessage;
    }

    /**
     * Get the email addresses with marker resolution.
     * @param userEmail User's registered email address.
     * @param config email addresses configuration
     * @param multipleEmailAddresses indicate whether multiple email addresses are allowed.
     *                               To/CC/BCC allow multiple email addresses but From does not.
     * @return user's email if the marker is USER_EMAIL. null if blank, DEFAULT or DEVICE. Otherwise return the raw config string.
     */
    @Nullable
    private String getOverrideEmailAddresses(@Nullable final String userEmail,
                                             final HpFutureSmart4ConfigOption config,
                                             final boolean multipleEmailAddresses) {
        // Blank, DEFAULT and DEVICE all give null here, unlike the subject getter, which returns
        // "" for blank. USER_EMAIL gives the caller's userEmail, which may itself be null.
        String overrideEmailAddresses = getConfig(config);
        if (isBlankOrDefault(overrideEmailAddresses) || overrideEmailAddresses.trim().equalsIgnoreCase(DEVICE_VALUE_MARKER)) {
            return null;
        }
        if (overrideEmailAddresses.trim().equalsIgnoreCase(USER_EMAIL_ADDRESS_MARKER)) {
            return userEmail;
        }
        // The configuration check should already have replaced bad values, but the value is tested
        // again. A bad value makes Preconditions throw IllegalArgumentException instead of being
        // returned.
        Preconditions.checkArgument(matchEmailAddresses(overrideEmailAddresses, multipleEmailAddresses),
                "The email addresses is not valid");
        return overrideEmailAddresses;
    }

    /**
     * Get the email To addresses with marker resolution.
     * @param userEmail User's registered email address.
     * @return user's email if the marker is USER_EMAIL. null if blank, DEFAULT or DEVICE. Otherwise return the raw config string.
     */
    @Nullable
    public String getOverrideEmailToAddresses(@Nullable final String userEmail) {
        return getOverrideEmailAddresses(userEmail, HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_TO, true);
    }

    /**
     * Get the email From address. (Only allows single address.) with marker resolution.
     * @param userEmail User's registered email address.
     * @return user's email if the marker is USER_EMAIL. null if blank, DEFAULT or DEVICE. Otherwise return the raw config string.
     */
    @Nullable
    public String getOverrideEmailFromAddress(@Nullable final String userEmail) {
        // From is the only address field checked as a single address, so a semicolon-separated
        // list configured here is rejected.
        return getOverrideEmailAddresses(userEmail, HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_FROM, false);
    }

    /**
     * Get the email CC addresses with marker resolution.
     * @param userEmail User's registered email address.
     * @return user's email if the marker is USER_EMAIL. null if blank, DEFAULT or DEVICE. Otherwise return the raw config string.
     */
    @Nullable
    public String getOverrideEmailCCAddresses(@Nullable final String userEmail) {
        return getOverrideEmailAddresses(userEmail, HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_CC, true);
    }

    /**
     * Get the email BCC addresses with marker resolution.
     * @param userEmail User's registered email address.
     * @return user's email if the marker is USER_EMAIL. null if blank, DEFAULT or DEVICE. Otherwise return the raw config string.
     */
    @Nullable
    public String getOverrideEmailBCCAddresses(@Nullable final String userEmail) {
        return getOverrideEmailAddresses(userEmail, HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_BCC, true);
    }

    /**
     * Marker values are accepted ignoring case but without trimming. Any other value must be a
     * valid address or list, or it is overwritten with defaultValue. A missing value matches no
     * marker and fails matchEmailAddresses, so it is also reset.
     */
    protected void verifyEmailConfigWithDefault(final String deviceConfigName,
                                                final String defaultValue,
                                                boolean allowMultiEmail) {
        String value = getConfig(deviceConfigName);
        if (!"DEFAULT".equalsIgnoreCase(value) && !"DEVICE".equalsIgnoreCase(value) &&
                !"USER_EMAIL".equalsIgnoreCase(value) && !matchEmailAddresses(value, allowMultiEmail)) {
            logger.debug("Invalid config value {}:{} for deviceId: {}. Setting it to {}.", value, deviceConfigName, getDeviceId(), defaultValue);
            getDeviceAPI().setDeviceConfig(getDeviceId(), deviceConfigName, defaultValue);
        }
    }

    /**
     * Verify email addresses.
     * @param emailAddresses email addresses.
     * @param multipleEmailAddresses indicate whether multiple email addresses are allowed.
     *                               To/CC/BCC allow multiple email addresses but From does not.
     * @return true if the email is a qualified email address. false otherwise.
     */
    public boolean matchEmailAddresses(@Nullable final String emailAddresses, final boolean multipleEmailAddresses) {
        // Null or blank is never valid, so an empty override can only pass as a marker value.
        if (StringUtils.isBlank(emailAddresses)) {
            return false;
        }

        if (!multipleEmailAddresses) {
            return isValidEmailAddress(emailAddresses);
        }

        String[] addresses = emailAddresses.split(";", -1);
        if (addresses.length == 0) {
            return false;
        }
        for (String emailAddress : addresses) {
            if (!isValidEmailAddress(emailAddress)) {
                return false;
            }
        }
        return true;
    }

    /**
     * Verify email address.
     * @param email email.
     * @return true if the email is a qualified email address. false otherwise.
     */
    private boolean isValidEmailAddress(String email) {
        try {
            // The constructor parses the text and validate() applies stricter checks. Either can
            // throw AddressException, which is logged at debug level and turned into false.
            InternetAddress emailAddress = new InternetAddress(email);
            emailAddress.validate();
            return true;
        } catch (AddressException ae) {
            logger.debug("Email validation fails for email: {}, deviceId: {}", email, getDeviceId(), ae);
            return false;
        }
    }
}
