/*
 * Registers an HP OXPd device with the server and then serves its login, logout, home-screen and
 * card-reader calls. Configuration is verified first, and that step builds adminDetails.
 * registerDevice then fetches the discovery tree, rejects a print-only device type on a device
 * that advertises scanning, and builds the SOAP clients. It then shows an in-progress page on the
 * device and runs an ordered list of registration steps wrapped in a CompositeDeviceRegistration.
 * The client fields, and the sign-in and authorization steps kept in fields, are shared by the
 * later public methods, so those methods need registerDevice to have reached them. Subclasses add
 * steps and clients through the getAppRegistrations, getServiceRegistrations and setupSoapClients
 * hooks.
 */
package com.brarorex.device.web.hp;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeature;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.DiscoveredFeatures;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.event.LogoutCompletedEvent;
import com.brarorex.device.web.hp.accessories.HpAccessoriesClient;
import com.brarorex.device.web.hp.accessories.HpCardReaderRegistration;
import com.brarorex.device.web.hp.auth.HpAuthenticationAdminClient;
import com.brarorex.device.web.hp.auth.HpAuthenticationRegistration;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.auth.HpAuthorizationAdminClient;
import com.brarorex.device.web.hp.auth.HpAuthorizationRegistration;
import com.brarorex.device.web.hp.auth.HpCertificateManagement;
import com.brarorex.device.web.hp.auth.HpCertificateRegistration;
import com.brarorex.device.web.hp.soap.HpOxpdUtils;
import com.brarorex.device.web.hp.ui.HpDeviceUiClient;
import com.brarorex.device.web.hp.ui.HpHomeScreenSignInMessageSetup;
import com.brarorex.device.web.hp.ui.HpPrintReleaseAppRegistration;
import com.brarorex.device.web.hp.ui.HpUiContextCache;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationBase;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;

import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

