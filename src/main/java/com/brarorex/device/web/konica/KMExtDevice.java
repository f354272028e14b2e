/*
 * Drives the integration of one networked device through its SOAP device API. A long-running
 * execute loop loads per-device settings into a shared KMExtDeviceConfig, confirms the device
 * answers and is configured correctly, then registers the authentication, print-release and scan
 * apps. It then polls that registration once per ping period until a configuration change or a
 * stop request restarts or ends the loop. Other threads call deviceConfigurationChanged,
 * requestStop and networkCardRead; these set volatile flags and interrupt sleeps to cut waits
 * short. handleSetupError turns setup failures into retry delays and status text. A device being
 * deleted has its apps torn down before it is unregistered.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.annotations.VisibleForTesting;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.google.common.hash.HashCode;
import com.google.common.math.DoubleMath;
import com.google.common.primitives.Doubles;
import com.google.common.util.concurrent.Uninterruptibles;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.MediaInfo;
import com.konicaminolta.service.extopenapi.ResApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetDeviceInfo;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetDeviceSetting;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.konica.device.DeviceStatus;
import com.brarorex.device.web.konica.enums.CardDecodeScheme;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.model.KonicaVersion;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.LookAndFeel;
import com.brarorex.device.web.konica.session.KMDeviceUserStore;
import com.brarorex.device.web.konica.session.KMSessionStore;
import com.brarorex.device.web.konica.session.model.DeviceUserId;
import com.brarorex.device.web.konica.session.model.SessionId;
import com.brarorex.device.web.konica.setup.ApplicationRegistrationHelper;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.DeployableExtDevice;
import com.brarorex.server.lang.ext.device.DeviceDefinition;
import com.brarorex.server.lang.ext.device.ExtDeviceFunction;
import com.brarorex.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.brarorex.server.lang.service.ApplicationLog;
import com.brarorex.server.lang.service.ConfigManager;
import com.brarorex.server.lang.service.DeviceUtilities;
import com.brarorex.server.lang.service.ServerConfig;
import com.brarorex.server.lang.service.TransactionHelper;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.annotation.Resource;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.net.ConnectException;
import java.net.URISyntaxException;
import java.net.UnknownHostException;
import java.security.cert.Certificate;
import java.security.cert.X509Certificate;
import java.time.Duration;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.Set;
import java.util.SortedSet;
import java.util.concurrent.Callable;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.Function;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.CheckForNull;
import javax.annotation.Nullable;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;

/**
 * Subclasses can hook getDeviceConfigName, deleteAuthApp, isValidProductName, loadingConfiguration
 * and the setupDeviceApps overloads. execute blocks in sleeps until a stop is requested.
 */
public abstract class KMExtDevice extends DeployableExtDevice {

	protected static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;
	protected static final Class<MessagesPackage> DEVICE_WEB_MESSAGES_CLASS = MessagesPackage.class;

	/**
	 * Instance field matched against the whole product name by isValidProductName. Any name that
	 * matches is rejected during validation as the wrong device type.
	 */
	public final Pattern SINDOH_REGISTRATION_PRODUCT_NAME = Pattern.compile("^SINDOH.*");

	// property names for Konica Minolta
	public static final String CONFIG_PREFIX = "ext-device.";
	/**
	 * Device-specific keys are built on this prefix. CONFIG_DEVICE_INTEGRATED_SCANNING_ENABLED
	 * further down is a private key written out without it.
	 */
	public static final String KM_CONFIG_PREFIX = CONFIG_PREFIX + "konica-minolta.";
	public static final String CONFIG_ADMIN_PASSWORD = CONFIG_PREFIX + "admin.password";
	public static final String CONFIG_ADMIN_USERNAME = CONFIG_PREFIX + "admin.username";
	public static final String CONFIG_INTEGRATION_ENABLED = CONFIG_PREFIX + "integration.enabled";
	public static final String CONFIG_SHOW_USER_LIST = KM_CONFIG_PREFIX + "login.show-user-list";
	public static final String CONFIG_SHOW_ACCOUNT_CODE = KM_CONFIG_PREFIX + "login.show-account-code";
	public static final String CONFIG_SHOW_ALLOW_ACCOUNT_LIST = KM_CONFIG_PREFIX + "login.allow-account-list";
	public static final String CONFIG_SHOW_ACCOUNT_SEARCH = KM_CONFIG_PREFIX + "login.show-account-search";
	public static final String CONFIG_LOGIN_CONFIRMATION = KM_CONFIG_PREFIX + "login.confirmation.enabled";
	public static final String CONFIG_HOST_BASED_LOGIN = KM_CONFIG_PREFIX + "login.host-based.enabled";
	public static final String CONFIG_HOST_BASED_LOGIN_AUTH = KM_CONFIG_PREFIX + "login.host-based-authentication.enabled";
	public static final String CONFIG_ACCOUNT_LIMITS_MANAGED = KM_CONFIG_PREFIX + "login.account-limit-managed";
	public static final String CONFIG_PRIORITISE_CARD_LOGIN = KM_CONFIG_PREFIX + "login.prioritise-card";
	public static final String CONFIG_APPNO_PULLPRINT = KM_CONFIG_PREFIX + "appno.pullprint";
	public static final String CONFIG_APPNO_AUTH = KM_CONFIG_PREFIX + "appno.auth";
	public static final String CONFIG_APPNO_AUTO_REGISTER = KM_CONFIG_PREFIX + "appno.auto-registering";
	public static final String CONFIG_APPNO_SCAN = KM_CONFIG_PREFIX + "appno.scan";
	 
	public static final String CONFIG_OPENAPI_SSLPORT = KM_CONFIG_PREFIX + "openapi.sslport";
	public static final String CONFIG_OPENAPI_NON_SSLPORT = KM_CONFIG_PREFIX + "openapi.non-sslport";
	public static final String CONFIG_OPENAPI_SSL_ENABLED = KM_CONFIG_PREFIX + "openapi.ssl.enabled";
	public static final String CONFIG_OPENAPI_USERNAME = KM_CONFIG_PREFIX + "openapi.username";
	public static final String CONFIG_OPENAPI_PASSWORD = KM_CONFIG_PREFIX + "openapi.password";
	/**
	 * The three period keys hold seconds. loadingConfiguration multiplies them by 1000, so the
	 * default ping of 300 becomes 300000 ms between registration checks.
	 */
	public static final String CONFIG_PING_PERIOD = KM_CONFIG_PREFIX + "period.ping";
	public static final String CONFIG_ERROR_PERIOD = KM_CONFIG_PREFIX + "period.error";
	public static final String CONFIG_FATAL_PERIOD = KM_CONFIG_PREFIX + "period.fatal";
	public static final String CONFIG_URL_CHANGE_RETRY_PERIOD = KM_CONFIG_PREFIX + "period.url-change-retry";
	public static final String CONFIG_WELCOME_MESSAGE_1 = KM_CONFIG_PREFIX + "message.welcome.line1";
	public static final String CONFIG_WELCOME_MESSAGE_2 = KM_CONFIG_PREFIX + "message.welcome.line2";
	public static final String CONFIG_AUTH_SCREEN_TITLE = KM_CONFIG_PREFIX + "auth.screen.title";
	public static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX + "restricted.allow-multiple-login";
	public static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
	public static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX + "card-decoder-hid";
	public static final String CONFIG_CARD_DECODER_FORCE_MODE = KM_CONFIG_PREFIX + "card-decoder-force-mode";
	public static final String CONFIG_KEYBOARD_CARD_DECODER_REGX = KM_CONFIG_PREFIX + "keyboard-card-decoder-regx";
	public static final String CONFIG_EMAIL_PERSONALIZED_SENDER = KM_CONFIG_PREFIX + "email.personalized-sender";
	public static final String CONFIG_DISPLAY_BALANCE = KM_CONFIG_PREFIX + "display-balance";
	public static final String CONFIG_SKIP_SETUP = KM_CONFIG_PREFIX + "skip-setup";
	public static final String CONFIG_TIMEOUT_ESCROW = KM_CONFIG_PREFIX + "timeout.escrow.mins";
	public static final String CONFIG_TIMEOUT_SESSION = KM_CONFIG_PREFIX + "timeout.session.mins";
	public static final String CONFIG_TIMEOUT_SCAN_PROMPT_SEND_SECS = KM_CONFIG_PREFIX + "timeout.scan-prompt-send.secs";

	public static final String CONFIG_COMPATIBILITY_MODE = KM_CONFIG_PREFIX + "compatibility-mode";
	public static final String CONFIG_APP_BUTTON_TITLE = KM_CONFIG_PREFIX + "app-button.title";
	public static final String CONFIG_APP_RELEASE_TITLE = KM_CONFIG_PREFIX + "app-release.title";
	public static final String CONFIG_APP_SCAN_TITLE = KM_CONFIG_PREFIX + "app-scan.title";
	public static final String CONFIG_USERNAME_BUTTON_LABEL = KM_CONFIG_PREFIX + "username-button.label";
	public static final String CONFIG_PASSWORD_BUTTON_LABEL = KM_CONFIG_PREFIX + "password-button.label";
	public static final String CONFIG_ID_NUMBER_BUTTON_LABEL = KM_CONFIG_PREFIX + "id-number-button.label";
	public static final String CONFIG_LOGIN_CONFIRMATION_MESSAGE = KM_CONFIG_PREFIX + "login-confirmation-message";
	public static final String CONFIG_LOGIN_INSTRUCTION = KM_CONFIG_PREFIX + "login-instruction";
	public static final String CONFIG_KEYBOARD_ADAPTIVE = KM_CONFIG_PREFIX + "keyboard-adaptive";
	public static final String CONFIG_KEEP_DEVICE_SETTINGS = KM_CONFIG_PREFIX + "keep-device-settings";
	public static final String CONFIG_FUNCTION_VERSION = KM_CONFIG_PREFIX + "function-version";
	/**
	 * Stores the hash of the last registered configuration state. setupDeviceApps compares it with
	 * a fresh hash to decide whether the apps must be registered again.
	 */
	public static final String CONFIG_DEVICE_CONFIG_STATE = KM_CONFIG_PREFIX + "device-config-state";
	/**
	 * setForceAppRegistrationKeyToDefault resets this to DEFAULT after one forced registration, so
	 * forcing applies to a single setup pass.
	 */
	public static final String CONFIG_FORCE_APP_REGISTRATION = KM_CONFIG_PREFIX + "force-app-registration";
	public static final String CONFIG_LOGOUT_BEFORE_APP_REGISTRATION = KM_CONFIG_PREFIX + "logout-before-app-registration";
	public static final String CONFIG_LOGOUT_ON_NET_READER_SWIPE = KM_CONFIG_PREFIX + "logout-on-network-reader-swipe";
	public static final String CONFIG_LOGIN_MAX_STORED_SESSIONS = KM_CONFIG_PREFIX + "login.max-stored-sessions";
	public static final String CONFIG_LOGIN_MAX_SESSION_AGE_DAYS = KM_CONFIG_PREFIX + "login.max-session-age-days";
	public static final String CONFIG_LOGIN_DEL_SESSIONS_ON_REGISTER = KM_CONFIG_PREFIX + "login.delete-sessions-on-register";
	public static final String CONFIG_LOGS_TRACK_PARTIAL_JOBS = KM_CONFIG_PREFIX + "logs.track-partial-jobs";
	public static final String CONFIG_LOGS_ACCEPT_AFTER_LOGOUT = KM_CONFIG_PREFIX + "logs.accept-after-logout.mins";
	public static final String CONFIG_APPNO_AUTO_OVERWRITE = KM_CONFIG_PREFIX + "appno.auto-overwrite";
	public static final String CONFIG_CUSTOM_MY_PANEL = KM_CONFIG_PREFIX + "custom-my-panel";
	public static final String CONFIG_LIMIT_DEVICE_FUNCTION = KM_CONFIG_PREFIX + "limit-device-function.zero-balance";
	public static final String CONFIG_ELASTIC_BALANCE = KM_CONFIG_PREFIX + "elastic-balance";
	public static final String CONFIG_CARD_DECODE_SCHEME = KM_CONFIG_PREFIX + "card-decode-scheme";
	public static final String CONFIG_DEVICE_TYPE_A4 = KM_CONFIG_PREFIX + "device-type-a4";

    /**
     * Read with range 1 to 30000 and fallback 5. It caps how many sessions or device user ids one
     * reclaim pass clears.
     */
    public static final String CONFIG_DELETE_SESSION_BATCH_SIZE = KM_CONFIG_PREFIX + "delete-session.batch-size";
    public static final String CONFIG_AUTH_PUBLIC_SETTING = KM_CONFIG_PREFIX + "auth.public-setting";
	public static final String CONFIG_AVOID_ADDITIONAL_MEDIA_INFO = KM_CONFIG_PREFIX + "avoid-additional-media-info";
	public static final String CONFIG_DELIVER_SCAN_ON_LOGOUT = KM_CONFIG_PREFIX + "deliver-scan-on-logout";
	public static final String CONFIG_HIDE_CANCEL_BUTTON_ON_SCAN = KM_CONFIG_PREFIX + "scan.hide-cancel-button";
	public static final String CONFIG_ENABLE_SCREEN_LOGOUT_BUTTON = KM_CONFIG_PREFIX + "enable.screen-logout-button";
    public static final String CONFIG_OVERRIDE_USER_AUTH_SETTING = KM_CONFIG_PREFIX + "user-auth.auto-override";

    public static final String CONFIG_ALLOW_THIRD_PARTY_PULLPRINT_APPS = KM_CONFIG_PREFIX + "allow-third-party-pullprint-apps";
    public static final String CONFIG_ALLOW_THIRD_PARTY_SCAN_APPS = KM_CONFIG_PREFIX + "allow-third-party-scan-apps";
    public static final String CONFIG_USE_HIGH_SECURITY_PORT = KM_CONFIG_PREFIX + "use-high-security-port";
	public static final String CONFIG_INTERNAL_ERR_HANDLING_ENABLED = KM_CONFIG_PREFIX + "internal-error-handling.enabled";
	public static final String CONFIG_INTERNAL_ERR_HANDLING_MSG = KM_CONFIG_PREFIX + "internal-error-handling.message";
	public static final String CONFIG_USE_SSL_FOR_APPS = KM_CONFIG_PREFIX +"use-ssl-for-apps";

