/*
 * Runs one networked device integration: it stores config defaults, registers the device through a
 * SOAP client step and a capabilities step, and on each periodic run downloads the device's job
 * logs and turns completed jobs into logged transactions. A periodic run goes through
 * loadJobState, then checkLogState, then checkAndProcessActiveJobs, then
 * downloadAndProcessNewJobs. The read position in the log and the IDs of jobs still in progress
 * are kept in a LogRetrievalState that is saved through the handler. Event bus handlers change the
 * volatile timing fields: an unlock makes polling faster, a scan start pauses downloads, and the
 * end of a scan allows a download at once. readAndVerifyAdditionalConfiguration must run before
 * anything that reads adminDetails. Known transport and SOAP failures are turned into device error
 * messages.
 */
package com.brarorex.device.web.fujixerox;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.fujixerox.event.DeviceUnlockedEvent;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJob;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJobAccountInfo;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJobLogList;
import com.brarorex.device.web.fujixerox.job.FujiXeroxJobLogStatus;
import com.brarorex.device.web.fujixerox.job.JobAccountStore;
import com.brarorex.device.web.fujixerox.job.LogRetrievalState;
import com.brarorex.device.web.fujixerox.job.LogRetrievalStateHandler;
import com.brarorex.device.web.fujixerox.scan.FujiXeroxScanCapabilities;
import com.brarorex.device.web.fujixerox.scan.FujiXeroxScanJob;
import com.brarorex.device.web.fujixerox.soap.SetupException;
import com.brarorex.device.web.fujixerox.soap.SoapClientRegistration;
import com.brarorex.device.web.fujixerox.soap.SoapOutbound;
import com.brarorex.device.web.fujixerox.util.FujiXeroxUtils;
import com.brarorex.device.web.scan.ScanJobAbortedEvent;
import com.brarorex.device.web.scan.ScanJobCanceledEvent;
import com.brarorex.device.web.scan.ScanJobCompletedEvent;
import com.brarorex.device.web.scan.ScanJobEvent;
import com.brarorex.device.web.scan.ScanJobInitialisedEvent;
import com.brarorex.device.web.scan.ScanJobPromptEvent;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.CommonConfigOption;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceCommon;
import com.brarorex.server.lang.ext.device.ExtDeviceConfigOption;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.fx.FujiXeroxConfigOption;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistrationStep;
import com.brarorex.server.lang.service.ServerConfig;
import com.brarorex.server.lang.service.TransactionHelper;
import com.sun.xml.ws.client.ClientTransportException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;
import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.xml.ws.soap.SOAPFaultException;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * Prototype scope gives a new instance for each container lookup, so the timing fields, lastState
 * and scanner capabilities belong to that one instance and are not shared.
 */
@Component
@Scope("prototype")
public class FujiXeroxApeosPortVIExtDevice extends ExtDeviceCommon {

    private static final Logger logger = LoggerFactory.getLogger(FujiXeroxApeosPortVIExtDevice.class);

    /**
     * Paths that updateStatusWithKnownFXException looks for inside SOAP fault messages. The
     * exclusion path means the device is in use. The Csv path together with
     * ILLEGAL_RESOURCE_STATUS means a custom service conflict.
     */
    public static final String EXCLUSIVE_SESSION_SOAP_OBJ = "/ssm/Management/Exclusion";
    public static final String CUSTOM_SERVICE_SOAP_OBJ = "/ssm/Management/Csv";

    // error reason for when a resource exists (custom services)
    public static final String ILLEGAL_RESOURCE_STATUS = "Resource Illegal State";

    /**
     * Message keys resolved by fujiXeroxUtils.getMessage. The connection and communication keys
     * are filled with the host name, and the communication key also gets the root cause text.
     */
    public static final String MSG_KEY_CONNECTION_ERROR = "status-connection-error";
    public static final String MSG_KEY_COMMUNICATION_ERROR = "status-communication-error";
    public static final String MSG_KEY_DEVICE_IN_USE = "status-device-inuse";
    public static final String MSG_KEY_CUSTOM_SERVICE_CONFLICT = "status-device-auth-service-already-present";
    public static final String MSG_KEY_SETUP_FAILED = "status-setup-failed";

    /**
     * Window after the last unlock during which getMillisRemainingUntilNextDownload uses the
     * faster of the ping and after-login periods.
     */
    private static final long RECENT_ACTIVITY_MILLIS = 1000 * 60 * 10; // 10 Minutes

