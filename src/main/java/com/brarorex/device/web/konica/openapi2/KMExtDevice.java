/*
 * Runs the whole lifecycle of one networked multifunction device. It loads and checks the device's
 * stored settings, installs an authentication application and an optional pull-print application
 * on the device over SOAP setup sessions, then keeps confirming that registration and pinging the
 * device until a stop is requested or the settings change. execute() drives a loop that reloads
 * the configuration on every pass. deviceConfigurationChanged() and requestStop() set volatile
 * flags that the loop reads, then call interruptSleep() so the loop can react before its sleep
 * ends. When the loop ends, the device is removed from the device manager; if the device is being
 * deleted or integration is disabled, the installed applications are removed first.
 */
package com.brarorex.device.web.konica.openapi2;

import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.Messages;

import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDevice;
import com.brarorex.server.lang.ext.device.ExtDeviceStopRequestedException;
import com.brarorex.server.lang.service.ServerConfig;
import com.brarorex.server.lang.service.TransactionHelper;
import com.sun.xml.ws.client.ClientTransportException;

import java.net.ConnectException;
import java.util.List;
import java.util.Locale;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives each device its own instance, which the per-device state in the fields
 * below requires.
 */
@Component
@Scope("prototype")
public class KMExtDevice extends ExtDevice {

    private static final Logger logger = LoggerFactory.getLogger(KMExtDevice.class);

    /**
     * Keys under this prefix are general device settings; keys under the longer prefix below hold
     * settings used only by this integration.
     */
    private static final String CONFIG_PREFIX = "ext-device.";
    private static final String KM_CONFIG_PREFIX = CONFIG_PREFIX + "konica-minolta.";

    /**
     * The admin username and password are used only to open setup sessions, both for installing
     * and for tearing down the applications.
     */
    private static final String CONFIG_ADMIN_PASSWORD = CONFIG_PREFIX + "admin.password";
    private static final String CONFIG_ADMIN_USERNAME = CONFIG_PREFIX + "admin.username";
    private static final String CONFIG_INTEGRATION_ENABLED = CONFIG_PREFIX + "integration.enabled";

    private static final String CONFIG_PAPER_SIZE_LARGE = KM_CONFIG_PREFIX + "paper-size.large";
    private static final String CONFIG_PAPER_SIZE_REGULAR = KM_CONFIG_PREFIX + "paper-size.regular";
    private static final String CONFIG_DUPLEX_DETECTION = KM_CONFIG_PREFIX + "duplex.detection";
    private static final String CONFIG_LIMIT_REFERENCE_PAPER_SIZE = KM_CONFIG_PREFIX + "limit-reference.paper-size";
    private static final String CONFIG_LIMIT_REFERENCE_DUPLEX = KM_CONFIG_PREFIX + "limit-reference.duplex";
    private static final String CONFIG_SHOW_USER_LIST = KM_CONFIG_PREFIX + "login.show-user-list";
    private static final String CONFIG_SHOW_ACCOUNT_LIST = KM_CONFIG_PREFIX + "login.show-account-list";
    private static final String CONFIG_SHOW_ACCOUNT = KM_CONFIG_PREFIX + "login.show-account";
    private static final String CONFIG_LOGIN_CONFIRMATION = KM_CONFIG_PREFIX + "login.confirmation.enabled";
    /**
     * Application slot numbers are 1-based. readAndVerifyConfiguration() limits them to 1..9, with
     * defaults of 2 for pull print and 1 for auth. They index the device's application list as
     * number minus one.
     */
    private static final String CONFIG_APPNO_PULLPRINT = KM_CONFIG_PREFIX + "appno.pullprint";
    private static final String CONFIG_APPNO_AUTH = KM_CONFIG_PREFIX + "appno.auth";
    /**
     * Port for the device's secure SOAP interface; it defaults to 50003 and must lie in 1..65535.
     */
    private static final String CONFIG_OPENAPI_SSLPORT = KM_CONFIG_PREFIX + "openapi.sslport";
    /**
     * Stored in seconds (1..3600, with defaults of 300 for ping and 60 for error);
     * loadConfiguration() converts both to milliseconds.
     */
    private static final String CONFIG_PING_PERIOD = KM_CONFIG_PREFIX + "period.ping";
    private static final String CONFIG_ERROR_PERIOD = KM_CONFIG_PREFIX + "period.error";