	private static final String CONFIG_HOST_BASED_LOGIN_ANONYMOUS = KM_CONFIG_PREFIX + "login.host-based-anonymous.enabled";

	private static final String CONFIG_ADDITIONAL_MEDIA_INFO = KM_CONFIG_PREFIX + "additional-media-info";
	private static final String CONFIG_AVOID_DEVICE_LOCK_ON_SERVER_RESTART = KM_CONFIG_PREFIX + "avoid-device-lock-on-server-restart";
	private static final String CONFIG_WELCOME_TEXT_AND_PAGE_TITLE = KM_CONFIG_PREFIX + "welcome-text-and-page-title-fix";
	private static final String CONFIG_DEVICE_INTEGRATED_SCANNING_ENABLED = "ext-device.integrated-scanning.enabled";
	/**
	 * readAndVerifyConfiguration removes each listed key from the device's stored attributes
	 * wherever it exists. This includes the two public keys in the list.
	 */
	private static final List<String> unsupportedAttributes = Arrays.asList(
			CONFIG_HOST_BASED_LOGIN_ANONYMOUS,
			CONFIG_ADDITIONAL_MEDIA_INFO,
			CONFIG_AVOID_DEVICE_LOCK_ON_SERVER_RESTART,
			CONFIG_WELCOME_TEXT_AND_PAGE_TITLE,
			CONFIG_HIDE_CANCEL_BUTTON_ON_SCAN,
			CONFIG_DELIVER_SCAN_ON_LOGOUT
	);

	private static final Logger logger = LoggerFactory.getLogger(KMExtDevice.class);

	/**
	 * Icon file applied to the print-release and scan apps right after each is registered.
	 */
	private static final String APP_ICON = "papercut-icon.pnl";

	/**
	 * Set when a setup pass ends in a handled SetupException, and cleared before each setup
	 * attempt. Together with isBeingDeleted it decides whether execute runs one last teardown pass
	 * after a stop.
	 */
	protected volatile boolean isRegistrationError = false;

	/**
	 * Written by requestStop from another thread. While true, execute skips reloading
	 * configuration and tears the apps down instead of polling.
	 */
	protected volatile boolean isBeingDeleted;
	/**
	 * Set by deviceConfigurationChanged from another thread and cleared at the start of each pass.
	 * It ends the polling, staging and disabled-integration waits.
	 */
	private volatile boolean deviceConfigurationChanged;

	/**
	 * Holds the session returned by the last registration and is nulled by unregisterDevice.
	 * Readers copy it to a local first because another thread can replace it between reads.
	 */
	@Nullable
	private volatile DeviceSession deviceSession;

	private Locale locale;

	private AuthenticationOptions options;

	/**
	 * Shared mutable settings, filled by loadingConfiguration and adjusted during setup (forced
	 * registration, scan support, media info, auth override). Every outbound object built here
	 * receives this same instance.
	 */
	private final KMExtDeviceConfig config = new KMExtDeviceConfig();

	/**
	 * Device status, used by UI to render the current status
	 */
	private final DeviceStatus deviceStatus = new DeviceStatus(this);

	/**
	 * Last parsed device description. readDeviceDescription refreshes it, and so does an internal
	 * error. It is null when fetching failed.
	 */
	@Nullable
	private Element deviceDescription;

	/**
	 * Filled by setupDeviceApps from the device before apps are registered. getDeviceSettings,
	 * checkDeviceForScanSupport and the media and auth checks read it, so they need setup to have
	 * reached that point.
	 */
	@CheckForNull
	protected TypeAppResExtGetDeviceInfo deviceInfo;

	private KMDeviceManager deviceManagerService;

	private TransactionHelper transactionHelper;

	private ApplicationLog applicationLog;

	private DeviceUtilities deviceUtilities;

	private ServerConfig serverConfig;

	private ConfigManager configManager;

	private OpenApiPortFactory openApiPortFactory;

	/**
	 * Holds the current config-state hash string. It is seeded from the stored key and swapped by
	 * requireUpdateConfigState; a difference between the two triggers registration.
	 */
	private final AtomicReference<String> configStateHash = new AtomicReference<>();

	/**
	 * Runs until a stop is requested. Each pass reloads settings, waits out staging, checks
	 * reachability, validates the description, and sets up and registers the apps. It then polls
	 * the registration until settings change or a stop arrives. After the loop the device is
	 * removed from the manager.
	 */
	public void execute() {

		// Throws NullPointerException before any pass when no definition exists, so setup never
		// starts for that device.
		final DeviceDefinition deviceDefinition = getDeviceDefinition(getDeviceId());

		// The loop ends once a stop is requested. Only a device being deleted while the last setup
		// attempt left a registration error gets one more pass, which tears its apps down.
		boolean lastPass = false;
		while (!isStopRequested() || !lastPass && isBeingDeleted && hasRegistrationError()) {
			// Captured at the top of each pass. Once a stop has been seen, the next evaluation of
			// the loop condition ends the loop, even after the extra teardown pass.
			lastPass = isStopRequested();

			// Can be null after four failed attempts. The checkState below then throws, and the
			// outer catch waits 15 seconds before the next pass.
			final String serverNetAddress = waitForServerNetAddress();

			try {
				logger.debug("Setup: {}, device type: {}", this, deviceDefinition.getDeviceTypeDisplayName());

				// Cleared before work begins so that only a change arriving during this pass ends
				// the polling loop below.
				deviceConfigurationChanged = false;

				Preconditions.checkState(StringUtils.isNotBlank(serverNetAddress),
						"No network address for this server found");

				// When deleting, the settings from the previous pass are kept, so teardown uses
				// the same admin credentials and app numbers.
				if (!isBeingDeleted) {
					loadConfiguration();
				}

				final KMDeviceManager deviceManager = getDeviceManagerService();

				try {
					// A staged device sleeps in five-minute slices and reports deployment status
					// each time. The wait ends when staging ends, a config change arrives or
					// integration is disabled.
					if (shouldEnterStagingWait()) {
						logger.debug("Device is staged, sleeping ...");
						while (shouldRemainStaged()) {
							notifyDeploymentStatus();
							deviceSleep((int) Duration.of(5, ChronoUnit.MINUTES).toMillis());
						}

						// Restarting the pass reloads configuration, so a change made while staged
						// takes effect before any device call.
						if (isStopRequested() || deviceConfigurationChanged || !config.isIntegrationEnabled()) {
							continue;
						}
					}

					// Throws SetupException when the device cannot be confirmed, which lands in
					// handleSetupError below.
					checkDeviceReady(config.getHostname());

					deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-checking-config"));

					// The description must be read before the username rule and the validation,
					// since both read it.
					readDeviceDescription();
					setUsernameFieldOptionalOrMandatory();

					final SetupEvent setupEvent = validateDeviceConfiguration(deviceDefinition.getDeviceTypeDisplayName(), deviceDescription);

					// validateDeviceConfiguration has already written the error status, so the
					// pass only waits the event's period and starts again.
					if (SetupEvent.OK != setupEvent) {
						waitAfterError(setupEvent.waitMillisForEvent(config));
						continue;
					}

                    // Earlier errors and warnings are cleared before setup so that a fresh failure
                    // is the only state shown.
                    getDeviceAPI().clearDeviceErrorState(getDeviceId());
                    getDeviceAPI().setDeviceWarning(getDeviceId(), null);

					isRegistrationError = false;

					// Registers the apps and the device session. A SetupException here goes to
					// handleSetupError; other failures go to the outer catch.
					final KonicaSoapOutbound soapOutbound = setupDevice(
							serverNetAddress, config, deviceManager, deviceDefinition.getDeviceTypeType());
					if (!isBeingDeleted) {
						logger.debug("Setup complete: {}", this);
						completeSuccessfulSetup();
					}

					logger.debug("{} deviceConfigurationChanged: {}, stopRequested: {}, deviceConfig: {}, registrationError: {}",
							this, deviceConfigurationChanged, isStopRequested(), config, isRegistrationError);

					// With integration disabled or the device being deleted, polling is skipped
					// and teardown runs straight away, unless skip-setup is on.
					boolean shouldDeleteApps = isBeingDeleted || !config.isIntegrationEnabled();
					if (!shouldDeleteApps) {

						// Each iteration sleeps one ping period inside checkRegistration, so the
						// device is checked once per period. interruptSleep wakes the loop early.
						while (!deviceConfigurationChanged && !isStopRequested()) {
							logger.debug("check registration: {} deviceConfigurationChanged: {}, stopRequested: {}, deviceConfig: {}",
									this, deviceConfigurationChanged, isStopRequested(), config);
							checkRegistration(soapOutbound);

							try {
								// Reclaim failures are only logged, so a busy device does not stop
								// the registration checks; the next iteration tries again.
								tryReclaimLoginSessions(deviceManager, soapOutbound, config.getDeleteSessionBatchSize());
							}
							catch (final SetupException e) {
								logger.debug("Failed to reclaim login session. Will try later.", e);
							}

							try {
								tryReclaimDeviceUserIds(deviceManager, soapOutbound, config.getDeleteSessionBatchSize());
							}
							catch (final SetupException e) {
								logger.debug("Failed to reclaim device user id. Will try later.", e);
							}
						}

						// A config change ends polling without teardown, and the next pass
						// registers again. Only a delete request tears the apps down.
						shouldDeleteApps = isBeingDeleted;
					}

					if (shouldDeleteApps && !config.isSkipSetup()) {
						// clean up apps
						soapOutbound.scanDeviceApplications(deviceStatus);
						deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-tearing-down") + " ...");
						if (soapOutbound.isAuthAppInstalled() || soapOutbound.isPullPrintAppInstalled() || soapOutbound.isScanAppInstalled()) {
							deleteDeviceApps(soapOutbound);
						}
						deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-tear-down-ok"));
					}
				}
				catch (final SetupException ex) {
					// Every branch of handleSetupError returns ERROR or FATAL. The
					// registration-error flag is therefore set, and the pass waits that event's
					// period before retrying.
					final SetupEvent setupEvent = handleSetupError(ex);

					if(SetupEvent.OK != setupEvent) {
						isRegistrationError = true;
						waitAfterError(setupEvent.waitMillisForEvent(config));
					}
				}

				// Polled once a second. Only a config change or a stop ends this wait, so apps are
				// not deployed again and again while integration is off.
				if (!config.isIntegrationEnabled()) {
					// integration is disabled so don't constantly retry deploying apps
					// and wait for settings to change

					logger.debug("integration not enabled, sleeping ...");
					while (!deviceConfigurationChanged && !isStopRequested()) {
						deviceSleep(1000);
					}
				}
			} catch (final Throwable t) {
				logger.error("{}, waiting before retrying.", t.getMessage(), t);
				deviceSleep(15000);
			}
		}

		try {
			// Runs once after the loop. A SetupException here is only logged.
			unregisterDevice(getDeviceManagerService());
		} catch (final SetupException e) {
			logger.debug("Device wasn't registered in the first place. Un-register is unnecessary.", e);
		}
	}

	/**
	 * Adds two exits to the base staging check: a pending configuration change or disabled
	 * integration ends staging at once.
	 */
	@Override
	public boolean shouldRemainStaged() {
		return super.shouldRemainStaged() && !deviceConfigurationChanged && config.isIntegrationEnabled();
	}

	/**
	 * Runs the base completion, clears any error left from earlier passes and shows the set-up-ok
	 * status.
	 */
	@Override
	public synchronized void completeSuccessfulSetup() {
		super.completeSuccessfulSetup();

	    getDeviceAPI().clearDeviceErrorState(getDeviceId());

		deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-set-up-ok"));
	}

	/**
	 * Decides whether the username field is mandatory. The product name is matched against a
	 * comma-separated list of model fragments in a server-wide key, case-insensitively and by
	 * substring. With the list 'abc, xyz' and product name 'ABC-100', the first entry matches and
	 * the field becomes optional. Blank entries are skipped. A missing product name becomes empty,
	 * so nothing matches and the field stays mandatory.
	 */
	private void setUsernameFieldOptionalOrMandatory() {

		final String productName = Optional.ofNullable(getProductName()).orElse("");
		boolean userNameMandatory = true;
		final boolean userNameMandatoryOverridesExist = !configManager.getString(
				"ext-device.konica-minolta.models-w-optional-username-field").trim().isEmpty();
		if (userNameMandatoryOverridesExist) {
			final String keyValue = configManager.getString("ext-device.konica-minolta.models-w-optional-username-field");
			logger.debug("key: {} = {}", "ext-device.konica-minolta.models-w-optional-username-field", keyValue);
			final String[] models = keyValue.trim().split(",");
			for (final String model : models) {
				if (!model.trim().isEmpty() && (productName.toLowerCase().contains(model.trim().toLowerCase()))) {
					logger.debug("Found sequence '{}' in model identifier '{}'", model.trim(), productName);
					userNameMandatory = false;
					break;
				} else {
					logger.debug("Couldn't find sequence '{}' in model identifier '{}'", model.trim(), productName);
				}
			}
		} else {
			logger.debug("key: {} is not set.", "ext-device.konica-minolta.models-w-optional-username-field");
		}
		logger.debug("userNameMandatory set to {}", userNameMandatory);

		config.setUsernameFieldMandatoryRestriction(userNameMandatory);
	}

	/**
	 * Throws NullPointerException naming the device id when no definition exists.
	 */
	private DeviceDefinition getDeviceDefinition(final long deviceId) {
		final DeviceDefinition deviceDefinition = deviceUtilities.getExtDeviceDefinition(deviceId);
		Preconditions.checkNotNull(deviceDefinition, "No device definition for device: %s", deviceId);
		return deviceDefinition;
	}

	/**
	 * Confirms the device answers before anything else runs, using the minimum authentication
	 * function version. Errors are logged and rethrown for handleSetupError.
	 */
	private void checkDeviceReady(final String host) throws SetupException {
		logger.debug("checkDeviceReady: {}", host);
		deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-checking-device"));
		final KonicaSoapOutbound soapOutbound = createSoapOutbound(host, config,
				ApiUtils.MIN_AUTH_FUNCTION_VERSION, deviceDescription);
		try {
			soapOutbound.confirm(null, OpenAPIConstants.ConfirmType.MFP);
		} catch (final SetupException e) {
			logger.error("Cannot confirm connection to device {}: {}", getDeviceName(), String.valueOf(e));
			throw e;
		}
	}