@Hp
@Component
@Scope("prototype")
public class HpOxpdExtDevice extends ExtDeviceCommon {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpdExtDevice.class);

    /**
     * getConfigKey puts this prefix before an option key, so a key "k" becomes
     * "ext-device.hp-oxpd.k".
     */
    private static final String HP_EXT_DEVICE_CONFIG_OPTION_PREFIX = "ext-device.hp-oxpd.";

    /**
     * Default value for the login instruction option, checked in
     * readAndVerifyAdditionalConfiguration.
     */
    private static final String DEVICE_CONFIG_DEFAULT = "DEFAULT";

    private static final String MESSAGE_INVALID_DEVICE_TYPE_KEY = "ext-device.validation.registration.invalid-device-type";

    private static final String STATUS_REGISTRATION_FAILED_KEY = "ext-device.status.registration-failed";

    /**
     * Upper bound on attempts in showIntegrationInProgressPage; each attempt is followed by a
     * one-second sleep, so a full failure takes about three seconds.
     */
    private static final int IN_PROGRESS_PAGE_LOAD_ATTEMPT = 3;

    /**
     * Discovery tree resource type of the scan feature
     */
    private static final String SCAN_FEATURE = "OXPd:Scan";

    // region spring-managed beans
    protected final EventBus eventBus;

    protected final HpUiContextCache uiContextCache;

    protected final HpAuthenticationState authState;

    protected final HpOxpdUtils oxpdUtils;

    private final ServerConfig serverConfig;
    // endRegion

    // region instance fields
    protected HpDeviceAdminDetails adminDetails;

    HpCertificateManagement hpCertificateManagement;

    HpDeviceUiClient uiClient;

    protected HpAuthenticationAdminClient authenticationAdminClient;

    HpAuthorizationAdminClient authorizationAdminClient;

    HpAccessoriesClient accessoriesClient;

    /**
     * Null until registerDevice builds it; unregisterDevice uses that null to skip base
     * unregistration.
     */
    private CompositeDeviceRegistration registration;

    HpHomeScreenSignInMessageSetup homeScreenSignInMessageSetup;

    /**
     * Set by getRegistrationSteps and read by getAppDetailsList, so that method needs the steps to
     * have been built.
     */
    private HpAuthorizationRegistration authorizationReg;

    /**
     * Set by integrationStarted and cleared at the end of registerDevice; while true,
     * showIntegrationInProgressPage makes no attempt and returns null. Volatile makes a write from
     * one thread visible to others.
     */
    private volatile boolean integrationInProgress;
    // endRegion

    /*
     * Waits the configured delay once the other registration steps are done
     */
    class SleepAfterRegistration extends DeviceRegistrationBase {

        /**
         * The delay option is in seconds (verified as 0 to 20 with default 5), so the default 5
         * gives a 5000 ms sleep.
         */
        public void setup() {
            int deviceConfigSetupDelaySec = getConfigInt(HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS);
            sleep(deviceConfigSetupDelaySec * 1000L); // let device settle
        }

        /**
         * Nothing to undo because setup changes no device state.
         */
        public void cleanup() {
            // do nothing
        }
    }

    /**
     * Prototype scope gives a new instance for each bean request, so the instance fields below
     * hold one device's state.
     */
    @Autowired
    public HpOxpdExtDevice(EventBus eventBus, ExtDeviceAPI extDeviceAPI, HpUiContextCache uiContextCache,
        HpAuthenticationState authState, HpOxpdUtils oxpdUtils, ServerConfig serverConfig) {
        this.eventBus = eventBus;
        this.uiContextCache = uiContextCache;
        this.authState = authState;
        this.oxpdUtils = oxpdUtils;
        this.serverConfig = serverConfig;
        setDeviceAPI(extDeviceAPI);
    }

    /**
     * Order of steps: certificate (only with SSL), card reader (only when card login is allowed),
     * capabilities, authentication, app registrations, authorization, service registrations,
     * settle delay, home-screen sign-in message. The clients passed in come from setupSoapClients,
     * which must already have run. This method also stores authorizationReg and
     * homeScreenSignInMessageSetup in fields for later use.
     */
    List<DeviceRegistrationStep> getRegistrationSteps(OXPdDiscoveryTree discoveryTree, String serverBaseUrl) {

        // 12 is only the initial capacity; the list grows if more steps are added.
        List<DeviceRegistrationStep> steps = new ArrayList<>(12);

        long deviceId = getDeviceId();

        if (useSsl()) {
            steps.add(new HpCertificateRegistration(deviceId, discoveryTree, serverBaseUrl, hpCertificateManagement,
                serverConfig));
        }
        if (getDeviceAPI().getAuthenticationOptions(deviceId).isAllowLoginByCard()) {
            steps.add(new HpCardReaderRegistration(deviceId, discoveryTree, serverBaseUrl, accessoriesClient));
        }

        authorizationReg = new HpAuthorizationRegistration(deviceId, discoveryTree, serverBaseUrl,
            authorizationAdminClient);

        // Kept in a field because logoutCompleted calls its setup again after every logout.
        homeScreenSignInMessageSetup = new HpHomeScreenSignInMessageSetup(deviceId, discoveryTree, serverBaseUrl,
            getDeviceAPI(), uiClient);

        steps.addAll(Arrays.asList(
                // capabilities
                new HpCapabilitiesRegistration(deviceId, getDeviceAPI()),
                // Caller context creation. Auth context starts here.
                new HpAuthenticationRegistration(deviceId, discoveryTree, serverBaseUrl, authenticationAdminClient)));

        // Subclass hook; the base version contributes only the print release app.
        steps.addAll(getAppRegistrations(deviceId, discoveryTree, serverBaseUrl));

        steps.add(authorizationReg);

        steps.addAll(getServiceRegistrations(deviceId, discoveryTree, serverBaseUrl));

        // settle delay, then the sign in message on the home screen
        steps.addAll(Arrays.asList(new SleepAfterRegistration(), homeScreenSignInMessageSetup));

        return steps;
    }

    /**
     * Default hook adds no service steps; an empty list leaves the step order otherwise unchanged.
     */
    protected List<DeviceRegistrationStep> getServiceRegistrations(long deviceId, OXPdDiscoveryTree discoveryTree,
        String serverBaseUrl) {
        return Collections.emptyList();
    }

    /**
     * Base devices always register print release with its enabled flag set to true.
     */
    protected List<DeviceRegistrationStep> getAppRegistrations(long deviceId, OXPdDiscoveryTree discoveryTree,
        String serverBaseUrl) {
        return Collections.singletonList(new HpPrintReleaseAppRegistration(deviceId, discoveryTree, serverBaseUrl,
            uiClient, oxpdUtils, true));
    }

    protected DeviceRegistration getRegistration() {
        return registration;
    }

    /**
     * getPeriodErrorInMillis and getPeriodPingInMillis multiply the period values by 1000, so
     * PERIOD_PING and PERIOD_ERROR are in seconds. The port is kept as a string here and later
     * parsed as a short. adminDetails is built only after all the checks.
     */
    protected void readAndVerifyAdditionalConfiguration() {

        // ssl
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.USE_SSL), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PORT_NUM), "80");

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING), 1, 3600, 300);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR), 1, 3600, 60);

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);

        // Delay between successful device registration and rendering of sign in screen
        verifyConfigWithDefault(getConfigKey(HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS), 0, 20, 5);

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_INSTRUCTION), DEVICE_CONFIG_DEFAULT);

        adminDetails = createAdminDetailsFromConfig();
    }

    /**
     * If validation, page display or any step throws, the exception propagates. The hide call and
     * the flag reset below are then skipped, and the page is left to time out.
     */
    @Override
    protected void registerDevice() throws Exception {

        long deviceId = getDeviceId();
        String deviceName = getDeviceName();

        logger.debug("Registering device {} / {}", deviceId, deviceName);

        // Uses adminDetails, so readAndVerifyAdditionalConfiguration must have run before
        // registration.
        OXPdDiscoveryTree discoveryTree = oxpdUtils.createDiscoveryTree(adminDetails);
        String serverBaseUrl = serverBaseUrl();

        // Every registration starts with a sanity check.
        validateDeviceType(deviceId, discoveryTree);
        // Clients must exist before the steps are built, because each step captures the client it
        // is given.
        setupSoapClients(deviceId, discoveryTree);

        // Keep the integration-in-progress page on the device while the registration steps run
        String uiContextId = showIntegrationInProgressPage(serverBaseUrl(true));

        // Stored in the field that getRegistration returns and that unregisterDevice checks.
        registration = new CompositeDeviceRegistration(getRegistrationSteps(discoveryTree, serverBaseUrl));

        super.registerDevice();

        // The id is null when showIntegrationInProgressPage made no attempt, so there is nothing
        // to release.
        if (uiContextId != null) {
            hideIntegrationInProgressPage(uiContextId);
        }

        // Cleared so a later registration can show the in-progress page again.
        integrationInProgress = false;

        logger.debug("Registered device {} / {}", deviceId, deviceName);
    }

    /**
     * Only the type name "EXT_HP-OXPD-PO" is checked. A device of that type passes only if its
     * discovery tree has no "OXPd:Scan" feature; a null tree counts as having no features and
     * passes. On failure the device is stopped and given an error state and status before the
     * exception is thrown.
     */
    void validateDeviceType(long deviceId, OXPdDiscoveryTree discoveryTree) throws ExtDeviceStopRequestedException {
        String registeredDeviceTypeName = getDeviceAPI().getRegisteredDeviceType(deviceId).getType();
        boolean isPrintOnlyDeviceType = registeredDeviceTypeName.equals("EXT_HP-OXPD-PO");

        if (isPrintOnlyDeviceType && !isSingleFunctionPrinter(discoveryTree)) {

            String errorMessage = Messages.getString(HpMessagesPackage.class,
                MESSAGE_INVALID_DEVICE_TYPE_KEY);
            String statusMessage = Messages.getString(MessagesPackage.class, STATUS_REGISTRATION_FAILED_KEY);

            // important to disable device immediately, so that it is not picked up in next
            // calls to device setup page
            getDeviceAPI().stopDevice(deviceId);
            getDeviceAPI().setDeviceErrorState(deviceId, errorMessage);
            getDeviceAPI().updateDeviceStatus(deviceId, false, statusMessage);

            // Setting stopRequested to true ensures device is stopped properly when settings
            // are changed
            setStopRequested(true);

            throw new ExtDeviceStopRequestedException(errorMessage);
        }
    }

    /**
     * Each attempt releases the previous auth context and then reserves a UI context for the
     * in-progress URI. The loop stops on success, after three attempts, or at once if a client is
     * null or integration is already in progress. Returns the context id, or null when no attempt
     * was made.
     */
    protected String showIntegrationInProgressPage(String serverBaseUrl) throws ApplicationException {

        Exception caught = null;
        String uiContextId = null;

        int pageLoadTryCount = IN_PROGRESS_PAGE_LOAD_ATTEMPT;
        while (uiContextId == null && pageLoadTryCount > 0 && authenticationAdminClient != null && uiClient != null
            && !integrationInProgress) {

            authenticationAdminClient.releasePreviousAuthContext(true);

            // For device 7 this is the server base followed by
            // "/device-web/hp/7/integration-in-progress".
            String inProgressUri = serverBaseUrl + "/device-web/hp/" + getDeviceId() + "/integration-in-progress";
            try {
                uiContextId = uiClient.reserveUiContext(inProgressUri);
            } catch (Exception ex) {
                // Only the last failure is kept and becomes the cause of the exception thrown
                // below.
                caught = ex;
                // The count logged is the value before the decrement, so the first failure logs 3.
                logger.debug(
                    "Failed to load integration-in-progress page due to {}. Don't worry, will try {} more time(s).",
                    ex, pageLoadTryCount);
            }

            // let things settle
            sleep(1000L);
            // The sleep above runs after a success too, so a successful first attempt still costs
            // one second.
            pageLoadTryCount--;
        }

        // pageLoadTryCount below 3 means at least one attempt ran, so this separates all attempts
        // failing from never trying. Example: three failures leave the count at 0 and lead to the
        // throw.
        if (uiContextId == null && authenticationAdminClient != null && uiClient != null
            && pageLoadTryCount < IN_PROGRESS_PAGE_LOAD_ATTEMPT) {
            // unable to load in-progress page

            String formattedRetryPeriod = formatTime(LocalDateTime.now().plus(getPeriodErrorInMillis(), ChronoUnit.MILLIS),
                    "hh:mm:ss a");

            // The retry time is now plus the error period; with a 60 second period and a current
            // time of 10:00:00 AM, the message says 10:01:00 AM.
            throw new ApplicationException("Failed to load integration-in-progress page." +
                " Skipping device registration." +
                " Setup will be retried at " + formattedRetryPeriod + "." +
                " To retry now, press \"Apply\" below",
                caught);
        }

        return uiContextId;
    }

    protected void hideIntegrationInProgressPage(String uiContextId) {
        try {
            // Failures are only logged at debug level, so registration still completes when the
            // release fails.
            uiClient.releaseUiContext(uiContextId);
        } catch (Exception e) {
            // it is okay, it will eventually time out
            logger.debug("Failed to close integration-in-progress page. Don't worry, it will time out eventually", e);
        }
    }

    /**
     * Base unregistration runs only when a registration was built, but the clients are cleared in
     * both cases.
     */
    @Override
    protected void unregisterDevice() throws Exception {

        long deviceId = getDeviceId();
        String deviceName = getDeviceName();

        logger.debug("Unregistering device {} / {}", deviceId, deviceName);

        // Stays null when registerDevice stopped before building it, for example after
        // validateDeviceType threw.
        if (registration != null) {
            super.unregisterDevice();
        } else {
            logger.debug("unregisterDevice skipped as earlier registration does not exist");
        }

        cleanupSoapClients();

        logger.debug("Unregistered device {} / {}", deviceId, deviceName);
    }

    /**
     * True whenever authState holds auth info for this device; no other condition is checked.
     */
    protected boolean isSkipRegisterDevice() {
        // registration skipped is controlled exclusively by authState.getAuthInfoPerDevice(getDeviceId())
        return authState.getAuthInfoPerDevice(getDeviceId()).isPresent();
    }

    protected String registrationSkippedStatusMessage(String retryIn) {
        return Messages.getString(MessagesPackage.class, "ext-device.status-skip-registration.device-unlocked",
            retryIn);
    }

    ///////////////////////////////////////////////////////////
    //
    // Page Inclusions
    // ----------------
    //
    ///////////////////////////////////////////////////////////

    public void setHomeScreenMessage(String message, boolean visibleForGuestOnly) {
        // Needs uiClient, which exists only between setupSoapClients and cleanupSoapClients.
        uiClient.setHomeScreenMessage(message, visibleForGuestOnly);
    }

    public void integrationStarted() {

        // Makes the next showIntegrationInProgressPage call skip its loop and return null.
        integrationInProgress = true;
    }

    ///////////////////////////////////////////////////////////
    //
    // Helpers
    // --------
    //
    ///////////////////////////////////////////////////////////
    private HpDeviceAdminDetails createAdminDetailsFromConfig() {
        String hostname = getConfig("system.hostname");
        String adminPassword = getConfig("ext-device.admin.password");
        // Short.parseShort throws NumberFormatException for non-numeric text or values outside
        // -32768 to 32767, so "80" gives 80 and "70000" throws.
        short discoveryTreePort = Short.parseShort(getConfig(CommonConfigOption.PORT_NUM));
        boolean useSsl = getConfigBoolean(HpFutureSmart4ConfigOption.USE_SSL);
        return new HpDeviceAdminDetails(getDeviceId(), hostname, adminPassword, discoveryTreePort, useSsl);
    }

    public String getConfigKey(ExtDeviceConfigOption option) {
        return HP_EXT_DEVICE_CONFIG_OPTION_PREFIX + option.getKey();
    }

    public Optional<String> getLoginInstruction() {

        // Optional.of throws NullPointerException if getConfig returns null, so this never returns
        // an empty Optional.
        return Optional.of(getConfig(CommonConfigOption.LOGIN_INSTRUCTION));
    }

    public boolean isShowCost() {
        return getConfigBoolean(CommonConfigOption.RELEASE_SHOW_COST);
    }

    public List<HpDeviceAppDetails> getAppDetailsList() {
        // Fails with a NullPointerException if called before getRegistrationSteps has set
        // authorizationReg.
        return authorizationReg.getAppDetailsList();
    }

    ///////////////////////////////////////////////////////////
    //
    // Auth
    // -----
    //
    ///////////////////////////////////////////////////////////
    public void startLoginProcess() {
        authenticationAdminClient.startLoginProcess();
    }

    /**
     * Logs out through the UI context id cached for this device, then runs the shared logout
     * follow-up.
     */
    public void logoutUsingUiContext() {
        String uiContextId = uiContextCache.getUiContextIdPerDevice(getDeviceId());
        uiClient.logout(uiContextId);
        logoutCompleted();
    }

    public void logoutUsingAuthContext() {
        // Logs out by releasing the auth context instead of going through a UI context.
        authenticationAdminClient.releasePreviousAuthContext(true);
        logoutCompleted();
    }

    /**
     * Shows the sign-in message again and notifies listeners; homeScreenSignInMessageSetup is set
     * only by getRegistrationSteps.
     */
    public void logoutCompleted() {
        homeScreenSignInMessageSetup.setup();
        eventBus.post(new LogoutCompletedEvent(getDeviceId()));
    }

    ///////////////////////////////////////////////////////////
    //
    // Card Reader / HID
    // -------------------
    //
    ///////////////////////////////////////////////////////////
    public void hidClose(String accessoryContextId) {
        accessoriesClient.hidClose(accessoryContextId);
    }

    public void hidOpen(String accessoryContextId) {
        accessoriesClient.hidOpen(accessoryContextId);
    }

    public void configureCommonCardReader(String accessoryContextId) {
        AuthenticationOptions authOptions = getDeviceAPI().getAuthenticationOptions(getDeviceId());
        accessoriesClient.configureCommonCardReader(accessoryContextId, authOptions);
    }

    /**
     * Reading is stopped before it is started again, and the device is told to post card events to
     * the server's accessories-event path.
     */
    public void hidRestartReading(String accessoryContextId) {
        accessoriesClient.hidStopReading(accessoryContextId);
        String callBackUrl = serverBaseUrl() + "/device-web/hp-ws/accessories-event";
        accessoriesClient.hidStartReading(accessoryContextId, getDeviceId(), callBackUrl);
    }

    /**
     * All clients share adminDetails, the discovery tree and oxpdUtils; only the authentication
     * client also gets authState. logLookAndFeel is called right after the UI client is built.
     */
    protected void setupSoapClients(long deviceId, OXPdDiscoveryTree discoveryTree) {
        uiClient = new HpDeviceUiClient(adminDetails, discoveryTree, oxpdUtils);

        uiClient.logLookAndFeel(deviceId);
        authenticationAdminClient = new HpAuthenticationAdminClient(adminDetails, authState, discoveryTree, oxpdUtils);
        authorizationAdminClient = new HpAuthorizationAdminClient(adminDetails, discoveryTree, oxpdUtils);

        hpCertificateManagement = new HpCertificateManagement(adminDetails, discoveryTree, oxpdUtils);

        accessoriesClient = new HpAccessoriesClient(adminDetails, discoveryTree, oxpdUtils);
    }

    /**
     * @return true if scanning feature is available for this device or false otherwise
     */
    protected final boolean scanningFeatureAvailable(OXPdDiscoveryTree discoveryTree) {

        // The Optional chain turns a null tree, feature list or feature container into an empty
        // list, which gives false.
        List<DiscoveredFeature> discoveredFeatures = Optional.ofNullable(discoveryTree)
            .map(OXPdDiscoveryTree::getDiscoveredFeatures)
            .map(DiscoveredFeatures::getDiscoveredFeature)
            .orElse(Collections.emptyList());

        return discoveredFeatures.stream()
            .map(DiscoveredFeature::getResourceType)
            .anyMatch(resourceType -> SCAN_FEATURE.equals(resourceType));
    }

    protected void cleanupSoapClients() {
        // Only the UI, authentication and authorization clients are cleared here; subclasses clear
        // their own clients after calling this.
        uiClient = null;
        authenticationAdminClient = null;
        authorizationAdminClient = null;
    }

    /**
     * A device counts as single-function exactly when its tree lists no "OXPd:Scan" feature.
     */
    private boolean isSingleFunctionPrinter(OXPdDiscoveryTree discoveryTree) {
        return !scanningFeatureAvailable(discoveryTree);
    }

    protected String getDeviceHostName() {
        // Needs adminDetails, so it is valid only after readAndVerifyAdditionalConfiguration.
        return adminDetails.getHostname();
    }

    protected short getDevicePort() {
        return adminDetails.getDiscoveryTreePort();
    }

    public long getPeriodErrorInMillis() {
        // Converts seconds to milliseconds, so a value of 60 gives 60000.
        return getConfigInt(CommonConfigOption.PERIOD_ERROR) * 1000L;
    }

    public long getPeriodPingInMillis() {
        return getConfigInt(CommonConfigOption.PERIOD_PING) * 1000L;
    }

    protected boolean useSsl() {
        return getConfigBoolean(HpFutureSmart4ConfigOption.USE_SSL);
    }
}