    // Do not check log if scan job is running
    private static final long JOB_LOG_PAUSE_FOR_SCAN_MILLIS = 1000 * 60 * 15; // 15 Minutes

    /**
     * Added straight after the scheme of the custom service URL; the pattern is anchored at the
     * start and matches either "http" or "https".
     */
    private static final String EWB_HTTP_SCHEME_SUFFIX = "-v5";
    private static final Pattern EWB_SCHEME_SUFFIX_MATCHER = Pattern.compile("^https?");

    /**
     * Registration step that owns the SOAP client. It gets this device in the constructor and the
     * admin details once the configuration has been read.
     */
    private final SoapClientRegistration soapClientRegistration;
    /**
     * Null until readAndVerifyAdditionalConfiguration runs; getDeviceHostName,
     * downloadAndProcessNewJobs and the error mapping all read it.
     */
    private FujiXeroxExtDeviceAdminDetails adminDetails;

    private final ServerConfig serverConfig;
    private final FujiXeroxUtils fujiXeroxUtils;
    private final JobAccountStore jobAccountStore;
    /**
     * Last state processed by this instance, kept only in memory for the rollback check; it is
     * null after construction, so the first download cycle skips that check.
     */
    private LogRetrievalState lastState;
    private final LogRetrievalStateHandler logRetrievalStateHandler;

    private final EventBus eventBus;

    /**
     * Null until setScannerCapabilities is called; getScannerCapabilities returns it as an
     * Optional.
     */
    private FujiXeroxScanCapabilities scannerCapabilities;

    // Download jobs now?  Required periodic download check
    private volatile long lastJobDownloadTime;
    /**
     * Zero means no unlock has been seen yet, and getMillisRemainingUntilNextDownload treats that
     * as no recent activity.
     */
    private volatile long lastUserActivityTime;
    /**
     * Wait added to lastJobDownloadTime before the next download. Event handlers set it to zero to
     * allow an immediate check, and each periodic run recomputes it. Being volatile makes writes
     * from event handlers visible to the thread running the periodic task.
     */
    private volatile long millisUntilNextDownload;

    /**
     * Read by registerDevice, updateDeviceRegistrationSuccessStatus and executePeriodicTask to
     * choose between full integration and the reduced path.
     */
    private volatile boolean integrationEnabled;

    /**
     * Spring constructor injection; the device API is passed to the superclass before any config
     * is read through it.
     */
    @Autowired
    public FujiXeroxApeosPortVIExtDevice(ServerConfig serverConfig, ExtDeviceAPI extDeviceAPI,
            FujiXeroxUtils fujiXeroxUtils, JobAccountStore jobAccountStore,
            LogRetrievalStateHandler logRetrievalStateHandler, EventBus eventBus,
            SoapClientRegistration soapClientRegistration) {

        super.setDeviceAPI(extDeviceAPI);

        this.serverConfig = serverConfig;
        this.fujiXeroxUtils = fujiXeroxUtils;
        this.jobAccountStore = jobAccountStore;
        this.logRetrievalStateHandler = logRetrievalStateHandler;
        this.eventBus = eventBus;
        this.soapClientRegistration = soapClientRegistration;

        // Gives the registration a back reference so that its steps can call this device's config
        // and setter methods.
        this.soapClientRegistration.setExtDevice(this);
    }

    @PostConstruct
    private void init() {
        eventBus.register(this);
    }

    @PreDestroy
    private void destroy() {
        eventBus.unregister(this);
    }