    private static final String CONFIG_WELCOME_MESSAGE_1 = KM_CONFIG_PREFIX + "message.welcome.line1";
    private static final String CONFIG_WELCOME_MESSAGE_2 = KM_CONFIG_PREFIX + "message.welcome.line2";

    private static final String CONFIG_AUTH_SCREEN_TITLE = KM_CONFIG_PREFIX + "auth.screen.title";
    private static final String CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN = KM_CONFIG_PREFIX +
            "restricted.allow-multiple-login";
    private static final String CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN = KM_CONFIG_PREFIX +
            "restricted.max-pages-per-login";
    private static final String CONFIG_LOCALE = KM_CONFIG_PREFIX + "locale";
    private static final String CONFIG_CARD_DECODER_HID = KM_CONFIG_PREFIX + "card-decoder-hid";
    private static final String CONFIG_SKIP_SETUP = KM_CONFIG_PREFIX + "skip-setup";

    private static final String CONFIG_APP_BUTTON_TITLE = KM_CONFIG_PREFIX + "app-button.title";
    private static final String CONFIG_USERNAME_BUTTON_LABEL = KM_CONFIG_PREFIX + "username-button.label";
    private static final String CONFIG_PASSWORD_BUTTON_LABEL = KM_CONFIG_PREFIX + "password-button.label";
    private static final String CONFIG_ID_NUMBER_BUTTON_LABEL = KM_CONFIG_PREFIX + "id-number-button.label";

    private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = CustomizationConstants.MESSAGES_CLASS;
    /**
     * Set by requestStop() and read once the run loop has finished; it decides whether the
     * applications are torn down even when integration is still enabled.
     */
    private volatile boolean _isBeingDeleted;
    /**
     * Cleared at the start of each setup pass and set by deviceConfigurationChanged(). Every wait
     * loop checks it, so a settings change ends the current pass and the next pass reloads the
     * configuration. It is volatile so that a write from another thread is seen by the loop.
     */
    private volatile boolean _deviceConfigurationChanged;

    /**
     * These fields are a snapshot of the device configuration. loadConfiguration() refreshes them
     * at the start of each setup pass, and the rest of that pass reads only these copies.
     */
    private String _hostname;
    private int _port;
    private String _adminName;
    private String _adminPassword;
    private Locale _locale;
    private boolean _integrationEnabled;

    private boolean _hasPullPrint;

    /**
     * A null value means the welcome line was left as DEFAULT, so the device's own text is kept;
     * the auth screen title, by contrast, is always resolved to actual text.
     */
    private String _welcomeOverride1;
    private String _welcomeOverride2;
    private String _authScreenTitle;

    private AuthenticationOptions _options;
    private boolean _showUserList;
    private boolean _showAccount;
    private boolean _showAccountList;
    private boolean _loginConfirmation;
    private short _authAppNo;
    private short _pullPrintAppNo;
    /**
     * Both periods are in milliseconds: the ping period is used between pings and after connection
     * errors, and the error period after setup errors.
     */
    private int _pingPeriod;
    private int _errorPeriod;
    private boolean _skipSetup;

    public KMExtDevice() {
    }

