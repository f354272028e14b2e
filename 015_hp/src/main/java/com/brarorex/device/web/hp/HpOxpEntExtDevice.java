/*
 * Registers an OXPd-capable device with the server and then answers runtime calls about login,
 * logout, card readers and scan-to-email settings. readAndVerifyAdditionalConfiguration must run
 * first, because it fills in defaults and builds adminDetails, which the discovery tree and every
 * client depend on. registerDevice fetches the discovery tree. setupDevice then checks the device
 * type, builds the per-device clients, puts an in-progress page on the panel and runs an ordered
 * CompositeDeviceRegistration of steps. The client fields, the registration, and the
 * integrationInProgress and integrationSuccessful flags are shared between that setup path and the
 * runtime methods, which assume setup has completed.
 */
package com.brarorex.device.web.hp;

import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.ACCOUNT_LIST_LIMIT;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.ADDITIONAL_CARD_READERS_VID_PID;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.CARD_READER_REGISTRATION_OPTION;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.DEVICE_SETUP_COMPLETE_DELAY_SECS;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.FAKE_SCAN_CAPABILITY;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.FAST_SWIPE_LOGIN_FLOW;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.FORCE_AUTH_UNREGISTER;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.GUEST_PERMISSION_WHITELIST;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.HID_SKIP_RESTART;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.KIOSK_MODE;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_BCC;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_CC;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_FROM;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_MESSAGE;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_SUBJECT;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.NATIVE_SCAN_TO_EMAIL_TO;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.PERMISSION_SERVER_MANAGED;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.PERMISSION_WHITELIST;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.REGISTER_ACCOUNT_SELECTION;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.REGISTER_CARD_READER;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.REGISTER_QUOTA_SERVICE;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.USE_SSL;
import static com.brarorex.device.web.hp.HpFutureSmart4ConfigOption.VIRTUAL_NUMBER_PAD;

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

import java.net.ConnectException;
import java.net.MalformedURLException;
import java.time.LocalDateTime;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import javax.annotation.Nonnull;
import javax.annotation.Nullable;
import javax.mail.internet.AddressException;
import javax.mail.internet.InternetAddress;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives every lookup of this bean a fresh instance, so the client fields, the
 * registration and the flags below belong to one instance and are not shared between instances.
 */
@Hp
@Component
@Scope("prototype")
public class HpOxpEntExtDevice extends HpOxpExtDevice {

	private static final Logger logger = LoggerFactory.getLogger(HpOxpEntExtDevice.class);

	/**
	 * Key for the message shown to the device admin when validateDeviceType rejects the registered
	 * device type.
	 */
	private static final String MESSAGE_INVALID_DEVICE_TYPE_KEY = "ext-device.validation.registration" //
			+ ".invalid-device-type";

	private static final String STATUS_REGISTRATION_FAILED_KEY = "ext-device.status.registration-failed";
	private static final String MESSAGE_SSL_NOT_ENABLED = "hp-oxpd.ssl-not-enabled";
	/**
	 * Number of reservation attempts made by showIntegrationInProgressPage before it gives up.
	 */
	private static final int IN_PROGRESS_PAGE_LOAD_ATTEMPT = 3;
	/**
	 * Resource type searched for in the discovered features to decide whether the device can scan.
	 */
	private static final String SCAN_FEATURE = "OXPd:Scan";

	/**
	 * Config value for the scan-to-email options meaning the value configured on the device is
	 * kept; the getOverride methods return null for it.
	 */
	public static final String DEVICE_VALUE_MARKER = "DEVICE"; // special value
	/**
	 * Config value for the scan-to-email address options meaning the logged-in user's own email
	 * address is used.
	 */
	public static final String USER_EMAIL_ADDRESS_MARKER = "USER_EMAIL"; // special value

	protected final EventBus eventBus;
	protected final HpUiContextCache uiContextCache;
	protected final HpAuthenticationState authState;
	protected final HpOxpUtils oxpdUtils;
	protected final ServerConfig serverConfig;

	/**
	 * Built at the end of readAndVerifyAdditionalConfiguration and null before that; the discovery
	 * tree, every client, the host name and the port are read from it.
	 */
	protected HpDeviceAdminDetails adminDetails;
	protected HpOxpCertificateManagement hpOxpCertificateManagement;

	/**
	 * The clients below are recreated by setupClients on every setupDevice run. Most are set back
	 * to null by cleanupClients, so runtime methods that dereference them expect a completed
	 * setup.
	 */
	protected HpDeviceUiClient uiClient;
	protected HpOxpAuthenticationAdminClient authenticationAdminClient;
	protected HpAuthorizationAdminClient authorizationAdminClient;
	protected HpOxpAccessoriesClient accessoriesClient;
	protected HpQuotaAdminClient quotaAdminClient;
	protected HpStatisticsAdminClient statisticsAdminClient;
	protected HpDeviceInfoClient deviceInfoClient;
	/**
	 * Null until the first setupDevice builds the step list; unregisterDevice uses this to tell
	 * whether there is anything to undo.
	 */
	protected CompositeDeviceRegistration registration;

	/**
	 * Created in getRegistrationSteps and kept so that logoutCompleted can run its setup again
	 * after each logout.
	 */
	protected HpHomeScreenSignInMessageSetup homeScreenSignInMessageSetup;
	/**
	 * Kept outside the step list so getAppDetailsList can read the app details it gathered during
	 * setup.
	 */
	protected HpAuthorizationRegistration authorizationReg;
	private final HpOxpAppDetailsLogger appDetailsLogger;

	protected final HpOxpAccessoriesEventService accessoriesEventService;

	/**
	 * True only while the registration steps run. isDeviceReadyToLogin refuses logins while it is
	 * set. Volatile so that a write is seen by other threads reading the flag.
	 */
	protected volatile boolean integrationInProgress;
	/**
	 * Cleared at the start of registerDevice and set only after every step succeeds, so a failed
	 * run leaves it false and logoutCompleted skips its work.
	 */
	protected volatile boolean integrationSuccessful;
	protected final HpSecurityProvider securityProvider;