	/**
	 * Logs in with the device lock, then removes the print-release and scan apps, restoring the
	 * app label to APP before each. The auth app is removed in a finally block, so it goes even
	 * when removing the others fails. The session is logged out last.
	 */
	private void deleteDeviceApps(final KonicaSoapOutbound soapOutbound) throws SetupException {
		final SetupSession session = soapOutbound.loginSetup(
				config.getAdminName(), config.getAdminPassword(), true, deviceStatus);
		try {
			try {
				if (config.isHasPullPrint() && soapOutbound.isPullPrintAppInstalled()) {
					try {
						// A failed label restore is logged but does not block deleting the app
						// itself.
						session.setCustomApplicationSetting("APP");
					} catch (final SetupException ex) {
						logger.error("Failed to restore custom app label: {}", String.valueOf(ex));
					}
					session.deleteApplication(soapOutbound.getPullPrintAppNo(), false);
				}

				if (soapOutbound.isScanAppInstalled()) {
					try {
						session.setCustomApplicationSetting("APP");
					} catch (final SetupException ex) {
						logger.error("Failed to restore custom app label: {}", String.valueOf(ex));
					}
					session.deleteApplication(soapOutbound.getScanAppNo(), false);
				}
			}
			finally {
				if (soapOutbound.isAuthAppInstalled()) {
					deleteAuthApp(session);
				}
			}
		} finally {
			session.logout();
		}
	}

	/**
	 * Overridable step so subclasses can change how the auth app is removed; the base delegates to
	 * the session.
	 */
	protected void deleteAuthApp(final SetupSession session) throws SetupException {
		session.deleteAuthApp();
	}

	/**
	 * Sleeps, treating a stop request as an early wake-up; callers then test isStopRequested
	 * themselves.
	 */
	private void deviceSleep(final int millis) {
		try {
			sleep(millis);
		}
		catch (final ExtDeviceStopRequestedException edsre) {
			logger.debug("Device is being stopped: {}", getDeviceName());
		}
	}

	public boolean hasRegistrationError() {
		return isRegistrationError;
	}

	/**
	 * Records the exception as the device error, then maps it to a status message and an event.
	 * Checks run in order and the first match wins: transport causes, root-cause URI and IO
	 * errors, message substrings, SOAP faults, then a generic FATAL. A message containing 'fail
	 * login' whose root cause is an IOException is therefore shown as a connection error, not as a
	 * login failure.
	 */
	private SetupEvent handleSetupError(final SetupException ex) {
		getDeviceAPI().setDeviceErrorState(getDeviceId(), ex);

		final Throwable rootCause = Throwables.getRootCause(ex);

		String statusMessage;
		final SetupEvent setupEvent;
		// Checked on the direct cause, not the root. A refused connection logs only a warning
		// without a stack trace; an unknown host gets its own message.
		if (ex.getCause() instanceof ClientTransportException) {
			statusMessage = Messages.getString(
					MESSAGES_CLASS, "status-connection-error", config.getHostname(), String.valueOf(config.getPort()));

			if (rootCause instanceof ConnectException) {
				logger.warn(ex.getMessage());
			} else if (rootCause instanceof UnknownHostException) {
				statusMessage = Messages.getString(MESSAGES_CLASS,
						"status-connection-error-unknown-host", config.getHostname(), String.valueOf(config.getPort()));
				logger.error(ex.getMessage(), ex);
			} else {
				logger.error(ex.getMessage(), ex);
			}
			setupEvent = SetupEvent.ERROR;
		} else if (rootCause instanceof URISyntaxException) {
			statusMessage = Messages.getString(MESSAGES_CLASS, "status-connection-error-illegal-endpoint");
			logger.error(ex.getMessage(), ex);
			setupEvent = SetupEvent.ERROR;
		} else if (rootCause instanceof IOException) {
			statusMessage = Messages.getString(
					MESSAGES_CLASS, "status-connection-error", config.getHostname(), String.valueOf(config.getPort()));
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.ERROR;
		} else if (ex.getMessage().contains("DeviceLock") || ex.getMessage().contains("Device Lock")) {
			if (getDeviceManagerService().isConfiguredDeviceExistsInMemory(getDeviceId())) {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status.update-config.device-locked");
			} else {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status.restart-server-or-fresh-setup.device-locked");
			}
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.ERROR;
		} else if (ex.getMessage().contains("fail login")) {
			statusMessage = Messages.getString(MESSAGES_CLASS, "status-fail-login");
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.FATAL;
		} else if (ex.getMessage().contains("no permission")) {
			statusMessage = Messages.getString(MESSAGES_CLASS, "status-no-permission");
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.ERROR;
		} else if (ex.getMessage().contains("HDD not installed")) {
			statusMessage = Messages.getString(MESSAGES_CLASS, "status-hdd-not-installed");
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.FATAL;
		} else if (ex.getMessage().contains("MiddleAuthServer")) {
			statusMessage = Messages.getString(MESSAGES_CLASS, "status-consider-restart", ex.getMessage());
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.ERROR;
		} else if (ex.getMessage().contains("login: error=9, message=Error")
				|| ex.getMessage().contains("login: error=9, message=Fatal")) {
			if (getDeviceManagerService().isConfiguredDeviceExistsInMemory(getDeviceId())) {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status.update-config.device-error");
			} else {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status.restart-server-or-fresh-setup.device-error");
			}
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.FATAL;
		} else if (ex.getMessage().contains("login: error=9, message=DuringServiceMode")
				|| ex.getMessage().contains("login: error=9, message=DuringAdminMode")) {
			if (getDeviceManagerService().isConfiguredDeviceExistsInMemory(getDeviceId())) {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status.update-config.device-locked");
			} else {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status.restart-server-or-fresh-setup.device-locked");
			}
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.ERROR;
		} else if (ex.getMessage().contains("error=8, message=SSL")) {
			statusMessage = Messages.getString(MESSAGES_CLASS, "status-openapi-ssl");
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.FATAL;
		} else if (ex.getMessage().contains("CMS Validity Check Error")) {
			applicationLog.logError(MESSAGES_CLASS, "solution-key-validation-error",
					new String[]{getRegisteredDeviceTypeDisplayName(), getDeviceName()});
			String message = Messages.getString(MESSAGES_CLASS, "solution-key-validation-error",
					getRegisteredDeviceTypeDisplayName(), getDeviceName());
			getDeviceAPI().setDeviceWarning(getDeviceId(), message);

			statusMessage = Messages.getString(MESSAGES_CLASS, "status-solution-key");
			logger.error(ex.getMessage());
			setupEvent = SetupEvent.ERROR;
		} else if (rootCause instanceof SOAPFaultException) {
			final KonicaSoapFault fault =
					KonicaSoapFault.fromException((SOAPFaultException)rootCause);
			if (StringUtils.contains(fault.errorDetails, "GeneralOutOfAuthority")) {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status-openapi-access");
			} else if (StringUtils.contains(fault.errorDetails, "OpenApiPasswordMismatch")) {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status-openapi-password");
			} else {
				statusMessage = Messages.getString(MESSAGES_CLASS, "status-openapi-error",
						fault.faultString, String.format("%s-%s %s", fault.faultRequest,
								fault.errorDetails, fault.errorDescription).trim());
			}
			logger.error("SOAP Fault: {}", fault);
			setupEvent = SetupEvent.FATAL;
		} else {
			statusMessage = Messages.getString(MESSAGES_CLASS, "status-device-error");
			logger.error(ex.getMessage(), ex);
			setupEvent = SetupEvent.FATAL;
		}

		// The retry time is appended to the status so users can see when the next attempt happens.
		final String retryMsg = Messages.getString(MESSAGES_CLASS, "retry-device-registration", getNextRetryMsgArg(setupEvent));
		deviceStatus.updateInternal(statusMessage + "\n" + retryMsg);

		// During deployment the error is also reported to the deployment status manager, and
		// deployment is marked finished.
		if (isDeploying()) {
			getDeviceDeploymentStatusManager().setError(statusMessage);
			getDeviceDeploymentStatusManager().setDeploying(false);
			notifyDeploymentStatus();
		}

		return setupEvent;
	}

	/**
	 * Adds the event's wait to the current time and formats it as a 12-hour clock in the root
	 * locale. A 60000 ms wait at 14:05:00 gives 02:06:00 PM.
	 */
	private String getNextRetryMsgArg(final SetupEvent setupEvent) {
		final DateTimeFormatter timeFormatter = DateTimeFormatter.ofPattern("hh:mm:ss a").withLocale(Locale.ROOT);
		return timeFormatter.format(LocalDateTime.now().plus(
				setupEvent.waitMillisForEvent(config), ChronoUnit.MILLIS));
	}

	private void waitAfterError(final int milliSeconds) {
		logger.debug("waiting after error: {}ms", milliSeconds);
		deviceSleep(milliSeconds);
	}

	/**
	 * Confirms the apps are still registered, then sleeps one ping period in finally. Connection
	 * failures only update the status and return, which keeps the polling loop alive. So do
	 * 'Internal Server Error' failures when internal-error handling is on. Any other
	 * SetupException escapes to execute's handler and restarts setup.
	 */
	private void checkRegistration(final KonicaSoapOutbound soapOutbound) throws SetupException {
		logger.debug("Confirm registration deviceId: {}", soapOutbound.getDeviceID());
		try {
			confirmRegistration(soapOutbound);

			// A good confirmation clears the warning and error state first, so checkSha1Warning
			// can set a fresh warning after it.
			getDeviceAPI().setDeviceWarning(getDeviceId(), null);
	        getDeviceAPI().setDeviceErrorState(getDeviceId(), "");

			checkSha1Warning(soapOutbound);

			final DeviceSession deviceSession = this.deviceSession;
			// Recovery from the internal-error state is announced once: the session flag is
			// cleared and the recovered status is shown.
			if (deviceSession != null && deviceSession.hasInternalError()) {
				logger.debug("Recovered from Internal Error.");

				deviceSession.setHasInternalError(false);
				deviceStatus.updateInternal(
						Messages.getString(MESSAGES_CLASS, "status-intermittent-500-errors-recovered"));
			}
		}
		catch (final ConnectionException ex) {
			getDeviceAPI().setDeviceErrorState(getDeviceId(), ex);

			if (ex.getCause() instanceof IOException || ex.getCause() instanceof ClientTransportException) {
				deviceStatus.updateInternal(Messages.getString(
						MESSAGES_CLASS, "status-connection-error", config.getHostname(), String.valueOf(config.getPort())));
			}
			else {
				deviceStatus.updateInternal(Messages.getString(
						MESSAGES_CLASS, "status-error-waiting"));
			}

			// ConnectionException is thrown if any network connection errors occur.
			// Waiting until
			// packets are received again

			logger.debug("waiting after connection error", ex);
			return;
		} catch (final SetupException ex) {
			if (config.isInternalErrorHandlingEnabled() && ex.getMessage().contains("Internal Server Error")) {
				deviceStatus.updateInternal(
						Messages.getString(MESSAGES_CLASS, "status-intermittent-500-errors"));

				final DeviceSession deviceSession = this.deviceSession;
				// Only the first internal error in a run records the reboot timestamp. It comes
				// from a freshly fetched description, or from the last known one if fetching
				// fails.
				if (deviceSession != null && !deviceSession.hasInternalError()) {
					logger.debug("Internal Error encountered. Displaying error message on the device panel.");

					deviceSession.setHasInternalError(true);

					Element deviceDescription = fetchDeviceDescription();
					if (deviceDescription != null) {
						deviceSession.setLastRebootTimeStamp(getRebootTimeStamp(deviceDescription));
						this.deviceDescription = deviceDescription;
					} else {
						deviceSession.setLastRebootTimeStamp(getRebootTimeStamp(this.deviceDescription));
					}
				}

				logger.debug("waiting after internal error", ex);
				return;
			}
			throw ex;
		} finally {
			deviceSleep(config.getPingPeriod());
		}
	}

	/**
	 * Only browser-based outbound objects expose certificates. Any certificate whose signature
	 * algorithm starts with SHA1 sets a warning that points at CONFIG_USE_HIGH_SECURITY_PORT.
	 */
	private void checkSha1Warning(final KonicaSoapOutbound soapOutbound) {
		if (soapOutbound instanceof KonicaSoapOutboundBrowser && config.isShowSha1Message()) {
			for (final Certificate cert : ((KonicaSoapOutboundBrowser)soapOutbound).getCertificates()) {
				if (cert instanceof X509Certificate) {
					final String sigAlgName = ((X509Certificate)cert).getSigAlgName();
					if (sigAlgName != null && sigAlgName.toUpperCase().startsWith("SHA1")) {
						getDeviceAPI().setDeviceWarning(getDeviceId(),
								Messages.getString(MESSAGES_CLASS, "server-running-on-weak-security-port",
										CONFIG_USE_HIGH_SECURITY_PORT));
					}
				}
			}
		}
	}

	/**
	 * Asks the store for sessions it deems reclaimable under the current config, treating null as
	 * none. It logs in to the device only when there is work. Failures while deleting are handled
	 * inside tryDeleteLoginSessions, but a failing login or logout throws to the caller.
	 */
	private void tryReclaimLoginSessions(final KMDeviceManager deviceManager,
			final KonicaSoapOutbound soapOutbound, final int deleteSessionBatchSize) throws SetupException {

		final KMSessionStore sessionStore = deviceManager.getSessionStore(getDeviceId(), getDeviceName());

		final Set<SessionId> sessions = Optional.ofNullable(
				sessionStore.findReclaimableSessionIds(config)).orElse(Collections.emptySet());


		if (!CollectionUtils.isEmpty(sessions)) {
			final SetupSession setupSession = soapOutbound.loginSetup(
					config.getAdminName(), config.getAdminPassword(), true, deviceStatus);
			tryDeleteLoginSessions(setupSession, sessionStore, sessions, deleteSessionBatchSize);
			setupSession.logout();
		} else {
			logger.debug("tryReclaimLoginSessions empty for device: {}", getDeviceName());
		}
	}