    @Override
    public void execute() {
        // Status callback handed to the device manager. It merges this loop's progress text with
        // whatever the manager reports about the device, and pushes the combined text to the
        // device API.
        class DeviceStatus
                implements KMServiceManager.StatusCallback {

            /**
             * The internal status is this loop's own progress; the external status and the in-use
             * flag come from the device manager through updateExternalStatus().
             */
            private String _internalStatus = "";
            private String _externalStatus = "";
            private boolean _inUse;

            /**
             * Synchronized together with updateExternalStatus() so that the two halves of the
             * status, and the in-use flag, are published as one consistent combination.
             */
            private synchronized void updateInternal(String status) {
                _internalStatus = trimToEmpty(status);
                update();
            }

            @Override
            public synchronized void updateExternalStatus(String status, boolean inUse) {
                _externalStatus = trimToEmpty(status);
                _inUse = inUse;
                update();
            }

            /**
             * Builds the text as internal status, followed by the external status in parentheses
             * when it is non-empty; for example "Connection confirmed" and "Busy" become
             * "Connection confirmed (Busy)". Failures are only logged, so a status update cannot
             * break out of the run loop.
             */
            private void update() {
                try {
                    getDeviceAPI().updateDeviceStatus(getDeviceId(), _inUse, _internalStatus +
                            (isEmpty(_externalStatus) ? "" : " (" + _externalStatus + ")"));
                } catch (Exception ex) {
                    logger.error("error updating device status: {}", ex.getMessage(), ex);
                }
            }
        }
        DeviceStatus deviceStatus = new DeviceStatus();
        String serverNetAddress = null;
        // Keeps retrying every 15 seconds until the server's network address is known, because the
        // outbound SOAP client below needs it. The loop also ends as soon as a stop is requested.
        while (serverNetAddress == null && !isStopRequested()) {
            try {
                serverNetAddress = getDeviceAPI().getServerNetworkAddress();
            } catch (RuntimeException re) {
                logger.error("Unable to retrieve config, waiting before retrying. Error: {}",
                        re.getMessage(), re);
                sleep(15000);
            }
        }
        // The outbound client carries this server's address and its plain and SSL ports alongside
        // the device identity. It is created once and reused for every pass.
        final SoapOutbound device =
                new SoapOutbound(getDeviceId(), getDeviceName(), serverNetAddress, getServerConfig()
                        .getServerPort(), getServerConfig().getServerSslPort());
        try {
            logger.debug("Registering device {}/{}", getDeviceName(), getDeviceId());
            // Registration with the device manager happens before the main try/finally block, so a
            // failure here aborts execute() without calling removeDevice().
            KMServiceManager deviceManager =
                    (KMServiceManager) getDeviceAPI().getService("konicaMinoltaDeviceManager");
            deviceManager.newDevice(getDeviceId(), getDeviceName(), deviceStatus);
        } catch (SetupException ex) {
            throw new ApplicationException(
                    "Failed to register device " + getDeviceName() + "/" + getDeviceId(), ex);
        }
        try {
            // Each iteration is one full pass: load the configuration, run setup, then wait in the
            // confirm/ping loops until the settings change, a stop is requested or an error
            // occurs.
            while (!isStopRequested()) {

                try {
                    logger.debug("Setup");

                    // The flag is cleared before the configuration is loaded, so a change that
                    // arrives during this pass still ends the pass and triggers another reload.
                    _deviceConfigurationChanged = false;

                    loadConfiguration();

                    try {

                        // With skip-setup enabled, nothing is installed or torn down, but
                        // registration confirmation and pinging still run against whatever the
                        // device already has.
                        if (!_skipSetup) {

                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-setting-up") + " ...");

                            // Every change below goes through this session, and the finally block
                            // logs it out even when a step throws.
                            final SoapOutbound.SetupSession session =
                                    device.loginSetup(_hostname, _port, _adminName, _adminPassword);
                            try {

                                // Setup for auth app
                                if (!session.setAuthApplication(_authAppNo, true)) {
                                    if (!session.deleteApplication(_authAppNo, true)) {
                                        // Need to undo "auth using device"
                                        // before deleting auth app
                                        session.changeAuthenticationSetting(false);
                                        session.deleteApplication(_authAppNo, true);
                                    }
                                    session.setAuthApplication(_authAppNo, false);
                                }

                                // A label configured as DEFAULT (in any case) is replaced by the
                                // localized message in the configured locale; any other value is
                                // used exactly as entered.
                                final String usernameButtonLabel =
                                        "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_USERNAME_BUTTON_LABEL))
                                                ? Messages.getString(MESSAGES_CLASS, _locale, "username")
                                                : getDeviceConfig(CONFIG_USERNAME_BUTTON_LABEL);

                                final String passwordButtonLabel =
                                        "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_PASSWORD_BUTTON_LABEL))
                                                ? Messages.getString(MESSAGES_CLASS, _locale, "password")
                                                : getDeviceConfig(CONFIG_PASSWORD_BUTTON_LABEL);

                                // When username/password login is also allowed, the default ID
                                // label uses the "id2" message instead of "id".
                                final String idNumberButtonLabel =
                                        "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_ID_NUMBER_BUTTON_LABEL))
                                                ? Messages.getString(MESSAGES_CLASS, _locale, _options.isAllowLoginByUsernamePassword() ? "id2" : "id")
                                                : getDeviceConfig(CONFIG_ID_NUMBER_BUTTON_LABEL);

                                // The PIN flags are combined with their login methods, so a PIN is
                                // only requested when that method is on. For example, card login
                                // off with PIN-for-card on passes false.
                                session.setAuthApplicationDetails(_locale, _authAppNo, _options
                                        .isAllowLoginByUsernamePassword(), _showUserList,
                                        _options.isAllowLoginById(), _options.isMaskIdNumber(),
                                        _options.isAllowLoginById()
                                                && _options.isPinRequiredForId(), _showAccount,
                                        _showAccountList, true, _options.isAllowLoginByCard(),
                                        _options.isAllowLoginByCard()
                                                && _options.isPinRequiredForCard(),
                                        _loginConfirmation, _authScreenTitle, _welcomeOverride1,
                                        _welcomeOverride2,
                                        usernameButtonLabel,
                                        passwordButtonLabel,
                                        idNumberButtonLabel);
                                session.setIcon(_authAppNo);

                                // Device-side authentication is enabled only after the auth
                                // application is registered and configured; tear-down turns it off
                                // again before deleting that application.
                                session.changeAuthenticationSetting(true);

                                // Without pull print, the pull-print slot is still cleared, so an
                                // application left there from earlier does not remain.
                                if (_hasPullPrint) {
                                    // Pull Print Setup
                                    if (!session.setPullPrintApplication(_pullPrintAppNo, true)) {
                                        session.deleteApplication(_pullPrintAppNo, true);
                                        session.setPullPrintApplication(_pullPrintAppNo, false);
                                    }
                                    session.setPullPrintApplicationDetails(
                                            _pullPrintAppNo);

                                    final String buttonLabel = "DEFAULT".equalsIgnoreCase(getDeviceConfig(CONFIG_APP_BUTTON_TITLE))
                                            ? Messages.getString(MESSAGES_CLASS, _locale, "release-button-label") :
                                            getDeviceConfig(CONFIG_APP_BUTTON_TITLE);

                                    session.setCustomApplicationSetting(buttonLabel);
                                } else {
                                    session.deleteApplication(_pullPrintAppNo, true);
                                }
                            } finally {
                                session.logout();
                            }
                        }

                        // Setup completed okay
                        getDeviceAPI().clearDeviceErrorState(getDeviceId());
                        deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                "status-set-up-ok"));

                        if (_integrationEnabled) {
                            // This loop returns to confirming registration after every connection
                            // error. It only exits when the settings change, a stop is requested,
                            // or a reload turns integration off.
                            while (!_deviceConfigurationChanged && !isStopRequested() &&
                                    _integrationEnabled) {
                                logger.debug("Confirm registration");
                                try {
                                    deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                            "status-confirming-registration") + " ...");
                                    List<String> names;
                                    try {
                                        // A failure to list applications is turned into a
                                        // ConnectionException. It is therefore handled as a
                                        // connection error (wait the ping period, then confirm
                                        // again) and does not restart setup.
                                        names = device.getApplicationList(_hostname, _port);
                                    } catch (SetupException ex) {
                                        throw new ConnectionException(ex);
                                    }
                                    // The list is 0-based while slot numbers are 1-based: auth
                                    // slot 1 reads index 0. An empty or foreign entry throws
                                    // SetupException, which leaves both loops and, after the error
                                    // period, causes a full setup pass.
                                    if (names.get(_authAppNo - 1) == null ||
                                            !names.get(_authAppNo - 1).startsWith("PaperCut")) {
                                        throw new SetupException(
                                                "auth app not found in app no " +
                                                        _authAppNo);
                                    }
                                    if (_hasPullPrint &&
                                            (names.get(_pullPrintAppNo - 1) == null || !names.get(
                                                    _pullPrintAppNo - 1).startsWith("PaperCut"))) {
                                        throw new SetupException(
                                                "pull print app not found in app no " +
                                                        _pullPrintAppNo);
                                    }

                                    // Ping loop: it confirms the connection every ping period
                                    // while the registration stays valid.
                                    while (!_deviceConfigurationChanged && !isStopRequested()) {

                                        logger.debug("Pinging");
                                        deviceStatus.updateInternal(Messages.getString(
                                                MESSAGES_CLASS, "status-confirming-connection")
                                                + " ...");
                                        try {
                                            device.confirm(_hostname, _port);
                                        } catch (SetupException ex) {
                                            throw new ConnectionException(ex);
                                        }
                                        // A successful confirm writes an empty error state, which
                                        // resets any connection error recorded earlier.
                                        getDeviceAPI().setDeviceErrorState(getDeviceId(), "");
                                        deviceStatus.updateInternal(Messages.getString(
                                                MESSAGES_CLASS, "status-connection-confirmed"));

                                        // The check is repeated so that a change or stop flagged
                                        // during the confirm call skips the sleep.
                                        if (!_deviceConfigurationChanged && !isStopRequested()) {
                                            try {
                                                // A stop interrupting the sleep is swallowed on
                                                // purpose; the loop conditions then see the stop and
                                                // exit.
                                                sleep(_pingPeriod);
                                            } catch (ExtDeviceStopRequestedException e) {

                                            }
                                        }

                                    }
                                } catch (ConnectionException ex) {
                                    // A connection error is recorded and the loop waits the ping
                                    // period (not the error period) before confirming registration
                                    // again. Setup is not re-run.
                                    getDeviceAPI().setDeviceErrorState(getDeviceId(), ex);
                                    deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                            "status-error-waiting"));
                                    logger.debug("waiting after connection error", ex);
                                    try {
                                        sleep(_pingPeriod);
                                    } catch (ExtDeviceStopRequestedException e) {

                                    }
                                }
                            }
                        }

                        // Tear-down runs only when the device is being deleted or integration is
                        // off. A plain stop with integration still enabled leaves the applications
                        // installed on the device.
                        if (_isBeingDeleted || !_integrationEnabled) {
                            if (!_skipSetup) {
                                // Tear-down
                                deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                        "status-tearing-down") + " ...");
                                final SoapOutbound.SetupSession session =
                                        device.loginSetup(_hostname, _port, _adminName,
                                                _adminPassword);

                                try {
                                    // Pull print is removed first, and authentication is switched
                                    // off before the auth application is deleted, the same
                                    // ordering the setup path uses when it clears the auth slot.
                                    if (_hasPullPrint) {
                                        session.deleteApplication(_pullPrintAppNo, false);
                                    }

                                    session.changeAuthenticationSetting(false);
                                    session.deleteApplication(_authAppNo, false);
                                } finally {
                                    session.logout();
                                }
                                deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                        "status-tear-down-ok"));
                            }
                        }
                    } catch (SetupException ex) {
                        // A transport failure caused by ConnectException means the device could
                        // not be reached, so it is logged as a warning without a stack trace;
                        // other transport failures keep the trace.
                        if (ex.getCause() instanceof ClientTransportException) {
                            if (ex.getCause().getCause() instanceof ConnectException) {
                                logger.warn(ex.getMessage());
                            } else {
                                logger.error(ex.getMessage(), ex);
                            }
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-connection-error", _hostname, String.valueOf(_port)));
                        } else if (ex.getMessage().contains("DeviceLock") ||
                                ex.getMessage().contains("Device Lock")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-access-refused"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("fail login")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-fail-login"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("no permission")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-no-permission"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("HDD not installed")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-hdd-not-installed"));
                            logger.error(ex.getMessage());
                        } else if (ex.getMessage().contains("MiddleAuthServer")) {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-consider-restart", ex.getMessage()));
                            logger.error(ex.getMessage());

                        } else {
                            deviceStatus.updateInternal(Messages.getString(MESSAGES_CLASS,
                                    "status-device-error") + ": " + ex.getMessage());
                            logger.error(ex.getMessage(), ex);
                        }
                        // After any setup error, the error is recorded and the loop waits the
                        // error period; the next pass then reloads the configuration and retries
                        // setup from the start.
                        getDeviceAPI().setDeviceErrorState(getDeviceId(), ex);
                        logger.debug("waiting after error");
                        try {
                            sleep(_errorPeriod);
                        } catch (ExtDeviceStopRequestedException e) {

                        }
                    }
                    // With integration disabled, and after any tear-down, the thread idles in
                    // 1-second sleeps until the settings change or a stop is requested, so it does
                    // not keep re-running setup.
                    if (!_integrationEnabled) {
                        logger.debug("integration not enabled, sleeping ...");
                        while (!_deviceConfigurationChanged && !isStopRequested()) {
                            try {
                                sleep(1000);
                            } catch (ExtDeviceStopRequestedException e) {

                            }
                        }
                    }
                } catch (RuntimeException re) {
                    logger.error("{}, waiting before retrying.", re.getMessage(), re);
                    try {
                        sleep(15000);
                    } catch (ExtDeviceStopRequestedException e) {

                    }
                }
            }
        } finally {
            // The device is always removed from the device manager when execute() leaves its main
            // loop, including on exceptions; a failure to remove it is rethrown as
            // ApplicationException.
            try {
                logger.debug("KMExtDevice#execute ending, de-registering device {}/{}",
                        getDeviceName(), getDeviceId());
                KMServiceManager deviceManager =
                        (KMServiceManager) getDeviceAPI().getService(
                                "konicaMinoltaDeviceManager");
                deviceManager.removeDevice(getDeviceId());
            } catch (SetupException ex) {
                throw new ApplicationException(ex);
            }
        }
    }

    /**
     * Reads every setting inside a single transaction obtained from the transaction helper
     * service. Integer settings are parsed directly, so a missing or non-numeric value throws
     * NumberFormatException, and the run loop handles that as a runtime failure.
     */
    private void loadConfiguration() {
        TransactionHelper txnHelper =
                (TransactionHelper) getDeviceAPI().getService("transactionHelper");

        txnHelper.runInTransaction(() -> {

            _hostname = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
            _port = getIntegerDeviceConfig(CONFIG_OPENAPI_SSLPORT);
            _adminName = getDeviceConfig(CONFIG_ADMIN_USERNAME);
            _adminPassword = getDeviceConfig(CONFIG_ADMIN_PASSWORD);

            final String localeText = getDeviceConfig(CONFIG_LOCALE);

            // "default" (in any case) maps to English. "fr_CA" becomes language fr with country
            // CA, and "de" becomes language de. Only the first two parts of a value are used, and
            // a value that starts with an underscore is passed whole as the language.
            if (localeText.equalsIgnoreCase("default")) {
                _locale = Locale.ENGLISH;
            } else {
                if (localeText.indexOf('_') > 0) {
                    _locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
                } else {
                    _locale = new Locale(localeText);
                }
            }

            _integrationEnabled = getBooleanDeviceConfig(CONFIG_INTEGRATION_ENABLED);
            // Whether pull print is installed comes from the server's print-release setting for
            // this device, not from the integration's own configuration.
            _hasPullPrint = getDeviceAPI().isPrintReleaseEnabled(getDeviceId());

            // DEFAULT becomes null, so that no welcome override is sent for that line.
            _welcomeOverride1 = getDeviceConfig(CONFIG_WELCOME_MESSAGE_1).equalsIgnoreCase("DEFAULT") ? null : getDeviceConfig(CONFIG_WELCOME_MESSAGE_1);
            _welcomeOverride2 = getDeviceConfig(CONFIG_WELCOME_MESSAGE_2).equalsIgnoreCase("DEFAULT") ? null : getDeviceConfig(CONFIG_WELCOME_MESSAGE_2);
            _authScreenTitle =
                    getDeviceConfig(CONFIG_AUTH_SCREEN_TITLE).equalsIgnoreCase("DEFAULT")
                            ? Messages.getString(MESSAGES_CLASS, _locale, "auth-screen-title")
                            : getDeviceConfig(CONFIG_AUTH_SCREEN_TITLE);
            _options = getDeviceAPI().getAuthenticationOptions(getDeviceId());
            _showUserList = getBooleanDeviceConfig(CONFIG_SHOW_USER_LIST);
            _showAccount = getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT);
            _showAccountList = getBooleanDeviceConfig(CONFIG_SHOW_ACCOUNT_LIST);
            _loginConfirmation = getBooleanDeviceConfig(CONFIG_LOGIN_CONFIRMATION);
            // The narrowing casts rely on the 1..9 range that readAndVerifyConfiguration()
            // enforces.
            _authAppNo = (short) getIntegerDeviceConfig(CONFIG_APPNO_AUTH);
            _pullPrintAppNo = (short) getIntegerDeviceConfig(CONFIG_APPNO_PULLPRINT);
            // Stored seconds become milliseconds for sleep(); for example, the default 300 becomes
            // 300000.
            _pingPeriod = getIntegerDeviceConfig(CONFIG_PING_PERIOD) * 1000;
            _errorPeriod = getIntegerDeviceConfig(CONFIG_ERROR_PERIOD) * 1000;
            _skipSetup = getBooleanDeviceConfig(CONFIG_SKIP_SETUP);
        });

    }

    /**
     * The hostname and admin username are required, and a blank value throws with a localized
     * message. Every other key gets its default written when blank, and numeric keys are also
     * checked for format and range.
     */
    public void readAndVerifyConfiguration() {

        // device hostname / ip address
        verifyConfig("system.hostname",
                Messages.getString(MESSAGES_CLASS, "error-device-hostname", getFullDeviceName()));

        // admin account name
        verifyConfig(CONFIG_ADMIN_USERNAME,
                Messages.getString(MESSAGES_CLASS, "error-no-admin-user", getFullDeviceName()));

        // general config
        verifyConfigWithDefault(CONFIG_INTEGRATION_ENABLED, "Y");
        verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_1, "DEFAULT");
        verifyConfigWithDefault(CONFIG_WELCOME_MESSAGE_2, "DEFAULT");
        verifyConfigWithDefault(CONFIG_AUTH_SCREEN_TITLE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_OPENAPI_SSLPORT, 1, 65535, 50003);
        verifyConfigWithDefault(CONFIG_APPNO_AUTH, 1, 9, 1);
        verifyConfigWithDefault(CONFIG_APPNO_PULLPRINT, 1, 9, 2);
        verifyConfigWithDefault(CONFIG_PING_PERIOD, 1, 3600, 300);
        verifyConfigWithDefault(CONFIG_ERROR_PERIOD, 1, 3600, 60);

        // auth options
        verifyConfigWithDefault(CONFIG_SHOW_USER_LIST, "N");
        verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT, "Y");
        verifyConfigWithDefault(CONFIG_SHOW_ACCOUNT_LIST, "Y");
        verifyConfigWithDefault(CONFIG_LOGIN_CONFIRMATION, "Y");

        // paper size options
        verifyConfigWithDefault(CONFIG_LIMIT_REFERENCE_DUPLEX, "N");
        // Paper-size defaults depend on the server's default locale; see the three-argument
        // verifyConfigWithDefault().
        verifyConfigWithDefault(CONFIG_LIMIT_REFERENCE_PAPER_SIZE, "Letter", "A4");
        verifyConfigWithDefault(CONFIG_PAPER_SIZE_REGULAR, "Letter", "A4");
        verifyConfigWithDefault(CONFIG_PAPER_SIZE_LARGE, "Ledger", "A3");
        verifyConfigWithDefault(CONFIG_DUPLEX_DETECTION, "Y");

        // restricted
        verifyConfigWithDefault(CONFIG_RESTRICTED_ALLOW_MULTIPLE_LOGIN, "N");
        verifyConfigWithDefault(CONFIG_RESTRICTED_MAX_PAGES_PER_LOGIN, "DEFAULT");

        // misc
        verifyConfigWithDefault(CONFIG_LOCALE, "DEFAULT");
        // Defaults the card decoder setting to "0".
        verifyConfigWithDefault(CONFIG_CARD_DECODER_HID, Integer.toString(0));
        verifyConfigWithDefault(CONFIG_SKIP_SETUP, "N");

        // app labels
        verifyConfigWithDefault(CONFIG_APP_BUTTON_TITLE, "DEFAULT");
        verifyConfigWithDefault(CONFIG_USERNAME_BUTTON_LABEL, "DEFAULT");
        verifyConfigWithDefault(CONFIG_PASSWORD_BUTTON_LABEL, "DEFAULT");
        verifyConfigWithDefault(CONFIG_ID_NUMBER_BUTTON_LABEL, "DEFAULT");

    }

    /**
     * Throws the supplied message when the stored value is null, empty or whitespace only; nothing
     * is written back.
     */
    private void verifyConfig(String keyName, String message) {
        String value = getDeviceAPI().getDeviceConfig(getDeviceId(), keyName);
        if (isBlank(value)) {

            throw new ApplicationException(message);

        }
    }

    /**
     * Writes the default only when the stored value is blank; an existing value is kept as it is,
     * without any checking.
     */
    private void verifyConfigWithDefault(String keyName, String defaultValue) {
        String value = getDeviceConfig(keyName);
        if (isBlank(value)) {
            setDeviceConfig(keyName, defaultValue);
        }
    }

    /**
     * A blank value first receives the default, and then the stored or defaulted text must parse
     * and fall within the inclusive range. For example, a ping period of "0" fails against
     * 1..3600, and "abc" fails parsing; both throw with localized messages.
     */
    private void verifyConfigWithDefault(String keyName, int minimum, int maximum, int defaultValue) {
        String valueText = getDeviceConfig(keyName);
        if (isBlank(valueText)) {
            valueText = String.valueOf(defaultValue);
            setDeviceConfig(keyName, valueText);
        }
        int value;
        try {
            value = Integer.parseInt(valueText);
        } catch (NumberFormatException ex) {
            throw new ApplicationException(Messages.getString(MESSAGES_CLASS, "config-number-format",
                    keyName));
        }
        if (value < minimum || value > maximum) {
            throw new ApplicationException(Messages.getString(MESSAGES_CLASS, "config-number-range",
                    keyName, String.valueOf(minimum), String.valueOf(maximum)));
        }
    }

    /**
     * The server locale string is lower-cased and checked by its suffix: en_US and fr_CA give the
     * US default (such as Letter), while en_GB or a locale without a country gives the other
     * default (such as A4).
     */
    private void verifyConfigWithDefault(String keyName, String usDefaultValue,
            String otherDefaultValue) {

        String serverLocale = trimToEmpty(Locale.getDefault().toString()).toLowerCase();
        String value = getDeviceConfig(keyName);
        if (isBlank(value)) {
            value = otherDefaultValue;
            if (serverLocale.endsWith("_us") || serverLocale.endsWith("_ca")) {
                value = usDefaultValue;
            }
            setDeviceConfig(keyName, value);
        }

    }

    private String getDeviceConfig(String key) {
        return (getDeviceAPI().getDeviceConfig(getDeviceId(), key));
    }

    private void setDeviceConfig(String key, String value) {
        getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
    }

    /**
     * Only "Y" or "y" counts as true; any other value, including null, reads as false.
     */
    private boolean getBooleanDeviceConfig(String key) {
        return "Y".equalsIgnoreCase(getDeviceConfig(key));
    }

    /**
     * A null or non-numeric value throws NumberFormatException.
     */
    private int getIntegerDeviceConfig(String key) {
        return Integer.parseInt(getDeviceConfig(key));
    }

    /**
     * The new settings are checked and defaulted first. If checking throws, the flag is not set
     * and the sleep is not interrupted, so the current pass carries on with its old snapshot.
     */
    public void deviceConfigurationChanged() {
        readAndVerifyConfiguration();
        _deviceConfigurationChanged = true;
        interruptSleep();
    }

    /**
     * The deletion flag is set before the sleep is interrupted, so that the loop sees it when it
     * decides whether to tear down.
     */
    public void requestStop(boolean isBeingDeleted) {
        _isBeingDeleted = isBeingDeleted;
        interruptSleep();
    }

    /**
     * The bootstrap config service supplies the server's plain and SSL ports used to build the
     * outbound client.
     */
    protected ServerConfig getServerConfig() {
        return (ServerConfig) getDeviceAPI().getService("bootstrapConfig");
    }
}