    /**
     * Stores a default for each option. The numeric calls take a minimum, a maximum and a default,
     * as the existing 1–600 second prompt comment shows. Only the integration flag is kept in a
     * field. The method ends by building the admin details and passing them to the SOAP
     * registration before it reads its own configuration.
     */
    protected void readAndVerifyAdditionalConfiguration() {

        // Kept so that later calls can switch between the full integration and the reduced path
        // without reading the config again.
        integrationEnabled = verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_INTEGRATION_ENABLED), true);

        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_FORCE_INSTALL_SERVICES), false);
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_FORCE_INSTALL_PLUGINS), false);
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_FORCE_INSTALL_REBOOT), false);
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_FORCE_UNINSTALL_PLUGINS), true);
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_FORCE_CONFIGURE_AUTHENTICATION), false);
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_SET_AUTHENTICATION_MODE_ENABLED), true);

        // Default is to use Device Locale ("")
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOCALE_OVERRIDE), "");

        // Kept as strings and later parsed with Integer.parseInt in createAdminDetailsFromConfig,
        // so a non-numeric value fails there with NumberFormatException.
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES), "10");
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS), "5");

        // For example, the ping default of 300 seconds becomes 300000 ms in getPeriodPingInMillis,
        // and the error default of 120 seconds becomes 120000 ms.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_PING), 1, 3600, 300);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.PERIOD_ERROR), 1, 3600, 120);

        // How often checks are made for job logs after a user login
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN), 1, 3600, 20);

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.WELCOME_TEXT), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_INSTRUCTION), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL), "DEFAULT");

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.EMAIL_PERSONALIZED_SENDER), true);

        // Scanning Workflow options
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_APP_TO_DESTINATION), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_HOME_DIRECTORY_PERSONALIZED), true);

        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_LOGIN_JOB_LIMITS), true);

        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_INITIAL_SCREEN), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_HEADER_COLOR), "DEFAULT");
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_HEADER_TEXT_COLOR), "DEFAULT");

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_NUMERIC), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS), "DEFAULT");

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.GUEST_ACCESS_LABEL), "DEFAULT");

        // How often the Device account cache is refreshed from the database
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_ACCOUNT_CACHE_TIMEOUT_MINS), 1, 1440, 30);

        // Determines the state of the "For integrated scanning" checkbox on the scan prompt screen
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_SCAN_PROMPT_CHECKBOX_CHECKED), true);

        // How long to display scan prompts for, 1 - 600s
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS), 1, 600, 30);

        // How long the scan complete message is shown, 0 - 600s
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS), 0, 600, 5);

        // How long to wait for the scan job to be transferred (in mins)
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_SCAN_TRANSFER_TIMEOUT_MINS), 1, 15, 5);

        // How long to show the "The scan operation was interrupted" message for
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_SCAN_INTERRUPTED_TIMEOUT_SECS), 0, 900, 30);

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN), false);

        verifyConfigWithDefault(getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS), false);

        // The default paper size depends on the JVM default locale at the moment this runs.
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE), PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault()).getName());
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);

        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_DISABLE_CONFLICTING_SERVICES), false);
        verifyConfigWithDefault(getConfigKey(CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT), false);

        // Always enable the softkeys on the device
        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_FORCE_VIRTUAL_KEYPAD), false);

        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_SCAN_MAX_IDLE_TIME_SECONDS), "-1");

        verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS), "0");

        // These UI options get defaults only when the server reports a development environment.
        if (serverConfig.isRunningInDevelopmentEnvironment()) {
            verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_LOCK_INPUT), false);
            verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_STATUSBAR_ENABLED), false);
            verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_TOOLBAR_ENABLED), false);
            verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_CONSOLE_ENABLED), false);
            verifyConfigWithDefault(getConfigKey(FujiXeroxConfigOption.FX_UI_FORCE_DEVICE_URL), "DEFAULT");
        }

        // Must come after the login-tries defaults above, because createAdminDetailsFromConfig
        // parses them. The registration must also have the details before readConfigurations runs.
        adminDetails = createAdminDetailsFromConfig();
        soapClientRegistration.setExtDeviceAdminDetails(adminDetails);

        soapClientRegistration.readConfigurations();
    }

    /**
     * When integration is off but a SOAP client already exists, the device is unregistered, which
     * also deletes its job account store.
     */
    @Override
    protected void registerDevice() throws Exception {

        if (integrationEnabled) {
            super.registerDevice();
        } else if (getSoapClient().isPresent()) {
            unregisterDevice();
        }
    }

    /**
     * With integration off, a skipped status is reported instead of success.
     */
    @Override
    protected void updateDeviceRegistrationSuccessStatus() {

        if (integrationEnabled) {
            super.updateDeviceRegistrationSuccessStatus();
        } else {
            updateRegistrationSkippedStatus();
        }
    }

    /**
     * Puts a fixed namespace prefix in front of the option's key, so every option of this device
     * type sits under that prefix.
     */
    public String getConfigKey(ExtDeviceConfigOption option) {
        return "ext-device.fuji_xerox_aip." + option.getKey();
    }

    /**
     * The host name and admin credentials come from per-device config, and the retry count and
     * sleep come from the options stored in readAndVerifyAdditionalConfiguration.
     */
    private FujiXeroxExtDeviceAdminDetails createAdminDetailsFromConfig() {
        String hostname = getDeviceAPI().getDeviceConfig(getDeviceId(), "system.hostname");
        String adminUser = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.username");
        String adminPassword = getDeviceAPI().getDeviceConfig(getDeviceId(), "ext-device.admin.password");
        int exclusiveSessionTries = Integer
                .parseInt(getConfig(FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES));
        int exclusiveSessionTriesSleep = Integer
                .parseInt(getConfig(FujiXeroxConfigOption.FX_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS));

        return new FujiXeroxExtDeviceAdminDetails(getDeviceId(), getDeviceName(), hostname, adminUser, adminPassword,
                exclusiveSessionTries, exclusiveSessionTriesSleep);
    }

    protected String getDeviceHostName() {
        return adminDetails.getHostname();
    }

    /**
     * useSsl chooses 443 or 80; both fit in a short.
     */
    protected short getDevicePort() {
        return (short) (useSsl() ? 443 : 80);
    }

    /**
     * The stored value is in seconds and is turned into milliseconds; a non-numeric value throws
     * NumberFormatException from Long.valueOf.
     */
    public long getPeriodErrorInMillis() {
        return Long.valueOf(getConfig(CommonConfigOption.PERIOD_ERROR)) * 1000L;
    }

    public long getPeriodPingInMillis() {
        return Long.valueOf(getConfig(CommonConfigOption.PERIOD_PING)) * 1000L;
    }

    /**
     * For example, the default of 20 seconds gives 20000 ms, which is the rapid polling rate after
     * an unlock.
     */
    private long getJobDownloadPeriodAfterLoginInMillis() {
        return (long) getConfigInt(FujiXeroxConfigOption.FX_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN) * 1000L;
    }

    /**
     * Lists the SOAP client registration step before the capabilities step.
     */
    protected DeviceRegistration getRegistration() {
        return new CompositeDeviceRegistration(
                Arrays.<DeviceRegistrationStep>asList(soapClientRegistration, new FujiXeroxCapabilitiesRegistration(this)));
    }

    /**
     * A null value is passed to the device API unchanged.
     */
    public void setDeviceConfig(String key, @Nullable String value) {
        getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
    }

    /**
     * Builds the base URL the device uses to reach this server's custom service. It uses HTTPS and
     * the SSL port whenever the SSL port is positive, and the plain port otherwise. It throws
     * IllegalStateException when no server network address is known.
     */
    public String getCustomServiceBaseUrl() {
        String serverNetAddress = getDeviceAPI().getServerNetworkAddress();
        Preconditions.checkState(!Strings.isNullOrEmpty(serverNetAddress), "Server network address unavailable");

        boolean useHTTPS = serverConfig.getServerSslPort() > 0;
        int serverPort = useHTTPS ? serverConfig.getServerSslPort() : serverConfig.getServerPort();

        String baseURL = String.format("/device-web/fx/%d", getDeviceId());
        try {
            String url = fujiXeroxUtils.getURI(useHTTPS ? "https" : "http", serverNetAddress, serverPort, baseURL)
                    .toURL().toExternalForm();
            return EWB_SCHEME_SUFFIX_MATCHER.matcher(url).replaceFirst("$0"+EWB_HTTP_SCHEME_SUFFIX);
        } catch (MalformedURLException e) {
            // A malformed URL is rethrown as an unchecked ApplicationException.
            throw new ApplicationException(e);
        }
    }

    /**
     * The service looked up by name is cast; a service of another type would throw
     * ClassCastException.
     */
    protected TransactionHelper getTransactionHelper() {
        return (TransactionHelper) getDeviceAPI().getService("transactionHelper");
    }

    private void resetLogRetrievalState() {
        logRetrievalStateHandler.resetState(this);
    }

    /**
     * With integration off, the job state is still loaded so the current log position is recorded,
     * and a stored state that had already downloaded is reset. Then the superclass task runs. With
     * integration on, the delay comes from periodicallyDownloadJobs, and setup failures are
     * rethrown with a message for the user.
     */
    @Override
    protected long executePeriodicTask() {
        // Don't download job logs if service not enabled
        if (!integrationEnabled) {
            getSoapClient().ifPresent(soapOutbound -> {
                try {
                    loadJobState(soapOutbound).ifPresent(state -> {
                        if (state.hasDownloadedPreviously()) {
                            resetLogRetrievalState();
                        }
                    });
                } catch (SetupException e) {
                    // The lambda cannot throw a checked SetupException, so it is wrapped; only the
                    // message is kept and the cause is dropped.
                    throw new ApplicationException(e.getMessage());
                }
            });
            return super.executePeriodicTask();
        }

        try {
            return periodicallyDownloadJobs();
        } catch (SetupException e) {
            String msg = StringUtils.trimToEmpty(e.getMessage());
            String newMsg = "Unable to download device job logs. " + msg;
            // For example, a message containing "HTTP_401" gets the fixed text asking the user to
            // check the admin username and password instead of the raw message.
            if (msg.contains("HTTP_401") || msg.contains("Authentication required to access web resource")) {
                newMsg = "Unable to download device job logs, because authentication was denied. Please check the device admin username and password.";
            }
            throw new ApplicationException(newMsg, e);
        }
    }

    /**
     * Downloads only once lastJobDownloadTime plus millisUntilNextDownload has passed, and returns
     * how long to wait before the next run, capped at 20 seconds. For example, with a 300000 ms
     * period and the last download 100000 ms ago, 200000 remains and 20000 is returned. The cap
     * keeps runs frequent enough to notice when an unlock or the end of a scan sets the wait to
     * zero.
     */
    private long periodicallyDownloadJobs() throws SetupException {
        if (System.currentTimeMillis() >= (lastJobDownloadTime + millisUntilNextDownload)) {
            logger.debug("Checking job logs for: {}", getFullDeviceName());

            SoapOutbound soapOutbound = getSoapClient()
                    .orElseThrow(() -> new SetupException("SOAP client does not exist. Job download failed."));

            Optional<LogRetrievalState> state = loadJobState(soapOutbound);
            if (state.isPresent()) {
                // checkLogState must see the previous lastState before it is replaced below.
                // Active jobs are settled before new log entries add more active IDs.
                checkLogState(lastState, state.get());
                checkAndProcessActiveJobs(soapOutbound, state.get());
                downloadAndProcessNewJobs(soapOutbound, state.get());
                lastState = state.get();
            }
        }

        // Recomputed on every call, so a zero set by an event handler allows only the next
        // download before the normal or rapid period applies again.
        millisUntilNextDownload = getMillisRemainingUntilNextDownload();
        // Clamped at zero because the due time may already have passed. During a scan pause
        // lastJobDownloadTime is in the future, so the raw value can exceed the period, and the
        // cap below limits it.
        long timeUntilNextCheck = Math.max(lastJobDownloadTime + millisUntilNextDownload - System.currentTimeMillis(), 0L);
        timeUntilNextCheck = Math.min(timeUntilNextCheck, 20000L);
        return timeUntilNextCheck;
    }

    /**
     * Picks the polling period from recent activity. For example, with ping at 300 s and the
     * after-login period at 20 s, an unlock 5 minutes ago gives min(300000, 20000) = 20000 ms;
     * after 10 minutes it goes back to 300000 ms. Taking the minimum means an after-login period
     * longer than the ping period never slows polling down.
     */
    private long getMillisRemainingUntilNextDownload() {
        long normalJobLogDownloadRate = getPeriodPingInMillis();
        long rapidJobLogDownloadRate = getJobDownloadPeriodAfterLoginInMillis();

        long downloadPeriodMillis;
        // The positive check keeps an instance that has never seen an unlock at the normal rate.
        if (lastUserActivityTime > 0 && (lastUserActivityTime + RECENT_ACTIVITY_MILLIS > System.currentTimeMillis())) {
            // recent user activity, job logs should be checked more frequently
            downloadPeriodMillis = Math.min(normalJobLogDownloadRate, rapidJobLogDownloadRate);
            logger.debug("Recent login activity on device, download jobs at rapid rate - " + downloadPeriodMillis
                    + "ms");
        } else {
            // check log at normal job log download rate
            downloadPeriodMillis = normalJobLogDownloadRate;
            logger.debug("No recent login activity on device, download jobs at normal rate - " + downloadPeriodMillis
                    + "ms");
        }
        return downloadPeriodMillis;
    }

    /**
     * Reacts only to unlocks of this device: it records the activity time for rapid polling and
     * sets the wait to zero so the next periodic run downloads at once.
     */
    @Subscribe
    public void handleDeviceUnlockedEvent(DeviceUnlockedEvent event) {

        if (this.getDeviceId() == event.getDeviceId()) {
            logger.debug("Device unlocked, begin rapid polling of job log.");
            lastUserActivityTime = System.currentTimeMillis();
            // Allow job log check immediately
            millisUntilNextDownload = 0;
        }
    }

    /**
     * Moves lastJobDownloadTime 15 minutes into the future, so the due check in
     * periodicallyDownloadJobs fails until then, unless a scan end event resets it first.
     */
    @Subscribe
    public void disableJobLogDownloadWhenScanStarts(ScanJobInitialisedEvent<FujiXeroxScanJob> event) {
        if (getDeviceId() == event.getDeviceId()) {
            logger.debug("Integrated scan job commenced, pausing job log download");
            // Pause for scanning.  Normal polling resumes when no scan has occurred for 15mins
            lastJobDownloadTime = System.currentTimeMillis() + JOB_LOG_PAUSE_FOR_SCAN_MILLIS;
        }
    }

    /**
     * Called by the four scan end subscribers below; it sets the wait to zero and the last
     * download time to now, so the next periodic run downloads straight away.
     */
    protected void enableJobLogDownloadOnScanComplete(ScanJobEvent<FujiXeroxScanJob> event) {
        if (getDeviceId() == event.getDeviceId()) {
            logger.debug("Integrated scan job completed, resuming job log download");
            // Allow immediate check for scan job logs
            millisUntilNextDownload = 0;
            lastJobDownloadTime = System.currentTimeMillis();
        }
    }

    /**
     * A scan prompt is handled the same way as a completed scan, which lifts the pause.
     */
    @Subscribe
    public void enableJobLogDownloadWhenScanPrompt(ScanJobPromptEvent<FujiXeroxScanJob> event) {
        enableJobLogDownloadOnScanComplete(event);
    }

    @Subscribe
    public void enableJobLogDownloadWhenScanCompletes(ScanJobCompletedEvent<FujiXeroxScanJob> event) {
        enableJobLogDownloadOnScanComplete(event);
    }

    @Subscribe
    public void enableJobLogDownloadWhenScanCancelled(ScanJobCanceledEvent<FujiXeroxScanJob> event) {
        enableJobLogDownloadOnScanComplete(event);
    }

    @Subscribe
    public void enableJobLogDownloadWhenScanAborted(ScanJobAbortedEvent<FujiXeroxScanJob> event) {
        enableJobLogDownloadOnScanComplete(event);
    }

    /**
     * The account store is deleted only after the superclass unregistration returns without
     * throwing.
     */
    @Override
    protected void unregisterDevice() throws Exception {
        super.unregisterDevice();
        jobAccountStore.deleteStoreForDevice(getDeviceId());
    }

    // PRIVATE HELPERS
    private Optional<LogRetrievalState> loadJobState(SoapOutbound soapDevice) throws SetupException {

        // When nothing has been downloaded before, or the stored state belongs to another device,
        // the state is reset to the device's current log position without fetching jobs, and empty
        // is returned. The earlier backlog is therefore never logged, and the caller skips
        // processing for this cycle.
        LogRetrievalState state = logRetrievalStateHandler.loadState(this);

        // If we are here for the first time or we are "checking" a different device, don't download logs but rather process
        // and store the current log status
        if (!state.hasDownloadedPreviously()) {
            logger.debug("No previous download for device '{}', determine current device logs.", getDeviceName());
            // Get current job log position without downloading actual jobs
            FujiXeroxJobLogStatus logStatus = soapDevice.getJobLogStatus();
            logRetrievalStateHandler.resetState(this, soapDevice, logStatus);
            // Counts the reset as a download, so the next real download waits a full period from
            // now.
            lastJobDownloadTime = System.currentTimeMillis();

            return Optional.empty();
        }

        // Handles the device behind this ID changing; the old position would not match the new
        // device's log.
        if (!state.isSameDevice(soapDevice)) {
            logger.debug("Stored state is for a device different to '{}', reset log state.", getDeviceName());

            // Get current job log position without downloading actual jobs
            FujiXeroxJobLogStatus logStatus = soapDevice.getJobLogStatus();
            logRetrievalStateHandler.resetState(this, soapDevice, logStatus);
            lastJobDownloadTime = System.currentTimeMillis();

            return Optional.empty();
        }

        return Optional.of(state);
    }

    /**
     * Only logs a warning when the last job number of the previous cycle is greater than the
     * current one; neither state is changed. For example, a previous 120 and a current 5 log a
     * rollback.
     */
    private void checkLogState(@Nullable LogRetrievalState lastState, LogRetrievalState state) {
        // Check for device log / job no. rollback
        // This will be the case if someone deletes all the device logs and starts from scratch
        if (lastState != null) {
            lastState.getLastJobNo().ifPresent(lastJobNo -> {
                state.getLastJobNo().ifPresent(currentJobNo -> {
                    if (MoreObjects.firstNonNull(lastJobNo, 0) > MoreObjects.firstNonNull(currentJobNo, 0)
                            || lastJobNo > currentJobNo) {

                        logger.warn("Log retrieval state rolled back! Old: {}, New: {}", lastState,
                                state);
                    }
                });
            });
        }
    }

    private void checkAndProcessActiveJobs(SoapOutbound soapDevice, LogRetrievalState state) throws SetupException {
        // Download any active jobs
        if (!state.getActiveJobIds().isEmpty()) {
            logger.debug("Checking if active jobs are completed. Jobs: {}", state.getActiveJobIds());
            // Loops over a copy because removeActiveJob removes from the live collection, which
            // would otherwise break the iteration.
            for (String jobId : Lists.newArrayList(state.getActiveJobIds())) {
                // A job ID the device no longer reports is removed, and the state is saved at
                // once.
                Optional<FujiXeroxJob> job = soapDevice.getJob(jobId);
                if (!job.isPresent()) {
                    logger.debug("Active job ID: {} does not exist.  Removing from active list.", jobId);
                    // The job no longer exists on the device, remove it
                    removeActiveJob(state, jobId);
                    continue;
                }

                processJob(job.get(), state);
            }
        }
    }

    /**
     * A completed job is saved and then always removed in the finally block, so a job that fails
     * to process is logged as an error and not retried on every cycle. An incomplete job stays in
     * the active list for the next cycle.
     */
    private void processJob(FujiXeroxJob job, LogRetrievalState logRetrievalState) {
        if (job.isCompleted()) {
            try {
                logger.debug("Active job ID: {} is completed, process.", job.getJobId());
                postProcessAndSave(job);
            } catch (Exception e) {
                // Only log, let the code continue
                logger.error("Failed to process previously active job with ID: {} - {}", job.getJobId(),
                        e.getMessage(), e);
            } finally {
                removeActiveJob(logRetrievalState, job.getJobId());
            }
        } else {
            logger.debug("Active job ID: {} not yet completed, try later", job.getJobId());
            // No error, still pending
        }
    }

    private void postProcessAndSave(FujiXeroxJob job) {
        // A job without a user ID is dropped, with no transaction.
        if (job.getUserId() == null) {
            // User id could be null in incomplete or rejected job.
            logger.debug("No user ID recorded for job id '{}'. Job not logged", job.getJobId());
            return;
        }

        // Account details stored under the job's session token replace the job's account ID,
        // invoiced flag and comment. Jobs without a token, or whose token has no stored details,
        // keep their own values.
        job.getSessionToken().flatMap(jobAccountStore::getJobAccountInfo).ifPresent((FujiXeroxJobAccountInfo accountInfo) -> {
            logger.debug("Linking shared account to log.  Account Id: {}, invoiced: {}, comment: {}",
                    accountInfo.getAccountId(), accountInfo.isInvoiced(), accountInfo.getComment());
            job.setAccountId(accountInfo.getAccountId());
            job.setInvoiced(accountInfo.isInvoiced());
            job.setComment(accountInfo.getComment());
        });

        // A job tied to a missing or disabled shared account is dropped, not logged without an
        // account.
        if (job.getAccountId() != null) {
            // shared account must exist and be enabled
            SharedAccount sharedAccount = getDeviceAPI().getSharedAccountById(job.getAccountId());
            if (sharedAccount == null || !sharedAccount.isEnabled()) {
                logger.debug("Invalid shared account found. Account id: {}. Job not logged.", job.getAccountId());
                return;
            }
        }

        getDeviceAPI().logDeviceTransaction(getDeviceId(), job.getCompleteTime(), job.getUserId(), job.getAccountId(),
                job.getJobDetails(), job.getDocumentName(), -1.0, job.getComment(), job.isInvoiced());
    }

    /**
     * Asks the device for entries after the stored log and job numbers, passing null for either
     * one that is absent. It logs the completed jobs, adds the active IDs to the state, and saves
     * the new positions. An exception from any completed job stops the loop before the positions
     * are saved, so the same entries are asked for again on the next cycle.
     */
    private void downloadAndProcessNewJobs(SoapOutbound soapDevice, LogRetrievalState state) throws SetupException {
        // Download new jobs
        int jobsProcessed = 0;
        logger.debug("Request new logs - hostname: {}", adminDetails.getHostname());
        FujiXeroxJobLogList jobLogList = soapDevice.getJobLogList(state.getLastLogNo().orElse(null),
                state.getLastJobNoStr().orElse(null));
        logger.debug("New jobs response: {}", jobLogList);

        // Process new jobs
        jobLogList.getCompletedJobList().forEach(this::postProcessAndSave);

        // These IDs are checked again by checkAndProcessActiveJobs on later cycles until they
        // complete or disappear.
        state.getActiveJobIds().addAll(jobLogList.getActiveJobIdList());
        logger.debug("Active job Ids: {}", state.getActiveJobIds());

        // Store last positions to avoid re-processing
        state.setLastJobLogPosition(jobLogList.getLastLogNo(), jobLogList.getLastJobNo());
        logRetrievalStateHandler.saveState(this, state);
        logger.debug("Downloaded and processed {} jobs.", jobsProcessed);

        // Restarts the period from the end of this download.
        lastJobDownloadTime = System.currentTimeMillis();
    }

    /**
     * Saves after every removal, so a failure later in the cycle does not bring back jobs that
     * were already settled.
     */
    private void removeActiveJob(LogRetrievalState state, String jobId) {
        state.getActiveJobIds().remove(jobId);
        logRetrievalStateHandler.saveState(this, state);
    }

    public Optional<SoapOutbound> getSoapClient() {
        return soapClientRegistration.getSoapClient();
    }

    /**
     * The device-specific mapping runs only when the superclass did not recognise the exception.
     */
    @Override
    protected boolean updateStatusWithKnownException(Exception exception) {
        return (super.updateStatusWithKnownException(exception) || updateStatusWithKnownFXException(exception));
    }

    /**
     * The cause is tested first. A transport cause maps to a connection error when the root cause
     * is an IOException, and otherwise to a communication error with the root cause text. A SOAP
     * fault cause maps to device in use or custom service conflict from its message, and any other
     * SOAP fault returns false. Because of this order, a SetupException whose cause is a SOAP
     * fault never reaches the setup branch.
     */
    protected boolean updateStatusWithKnownFXException(Exception exception) {
        if (exception.getCause() instanceof ClientTransportException) {
            Throwable rootCause = Throwables.getRootCause(exception);
            if (rootCause instanceof IOException) {
                getDeviceAPI().setDeviceErrorState(getDeviceId(),
                        fujiXeroxUtils.getMessage(MSG_KEY_CONNECTION_ERROR, adminDetails.getHostname()));
            } else {
                getDeviceAPI().setDeviceErrorState(getDeviceId(), fujiXeroxUtils.getMessage(MSG_KEY_COMMUNICATION_ERROR,
                        adminDetails.getHostname(), rootCause.toString()));
            }
            return true;
        }
        if ((exception.getCause() instanceof SOAPFaultException)) {
            if (StringUtils.containsIgnoreCase(exception.getMessage(), EXCLUSIVE_SESSION_SOAP_OBJ)
                    || StringUtils.containsIgnoreCase(exception.getMessage(), "Service is processing.")) {
                getDeviceAPI().setDeviceErrorState(getDeviceId(), fujiXeroxUtils.getMessage(MSG_KEY_DEVICE_IN_USE));
                return true;
            }
            if (StringUtils.containsIgnoreCase(exception.getMessage(), CUSTOM_SERVICE_SOAP_OBJ)
                    && StringUtils.containsIgnoreCase(exception.getMessage(), ILLEGAL_RESOURCE_STATUS)) {
                getDeviceAPI()
                        .setDeviceErrorState(getDeviceId(),
                                fujiXeroxUtils.getMessage(MSG_KEY_CUSTOM_SERVICE_CONFLICT));
                return true;
            }
            return false;
        }
        // Records the exception as the error state, then marks the status as failed with the setup
        // message.
        if (exception instanceof SetupException) {
            getDeviceAPI().setDeviceErrorState(getDeviceId(), exception);
            getDeviceAPI().updateDeviceStatus(getDeviceId(), false,
                    fujiXeroxUtils.getMessage(MSG_KEY_SETUP_FAILED));

            return true;
        }
        return false;
    }

    /**
     * Empty until capabilities have been set through setScannerCapabilities.
     */
    public Optional<FujiXeroxScanCapabilities> getScannerCapabilities() {
        return Optional.ofNullable(scannerCapabilities);
    }

    public void setScannerCapabilities(FujiXeroxScanCapabilities scannerCapabilities) {
        this.scannerCapabilities = scannerCapabilities;
    }

}