	/**
	 * Same shape as tryReclaimLoginSessions, but for the device user ids held in the device user
	 * store.
	 */
	private void tryReclaimDeviceUserIds(final KMDeviceManager deviceManager,
			final KonicaSoapOutbound soapOutbound,final int deleteSessionBatchSize) throws SetupException {
		logger.debug("tryReclaimDeviceUserIds for device: {}", getDeviceName());
		final KMDeviceUserStore deviceUserStore = deviceManager.getDeviceUserStore(getDeviceId(), getDeviceName());

		final Set<DeviceUserId> deviceUserIds = Optional
				.ofNullable(deviceUserStore.findReclaimableDeviceUserIds(config)).orElse(Collections.emptySet());

		if (!CollectionUtils.isEmpty(deviceUserIds)) {
			final SetupSession setupSession = soapOutbound.loginSetup(config.getAdminName(), config.getAdminPassword(),
					true, deviceStatus);
			tryDeleteDeviceUserIds(setupSession, deviceUserStore, deviceUserIds, deleteSessionBatchSize);
			setupSession.logout();
		} else {
			logger.debug("tryReclaimDeviceUserIds empty for device: {}", getDeviceName());
		}
	}

	/**
	 * Returns whether the batch was deleted. Failures are logged instead of thrown, so one bad
	 * batch does not abort the caller.
	 */
	private boolean tryDeleteLoginSessions(final SetupSession setupSession, final KMSessionStore sessionStore,
			final Collection<SessionId> sessions, final int deleteSessionBatchSize) {
		logger.debug("tryDeleteLoginSessions: device: {}, sessionCount: {}, sessions: {}", getDeviceName(),
				sessions.size(), sessions);
		try {
			deleteUserSessions(setupSession, sessionStore, sessions, deleteSessionBatchSize);
			return true;

		} catch (final SetupException ex) {

			logger.error("Unable to delete user sessions for device {}: {}", getDeviceName(), ex.getMessage());
			return false;
		}
	}

	private boolean tryDeleteDeviceUserIds(final SetupSession setupSession, final KMDeviceUserStore deviceUserStore,
			final Collection<DeviceUserId> deviceUserIds, final int deleteSessionBatchSize) {
		logger.debug("tryDeleteLoginSessions: device: {}, sessionCount: {}, sessions: {}", getDeviceName(),
				deviceUserIds.size(), deviceUserIds);
		try {
			deleteDeviceUserIds(setupSession, deviceUserStore, deviceUserIds, deleteSessionBatchSize);
			return true;

		} catch (final SetupException ex) {
			logger.error("Unable to delete user sessions for device {}: {}", getDeviceName(), ex.getMessage());
			return false;
		}
	}

	/**
	 * Clears at most limit sessions per call, so a large backlog is worked off over several ping
	 * periods. Each session is cleared on the device before it is marked reclaimed in the store,
	 * so a failed device call leaves that id for a later pass. Progress counts against the whole
	 * reclaimable set: with limit 5 and 20 sessions it reports 1 of 20 (5%) up to 5 of 20 (25%).
	 */
	private void deleteUserSessions(final SetupSession setupSession, final KMSessionStore sessionStore,
			final Collection<SessionId> sessions, final int limit)	throws SetupException {

		int i = 0;
		// Which ids form the batch depends on the iteration order of the collection passed in.
		final Set<SessionId> deleteSessions = sessions.stream().limit(limit).collect(Collectors.toSet());

		for (final SessionId sessionId : deleteSessions) {
			if (logger.isDebugEnabled()) {
				logger.debug("delete stored session for user: {}, {}", sessionStore.findUserId(sessionId.getId()).orElse(null), sessionId);
			}

			i++;
			deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-deleting-user-data",
					String.valueOf(i), String.valueOf(sessions.size()), String.valueOf(100 * i / sessions.size())));