	/**
	 * Registration step that only waits. It is placed after the service registrations and before
	 * the home-screen message setup. Being an inner class, it reads this device's config.
	 */
	class SleepAfterRegistration extends DeviceRegistrationBase {

		@Override
		public void setup() {

			// Verified to lie between 0 and 20 with default 5, so the default gives 5 * 1000 =
			// 5000 ms of sleep; the long literal keeps the multiplication in long arithmetic.
			final int deviceConfigSetupDelaySec = getConfigInt(DEVICE_SETUP_COMPLETE_DELAY_SECS);

			sleep(deviceConfigSetupDelaySec * 1000L);
		}

		/**
		 * Waiting has nothing to undo, so cleanup is empty.
		 */
		@Override
		public void cleanup() {
		}
	}

	/**
	 * Stores the injected collaborators and hands the device API to the base class; no device
	 * communication happens until registerDevice.
	 */
	@Autowired
	public HpOxpEntExtDevice(EventBus eventBus, ExtDeviceAPI extDeviceApi, HpUiContextCache uiContextCache,
                             HpAuthenticationState authState, HpOxpUtils oxpdUtils, ServerConfig serverConfig,
                             HpOxpAppDetailsLogger appDetailsLogger, HpSecurityProvider securityProvider,
                             HpOxpAccessoriesEventService accessoriesEventService) {

		this.eventBus = eventBus;
		this.uiContextCache = uiContextCache;
		this.authState = authState;
		this.oxpdUtils = oxpdUtils;
		this.serverConfig = serverConfig;
		this.appDetailsLogger = appDetailsLogger;
		this.securityProvider = securityProvider;
		this.accessoriesEventService = accessoriesEventService;

		this.setDeviceAPI(extDeviceApi);

	}

	@Override
	protected void registerDevice() throws Exception {

		final long deviceId = getDeviceId();
		final String deviceName = getDeviceName();
		// Reset first, so an exception anywhere below leaves the flag false.
		integrationSuccessful = false;

		logger.debug("Registering device {} / {}", deviceId, deviceName);

		// HTTPS is set up to ignore hostname and trust errors before the discovery tree is fetched
		// over the network.
		NetworkUtils.safelySetupHTTPSToIgnoreHostnameAndTrustErrors("com.hp.www");
		// Needs adminDetails, so readAndVerifyAdditionalConfiguration must already have run.
		final OXPdDiscoveryTree discoveryTree = oxpdUtils.createDiscoveryTree(adminDetails);

		setupDevice(deviceId, discoveryTree, deviceName);

		integrationSuccessful = true;
		// Only reached when setup succeeded, so the SSL warning is updated only for a registered
		// device.
		sslWarning();
		logger.debug("Registered device {} / {}", deviceId, deviceName);
	}

	/**
	 * Runs the whole integration in a fixed order: type check, client creation, clearing of
	 * accessory contexts, in-progress page, registration steps, page release, then logging of app
	 * and manufacturer details.
	 */
	protected void setupDevice(long deviceId, OXPdDiscoveryTree discoveryTree, String deviceName) throws Exception {
		String serverBaseUrl = serverBaseUrl();

		// Runs before any client exists, so a rejected device type stops before the device is
		// contacted.
		validateDeviceType(deviceId, discoveryTree);

		setupClients(deviceId, discoveryTree);

		// Clears the stored accessory context ids for this device before the card reader step
		// registers its readers again.
		accessoriesEventService.cleanAccessoriesContextIds(deviceId);
		String uiContextId = null;

		try {
			// Set before the page is shown, so logins are refused for the whole registration
			// window.
			integrationInProgress = true;

			// Load the integration-in-progress page to prepare the device's screen to be controlled by OXPd
			uiContextId = showIntegrationInProgressPage(serverBaseUrl(true));

			// Setup the registration steps to be executed
			registration = new CompositeDeviceRegistration(getRegistrationSteps(discoveryTree, serverBaseUrl));

			// Run the registrations
			getRegistration().setup();
		} finally {
			// Nested finally so integrationInProgress is cleared even if releasing the page
			// throws; otherwise isDeviceReadyToLogin would keep returning false.
			try {
				if (uiContextId != null) {
					hideIntegrationInProgressPage(uiContextId);
				}
			} finally {
				integrationInProgress = false;
			}
		}

		// Reached only when every step's setup returned normally.
		integrationSuccessful = true;
		// Log the App Details
		appDetailsLogger.log(getDeviceId(), getDeviceName(), getAppDetailsList());
		// Null-checked because cleanupClients does not clear this client and setupClients may not
		// have run on other paths.
		if (deviceInfoClient != null) {
			final Optional<ManufacturerInfo> deviceManufacturerInfo = deviceInfoClient.getDeviceManufacturerInfo(deviceId);
			deviceManufacturerInfo.ifPresent(info -> logger.debug("Device Manufacturer Info for device {} : {}", deviceId, info));
		}
	}

	@Override
	protected void verifyDeviceStatus() throws MalformedURLException, ConnectException {
		verifyDeviceStatus(adminDetails);
	}

	/**
	 * Reports a card reader failure together with the time of the next retry, then forces the
	 * device to register again. With a 60 second error period at 10:00:00 AM, the message shows
	 * 10:01:00 AM.
	 */
	public void updateDeviceStatusWithCardReaderException(Exception e) {
		String retryPeriod = formatTime(LocalDateTime.now()
				.plus(getPeriodErrorInMillis(), ChronoUnit.MILLIS), "hh:mm:ss a");
		String message = Messages.getString(MessagesPackage.class, "hp-oxpd.open-card-reader.error", retryPeriod);

		updateStatus(e, message);

		forceDeviceReregistration();
	}