			setupSession.clearUserProperties(sessionId.getId());
			sessionStore.reclaimSessions(Collections.singletonList(sessionId));
		}
	}

	private void deleteDeviceUserIds(final SetupSession setupSession, final KMDeviceUserStore deviceUserStore,
			final Collection<DeviceUserId> deviceUserIds, final int deviceUdersLimit) throws SetupException {

		int i = 0;
		// Unlike deleteUserSessions, progress here counts against the batch, so 5 ids report 1 of
		// 5 (20%) through 5 of 5 (100%).
		final Set<DeviceUserId> deleteIds = deviceUserIds.stream().limit(deviceUdersLimit).collect(Collectors.toSet());

		for (final DeviceUserId deviceUserId : deleteIds) {
			if (logger.isDebugEnabled()) {
				logger.debug("delete device user id for user: {}, {}", deviceUserStore.findUsername(deviceUserId.getId()).orElse(null), deviceUserId);
			}

			i++;
			deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-deleting-user-data",
					String.valueOf(i), String.valueOf(deleteIds.size()), String.valueOf(100 * i / deleteIds.size())));

			setupSession.clearUserProperties(deviceUserId.getId());
			deviceUserStore.reclaimDeviceUserIds(Collections.singletonList(deviceUserId));
		}
	}

	/**
	 * Returns OK when no description could be fetched. Otherwise it checks the product name, then
	 * SSL, then API access, and stops at the first failure. That failure is written as a device
	 * error with a FATAL retry time.
	 */
	private SetupEvent validateDeviceConfiguration(final String extDeviceTypeDisplayName, final @Nullable Element deviceDescription) {

		SetupEvent setupEvent = SetupEvent.OK;

		if(deviceDescription != null) {

			final String productName = getProductNameValue(deviceDescription);

			if (! isValidProductName(productName)) {
				logger.error("Wrong device configuration for: {}, device type registered: {}, ProductName received: {}",
						getDeviceName(), extDeviceTypeDisplayName, productName);
				setDeviceError("status-wrong-device-type", SetupEvent.FATAL, productName);
				setupEvent = SetupEvent.FATAL;
			}
			else if (! isSslEnabled(deviceDescription)) {
				logger.error("OpenAPI SSL setting must be enabled for on device: {}", getDeviceName());
				setDeviceError("status-openapi-ssl", SetupEvent.FATAL);
				setupEvent = SetupEvent.FATAL;
			}
			else if (! isOpenAPIAccessConfigured(deviceDescription)) {
				logger.error("OpenAPI access must be enabled on device: {}", getDeviceName());
				setDeviceError("status-openapi-access", SetupEvent.FATAL);
				setupEvent = SetupEvent.FATAL;
			}
		}

		return setupEvent;
	}

	/**
	 * Builds the message in the device locale and stores it as both error and warning. The status
	 * line then shows the next retry time for the given event.
	 */
	private void setDeviceError(final String key, final SetupEvent setupEvent, @Nullable String ... args) {

		final String statusMessage = Messages.getString(MESSAGES_CLASS, locale, key, args);
		setDeviceError(statusMessage);

		final String retryMsg = Messages.getString(MESSAGES_CLASS, "retry-device-registration",  getNextRetryMsgArg(setupEvent));
		deviceStatus.updateInternal(retryMsg);
	}

	public void setDeviceError(final String message) {
        getDeviceAPI().setDeviceErrorState(getDeviceId(), message);
        getDeviceAPI().setDeviceWarning(getDeviceId(), message);
	}

	/**
	 * Any value other than Off, compared ignoring case, counts as configured. Expects the
	 * Configuration, OpenApiConfiguration and Type elements to be present.
	 */
	private boolean isOpenAPIAccessConfigured(final Element deviceDescription) {
		final String setting = (String) deviceDescription.element("Configuration")
				.element("OpenApiConfiguration")
				.element("Type").getData();
		return !StringUtils.equalsIgnoreCase(setting, "Off");
	}

	/**
	 * Boolean.parseBoolean is true only for 'true' ignoring case; any other text, including Y,
	 * means SSL is treated as off.
	 */
	private boolean isSslEnabled(final Element deviceDescription) {
		final String sslSetting = (String) deviceDescription.element("Configuration")
			.element("OpenApiConfiguration")
			.element("Ssl").getData();
		return Boolean.parseBoolean(sslSetting);
	}

	protected boolean isValidProductName(final String productName) {
		return ! SINDOH_REGISTRATION_PRODUCT_NAME.matcher(productName).matches();
	}

	/**
	 * Unlike getProductName, this lookup is not null-safe; it is only called with a description
	 * already known to be non-null.
	 */
	private String getProductNameValue(final Element deviceDescription) {
		return (String) deviceDescription.element("Configuration").element("DeviceConfiguration").element("ProductName").getData();
	}

	/**
	 * Sets up with the version chosen for the device type. If the device rejects it with a
	 * solution-key error, setup is retried once at the minimum authentication function version.
	 */
	protected KonicaSoapOutbound setupDevice(
			final String serverNetAddress, final KMExtDeviceConfig config,
			final KMDeviceManager deviceManager, final String extDeviceTypeName)
					throws SetupException {

		final KonicaVersion version = getFunctionVersionForDeviceType(extDeviceTypeName,
				OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue());
		try {
			return setupLegacyDevice(serverNetAddress, config, deviceManager, version);
		} catch (final SetupException e) {
			if (ApiUtils.isSolutionKeyError(e)) {
				logger.debug("Failed to setup device due to solution key error: {}"
						+ " - Fall back to OpenAPI 3.x functions", String.valueOf(e));
				return setupLegacyDevice(
						serverNetAddress, config, deviceManager, ApiUtils.MIN_AUTH_FUNCTION_VERSION);
			}
			throw e;
		}
	}

	/**
	 * A parseable function-version override wins: '4.3' becomes major 4, minor 3. Unparseable text
	 * gives null and falls through to the next checks. The device type named in the next branch
	 * gets 4.0, browser auth gets its minimum, and anything else gets the minimum auth version.
	 */
	protected KonicaVersion getFunctionVersionForDeviceType(final String deviceTypeName, final short authAppType) {
		Double overrideFunctionVersion = null;
		if (StringUtils.isNotBlank(config.getFunctionVersion())) {
			// Try parsing the override configuration
			overrideFunctionVersion = Doubles.tryParse(config.getFunctionVersion());
			logger.debug("Override function version to: {}", overrideFunctionVersion);
		}

		if (overrideFunctionVersion != null) {
			return toKonicaVersion(overrideFunctionVersion);
		} else  if (deviceTypeName.equals("EXT_KONICA_MINOLTA_4")) {
			return new KonicaVersion(4, 0);
		} else if (authAppType == OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue()) {
			return ApiUtils.MIN_BROWSER_AUTH_FUNCTION_VERSION;
		} else {
			return ApiUtils.MIN_AUTH_FUNCTION_VERSION;
		}
	}

	/**
	 * Splits the decimal text at the dot: 4.0 gives 4 and 0, and 3.5 gives 3 and 5. At least two
	 * parts are required.
	 */
	protected static KonicaVersion toKonicaVersion(final Double value) {
		final String[] version = StringUtils.split(value.toString(), '.');
		Preconditions.checkArgument(version.length > 1);
		return new KonicaVersion(Integer.parseInt(version[0]), Integer.parseInt(version[1]));
	}

	/**
	 * Builds the outbound object for the given version and sets up the apps with no extra action.
	 * It then registers the session. The returned object is the one execute polls.
	 */
	private KonicaSoapOutboundLegacy setupLegacyDevice(
			final String serverNetAddress, final KMExtDeviceConfig config,
			final KMDeviceManager deviceManager, final KonicaVersion version)
					throws SetupException {
		logger.debug("Setting up legacy device...");
		final KonicaSoapOutboundLegacy device = createSoapOutbound(
				serverNetAddress, config, version, deviceDescription);
		final Set<PreAuthResult> authScreens = setupDeviceApps(device, null);
		registerDevice(() -> registerLegacyDevice(deviceManager, device, authScreens));
		logger.debug("Finished setting up legacy device");
		return device;
	}

	/**
	 * Each of the three apps gets its own version from getApplication, which may lower the
	 * requested version to what the device description lists.
	 */
	@VisibleForTesting
	KonicaSoapOutboundLegacy createSoapOutbound(final String serverNetAddress,
			final KMExtDeviceConfig config, final KonicaVersion version,
			final Element deviceDescription) {

		final Application authApp = getApplication(OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue(), version);
		final Application pullPrintApp = getApplication(OpenApiMessageSpec.ApplicationType.PULL_PRINT.getValue(), version);
		final Application scanApp = getApplication(OpenApiMessageSpec.ApplicationType.BROWSER_SCAN.getValue(), version);
		return new KonicaSoapOutboundLegacy(getDeviceId(), config, getDeviceName(),
				serverNetAddress, serverConfig.getServerPort(), serverConfig.getServerSslPort(),
				openApiPortFactory, authApp, pullPrintApp, scanApp, getDeviceManagerService(), deviceDescription);
	}

	/**
	 * Picks the function version for one app type. The device's highest listed version is the
	 * ceiling, and the app type's minimum is used when none is listed. The requested version is
	 * kept unless it exceeds the ceiling or is zero, compared within 0.01. On a device listing up
	 * to 3.5, a request for 4.0 yields 3.5, 3.1 yields 3.1, and 0.0 yields 3.5.
	 */
	protected Application getApplication(final short appType, final KonicaVersion version) {
		final double defaultVersion = OpenApiMessageSpec.AppTypeMinFunctionalVersion
				.getFunctionVersion(appType).asDouble();
		final Double supportedVersion = Optional
				.ofNullable(Iterables.getLast(getFunctionVersions(appType), defaultVersion))
				.orElse(defaultVersion);
		final KonicaVersion appSpecificVersion = getAppSpecificSupportedVersion(version, supportedVersion, appType);
		final double requestedVersion = appSpecificVersion.asDouble();
		final boolean useSupportedVersion = DoubleMath.fuzzyCompare(requestedVersion, supportedVersion, 1e-2) > 0
				|| DoubleMath.fuzzyCompare(requestedVersion, 0, 1e-2) == 0;
		final KonicaVersion selectedVersion =
				toKonicaVersion(useSupportedVersion ? supportedVersion : requestedVersion);
		final OpenApiMessageSpec.ApplicationType applicationType = OpenApiMessageSpec.ApplicationType.valueOf(appType);
		logger.debug("Application '{}' selected version: {}.{}, requested: {}, max: {}", applicationType,
				selectedVersion.getMajor(), selectedVersion.getMinor(), requestedVersion, supportedVersion);
		return new Application(applicationType, selectedVersion.getMajor(), selectedVersion.getMinor());
	}

	private KonicaVersion getAppSpecificSupportedVersion(KonicaVersion version, final Double supportedVersion, final short appType) {
		// For integrated scanning, use version 4.9 if the device supports at least that version,
		// unless the config pins the browser scan app function version to 4.0.
        if (appType == OpenApiMessageSpec.ApplicationType.BROWSER_SCAN.getValue()  && supportedVersion >= OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9.getValue().asDouble()) {
			String functionVersion_4_0 =
					String.valueOf(OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_0.getValue().asDouble());
			if (getConfig().getBrowserScanAppFunctionVersion() != null &&
					getConfig().getBrowserScanAppFunctionVersion().trim().equals(functionVersion_4_0)) {
				logger.debug("Application '{}' max : {}. Keeping OpenAPI communication at {} due to config browser.scan-app-function-version " +
						"set to this version.",
						appType, supportedVersion, getConfig().getBrowserScanAppFunctionVersion());
				return OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_0.getValue();
			}
			return OpenApiMessageSpec.ScanAppTypePaperCutSupportedVersion.INTEGRATED_SCANNING_4_9.getValue();
		}
		// Other app types, and scan apps on devices below 4.9, keep the caller's version.
		return version;
	}

	/**
	 * Compares a fresh hash with the held one and stores the fresh one in the same step, so two
	 * calls in a row report a change only the first time. A null held value, as on a first setup,
	 * counts as a change.
	 */
	private synchronized boolean requireUpdateConfigState(final KonicaSoapOutbound soapOutbound) {
		final String newState = computeDeviceConfigHash(soapOutbound).toString();
		final String oldState = configStateHash.getAndSet(newState);
		final boolean result = !newState.equals(oldState);

		logger.debug("Device configuration {} required: oldState={}, newState={}", result ? "" : "not", oldState, newState);
		return result;
	}

	private HashCode computeDeviceConfigHash(final KonicaSoapOutbound soapOutbound) {
		return new KMExtDeviceConfigState(soapOutbound, this, options).asHash();
	}

	/**
	 * Reads device info, adjusts the media and auth settings from it, scans the installed apps and
	 * runs the optional action. Unless setup is skipped or integration is off, all apps are
	 * registered when the stored hash differs, the apps need an update or registration is forced.
	 * Otherwise it only logs in without the device lock to rebuild the auth screens. Returns the
	 * auth screen results, or just ok when setup is skipped.
	 */
	protected Set<PreAuthResult> setupDeviceApps(final KonicaSoapOutbound soapOutbound, final @Nullable Callable<Void> action) throws SetupException {
		logger.debug("setup applications on device: {}", soapOutbound);

		Set<PreAuthResult> authScreens = EnumSet.of(PreAuthResult.ok);

		// Rejects devices below the minimum API level before any device info is fetched.
		validateOpenAPIVersion();

		deviceInfo = soapOutbound.getDeviceInfo();

		logger.debug("Device Information: {}", ApiUtils.toString(deviceInfo.getDeviceInformation()));
		logger.debug("Auth information: {}", ApiUtils.toString(deviceInfo.getAuthenticationInformation()));
		logger.debug("Account Map Operation Method: {}", deviceInfo.getAccountMapOperationMethod());
		logger.debug("Panel information: {}", ApiUtils.toString(deviceInfo.getPanelInformation()));
		logger.debug("Supported functions: {}", ApiUtils.toString(deviceInfo.getSupportFunction()));
		logger.debug("HDD Installed: {}", ApiUtils.booleanValue(deviceInfo.getHDD().getInstalled().shortValue()));
		logger.debug("Auth Device List: {}", ApiUtils.toString(deviceInfo.getAuthenticationDeviceList().getAuthenticationDevice()));

		// Both calls must follow getDeviceInfo because they read deviceInfo.
		// overrideUserAuthentication can throw and stop setup here.
		updateAvoidMediaInfoConfigBasedOnDeviceCapability();
		overrideUserAuthentication();

		soapOutbound.scanDeviceApplications(deviceStatus);

		if (action != null) {
			try {
				action.call();
			} catch (final Exception e) {
				// Checked exceptions from the action are wrapped unchecked, so they bypass
				// handleSetupError and reach execute's generic handler.
				throw new ApplicationException("setup action failed", e);
			}
		}

		if (! config.isSkipSetup() && config.isIntegrationEnabled()) {
			// Seeding from the stored key lets the comparison survive server restarts, so an
			// unchanged device keeps its registration.
			configStateHash.set(getDeviceConfig(CONFIG_DEVICE_CONFIG_STATE));

			final boolean registrationRequired = requireUpdateConfigState(soapOutbound)
					|| soapOutbound.isApplicationUpdateRequired();

			final boolean registrationForced = config.isForceAppRegistration();
			logger.debug("Config service state hash: {}, registrationRequired: {}, registrationForced: {}",
					configStateHash.get(), registrationRequired, registrationForced);

			if (registrationForced || registrationRequired) {
				final String deviceName = soapOutbound.getDeviceName();
				logger.debug("setupDeviceApps: {} - register all apps", deviceName);

				authScreens = setupDeviceApps(soapOutbound);
				// Forcing is cleared after one registration so the next pass does not register
				// again.
				if (registrationForced) {
					//set "register always" back to default
					setForceAppRegistrationKeyToDefault(deviceName);
				}

				// Recomputed after registration and persisted, so the stored key matches the state
				// just registered.
				configStateHash.getAndSet(computeDeviceConfigHash(soapOutbound).toString());
				setDeviceConfig(CONFIG_DEVICE_CONFIG_STATE, configStateHash.get());
			} else {
				logger.debug("setupDeviceApps: {} - skip app registration", soapOutbound.getDeviceName());

				logger.debug("({}/{}): Getting session without device lock to create auth screen",
						soapOutbound.getDeviceName(), soapOutbound.getDeviceID());
				// When no registration is needed, a session without the device lock is enough to
				// build the auth screens. It is logged out even if building fails.
				final SetupSession session = soapOutbound.loginSetup(
						config.getAdminName(), config.getAdminPassword(), false, deviceStatus);
				try {
					authScreens = session.buildAuthScreens(locale, options, config, false);
				}
				finally {
					session.logout();
				}
			}
		}
		return authScreens;
	}

	/**
	 * Updates both the stored key and the in-memory flag so the current pass and later reloads
	 * agree.
	 */
	private void setForceAppRegistrationKeyToDefault(String deviceName) {
		logger.debug("{} - Changing force app registration config key to default", deviceName);
		setDeviceConfig(CONFIG_FORCE_APP_REGISTRATION, "DEFAULT");
		config.setForceAppRegistration(false);
	}

	/**
	 * Derives the device's API level from its highest authentication function version, or from 0
	 * when none is listed. A result above 0 but below 3.1, within 0.01, fails setup; a result of 0
	 * is let through.
	 */
	private void validateOpenAPIVersion() throws SetupException {
		final double defaultFuncLevel = 0;
		final double version = ApiUtils.getOpenAPIVersion(
				OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue(),
				Optional.ofNullable(Iterables.getLast(getFunctionVersions(
						OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue()), defaultFuncLevel))
				.orElse(defaultFuncLevel));
		logger.debug("Device OpenAPI version: {}", version);
		if (DoubleMath.fuzzyCompare(version, 0, 1e-2) > 0
				&& DoubleMath.fuzzyCompare(version, 3.1, 1e-2) < 0) {
			throw new SetupException("Device: " + this + " doesn't support at least OpenAPI 3.1");
		}
	}

	/**
	 * Takes the device lock for full registration and optionally clears registered sessions first.
	 * The session is logged out in finally.
	 */
	private Set<PreAuthResult> setupDeviceApps(final KonicaSoapOutbound soapOutbound) throws SetupException {
		final SetupSession session = soapOutbound.loginSetup(
				config.getAdminName(), config.getAdminPassword(), true, deviceStatus);

		try {
				if(config.isLoginDeleteSessionsOnRegister()) {
				logger.debug("Deleting all pre-existing user sessions on registration");
				final KMSessionStore sessionStore = deviceManagerService.getSessionStore(getDeviceId(), getDeviceName());

				// Deletion is capped by the batch size, so only that many existing sessions are
				// cleared before registration. Failures are logged and registration still goes
				// ahead.
				tryDeleteLoginSessions(session, sessionStore, sessionStore.getRegisteredSessions(), config.getDeleteSessionBatchSize());
			}
			return setupDeviceApps(session);
		}
		finally {
			session.logout();
		}
	}

	/**
	 * Registers in a fixed order on an open session: auth app, auth screens, account map,
	 * authentication setting, print without authentication, then the print-release and scan apps.
	 * Each of the last two is installed or removed to match the configuration. Device settings
	 * captured beforehand are written back in finally, even if a step throws.
	 */
	protected Set<PreAuthResult> setupDeviceApps(final SetupSession session) throws SetupException {
		deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-setting-up") + " ...");
		final KonicaSoapOutbound soapOutbound = session.getDevice();

		// Captured before any app changes, so the restore in finally puts back the values from
		// before registration.
		final Map<Short, TypeAppResExtGetDeviceSetting> settings = config.isKeepDeviceSettings()
				? getDeviceSettings(session) : Collections.emptyMap();
		try {
			setupAuthApp(session);

			final Set<PreAuthResult> authScreens = setupAuthAppDetails(session);

			session.setAccountMapConfiguration();

			session.changeAuthenticationSetting(true, session.getDevice().getConfig().getAuthPublicSetting());

			session.setPrintWithoutAuthentication(true);

			if (config.isHasPullPrint()) {
				setupPullPrintApp(session);
				session.trySetIcon(soapOutbound.getPullPrintAppNo(), APP_ICON);
			} else {
				// When release is not enabled, an existing print-release app is removed so the
				// device matches the configured functions.
				if (soapOutbound.isPullPrintAppInstalled()) {
					session.deleteApplication(soapOutbound.getPullPrintAppNo(), true);
				}
			}

			// An empty reason string from checkDeviceForScanSupport means scanning is supported.
			// It is recorded before the scan decision below.
			config.setScanningSupportedByDevice(checkDeviceForScanSupport().isEmpty());
			if (config.isIntegratedScanningSupported()) {
				setupScanApp(session);
				session.trySetIcon(soapOutbound.getScanAppNo(), APP_ICON);
			} else {
				if (soapOutbound.isScanAppInstalled()) {
					session.deleteApplication(soapOutbound.getScanAppNo(), true);
				}
			}

			logger.debug("finished setting up applications on device: {}", soapOutbound);
			return authScreens;
		} finally {
			setDeviceSettings(session, settings);
		}
	}

	/**
	 * Each saved setting is written back on its own through trySetDeviceSetting; an empty map
	 * restores nothing.
	 */
	private void setDeviceSettings(final SetupSession session,
			final Map<Short, TypeAppResExtGetDeviceSetting> settings) {
		logger.debug("Restore {} types of device settings", settings.size());
		for (final Map.Entry<Short, TypeAppResExtGetDeviceSetting> setting: settings.entrySet()) {
			session.trySetDeviceSetting(setting.getKey(), setting.getValue());
		}
	}

	/**
	 * Setting type 3 is always kept. Type 9 is added only when the device's authentication setting
	 * equals the authentication-application value. Each value is fetched through
	 * tryGetDeviceSetting and keyed by its type.
	 */
	private Map<Short, TypeAppResExtGetDeviceSetting> getDeviceSettings(final SetupSession session) {
		final Short authSetting = deviceInfo.getAuthenticationInformation().getAuthSetting();
		// device setting types to preserve across app registration
		final List<Short> settingsToCopy = new ArrayList<>(List.of((short) 3));
		if (authSetting == OpenApiMessageSpec.UserAuthenticationSetting.AUTHENTICATION_APPLICATION.getValue()) {
			settingsToCopy.add((short) 9);
		}
		return settingsToCopy.stream().filter(Objects::nonNull)
					.collect(Collectors.toMap(Function.identity(), session::tryGetDeviceSetting));
	}

	/**
	 * Confirms each expected app still sits in its configured slot. A missing description is read
	 * again first; if browser authentication is now listed, the pass fails so setup starts over. A
	 * failure to list the apps becomes a ConnectionException, which checkRegistration treats as a
	 * network error.
	 */
	private void confirmRegistration(final KonicaSoapOutbound soapOutbound) throws ConnectionException, SetupException {
		deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, "status-confirming-connection") + " ...");
		if (deviceDescription == null) {
			readDeviceDescription();
			if(isBrowserAuthenticationSupported()) {
				throw new SetupException("Device information changed. Re-registering ...");
			}
		}

		final List<ResApplicationRegistration> applications;
		try {
			applications = soapOutbound.getApplicationList();
		} catch (final SetupException ex) {
			throw new ConnectionException(ex);
		}

		final short authAppNo = soapOutbound.getAuthAppNo();
		final short pullPrintAppNo = soapOutbound.getPullPrintAppNo();
		final short scanAppNo = soapOutbound.getScanAppNo();
		// The application list is indexed from zero while app numbers start at one, so app number
		// 1 is read from index 0.
		final ResApplicationRegistration authRegistration = applications.get(authAppNo - 1);
		final ResApplicationRegistration pullPrintRegistration = applications.get(pullPrintAppNo - 1);
		final ResApplicationRegistration scanRegistration = applications.get(scanAppNo - 1);
		final String authName = authRegistration == null ? null : authRegistration.getName();
		final String pullPrintName = pullPrintRegistration == null ? null : pullPrintRegistration.getName();
		final String scanName = scanRegistration == null ? null : scanRegistration.getName();

		// The auth app must be registered under the expected name prefix, or the registration is
		// treated as lost.
		if (authName == null || !authName.startsWith("PaperCut")) {
			throw new SetupException("auth app not found in app no " + authAppNo);
		}

		// A print-release slot with another name is still accepted when its details contain a pull
		// print section. Internal server errors are rethrown when internal-error handling is on,
		// so checkRegistration can show its intermittent-error status.
		if (config.isHasPullPrint()
				&& (pullPrintName == null || !pullPrintName.startsWith("PaperCut"))) {
			CmTypeDetailSetting details = null;
			try {
				details = soapOutbound.getApplicationDetails(pullPrintAppNo);
			} catch (final SetupException e) {
				if (config.isInternalErrorHandlingEnabled() && e.getMessage().contains("Internal Server Error")) {
					throw e;
				}
				logger.warn("pull print app: {} details cannot be retrieved: {}", pullPrintAppNo, e);
			}
			if (details == null || details.getPullPrint() == null) {
				throw new SetupException("pull print app not found in app no " + pullPrintAppNo);
			}
		}

		// Same fallback as for print release, checking for a scan section in the app details.
		if (config.isIntegratedScanningSupported() &&
				(scanName == null || !scanName.startsWith("PaperCut"))) {
			CmTypeDetailSetting details = null;
			try {
				details = soapOutbound.getApplicationDetails(scanAppNo);
			} catch (final SetupException e) {
				if (config.isInternalErrorHandlingEnabled() && e.getMessage().contains("Internal Server Error")) {
					throw e;
				}
				logger.warn("scan app: {} details cannot be retrieved: {}", scanAppNo, e);
			}
			if (details == null || details.getScan() == null) {
				throw new SetupException("scan app not found in app no " + scanAppNo);
			}

		}

		// The status line shows the API level derived from the running auth version next to the
		// highest level the device lists for that app type. The browser wording is used when the
		// registered auth app is of browser type.
		final short applicationType = authRegistration.getFunctionVersion().getApplicationType();
		final double functionVersion = resolveFunctionVersion(soapOutbound.getAuthVersion());
		final String message = applicationType == OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue()
				? "status-device-connection-confirmed-ioption"
				: "status-device-connection-confirmed";
		final double appFunctionVersion = Optional
				.ofNullable(Iterables.getLast(
						getFunctionVersions(applicationType), functionVersion))
				.orElse(functionVersion);
		deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS, message,
				String.valueOf(ApiUtils.getOpenAPIVersion(applicationType, functionVersion)),
				String.valueOf(ApiUtils.getOpenAPIVersion(applicationType, appFunctionVersion))));
	}

	/**
	 * Builds 'major.minor' in the root locale so the separator is a dot, then parses it: major 4
	 * and minor 9 give 4.9.
	 */
	double resolveFunctionVersion(final CmTypeFunctionVersion authVersion) {
		return Double.parseDouble(
				String.format(Locale.ROOT, "%d.%d", authVersion.getMajor(), authVersion.getMinor()));
	}

	/**
	 * Replaces the stored description, possibly with null on failure, and logs each function type
	 * with its listed versions.
	 */
	private void readDeviceDescription() {
		deviceDescription = fetchDeviceDescription();
		logger.debug("deviceId: {}, productName: {}", getDeviceId(), getProductName());
		for (final Map.Entry<Short, String> functionType : ApiUtils
				.getDeviceDescriptionFunctionTypes(deviceDescription).entrySet()) {
			final SortedSet<Double> functionVersions = getFunctionVersions(functionType.getKey());
			logger.debug("Supported function type {}: {} '{}'",
					functionType.getKey(), functionType.getValue(), functionVersions);
		}
	}

	@Nullable
	private Element fetchDeviceDescription() {
		try {
			return getDeviceDescription(getConfig().getHostname());
		}
		catch (final SetupException e) {
			return null;
		}
	}

	/**
	 * Fetches the description over https with a 30-second timeout.
	 */
	private static Element getDeviceDescription(final String hostname) throws SetupException {
		return KMDeviceDescriptionReader.getDeviceDescription(
				hostname, 30L, TimeUnit.SECONDS, "https");
	}

	private void setupAuthApp(final SetupSession session) throws SetupException {
		logger.debug("Setup authentication application using session: {}", session);
		session.setupAuthApplication();
	}

	/**
	 * Tries adaptive keyboard screens first when configured, then falls back to a fixed keyboard
	 * if that fails. A failure with the fixed keyboard propagates to the caller.
	 */
	private Set<PreAuthResult> setupAuthAppDetails(final SetupSession session) throws SetupException {
		Set<PreAuthResult> authScreens = EnumSet.of(PreAuthResult.ok);

		boolean adaptiveKeyboard = config.isAdaptiveKeyboard();

		try {
			if (adaptiveKeyboard) {
				authScreens = trySetupAuthAppDetails(session, true);
			}
		} catch (final SetupException ex) {
			logger.debug("Failed to setup application screens with adaptive keyboard", ex);
			adaptiveKeyboard = false;
		}

		// disable adaptive keyboard when the setup fails
		// try again with fixed keyboard
		if (!adaptiveKeyboard) {
			authScreens = trySetupAuthAppDetails(session, false);
		}

		return authScreens;
	}

	private Set<PreAuthResult> trySetupAuthAppDetails(
			final SetupSession session, final boolean adaptiveKeyboard) throws SetupException {
		logger.debug("Setup application screens, adaptive keyboard={}", adaptiveKeyboard);
		return session.setAuthApplicationDetails(locale, options, config, adaptiveKeyboard);
	}

	/**
	 * The grouping button label is the localized release label only when there are no other apps
	 * and integrated scanning is off; otherwise the shared label APP is used. A configured app
	 * button title overrides both.
	 */
	private void setupPullPrintApp(final SetupSession session) throws SetupException {
		logger.debug("Setup print release application using session: {}", session);

		final String groupButtonLabel = session.getDevice().getApplicationRegistration().getOtherApps().isEmpty()
				&& !config.isIntegratedScanningSupported()
					? Messages.getString(MESSAGES_CLASS, locale, "release-button-label")
					: "APP";
		final String buttonLabel = Optional.ofNullable(getConfig().getAppButtonTitle()).orElse(groupButtonLabel);

		final String printReleaseAppName = ApplicationRegistrationHelper
				.createAppName(getConfig().getAppReleaseTitle(), locale, "release-button-label");

		session.setupPullPrintApplication(printReleaseAppName);
		session.setPullPrintApplicationDetails();
		session.setCustomApplicationSetting(buttonLabel);
	}

	/**
	 * Mirrors setupPullPrintApp: the localized scan label is used only when there are no other
	 * apps and print release is off.
	 */
	private void setupScanApp(final SetupSession session) throws SetupException {
		logger.debug("Setup scan application using session: {}", session);

		final String groupButtonLabel = session.getDevice().getApplicationRegistration().getOtherApps().isEmpty()
				&& !config.isHasPullPrint()
					? Messages.getString(MESSAGES_CLASS, locale, "scan-button-label")
					: "APP";
		final String buttonLabel = Optional.ofNullable(getConfig().getAppButtonTitle()).orElse(groupButtonLabel);

		final String scanAppName = ApplicationRegistrationHelper
				.createAppName(getConfig().getAppScanTitle(), locale, "scan-button-label");
		session.setupScanApplication(scanAppName);
		session.setScanApplicationDetails();
		session.setCustomApplicationSetting(buttonLabel);
	}

	/**
	 * Returns an empty string when scanning is usable, otherwise a reason. The description must
	 * list function type 8, and the device info scan flag must be present and not equal to 1.
	 * deviceDescription and deviceInfo must already be set; the asserts only fire with assertions
	 * enabled.
	 */
	public String checkDeviceForScanSupport() {
		assert deviceDescription != null;
		assert deviceInfo != null;
		final Map<Short, String> functionTypes = ApiUtils.getDeviceDescriptionFunctionTypes(deviceDescription);
		if (!functionTypes.containsKey((short) 8)) {
			return "device description does not support scanning";
		}
		final Short scanSupported = deviceInfo.getSupportFunction().getScan();
		if(scanSupported != null && scanSupported != 1) {
			return "";
		} else {
			return "device info does not support scanning";
		}
	}

	/**
	 * Synchronized with networkCardRead and unregisterDevice so that registration and card
	 * handling do not interleave. Any failure is rethrown as ApplicationException, which execute
	 * handles as a generic error with a 15-second wait.
	 */
	protected synchronized void registerDevice(final Callable<DeviceSession> registration) {
		try {
			logger.debug("Registering device: {}/{}", getDeviceName(), getDeviceId());
			deviceSession = registration.call();
		}
		catch (final Exception ex) {
			throw new ApplicationException("Failed to register device " + getDeviceName() + "/" + getDeviceId(), ex);
		}
	}

	/**
	 * Removes the device from the manager and drops the session, so later network card reads are
	 * ignored.
	 */
	private synchronized void unregisterDevice(final KMDeviceManager deviceManager) throws SetupException {
		logger.debug("De-registering device: {}/{}", getDeviceName(), getDeviceId());
		deviceManager.removeDevice(getDeviceId());
		deviceSession = null;
	}

	private DeviceSession registerLegacyDevice(final KMDeviceManager deviceManager,
			final KonicaSoapOutboundLegacy device, final Set<PreAuthResult> authScreens) throws SetupException {
		return deviceManager.newDevice(getDeviceId(), getDeviceName(),
				deviceStatus, authScreens, config, device);
	}

	/**
	 * The browser variant also passes this device and the config manager to the manager.
	 */
	protected DeviceSession registerBrowserDevice(final KMDeviceManager deviceManager,
			final KonicaSoapOutboundBrowser device,
			final Set<PreAuthResult> authScreens, final ConfigManager configManager) throws SetupException {
		return deviceManager.newDevice(getDeviceId(), getDeviceName(),
				deviceStatus, authScreens, config, device, this, configManager);
	}

	/**
	 * The base returns no look and feel; subclasses can supply one.
	 */
	public LookAndFeel getLookAndFeel(final KonicaSoapOutbound soapOutbound, final KMExtDeviceConfig config) {
		return null;
	}

	@Nullable
	private String waitForServerNetAddress() {
		// wait for the server to start up...
		String serverNetAddress = null;
		int timeout = 4;

		// The post-decrement runs the loop with timeout at 4, 3, 2 and 1, then stops at 0.
		while (serverNetAddress == null && timeout-- > 0) {
			try {
				serverNetAddress = getDeviceAPI().getServerNetworkAddress();
			} catch (final RuntimeException re) {
				serverNetAddress = null;
				logger.error("Unable to retrieve config, waiting before retrying. Error: {}", re.getMessage(), re);
				sleep(15000);
			}
		}

		if (serverNetAddress == null) {
			logger.error("Unable to retrieve server network address config within 60s");
		}

		return serverNetAddress;
	}

	/**
	 * Authentication options are read before the transaction because loadingConfiguration uses
	 * them to choose the id-number label.
	 */
	private void loadConfiguration() {
		this.options = getDeviceAPI().getAuthenticationOptions(getDeviceId());
		transactionHelper.runInTransaction(this::loadingConfiguration);
	}

	/**
	 * Reads every setting into config inside a transaction. Locale text 'en_US' becomes language
	 * en and country US, 'fr' becomes language fr, and empty text gives English. DEFAULT-valued
	 * keys fall back to the defaults given here. The plain integer reads rely on
	 * readAndVerifyConfiguration having stored numeric values.
	 */
	protected void loadingConfiguration() {
		final String localeText = getDeviceConfig(CONFIG_LOCALE);
		if (StringUtils.isEmpty(localeText)) {
			locale = Locale.ENGLISH;
		} else if (localeText.indexOf('_') > 0) {
			locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
		} else {
			locale = new Locale(localeText);
		}
		// The config keeps null for DEFAULT so later code can tell an explicit locale from the
		// default.
		config.setLocale("DEFAULT".equalsIgnoreCase(localeText) ? null : localeText);

		config.setHostname(getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname"));

		// SSL defaults to on: an unset flag selects the SSL port and https.
		if (getBooleanDeviceConfig(CONFIG_OPENAPI_SSL_ENABLED, true)) {
			config.setPort(getIntegerDeviceConfig(CONFIG_OPENAPI_SSLPORT));
			config.setOutboundScheme("https");
		} else {
			config.setPort(getIntegerDeviceConfig(CONFIG_OPENAPI_NON_SSLPORT));
			config.setOutboundScheme("http");
		}

		config.setAdminName(getDeviceConfig(CONFIG_ADMIN_USERNAME));
		config.setAdminPassword(getDeviceConfig(CONFIG_ADMIN_PASSWORD));

		config.setOpenAPIUsername(getDeviceConfig(CONFIG_OPENAPI_USERNAME));
		config.setOpenAPIPassword(getDeviceConfig(CONFIG_OPENAPI_PASSWORD));

		config.setIntegrationEnabled(getBooleanDeviceConfig(CONFIG_INTEGRATION_ENABLED));

		// Print release is enabled only when the server lists the RELEASE function for this
		// device.
		config.setHasPullPrint(getDeviceAPI().getDeviceFunctions(getDeviceId()).contains(ExtDeviceFunction.RELEASE));
		config.setIntegratedScanningEnabled(getBooleanDeviceConfig(CONFIG_DEVICE_INTEGRATED_SCANNING_ENABLED));

		config.setWelcomeOverride1(getDeviceConfig(CONFIG_WELCOME_MESSAGE_1, null));
		config.setWelcomeOverride2(getDeviceConfig(CONFIG_WELCOME_MESSAGE_2, null));
		// A DEFAULT title uses the localized title in the device locale, which is why the locale
		// is resolved first.
		config.setAuthScreenTitle(getDeviceConfig(CONFIG_AUTH_SCREEN_TITLE, Messages.getString(MESSAGES_CLASS, locale, "auth-screen-title")));

		config.setAppButtonTitle(getDeviceConfig(CONFIG_APP_BUTTON_TITLE, null));
		config.setAppReleaseTitle(getDeviceConfig(CONFIG_APP_RELEASE_TITLE, null));
		config.setAppScanTitle(getDeviceConfig(CONFIG_APP_SCAN_TITLE, null));

		config.setShowUserList(getBooleanDeviceConfig(CONFIG_SHOW_USER_LIST));
		config.setShowAccountCode(getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT_CODE));
		config.setAllowAccountList(getBooleanDeviceConfig(CONFIG_SHOW_ALLOW_ACCOUNT_LIST));
		config.setShowAccountSearch(getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT_SEARCH));
		config.setAccountConfirmation(getDeviceAPI().isAccountConfirmationEnabled(getDeviceId()));
		config.setUsernameButtonLabel(getDeviceConfig(CONFIG_USERNAME_BUTTON_LABEL, Messages.getString(MESSAGES_CLASS, locale, "username")));
		config.setPasswordButtonLabel(getDeviceConfig(CONFIG_PASSWORD_BUTTON_LABEL, Messages.getString(MESSAGES_CLASS, locale, "password")));
		// The id-number label switches between two message keys depending on whether username and
		// password login is allowed.
		config.setIdNumberButtonLabel(getDeviceConfig(CONFIG_ID_NUMBER_BUTTON_LABEL,
				Messages.getString(MESSAGES_CLASS, locale, options.isAllowLoginByUsernamePassword() ? "id2" : "id")));
		config.setLoginInstructions(getDeviceConfig(CONFIG_LOGIN_CONFIRMATION_MESSAGE, null));
		config.setAllowHostBasedLogin(getBooleanDeviceConfig(CONFIG_HOST_BASED_LOGIN));
		config.setPrioritiseCardLogin(getBooleanDeviceConfig(CONFIG_PRIORITISE_CARD_LOGIN, false));
		config.setAllowHostBasedAnonymousLogin(getBooleanDeviceConfig(CONFIG_HOST_BASED_LOGIN_ANONYMOUS));

		// App numbers default to the spec's slots. confirmRegistration reads the app list at these
		// numbers minus one.
		config.setAuthAppNo((short)getIntegerDeviceConfig(CONFIG_APPNO_AUTH, OpenApiMessageSpec.AppNo.AUTH.getValue()));
		config.setPullprintAppNo((short)getIntegerDeviceConfig(CONFIG_APPNO_PULLPRINT, OpenApiMessageSpec.AppNo.PULL_PRINT.getValue()));
		config.setScanAppNo((short)getIntegerDeviceConfig(CONFIG_APPNO_SCAN, OpenApiMessageSpec.AppNo.SCAN.getValue()));
		config.setAutoRegistering(getBooleanDeviceConfig(CONFIG_APPNO_AUTO_REGISTER, true));

		// Periods are stored in seconds; an error period of 60 becomes 60000 ms.
		config.setPingPeriod(getIntegerDeviceConfig(CONFIG_PING_PERIOD) * 1000);
		config.setErrorPeriod(getIntegerDeviceConfig(CONFIG_ERROR_PERIOD) * 1000);
		config.setFatalPeriod(getIntegerDeviceConfig(CONFIG_FATAL_PERIOD) * 1000);

		config.setDisplayBalance(getBooleanDeviceConfig(CONFIG_DISPLAY_BALANCE));
		config.setSkipSetup(getBooleanDeviceConfig(CONFIG_SKIP_SETUP));
		config.setKeepDeviceSettings(getBooleanDeviceConfig(CONFIG_KEEP_DEVICE_SETTINGS));
		config.setFunctionVersion(getDeviceConfig(CONFIG_FUNCTION_VERSION, null));

		// Unless set otherwise, the default is N
		config.setAdaptiveKeyboard(getBooleanDeviceConfig(CONFIG_KEYBOARD_ADAPTIVE));
		config.setForceAppRegistration(getBooleanDeviceConfig(CONFIG_FORCE_APP_REGISTRATION, false));
		config.setLogoutBeforeAppRegistration(getBooleanDeviceConfig(CONFIG_LOGOUT_BEFORE_APP_REGISTRATION, false));
		config.setLogoutOnNetReaderSwipe(getBooleanDeviceConfig(CONFIG_LOGOUT_ON_NET_READER_SWIPE, true));

		config.setLoginMaxSessionAgeDays(getIntegerDeviceConfig(CONFIG_LOGIN_MAX_SESSION_AGE_DAYS));
		config.setLoginMaxStoredSessions(getIntegerDeviceConfig(CONFIG_LOGIN_MAX_STORED_SESSIONS));
		config.setLoginDeleteSessionsOnRegister(getBooleanDeviceConfig(CONFIG_LOGIN_DEL_SESSIONS_ON_REGISTER, true));
		config.setLogsTrackPartialJobs(getBooleanDeviceConfig(CONFIG_LOGS_TRACK_PARTIAL_JOBS, false));
		config.setAppNoAutoOverwrite(getBooleanDeviceConfig(CONFIG_APPNO_AUTO_OVERWRITE, false));
		config.setCustomMyPanel(getBooleanDeviceConfig(CONFIG_CUSTOM_MY_PANEL, false));
		config.setUrlChangeRetryPeriod(getIntegerDeviceConfig(CONFIG_URL_CHANGE_RETRY_PERIOD));
		config.setTimeoutScanPromptSend(getIntegerDeviceConfig(CONFIG_TIMEOUT_SCAN_PROMPT_SEND_SECS));
		config.setKeyboardCardDecoderRegx(getDeviceConfig(CONFIG_KEYBOARD_CARD_DECODER_REGX));
		config.setLimitDeviceFunctionOnZeroBalance(getBooleanDeviceConfig(CONFIG_LIMIT_DEVICE_FUNCTION, false));
		config.setElasticBalance(getDoubleDeviceConfig(CONFIG_ELASTIC_BALANCE, 0d));
		config.setCardDecodeScheme(getDeviceConfig(CONFIG_CARD_DECODE_SCHEME));
		config.setDeviceTypeA4(getBooleanDeviceConfig(CONFIG_DEVICE_TYPE_A4, false));
        // Out-of-range or unparseable batch sizes fall back to 5, so 0 and 40000 both give 5.
        config.setDeleteSessionBatchSize(getIntegerDeviceConfig(CONFIG_DELETE_SESSION_BATCH_SIZE, 1, 30000, 5));
        config.setAuthPublicSetting(getDeviceConfig(CONFIG_AUTH_PUBLIC_SETTING, OpenApiMessageSpec.AuthInfoPublicSetting.RESTRICT.name()));
		config.setAvoidAdditionalMediaInfo(getBooleanDeviceConfig(CONFIG_AVOID_ADDITIONAL_MEDIA_INFO, false));
        config.setOverrideUserAuthSetting(getBooleanDeviceConfig(CONFIG_OVERRIDE_USER_AUTH_SETTING, false));

		// If the property is not set, the default is Y
		config.setAllowThirdPartyPullPrintApps(getBooleanDeviceConfig(CONFIG_ALLOW_THIRD_PARTY_PULLPRINT_APPS, true));
		config.setAllowThirdPartyScanApps(getBooleanDeviceConfig(CONFIG_ALLOW_THIRD_PARTY_SCAN_APPS, true));

        // The device-level high-security-port setting defaults to whether the general key is set
        // to Y.
        String useHighSecurityPort = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.use-high-security-port");

        config.setUseHighSecurityPort(getBooleanDeviceConfig(CONFIG_USE_HIGH_SECURITY_PORT, StringUtils.trimToNull(useHighSecurityPort) != null && useHighSecurityPort.equalsIgnoreCase("Y")));
		config.setInternalErrorHandlingEnabled(getBooleanDeviceConfig(CONFIG_INTERNAL_ERR_HANDLING_ENABLED, true));
		config.setInternalErrorHandlingMsg(getDeviceConfig(CONFIG_INTERNAL_ERR_HANDLING_MSG, null));
		config.setUseSslForApps(getBooleanDeviceConfig(CONFIG_USE_SSL_FOR_APPS, true));
	}

	/**
	 * Read the existing configuration for the printer or set any values that are
	 * not set to their default values.
	 */
	public void readAndVerifyConfiguration() {
		// Hostname and admin username have no default. A blank value aborts with an
		// ApplicationException carrying the localized message.
		verifyConfig("system.hostname", Messages.getString(MESSAGES_CLASS, "error-device-hostname", getFullDeviceName()));
		verifyConfig(CONFIG_ADMIN_USERNAME, Messages.getString(MESSAGES_CLASS, "error-no-admin-user", getFullDeviceName()));

		verifyConfigWithDefault(CONFIG_INTEGRATION_ENABLED, "Y");
		verifyConfigWithDefault(CONFIG_FORCE_APP_REGISTRATION, "DEFAULT");
		verifyConfigWithDefault(CONFIG_LOGOUT_BEFORE_APP_REGISTRATION, "N");
		verifyConfigWithDefault(CONFIG_LOGOUT_ON_NET_READER_SWIPE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_1, "DEFAULT");
		verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_2, "DEFAULT");
		verifyConfigWithDefault(CONFIG_AUTH_SCREEN_TITLE, "DEFAULT");
		// Numeric keys get a default when blank, but abort when the stored value is not a number
		// or is out of range, such as an SSL port of 70000.
		verifyConfigWithDefault(CONFIG_OPENAPI_SSLPORT, 1, 65535, 50003);
		verifyConfigWithDefault(CONFIG_OPENAPI_NON_SSLPORT, 1, 65535, 50001);
		verifyConfigWithDefault(CONFIG_OPENAPI_SSL_ENABLED, "Y");
		verifyConfigWithDefault(CONFIG_OPENAPI_USERNAME, "");
		verifyConfigWithDefault(CONFIG_OPENAPI_PASSWORD, "");
		verifyConfigWithDefault(CONFIG_APPNO_AUTO_REGISTER, "DEFAULT");
		verifyConfigWithDefault(CONFIG_PING_PERIOD, 1, 3600, 300);
		verifyConfigWithDefault(CONFIG_ERROR_PERIOD, 1, 3600, 60);
		verifyConfigWithDefault(CONFIG_FATAL_PERIOD, 1, 3600, 300);
		verifyConfigWithDefault(CONFIG_URL_CHANGE_RETRY_PERIOD, 2, 3600, 2);
		verifyConfigWithDefault(CONFIG_SHOW_USER_LIST, "N");
		verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT_CODE, "Y");
		verifyConfigWithDefault(CONFIG_SHOW_ALLOW_ACCOUNT_LIST, "Y");
		verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT_SEARCH, "N");
		verifyConfigWithDefault(CONFIG_HOST_BASED_LOGIN_AUTH, "N");
		verifyConfigWithDefault(CONFIG_HOST_BASED_LOGIN, "N");
		verifyConfigWithDefault(CONFIG_PRIORITISE_CARD_LOGIN, "DEFAULT");
		verifyConfigWithDefault(CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN, "N");
		verifyConfigWithDefault(CONFIG_EMAIL_PERSONALIZED_SENDER, "Y");
		verifyConfigWithDefault(CONFIG_LOCALE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_CARD_DECODER_HID, Integer.toString(0));
		verifyConfigWithDefault(CONFIG_CARD_DECODER_FORCE_MODE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_KEYBOARD_CARD_DECODER_REGX, "[a-zA-Z0-9]+");
		verifyConfigWithDefault(CONFIG_DISPLAY_BALANCE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_SKIP_SETUP, "N");
		verifyConfigWithDefault(CONFIG_TIMEOUT_ESCROW, "DEFAULT");
		verifyConfigWithDefault(CONFIG_TIMEOUT_SESSION, "DEFAULT");
		verifyConfigWithDefault(CONFIG_COMPATIBILITY_MODE, "N");
		verifyConfigWithDefault(CONFIG_APP_BUTTON_TITLE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_APP_RELEASE_TITLE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_APP_SCAN_TITLE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_USERNAME_BUTTON_LABEL, "DEFAULT");
		verifyConfigWithDefault(CONFIG_PASSWORD_BUTTON_LABEL, "DEFAULT");
		verifyConfigWithDefault(CONFIG_ID_NUMBER_BUTTON_LABEL, "DEFAULT");
		verifyConfigWithDefault(CONFIG_LOGIN_CONFIRMATION_MESSAGE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_KEYBOARD_ADAPTIVE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_KEEP_DEVICE_SETTINGS, "DEFAULT");
		verifyConfigWithDefault(CONFIG_LOGIN_MAX_STORED_SESSIONS, 1, 30000, 29000);
		verifyConfigWithDefault(CONFIG_LOGIN_MAX_SESSION_AGE_DAYS, 1, 3650, 60);
		verifyConfigWithDefault(CONFIG_LOGIN_DEL_SESSIONS_ON_REGISTER, "DEFAULT");
		verifyConfigWithDefault(CONFIG_LOGS_TRACK_PARTIAL_JOBS, "DEFAULT");
		verifyConfigWithDefault(CONFIG_LOGS_ACCEPT_AFTER_LOGOUT, "DEFAULT");
		verifyConfigWithDefault(CONFIG_APPNO_AUTO_OVERWRITE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_CUSTOM_MY_PANEL, "DEFAULT");
		verifyConfigWithDefault(CONFIG_TIMEOUT_SCAN_PROMPT_SEND_SECS, 0, 3600, 30);
		verifyConfigWithDefault(CONFIG_LIMIT_DEVICE_FUNCTION, "DEFAULT");
		verifyConfigWithDefault(CONFIG_ELASTIC_BALANCE, "DEFAULT");
		verifyConfigWithDefault(CONFIG_CARD_DECODE_SCHEME, CardDecodeScheme.DEFAULT.name());
		verifyConfigWithDefault(CONFIG_DEVICE_TYPE_A4, "DEFAULT");
		verifyConfigWithDefault(CONFIG_DELETE_SESSION_BATCH_SIZE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_AUTH_PUBLIC_SETTING, "DEFAULT");
		// The empty default lets updateAvoidMediaInfoConfigBasedOnDeviceCapability set this key
		// from the device's paper types on the next setup.
		verifyConfigWithDefault(CONFIG_AVOID_ADDITIONAL_MEDIA_INFO, "");
		verifyConfigWithDefault(CONFIG_ENABLE_SCREEN_LOGOUT_BUTTON, "DEFAULT");
        verifyConfigWithDefault(CONFIG_OVERRIDE_USER_AUTH_SETTING, "DEFAULT");
		verifyConfigWithDefault(CONFIG_ALLOW_THIRD_PARTY_PULLPRINT_APPS, "DEFAULT");
		verifyConfigWithDefault(CONFIG_ALLOW_THIRD_PARTY_SCAN_APPS, "DEFAULT");

        // Seeds the device key from the general key when that has a value, otherwise with N.
        String useHighSecurityPort = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.use-high-security-port");
        verifyConfigWithDefault(CONFIG_USE_HIGH_SECURITY_PORT, StringUtils.trimToNull(useHighSecurityPort) == null ?
                "N" : useHighSecurityPort);
		verifyConfigWithDefault(CONFIG_INTERNAL_ERR_HANDLING_ENABLED, "DEFAULT");
		verifyConfigWithDefault(CONFIG_INTERNAL_ERR_HANDLING_MSG, "DEFAULT");
        // Each unsupported key is removed only where it exists.
        unsupportedAttributes.forEach(attribute -> deviceUtilities.removePrinterAttributeIfExist(getDeviceId(), attribute));
		// migrate to new config
		migrateDeviceSetting(CONFIG_LOGIN_CONFIRMATION, "ext-device.show-account-confirmation", "Y");
	}

	/**
	 * Moves a setting to a new key, for printers only. A non-blank old value is copied and the old
	 * key removed. With no old value, a non-blank new key is left as is; otherwise the default is
	 * written.
	 */
	private void migrateDeviceSetting(final String oldName, final String newName, @Nullable final String defaultName) {
		if (!deviceUtilities.isPrinter(getDeviceId())) {
            return;
        }
		String value = deviceUtilities.getPrinterAttributeString(getDeviceId(), oldName);
		if (StringUtils.isBlank(value)) {
			if (StringUtils.isNotBlank(
					deviceUtilities.getPrinterAttributeString(getDeviceId(), newName))) {
				return;
			}

			value = defaultName;
			logger.debug("Setting default '{}' to {}", newName, defaultName);
		}
		else {
			deviceUtilities.removePrinterAttribute(getDeviceId(), oldName);
			logger.debug("Upgrade legacy '{}' setting. Value: {}", oldName, value);
		}
		deviceUtilities.setPrinterAttributeString(getDeviceId(), newName, value);
	}

	private void verifyConfig (final String keyName, final String message) {
		final String value = getDeviceAPI().getDeviceConfig(getDeviceId(), keyName);
		if (StringUtils.isBlank(value)) {
			throw new ApplicationException(message);
		}
	}

	/**
	 * Writes the default only when the stored value is blank. Existing values are left untouched,
	 * even invalid ones.
	 */
	protected void verifyConfigWithDefault (final String keyName, final String defaultValue) {
		final String deviceKeyName = getDeviceConfigName(keyName);
		final String value = getDeviceConfig(deviceKeyName);
		if (StringUtils.isBlank(value)) {
			setDeviceConfig(deviceKeyName, defaultValue);
		}
	}

	/**
	 * Writes the default when blank, then parses and range-checks whatever is stored. The format
	 * error names keyName, while the range error names the mapped key.
	 */
	protected void verifyConfigWithDefault (final String keyName, final int minimum, final int maximum, final int defaultValue) {
		final String deviceKeyName = getDeviceConfigName(keyName);
		String valueText = getDeviceConfig(deviceKeyName);

		if (StringUtils.isBlank(valueText)) {
			valueText = String.valueOf(defaultValue);
			setDeviceConfig(deviceKeyName, valueText);
		}

		int value;
		try {
			value = Integer.parseInt(valueText);
		} catch (final NumberFormatException ex) {
			throw new ApplicationException(Messages.getString(MESSAGES_CLASS, "config-number-format", keyName));
		}

		if (value < minimum || value > maximum) {
			throw new ApplicationException(Messages.getString(MESSAGES_CLASS, "config-number-range",
					deviceKeyName, String.valueOf(minimum), String.valueOf(maximum)));
		}
	}

	/**
	 * Every read and write of a device key goes through this mapping, so an override renames keys
	 * consistently.
	 */
	protected String getDeviceConfigName(final String configName) {
		return configName;
	}

	protected String getDeviceConfig(final String key) {
		return getDeviceAPI().getDeviceConfig(getDeviceId(), getDeviceConfigName(key));
	}

	@Nullable
	protected String getDeviceConfig(final String key, @Nullable final String def) {
		final String val = getDeviceConfig(key);
		return StringUtils.equalsIgnoreCase(val, "DEFAULT") ? def : StringUtils.trimToNull(val);
	}

	protected void setDeviceConfig(final String key, @Nullable final String value) {
		getDeviceAPI().setDeviceConfig(getDeviceId(), getDeviceConfigName(key), value);
	}

	protected boolean getBooleanDeviceConfig(final String key) {
		return getBooleanDeviceConfig(key, false);
	}

	/**
	 * Null or empty gives def, which covers DEFAULT and blank. Otherwise only Y, ignoring case, is
	 * true, so 'yes' counts as false.
	 */
	protected boolean getBooleanDeviceConfig(final String key, final boolean def) {
		final String val = getDeviceConfig(key, null);
		return StringUtils.isEmpty(val) ? def : "Y".equalsIgnoreCase(val);
	}

	/**
	 * Unset, blank or DEFAULT gives def. Otherwise only Y, ignoring case, is true.
	 */
	protected boolean getBooleanDeviceConfigOrDefault(final String key, final boolean def) {
		final String val = getDeviceConfig(key, null);
		return StringUtils.isEmpty(val) || val.equalsIgnoreCase("DEFAULT") ? def : "Y".equalsIgnoreCase(val);
	}

	/**
	 * Unparseable text is logged and def is returned, so a bad value does not stop configuration
	 * loading.
	 */
	private double getDoubleDeviceConfig(final String key, final double def) {
		final String val = getDeviceConfig(key, null);
		if (!StringUtils.isEmpty(val)) {
			try {
				return Double.parseDouble(val);
			} catch (final NumberFormatException e) {
				logger.error("Number Format Exception for key: {}, returning default value: {}", key, def, e);
			}
		}
		return def;
	}

	/**
	 * Parses the raw stored value without DEFAULT handling, so blank or non-numeric text throws
	 * NumberFormatException. It is used for keys that readAndVerifyConfiguration fills with
	 * numbers.
	 */
	protected int getIntegerDeviceConfig(final String key) {
		return Integer.parseInt(getDeviceConfig(key));
	}

	/**
	 * DEFAULT, blank or unparseable values give def; parse failures are logged.
	 */
	protected int getIntegerDeviceConfig(final String key, final int def) {
		final String val = getDeviceConfig(key, null);
		if (!StringUtils.isEmpty(val)) {
			try {
				return Integer.parseInt(val);
			} catch (final NumberFormatException e) {
				logger.error("Number Format Exception for key: {}, returning default value: {}", key, def, e);
			}
		}
		return def;
	}

	/**
	 * Out-of-range values quietly give def instead of failing, unlike verifyConfigWithDefault.
	 */
	private int getIntegerDeviceConfig(final String key, final int min, final int max, final int def) {
		final int value = getIntegerDeviceConfig(key, def);
		return value >= min && value <= max ? value : def;
	}

	/**
	 * Re-verifies and defaults the keys, flags the change, and interrupts any sleep so execute
	 * leaves its current wait and starts a new pass.
	 */
	public void deviceConfigurationChanged() {
		readAndVerifyConfiguration();
		this.deviceConfigurationChanged = true;
		interruptSleep();
	}

	/**
	 * The flag is set before interrupting so execute sees it when it wakes. Passing true makes the
	 * loop tear the apps down before exiting.
	 */
	public void requestStop(final boolean isBeingDeleted) {
		this.isBeingDeleted = isBeingDeleted;
		interruptSleep();
	}

	/**
	 * Forwards a card number from a network reader to the current session. The session is
	 * confirmed first, with a half-second pause if its service is not running yet. When configured
	 * and the auth app is installed, the current user is logged out before the card is handed
	 * over. With no session the read is dropped.
	 */
	public synchronized void networkCardRead(final String cardNo) {
		logger.debug("Perform network card authentication for: {}", cardNo);
		try {
			final DeviceSession deviceSession = this.deviceSession;
			if (deviceSession != null) {
				try {
					deviceSession.confirm();

				} catch (final ServiceException e) {
					// we wait until the service starts, trying to avoid service not
					// running error
					Uninterruptibles.sleepUninterruptibly(500, TimeUnit.MILLISECONDS);
				}

				if (config.isLogoutOnNetReaderSwipe() && deviceSession.getDevice().isAuthAppInstalled()) {
					deviceSession.logout();
					deviceSession.getDevice().logoutCurrentUser();
				}

				deviceSession.networkCardRead(cardNo);
			} else {
				logger.error("Ignoring network card read while device service '{}' is not initalized...", getDeviceName());
			}
		}
		catch (final ServiceException ex) {
			throw new ApplicationException(ex);
		}
	}

	/**
	 * Runs only while the key is blank, as readAndVerifyConfiguration leaves it. The result is
	 * persisted, so later passes skip the check. If capability data is missing, the exception is
	 * logged and the key stays blank.
	 */
	private void updateAvoidMediaInfoConfigBasedOnDeviceCapability() {

		if (StringUtils.isNotBlank(getDeviceConfig(CONFIG_AVOID_ADDITIONAL_MEDIA_INFO))) {
			logger.debug("({}/{}): value of {} advanced config key is not DEFAULT, so not updating based on device capability",
					getDeviceName(), getDeviceId(), CONFIG_AVOID_ADDITIONAL_MEDIA_INFO);
			return;
		}

		try {
			final List<MediaInfo> mediaInfoList = deviceInfo.getCapability().getMediaInfoList().getMediaInfo();
			// Counts the distinct matching types. When both the one-side-only and user paper types
			// are listed the set has 2 entries and the result is N; with one or neither it is Y.
			final boolean avoidAdditionalMediaInfo = mediaInfoList.stream().map(MediaInfo::getType).
					filter(type -> (type.shortValue() == (short) OpenAPIConstants.PaperType.ONE_SIDE_ONLY.getNumericKey()
							|| type.shortValue() == (short) OpenAPIConstants.PaperType.USER_PAPER.getNumericKey()))
					.collect(Collectors.toSet()).size() != 2;
			setDeviceConfig(CONFIG_AVOID_ADDITIONAL_MEDIA_INFO, avoidAdditionalMediaInfo ? "Y" : "N");
			config.setAvoidAdditionalMediaInfo(avoidAdditionalMediaInfo);
			logger.debug("({}/{}): updated value of {} advanced config key to {}",
					getDeviceName(), getDeviceId(), CONFIG_AVOID_ADDITIONAL_MEDIA_INFO, (avoidAdditionalMediaInfo ? "Y" : "N"));
		} catch (final Exception e) {
			logger.debug("({}/{}): Supported media info in unavailable",getDeviceName(), getDeviceId(), e);
		}
	}

	/**
     * Checks the device's user authentication setting and, when it can be used, marks the override as enabled.
     */
    private void overrideUserAuthentication() throws SetupException {

        final Short userAuthSetting = deviceInfo.getAuthenticationInformation().getAuthSetting();

        if (config.isOverrideUserAuthSetting()) {
            logger.debug("({}/{}): user authentication setting is {} and {} is true, continue device configuration",
            		getDeviceName(), getDeviceId(), userAuthSetting, CONFIG_OVERRIDE_USER_AUTH_SETTING);

        } else if (userAuthSetting == OpenApiMessageSpec.UserAuthenticationSetting.OFF.getValue() ||
                userAuthSetting == OpenApiMessageSpec.UserAuthenticationSetting.AUTHENTICATION_APPLICATION.getValue()) {

            logger.debug("({}/{}): user authentication setting is {}, continue device configuration and set {} to true",
            		getDeviceName(), getDeviceId(), userAuthSetting, CONFIG_OVERRIDE_USER_AUTH_SETTING);
            // Enabled only in memory; the stored key is not changed, so the next reload checks the
            // device setting again.
            config.setOverrideUserAuthSetting(true);

        } else {

            // Any other device setting stops setup with an error status until the override key is
            // set.
            logger.error("({}/{}): user authentication setting {}, enable {} to override it.",
            		getDeviceName(), getDeviceId(), userAuthSetting, CONFIG_OVERRIDE_USER_AUTH_SETTING);
            String msg = Messages.getString(MESSAGES_CLASS, "status-user-authentication-setting");
            deviceStatus.updateInternalError(msg);
            throw new SetupException(msg);

        }
    }

	@Nullable
	public static String getRebootTimeStamp(final @Nullable Element deviceDescription) {
		return Optional.ofNullable(deviceDescription)
					.map(e -> e.element("Configuration"))
					.map(e -> e.element("Timestamp"))
					.map(Element::getStringValue)
					.orElse(null);
	}

	/**
	 * True when the description lists any browser-auth function version. confirmRegistration uses
	 * this to force a new registration.
	 */
	protected boolean isBrowserAuthenticationSupported() {
		return !getFunctionVersions(OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue()).isEmpty();
	}

	/**
	 * Reads versions from the current description, so results change after each
	 * readDeviceDescription.
	 */
	SortedSet<Double> getFunctionVersions(final short appType) {
		return ApiUtils.getDeviceDescriptionFunctionVersions(deviceDescription, appType);
	}

	@Nullable
	private String getProductName() {
		return Optional.ofNullable(deviceDescription)
				.map(e -> e.element("Configuration"))
				.map(e -> e.element("DeviceConfiguration"))
				.map(e -> e.element("ProductName"))
				.map(Element::getText)
				.orElse(null);
	}

	/**
	 * Throws NullPointerException naming the device when no type is registered.
	 */
	private String getRegisteredDeviceTypeDisplayName() {

		final String type = deviceUtilities.getRegisteredDeviceTypeDisplayName(getDeviceId());
		Preconditions.checkNotNull(type, "Unknown device type for device: %s", getDeviceId());
		return type;
	}

	public KMExtDeviceConfig getConfig() {
		return config;
	}

	private KMDeviceManager getDeviceManagerService() {
		return deviceManagerService;
	}

	/**
	 * The qualifier selects the device manager bean by name.
	 */
	@Autowired
	public void setDeviceManagerService(@Qualifier("konicaDeviceManager") final KMDeviceManager deviceManagerService) {
		this.deviceManagerService = deviceManagerService;
	}

	@Autowired
	public void setTransactionHelper(final TransactionHelper transactionHelper) {
		this.transactionHelper = transactionHelper;
	}

	@Resource(name = "applicationLogManager")
	public void setApplicationLogManager(final ApplicationLog applicationLog) {
		this.applicationLog = applicationLog;
	}

	@Autowired
	public void setConfigManager(final ConfigManager configManager) {
		this.configManager = configManager;
	}

	@Autowired
	public void setDeviceUtilities(final DeviceUtilities deviceUtilities) {
		this.deviceUtilities = deviceUtilities;
	}

	@Autowired
	public void setServerConfig(final ServerConfig serverConfig) {
		this.serverConfig = serverConfig;
	}

	@Autowired
	public void setPortFactory(final OpenApiPortFactory openApiPortFactory) {
		this.openApiPortFactory = openApiPortFactory;
	}

	public ServerConfig getServerConfig() {
		return serverConfig;
	}

	protected DeviceUtilities getDeviceUtilities() {
		return deviceUtilities;
	}

	/**
	 * Null until setupDeviceApps has run once.
	 */
	public @Nullable TypeAppResExtGetDeviceInfo getDeviceInfo() {
		return deviceInfo;
	}

	private String getDebugPrefix() {
		return deviceSession.getDisplayName();
	}

	/**
	 * Null before the first read or after a failed fetch.
	 */
	public @Nullable Element getDeviceDescription() {
		return deviceDescription;
	}
}