	/**
	 * Builds the ordered step list: certificate (SSL only), card reader, capabilities,
	 * authentication, apps, default app (kiosk only), authorization, services, the sleep step,
	 * then the home-screen message. The size of 12 is only an initial capacity.
	 */
	List<DeviceRegistrationStep> getRegistrationSteps(OXPdDiscoveryTree discoveryTree, String serverBaseUrl) {
		List<DeviceRegistrationStep> steps = new ArrayList<>(12);
		long deviceId = getDeviceId();
		// The certificate step is added first when SSL is enabled, so later steps run after it.
		if (useSsl()) {
			steps.add(new HpOxpCertificateRegistration(deviceId, discoveryTree, serverBaseUrl,
					hpOxpCertificateManagement, serverConfig));
		}
		// The card reader step is enabled when the server allows card login or
		// REGISTER_CARD_READER is set; when it is disabled it is still in the list, with false
		// passed as its enabled flag.
		boolean cardSwipeEnabled = getDeviceAPI().getAuthenticationOptions(deviceId).isAllowLoginByCard();
		boolean registerCardReader = getConfigBoolean(REGISTER_CARD_READER);

		boolean registerAuthorization = getConfigBoolean(PERMISSION_SERVER_MANAGED);
		boolean forceAuthUnregister = getConfigBoolean(FORCE_AUTH_UNREGISTER);

		boolean registerQuotaService = getConfigBoolean(REGISTER_QUOTA_SERVICE);
		logger.debug("1. registerQuotaService = {}", registerQuotaService);

		String additionalCardReadersVidPid = getConfig(ADDITIONAL_CARD_READERS_VID_PID);

		// The result is passed unchanged to the card reader step.
		String cardReaderRegistrationOption = getConfigWithDefault(CARD_READER_REGISTRATION_OPTION, "DEFAULT", "OVERRIDE");

		steps.add(
				new HpOxpCardReaderRegistration(
						deviceId,
						discoveryTree,
						serverBaseUrl,
						accessoriesClient,
						cardSwipeEnabled || registerCardReader,
						additionalCardReadersVidPid,
						cardReaderRegistrationOption
				)
		);

		// Created here but appended further down, after the app and default-app registrations.
		authorizationReg = new HpAuthorizationRegistration(
				deviceId,
				discoveryTree,
				serverBaseUrl,
				authorizationAdminClient,
				getWhitelistAppNames(),
				getGuestWhitelistAppNames(),
				registerAuthorization);

		// Built before the steps are added, so it can be appended as the final step and also kept
		// for logoutCompleted.
		homeScreenSignInMessageSetup =
				new HpHomeScreenSignInMessageSetup(deviceId, discoveryTree, serverBaseUrl, getDeviceAPI(), uiClient, isKioskModeEnabled());

		steps.addAll(Arrays.asList(
				getCapabilitiesRegistration(discoveryTree),
				new HpOxpAuthenticationRegistration(deviceId, discoveryTree, serverBaseUrl, authenticationAdminClient, forceAuthUnregister)
		));
		steps.addAll(getAppRegistrations(deviceId, discoveryTree, serverBaseUrl));

		// In kiosk mode a default-app step with a fixed app id is added after the app
		// registrations.
		if (isKioskModeEnabled()) {
			steps.add(new HpDefaultAppRegistration(deviceId, discoveryTree, serverBaseUrl, uiClient, "f8f8b7c2-0a48-4f7b-977a-c3a4a46ab2ad", isKioskModeEnabled()));
		}
		steps.add(authorizationReg);
		steps.addAll(getServiceRegistrations(deviceId, discoveryTree, serverBaseUrl, registerQuotaService));
		// The sleep runs after the service registrations and before the home-screen message step.
		steps.addAll(Arrays.asList(new SleepAfterRegistration(), homeScreenSignInMessageSetup));

		return steps;
	}

	/**
	 * Returns quota and statistics steps when quota registration is enabled. Otherwise it returns
	 * only statistics, and a quota registration's cleanup runs right away while the list is being
	 * built, before any step's setup.
	 */
	protected List<DeviceRegistrationStep> getServiceRegistrations(long deviceId,
																   OXPdDiscoveryTree discoveryTree,
																   String serverBaseUrl,
																   boolean registerQuotaService) {
		logger.debug("2. registerQuotaService = {}", registerQuotaService);
		if (registerQuotaService) {

			return Arrays.asList(
					new HpQuotaRegistration(deviceId, discoveryTree, serverBaseUrl, quotaAdminClient),
					new HpStatisticsRegistration(deviceId, discoveryTree, serverBaseUrl, statisticsAdminClient));
		} else {

			// Clean up any previously registered quota service when it is not enabled
			HpQuotaRegistration tempQuotaRegistration = new HpQuotaRegistration(deviceId, discoveryTree, serverBaseUrl, quotaAdminClient);
			// Runs at list-building time, not when the composite runs, so a failure here aborts
			// getRegistrationSteps.
			tempQuotaRegistration.cleanup();

			return Arrays.asList(
					new HpStatisticsRegistration(deviceId, discoveryTree, serverBaseUrl, statisticsAdminClient)
			);
		}
	}

	/**
	 * Always returns the same three app steps, each with its own enabled flag. Kiosk mode switches
	 * print release and account selection off and kiosk on; for example, kiosk off with print
	 * release enabled gives true, REGISTER_ACCOUNT_SELECTION, false.
	 */
	protected List<DeviceRegistrationStep> getAppRegistrations(long deviceId,
																	  OXPdDiscoveryTree discoveryTree,
																	  String serverBaseUrl) {

		final boolean printReleaseEnabled = getDeviceAPI().isPrintReleaseEnabled(getDeviceId());
		final boolean registerAccountSelection = getConfigBoolean(REGISTER_ACCOUNT_SELECTION);

		return Arrays.asList(
				new HpEntPrintReleaseAppRegistration(
						deviceId,
						discoveryTree,
						serverBaseUrl,
						uiClient,
						oxpdUtils,
						!isKioskModeEnabled() && printReleaseEnabled
				),
				new HpEntAccountSelectionAppRegistration(
						deviceId,
						discoveryTree,
						serverBaseUrl,
						uiClient,
						oxpdUtils,
						!isKioskModeEnabled() && registerAccountSelection
				),
				new HpKioskAppRegistration(
						deviceId,
						discoveryTree,
						serverBaseUrl,
						uiClient,
						oxpdUtils,
						isKioskModeEnabled()
				)
		);
	}

	@Override
	protected DeviceRegistration getRegistration() {
		return registration;
	}

	/**
	 * Fills every device config option with a default when it is unset or invalid; numeric options
	 * take minimum, maximum and default, so PERIOD_PING must lie in 1 to 3600 with 300 as default.
	 */
	@Override
	protected void readAndVerifyAdditionalConfiguration() {
		verifyConfigWithDefault(getConfigKey(USE_SSL), false);
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.PORT_NUM), "80");

		verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING), 1, 3600, 300);
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR), 1, 3600, 60);

		verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);
		// Bounds the SleepAfterRegistration delay to 0 to 20 seconds, default 5.
		verifyConfigWithDefault(getConfigKey(DEVICE_SETUP_COMPLETE_DELAY_SECS), 0, 20, 5);
		verifyConfigWithDefault(getConfigKey(PERMISSION_WHITELIST), HpOxpPermission.getCommaSeparatedWhitelist());
		verifyConfigWithDefault(getConfigKey(GUEST_PERMISSION_WHITELIST), "");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_INSTRUCTION), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE), "N");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS), "N");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.RESTRICTED_MULTIPLE_TXNS), "N");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX), "Y");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_GRAYSCALE), "Y");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE), "A4");
		verifyConfigWithDefault(getConfigKey(ACCOUNT_LIST_LIMIT), 1, 500, 100);
		verifyConfigWithDefault(getConfigKey(REGISTER_ACCOUNT_SELECTION), "Y");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_COLOR), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.HEADER_TEXTCOLOR), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(REGISTER_CARD_READER), "Y");
		verifyConfigWithDefault(getConfigKey(PERMISSION_SERVER_MANAGED), "Y");
		verifyConfigWithDefault(getConfigKey(REGISTER_QUOTA_SERVICE), "Y");

		verifyConfigWithDefault(getConfigKey(CARD_READER_REGISTRATION_OPTION), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(ADDITIONAL_CARD_READERS_VID_PID), "");
		verifyConfigWithDefault(getConfigKey(FAST_SWIPE_LOGIN_FLOW), "DEFAULT");

		verifyConfigWithDefault(getConfigKey(VIRTUAL_NUMBER_PAD), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(NATIVE_SCAN_TO_EMAIL_SUBJECT), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(NATIVE_SCAN_TO_EMAIL_MESSAGE), "DEFAULT");
		// TO, CC and BCC accept several ';'-separated addresses, while FROM accepts only one.
		verifyEmailConfigWithDefault(getConfigKey(NATIVE_SCAN_TO_EMAIL_TO), "DEFAULT", true);
		verifyEmailConfigWithDefault(getConfigKey(NATIVE_SCAN_TO_EMAIL_FROM), "DEFAULT", false);
		verifyEmailConfigWithDefault(getConfigKey(NATIVE_SCAN_TO_EMAIL_CC), "DEFAULT", true);
		verifyEmailConfigWithDefault(getConfigKey(NATIVE_SCAN_TO_EMAIL_BCC), "DEFAULT", true);

		verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_NUMERIC), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_LIST_LIMIT), "DEFAULT");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_PIN_FIELD_NUMERIC), "Y");
		verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_LIST_LIMIT), "DEFAULT");

		// GLOBAL makes isKioskModeEnabled use the server-wide setting instead of this device's
		// value.
		verifyConfigWithDefault(getConfigKey(KIOSK_MODE), "GLOBAL");

		verifyConfigWithDefault(getConfigKey(HID_SKIP_RESTART), "DEFAULT");
		// Admin details are created once the config fields have been verified.
		adminDetails = createAdminDetailsFromConfig();
	}

	public boolean isIntegrationSuccessful() {
		return integrationSuccessful;
	}

	/**
	 * To validate the device type. If a print-only device type is registered for a device that can scan,
	 * the device registration must fail and the user must be alerted that the device type is invalid.
	 *
	 * @param deviceId the current device's id
	 * @param discoveryTree the device's discovery tree
	 */
	void validateDeviceType(long deviceId, OXPdDiscoveryTree discoveryTree) {
		// The registered type name is compared exactly, including case, with the print-only type
		// name.
		final String registeredDeviceTypeName = getDeviceAPI().getRegisteredDeviceType(deviceId).getType();
		final boolean isPrintOnlyDeviceType = registeredDeviceTypeName.equals("EXT_HP-OXPD-PO");

		// Fails only for a print-only type on a device that reports a scan feature. With
		// FAKE_SCAN_CAPABILITY set, scanning always counts as available, so a print-only type
		// always fails.
		if (isPrintOnlyDeviceType && !isSingleFunctionPrinter(discoveryTree)) {
			//Main Status Message
			final String statusMessage = Messages.getString(MessagesPackage.class, STATUS_REGISTRATION_FAILED_KEY);
			// Device admin message
			final String errorMessage = Messages.getString(HpMessagesPackage.class, MESSAGE_INVALID_DEVICE_TYPE_KEY);
			// Stops the request with a general status message and a separate admin-facing reason.
			forceRequestStop(statusMessage, errorMessage);
		}
	}

	/**
	 * Show the integration-in-progress page.
	 * The page load is attempted up to 3 times, one second apart. If all attempts fail,
	 * a silent exception is thrown so that registration is skipped and retried later.
	 *
	 * @param serverBaseUrl The PaperCut server's base url
	 * @return uiContextId The ui context id for retrieving the ui context information
	 */
	protected String showIntegrationInProgressPage(String serverBaseUrl) {
		// When either client is null the loop never runs and the check below is false, so null is
		// returned with no exception.
		String uiContextId = null;
		int pageLoadTryCount = IN_PROGRESS_PAGE_LOAD_ATTEMPT;
		Exception exception = null;
		while (pageLoadTryCount > 0 && authenticationAdminClient != null && uiClient != null) {
			// Each attempt first releases the previous auth context through the authentication
			// client, then tries to reserve the UI context.
			authenticationAdminClient.releasePreviousAuthContext(true);
			final String inProgressUri = serverBaseUrl + "/device-web/hp/" + getDeviceId() + "/integration-in-progress";
			try {
				uiContextId = uiClient.reserveUiContext(inProgressUri, getDeviceId());
				break;
			} catch (Exception ex) {
				exception = ex;
				logger.debug("Failed to load integration-in-progress page due to {}. Don't worry, will try {} more time(s).", ex,
						pageLoadTryCount);
				// The sleep follows every failure, including the last, so three failures take
				// about three seconds.
				sleep(1000);
				pageLoadTryCount--;
			}
		}
		// Reached with null only after all three attempts failed. The silent exception carries the
		// last failure as its cause and the time of the next retry.
		if (uiContextId == null && authenticationAdminClient != null && uiClient != null) {
			String formattedRetryPeriod = formatTime(LocalDateTime.now()
					.plus(getPeriodErrorInMillis(), ChronoUnit.MILLIS), "hh:mm:ss a");

			// This is expected while a user is logged in on the device, so a silent exception is used
			throw new SilentExtDeviceException("Failed to load integration-in-progress page. " +
					"Skipping device registration. If a user is logged in on the device, try logging the user out. Setup will be retried at "
					+ formattedRetryPeriod + ". To retry now, press \"Apply\" below", exception);
		}
		return uiContextId;
	}

	/**
	 * Closes/hides the integration-in-progress page.  This method is used when it's safe to close the page, eg
	 * when integration has been completed successfully or when integration has failed.
	 *
	 * @param uiContextId The ui context id for retrieving the ui context information
	 */
	protected void hideIntegrationInProgressPage(String uiContextId) {
		// Errors are only logged, so a failure here never hides an exception thrown by the
		// registration steps in setupDevice.
		try {
			uiClient.releaseUiContext(uiContextId, getDeviceId());
		} catch (Exception e) {
			logger.debug("Failed to close integration-in-progress page for deviceId: {}. Don't worry, it will time out eventually",
					getDeviceId(), e);
		}
	}

	/**
	 * Calls HP code to register the card reader
	 */
	public void registerCardReader(int vendorId, int productId) {
		// Registers one reader identified by vendor and product id, with events sent to the
		// accessory callback URL.
		accessoriesClient.registerCardReaders(getDeviceId(),
				Collections.singleton(new HpAccessory(vendorId, productId)), getAccessoryCallbackUrl());
	}

	String getAccessoryCallbackUrl() {
		return serverBaseUrl() + "/device-web/hp-ws/accessories-event";
	}

	/**
	 * Sets a device warning when SSL is not enabled, and clears it otherwise
	 */
	protected void sslWarning() {
		// Runs after each successful registration: a warning when SSL is off, and a null warning
		// to clear it when SSL is on.
		if (getConfigBoolean(USE_SSL) == false) {
			getDeviceAPI().setDeviceWarning(getDeviceId(), Messages.getString(HpMessagesPackage.class, MESSAGE_SSL_NOT_ENABLED));
		} else {
			getDeviceAPI().setDeviceWarning(getDeviceId(), null);
		}
	}

	@Override
	protected void unregisterDevice() throws Exception {
		final long deviceId = getDeviceId();
		final String deviceName = getDeviceName();
		logger.debug("Unregistering device {} / {}", deviceId, deviceName);
		// Only unregister when an earlier registration exists
		if (registration != null) {
			super.unregisterDevice();
		} else {
			logger.debug("unregisterDevice skipped as earlier registration does not exist");
		}
		// Clients are cleared whether or not an unregister ran.
		cleanupClients();
		logger.debug("Unregistered device {} / {}", deviceId, deviceName);

	}

	@Override
	protected boolean isSkipRegisterDevice() {
		// Registration is skipped only when auth info is already stored for this device and the
		// last integration succeeded.
		return authState.getAuthInfoPerDevice(getDeviceId()).isPresent() && isIntegrationSuccessful();
	}

	public void setHomeScreenMessage(String messageKey, boolean visibleForGuestOnly) {
		uiClient.setHomeScreenMessage(messageKey, visibleForGuestOnly, getDeviceId());
	}

	public boolean isDeviceReadyToLogin() {
		// In fast-swipe or kiosk mode a disabled device never accepts logins, whatever the
		// integration state.
		if ((isFastSwipeLoginFlow() || isKioskModeEnabled()) && !isDeviceEnabled()) {
			logger.debug("isDeviceReadyToLogin false deviceId: {} due to fast swipe and device disabled.", getDeviceId());
			return false;
		}
		// Otherwise a login is accepted once no registration is running and no registration error
		// is recorded.
		boolean isDeviceReadyToLogin = !integrationInProgress &&
				!hasRegistrationError();
		logger.debug("isDeviceReadyToLogin {} deviceId: {}, integrationInProgress: {} hasRegistrationError: {}",
				isDeviceReadyToLogin, getDeviceId(), integrationInProgress, hasRegistrationError());
		return isDeviceReadyToLogin;
	}

	public Optional<String> getLoginInstruction() {
		// Optional.of throws NullPointerException if the config value is null;
		// readAndVerifyAdditionalConfiguration sets it to DEFAULT when it is missing.
		return Optional.of(getConfig(CommonConfigOption.LOGIN_INSTRUCTION));
	}

	public boolean isShowCost() {
		return getConfigBoolean(CommonConfigOption.RELEASE_SHOW_COST);
	}

	public List<HpDeviceAppDetails> getAppDetailsList() {
		// Valid only after getRegistrationSteps has created authorizationReg.
		return authorizationReg.getAppDetailsList();
	}

	private String getWhitelistAppNames() {
		return getConfig(PERMISSION_WHITELIST);
	}

	private String getGuestWhitelistAppNames() {
		return getConfig(GUEST_PERMISSION_WHITELIST);
	}


	public Optional<String> getHeaderColor() {
		final String color = getConfig(CommonConfigOption.HEADER_COLOR);
		// DEFAULT in any case means no override and gives an empty Optional; any other value is
		// returned as is.
		return "DEFAULT".equalsIgnoreCase(color) ? Optional.empty() : Optional.of(color);
	}

	public Optional<String> getHeaderTextColor() {
		final String color = getConfig(CommonConfigOption.HEADER_TEXTCOLOR);
		return "DEFAULT".equalsIgnoreCase(color) ? Optional.empty() : Optional.of(color);
	}

	/**
	 * In fast-swipe or kiosk mode the card is authenticated on the server and a full session is
	 * built, saved and recorded as logged in. Outside kiosk mode the device's own login process is
	 * always started afterwards, whether the card check succeeded or not.
	 */
	public void startLoginProcess(String cardNumber) {
		if ((isFastSwipeLoginFlow() || isKioskModeEnabled())) {
			// The third argument is passed as null.
			CardIDAuthResponse authResponse = getDeviceAPI().authenticateUserWithCard(getDeviceId(), cardNumber, null);
			logger.debug("startLoginProcess for deviceId: {}, authResponse: {}", getDeviceId(), authResponse);

			if (GeneralAuthStatus.SUCCESS.equals(authResponse.getStatus())) {
				UserSession userSession = new UserSessionImpl();
				userSession.setDeviceId(getDeviceId());
				userSession.setUsername(authResponse.getUserName());

				UserDetails details = getDeviceAPI().getUserDetails(getDeviceId(), authResponse.getUserName());

				// A null details result leaves the full name empty instead of failing.
				String fullName = Optional.ofNullable(details)
						.map(BasicUserDetails::getFullName)
						.orElse("");
				userSession.setFullName(fullName);

				userSession.setReleaseAllEnabled(getDeviceAPI().isReleaseAllEnabled(getDeviceId()));

				getDeviceAPI().getPersonalAccount(authResponse.getUserName(), null, getDeviceId())
						.ifPresent(userSession::setPersonalAccount);

				AccountSelectionOptions options = getDeviceAPI().getUserAccountSelectionOptions(userSession.getUsername(), getDeviceId());
				// Options may be null, in which case there is no default shared account.
				SharedAccount defaultSharedAccount = options != null ? options.getDefaultSharedAccount() : null;
				userSession.setDefaultSharedAccount(defaultSharedAccount);
				// Must follow setPersonalAccount, because the event may fall back to the personal
				// account.
				publishAccountSelectedEvent(userSession, options);

				userSession.setHomeButtonEnabled(true);

				// The token returned for the saved session goes into the auth info recorded below.
				String loginToken = securityProvider.saveSession(userSession);

				final HpAuthInfo authInfo = new HpAuthInfo(
						getDeviceId(),
						authResponse.getUserName(),
						loginToken,
						details,
						authResponse.getAutoReleasedJobs()
				);

				authState.loginSuccess(authInfo);
				// The device's stored card number is invalidated once the login is recorded.
				authState.invalidateCardNumberPerDevice(getDeviceId());

				if (isKioskModeEnabled()) {
					logger.debug("Triggering login process in enhanced mode for device {}", getDeviceId());
					authenticationAdminClient.startLoginProcess();
				}
			} else if (isKioskModeEnabled()) {
				logger.debug("Resetting screen of device {} to re-render page", getDeviceId());
				reset();
			}
		}
		// In non-kiosk mode the device's own login is started here, including after a failed card
		// check or when fast swipe is off.
		if (!isKioskModeEnabled()) {
			logger.debug("Triggering login process in non-enhanced mode for device {}", getDeviceId());
			authenticationAdminClient.startLoginProcess();
		}
	}

	public void reset() {
		// Shows the spinner page and releases it at once, which makes the device render its screen
		// again.
		String uiContextId = uiClient.reserveUiContext(serverBaseUrl() + "/device-web/hp/" + getDeviceId() + "/spinner", getDeviceId());
		uiClient.releaseUiContext(uiContextId, getDeviceId());
	}

	public boolean isKioskModeEnabled() {
		String deviceSetting = getConfig(getConfigKey(KIOSK_MODE));
		// A blank or GLOBAL device value defers to the server setting, which counts only when it
		// is exactly "Y"; an unset server setting reads as "N".
		if (StringUtils.isBlank(deviceSetting) || deviceSetting.equals("GLOBAL")) {
			String globalSetting = getDeviceAPI().getServerConfig("ext-device.hp-oxpd.enhanced-mode", "N");
			return "Y".equals(globalSetting);
		}

		return getConfigBoolean(getConfigKey(KIOSK_MODE));
	}

	public boolean isHIDRestartSkipped() {
		String deviceSetting = getConfig(getConfigKey(HID_SKIP_RESTART));
		// Blank or DEFAULT means restarts are not skipped; any other value is read as a boolean.
		if (StringUtils.isBlank(deviceSetting) || deviceSetting.equals("DEFAULT")) {
			return false;
		}

		return getConfigBoolean(getConfigKey(HID_SKIP_RESTART));
	}

	public void triggerLogin() {
		authenticationAdminClient.startLoginProcess();
	}

	private void publishAccountSelectedEvent(UserSession userSession, AccountSelectionOptions options) {
		// The account is charged automatically only when no selection is required, or no options
		// exist, and account confirmation is off.
		if ((options == null || !options.isAccountSelectionRequired()) && !getDeviceAPI().isAccountConfirmationEnabled(getDeviceId())) {

			// Uses the auto-charged shared account when one is present, and otherwise the personal
			// account, which may be null.
			SharedAccount autoSelectedAccount =
					Optional.ofNullable(options)
							.map(AccountSelectionOptions::getAutoChargedSharedAccount)
							.orElse(userSession.getPersonalAccount());

			ChargingSettings chargingSettings =
					new ChargingSettings(
							autoSelectedAccount,
							null,
							(autoSelectedAccount != null) && autoSelectedAccount.isDefaultInvoicing());

			userSession.setSelectedAccountDetails(chargingSettings);

			// Runs after the charging settings are stored on the session and uses the session's
			// shared account id for the lookup.
			AvailableCreditAndBalance creditAndBalance = getDeviceAPI().getAvailableCreditAndBalance(
					userSession.getDeviceId(),
					userSession.getUsername(),
					userSession.getSharedAccountId());

			AccountSelectedEvent event = new AccountSelectedEvent(
					userSession.getDeviceId(),
					creditAndBalance.isUnrestricted(),
					creditAndBalance.getBalance(),
					creditAndBalance.getAvailableCredit(),
					chargingSettings.getSharedAccount(),
					chargingSettings.getComment(),
					Optional.ofNullable(chargingSettings.isInvoiced()).orElse(false));
			eventBus.post(event);
		}
	}

	public void logoutUsingUiContext() {
		// The UI context id comes from the per-device cache, and logoutCompleted runs after the
		// logout call returns.
		String uiContextId = uiContextCache.getUiContextIdPerDevice(getDeviceId());
		uiClient.logout(uiContextId, getDeviceId());
		logoutCompleted();
	}

	public void logoutUsingAuthContext() {
		authenticationAdminClient.releasePreviousAuthContext(true);
		logoutCompleted();
	}

	public void logoutCompleted() {
		// Any sleep in progress is interrupted first.
		interruptSleep();
		// Listeners are told, and the home-screen message is set again, only when the last
		// integration succeeded; homeScreenSignInMessageSetup is non-null by then.
		if (isIntegrationSuccessful()) {
			eventBus.post(new LogoutCompletedEvent(getDeviceId()));
			homeScreenSignInMessageSetup.setup();
		}
	}

	public void hidClose(String accessoryContextId) {
		accessoriesClient.hidClose(accessoryContextId, getDeviceId());
	}

	public void hidOpen(String accessoryContextId) {
		accessoriesClient.hidOpen(accessoryContextId, getDeviceId());
	}

	public void configureCommonCardReader(String accessoryContextId) {
		AuthenticationOptions authOptions = getDeviceAPI().getAuthenticationOptions(getDeviceId());
		accessoriesClient.configureCommonCardReader(accessoryContextId, authOptions);
	}

	@Nonnull
	public Accessory[] getAccessories() {
		return accessoriesClient.getAccessories();
	}

	/**
	 * Stops and then restarts HID reading. If either call reports failure, the reader is
	 * registered again and the remaining call is skipped.
	 */
	public void hidRestartReading(int vendorId, int productId, String serial, String accessoryContextId,
			boolean quickRestart) {

		// The same callback URL that getAccessoryCallbackUrl builds.
		String callBackUrl = serverBaseUrl() + "/device-web/hp-ws/accessories-event";

		if (!accessoriesClient.hidStopReading(vendorId, productId, serial, accessoryContextId, quickRestart)) {
			logger.debug("Failed hidStopReading for device {}, re-register the card reader.", getDeviceId());
			registerCardReader(vendorId, productId);
			return;
		}

		if (!accessoriesClient.hidStartReading(vendorId, productId, serial, accessoryContextId, getDeviceId(), callBackUrl, quickRestart)) {
			logger.debug("Failed hidStartReading for device {}, re-register the card reader.", getDeviceId());
			registerCardReader(vendorId, productId);
		}
	}

	/**
	 * Sets up the clients in anticipation of initiating communication with the device
	 */
	protected void setupClients(long deviceId, OXPdDiscoveryTree discoveryTree) {

		// Every client is built from the same admin details and discovery tree; the UI client logs
		// look-and-feel information as soon as it is created.
		uiClient = new HpDeviceUiClient(adminDetails, discoveryTree, oxpdUtils);
		uiClient.logLookAndFeel(deviceId);
		authenticationAdminClient = new HpOxpAuthenticationAdminClient(adminDetails, authState, discoveryTree, oxpdUtils);
		authorizationAdminClient = new HpAuthorizationAdminClient(adminDetails, discoveryTree, oxpdUtils);

		quotaAdminClient = new HpQuotaAdminClient(adminDetails, discoveryTree, oxpdUtils);
		statisticsAdminClient = new HpStatisticsAdminClient(adminDetails, discoveryTree, oxpdUtils);
		deviceInfoClient = new HpDeviceInfoClient(adminDetails, discoveryTree, oxpdUtils);

		hpOxpCertificateManagement = new HpOxpCertificateManagement(adminDetails, discoveryTree, oxpdUtils);
		accessoriesClient = new HpOxpAccessoriesClient(adminDetails, discoveryTree, oxpdUtils);
	}

	protected final boolean scanningFeatureAvailable(OXPdDiscoveryTree discoveryTree) {
		// If fake capability has been set, return immediately.
		if (getConfigBoolean(FAKE_SCAN_CAPABILITY, false)) {
			return true;
		}

		// A null tree or missing feature list becomes an empty list, so the method returns false.
		final List<DiscoveredFeature> discoveredFeatures = (List<DiscoveredFeature>)
				Optional.ofNullable(discoveryTree)
						.map(OXPdDiscoveryTree::getDiscoveredFeatures)
						.map(DiscoveredFeatures::getDiscoveredFeature)
						.orElse(Collections.emptyList());
		// True as soon as any discovered feature has the scan resource type, compared
		// case-sensitively.
		return discoveredFeatures.stream()
				.map(DiscoveredFeature::getResourceType)
				.anyMatch(resourceType -> SCAN_FEATURE.equals(resourceType));
	}

	/**
	 * Cleans up the clients in anticipation of shutting down communication with the device
	 */
	protected void cleanupClients() {

		// Only these clients are cleared; the other client fields keep their last values.
		uiClient = null;
		authenticationAdminClient = null;
		authorizationAdminClient = null;

		quotaAdminClient = null;
		statisticsAdminClient = null;
	}

	private boolean isSingleFunctionPrinter(OXPdDiscoveryTree discoveryTree) {
		// A device counts as single-function exactly when no scan feature is found, so the fake
		// scan option also affects this check.
		return !scanningFeatureAvailable(discoveryTree);
	}

	@Override
	protected String getDeviceHostName() {
		// Both the host name and the port come from adminDetails, so they are available only after
		// config verification.
		return adminDetails.getHostname();
	}

	@Override
	protected short getDevicePort() {
		return adminDetails.getDiscoveryTreePort();
	}

	/**
	 * Returns the registration for "device capabilities" (configuration bypass options).
	 *
	 * @param discoveryTree The device's discovery tree
	 * @return the registration for "device capabilities" (configuration bypass options)
	 */
	protected HpCapabilitiesRegistration getCapabilitiesRegistration(OXPdDiscoveryTree discoveryTree) {
		// Passes this device instance and a null second argument to the capabilities step.
		return new HpCapabilitiesRegistration(this, null, discoveryTree);
	}

	public boolean isFastSwipeLoginFlow() {
		// Unset or unreadable values fall back to false; the same holds for the pad and login-id
		// options below.
		return getConfigBoolean(FAST_SWIPE_LOGIN_FLOW, false);
	}

	public boolean isVirtualNumberPadSupported() {
		return getConfigBoolean(VIRTUAL_NUMBER_PAD, false);
	}

	public boolean isLoginIdFieldNumeric() {
		return getConfigBoolean(CommonConfigOption.LOGIN_ID_FIELD_NUMERIC, false);
	}

	public boolean isLoginPinFieldNumeric() {
		// Unlike the other field options, the numeric PIN field defaults to true.
		return getConfigBoolean(CommonConfigOption.LOGIN_PIN_FIELD_NUMERIC, true);
	}

	@Nullable
	public String getOverrideEmailSubject() {
		// Returns "" for a blank or default value, null for the DEVICE marker (trimmed, any case),
		// and otherwise the configured text unchanged; for example " device " gives null.
		String overrideEmailSubject = getConfig(NATIVE_SCAN_TO_EMAIL_SUBJECT);
		if (isBlankOrDefault(overrideEmailSubject)) {
			return "";
		} else if (overrideEmailSubject.trim().equalsIgnoreCase(DEVICE_VALUE_MARKER)) {
			return null;
		}
		return overrideEmailSubject;
	}

	@Nullable
	public String getOverrideEmailMessage() {
		// Uses the same rules as the subject: "" for blank or default, null for DEVICE, otherwise
		// the stored message.
		String overrideEmailMessage = getConfig(NATIVE_SCAN_TO_EMAIL_MESSAGE);
		if (isBlankOrDefault(overrideEmailMessage)) {
			return "";
		} else if (overrideEmailMessage.trim().equalsIgnoreCase(DEVICE_VALUE_MARKER)) {
			return null;
		}
		return overrideEmailMessage;
	}

	@Nullable
	private String getOverrideEmailAddresses(@Nullable String userEmail,
			HpFutureSmart4ConfigOption config,
			boolean multipleEmailAddresses) {
		// Blank, default or DEVICE give null; USER_EMAIL gives the caller's address, which may
		// itself be null; any other value must pass address validation.
		String overrideEmailAddresses = getConfig(config);
		if (isBlankOrDefault(overrideEmailAddresses)
				|| overrideEmailAddresses.trim().equalsIgnoreCase(DEVICE_VALUE_MARKER)) {
			return null;
		} else if (overrideEmailAddresses.trim().equalsIgnoreCase(USER_EMAIL_ADDRESS_MARKER)) {
			return userEmail;
		}
		Preconditions.checkArgument(
				matchEmailAddresses(overrideEmailAddresses, multipleEmailAddresses),
				"The email addresses is not valid");

		return overrideEmailAddresses;
	}

	@Nullable
	public String getOverrideEmailToAddresses(@Nullable String userEmail) {
		return getOverrideEmailAddresses(
				userEmail,
				NATIVE_SCAN_TO_EMAIL_TO,
				true);
	}

	@Nullable
	public String getOverrideEmailFromAddress(@Nullable String userEmail) {
		return getOverrideEmailAddresses(
				userEmail,
				NATIVE_SCAN_TO_EMAIL_FROM,
				false);
	}

	@Nullable
	public String getOverrideEmailCCAddresses(@Nullable String userEmail) {
		return getOverrideEmailAddresses(
				userEmail,
				NATIVE_SCAN_TO_EMAIL_CC,
				true);
	}

	@Nullable
	public String getOverrideEmailBCCAddresses(@Nullable String userEmail) {
		return getOverrideEmailAddresses(
				userEmail,
				NATIVE_SCAN_TO_EMAIL_BCC,
				true);
	}

	/**
	 * Verifies the value of a given email config key.  If the value is not set to default, the value will be
	 * validated to make sure that it's a valid email address
	 *
	 * @param deviceConfigName     The name of the device config to be verified
	 * @param defaultValue         The value it should be set to if it's not default and is invalid
	 * @param allowMultiEmail      Whether multiple email addresses separated by ';' is allowed
	 */
	protected void verifyEmailConfigWithDefault(
			String deviceConfigName, String defaultValue, boolean allowMultiEmail) {

		// A null value matches none of the markers and fails the address check, so it is replaced
		// with the default, as is any invalid address. The markers are compared here without
		// trimming.
		final String value = getConfig(deviceConfigName);
		if (!"DEFAULT".equalsIgnoreCase(value)
				&& !DEVICE_VALUE_MARKER.equalsIgnoreCase(value)
				&& !USER_EMAIL_ADDRESS_MARKER.equalsIgnoreCase(value) // allowed marker values
				&& !matchEmailAddresses(value, allowMultiEmail)) {
			logger.debug(
					"Invalid config value {}:{} for deviceId: {}. Setting it to {}.",
					value,
					deviceConfigName,
					getDeviceId(),
					defaultValue);
			getDeviceAPI().setDeviceConfig(getDeviceId(), deviceConfigName, defaultValue);
		}
	}

	public boolean matchEmailAddresses(@Nullable String emailAddresses, boolean multipleEmailAddresses) {
		// Blank input, including null, is never a valid address list.
		if (StringUtils.isBlank(emailAddresses)) {
			return false;
		}
		if (!multipleEmailAddresses) {
			// In single mode the whole string is validated as one address, so a ';' list fails.
			return isValidEmailAddress(emailAddresses);
		}
		// Split if set to accept multiple email addresses separated by ';'
		String[] addresses = emailAddresses.split(";", -1);
		if (addresses.length == 0) {
			return false;
		}

		// Every part must be valid; the first invalid part returns false.
		for (String emailAddress : addresses) {
			if (!isValidEmailAddress(emailAddress)) {
				return false;
			}
		}
		return true;
	}

	/**
	 * Returns whether the email is valid.
	 */
	private boolean isValidEmailAddress(String email) {
		try {
			// InternetAddress parses the string and validate applies stricter checks; an
			// AddressException from either is logged and gives false.
			InternetAddress emailObj = new InternetAddress(email);
			emailObj.validate();
		} catch (AddressException ae) {
			logger.debug("Email validation fails for email: {}, deviceId: {}", email, getDeviceId(), ae);
			return false;
		}
		return true;
	}
}
