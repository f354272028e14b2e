/*
 * Runs one networked multifunction device as a Spring prototype bean that keeps its registration
 * and job accounting in step with the server. Configuration is checked and given defaults first,
 * then turned into admin details that the SOAP client registration uses to reach the device. When
 * integration is on, the periodic task polls the device's job log, logs completed jobs as
 * transactions and keeps active job IDs in a saved log retrieval state until they finish. Event
 * bus subscribers change the polling pace: an unlock on this device starts rapid polling, a scan
 * start pauses downloads, and scan prompt, completion, cancel or abort resumes them.
 */
package com.brarorex.device.web.fujifilm;

import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTPS_PORT;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.HTTP_PORT;
import static com.brarorex.device.web.fujifilm.util.FujiFilmConstants.MAX_SCAN_TRANSFER_TIMEOUT_MINS;

import biz.papercut.pcng.util.ApplicationException;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Strings;
import com.google.common.base.Throwables;
import com.google.common.collect.Lists;
import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.fujifilm.event.DeviceUnlockedEvent;
import com.brarorex.device.web.fujifilm.job.FujiFilmJob;
import com.brarorex.device.web.fujifilm.job.FujiFilmJobLogList;
import com.brarorex.device.web.fujifilm.job.FujiFilmJobLogStatus;
import com.brarorex.device.web.fujifilm.job.JobAccountStore;
import com.brarorex.device.web.fujifilm.job.LogRetrievalState;
import com.brarorex.device.web.fujifilm.job.LogRetrievalStateHandler;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanCapabilities;
import com.brarorex.device.web.fujifilm.scan.FujiFilmScanJob;
import com.brarorex.device.web.fujifilm.soap.SetupException;
import com.brarorex.device.web.fujifilm.soap.SoapClientRegistration;
import com.brarorex.device.web.fujifilm.soap.SoapOutbound;
import com.brarorex.device.web.fujifilm.util.FujiFilmUtils;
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
import com.brarorex.server.lang.ext.device.fujifilm.FujiFilmConfigOption;
import com.brarorex.server.lang.ext.device.registration.CompositeDeviceRegistration;
import com.brarorex.server.lang.ext.device.registration.DeviceRegistration;
import com.brarorex.server.lang.service.ServerConfig;
import com.brarorex.server.lang.service.TransactionHelper;
import com.sun.xml.ws.client.ClientTransportException;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Arrays;
import java.util.Locale;
import java.util.Optional;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.context.annotation.Scope;
import org.springframework.stereotype.Component;

/**
 * The external device integration for FujiFilm Business Innovation (aka
 * FujiXerox) devices.
 */
@Component
@Scope("prototype")
public class FujiFilmExtDevice extends ExtDeviceCommon {

  /**
   * Not final so setLogger can swap it, for example to capture output.
   */
  private Logger logger = LoggerFactory.getLogger(FujiFilmExtDevice.class);

  /**
   * Matched case-insensitively against SOAP fault messages to report that another session holds
   * the device.
   */
  public static final String EXCLUSIVE_SESSION_SOAP_OBJ = "/ssm/Management/Exclusion";

  /**
   * Together with ILLEGAL_RESOURCE_STATUS, marks a SOAP fault as a conflict with a custom service
   * already on the device.
   */
  public static final String CUSTOM_SERVICE_SOAP_OBJ = "/ssm/Management/Csv";

  public static final String ILLEGAL_RESOURCE_STATUS = "Resource Illegal State";

  /**
   * Message keys passed to fujiFilmUtils.getMessage when updateStatusWithKnownFBException sets the
   * device error state.
   */
  public static final String MSG_KEY_CONNECTION_ERROR = "status-connection-error";

  public static final String MSG_KEY_COMMUNICATION_ERROR = "status-communication-error";

  public static final String MSG_KEY_DEVICE_IN_USE = "status-device-inuse";

  public static final String MSG_KEY_CUSTOM_SERVICE_CONFLICT = "status-device-auth-service-already-present";

  public static final String MSG_KEY_SETUP_FAILED = "status-setup-failed";

  /**
   * The period after the last user activity that polling can be on the rapid
   * poll mode.
   */
  private static final long RECENT_ACTIVITY_MILLIS = 600000L; // 10 minutes

  /**
   * A scan start pushes lastJobDownloadTime this far into the future, so no download is due for 15
   * minutes plus the current period unless a scan end event resets it.
   */
  private static final long JOB_LOG_PAUSE_FOR_SCAN_MILLIS = 900000L; // 15 minutes

  protected final SoapClientRegistration soapClientRegistration;

  /**
   * Null until readAndVerifyAdditionalConfiguration runs, so getDeviceHostName, downloads and
   * error reporting need that call first.
   */
  private FujiFilmExtDeviceAdminDetails adminDetails;

  private final ServerConfig serverConfig;

  private final FujiFilmUtils fujiFilmUtils;

  private final JobAccountStore jobAccountStore;

  /**
   * Only kept in memory, so it is null after construction and checkLogState skips its comparison
   * on the first download.
   */
  private LogRetrievalState lastState;

  private final LogRetrievalStateHandler logRetrievalStateHandler;

  private final EventBus eventBus;

  private FujiFilmScanCapabilities scannerCapabilities;

  /**
   * The three timing fields are volatile because the event subscribers write them while the
   * periodic task reads them, and the two may run on different threads.
   */
  private volatile long lastJobDownloadTime;

  private volatile long lastUserActivityTime;

  private volatile long millisUntilNextDownload;

  private volatile boolean integrationEnabled;

  /**
   * Appended to the scheme of the custom service URL, turning http into http-v5 and https into
   * https-v5.
   */
  private static final String EWB_HTTP_SCHEME_SUFFIX = "-v5";

  /**
   * Anchored at the start and greedy, so for an https URL it matches all of https and the suffix
   * goes after the s.
   */
  private static final Pattern EWB_SCHEME_SUFFIX_MATCHER = Pattern
    .compile("^https?");

  @Autowired
  public FujiFilmExtDevice(final ServerConfig serverConfig,
    final ExtDeviceAPI extDeviceAPI, final FujiFilmUtils fujiFilmUtils,
    final JobAccountStore jobAccountStore,
    final LogRetrievalStateHandler logRetrievalStateHandler,
    final EventBus eventBus,
    final SoapClientRegistration soapClientRegistration) {
    // The back reference set on soapClientRegistration lets the registration call into this
    // device, so it is set before the constructor returns.
    super.setDeviceAPI(extDeviceAPI);
    this.serverConfig = serverConfig;
    this.fujiFilmUtils = fujiFilmUtils;
    this.jobAccountStore = jobAccountStore;
    this.logRetrievalStateHandler = logRetrievalStateHandler;
    this.eventBus = eventBus;
    this.soapClientRegistration = soapClientRegistration;
    this.soapClientRegistration.setExtDevice(this);
  }

  protected void setLogger(final Logger logger) {
    this.logger = logger;
  }

  @PostConstruct
  private void init() {
    eventBus.register(this);
  }

  @PreDestroy
  private void destroy() {
    // Unregistering stops the bus from delivering events to an instance that is being destroyed.
    eventBus.unregister(this);
  }

  /**
   * Order matters: defaults must be verified before the admin details parse the login tries
   * values, and the SOAP registration needs the admin details before it reads its own
   * configuration.
   */
  protected void readAndVerifyAdditionalConfiguration() {
    verifyConfigInternal();
    this.adminDetails = createAdminDetailsFromConfig();
    this.soapClientRegistration.setExtDeviceAdminDetails(adminDetails);
    this.soapClientRegistration.readConfigurations();
  }

  protected void verifyConfigInternal() {
    // The return value of this check is kept as the switch that registerDevice,
    // updateDeviceRegistrationSuccessStatus and executePeriodicTask read.
    this.integrationEnabled = verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_INTEGRATION_ENABLED), true);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_FORCE_INSTALL_SERVICES), false);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_FORCE_INSTALL_PLUGINS), false);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_FORCE_INSTALL_REBOOT), false);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_FORCE_UNINSTALL_PLUGINS), true);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_FORCE_CONFIGURE_AUTHENTICATION),
      false);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_SET_AUTHENTICATION_MODE_ENABLED),
      true);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.LOCALE_OVERRIDE), "");
    // Stored as strings but later read with Integer.parseInt, so a non-numeric value makes
    // createAdminDetailsFromConfig throw NumberFormatException.
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES), "10");
    verifyConfigWithDefault(
      getConfigKey(
        FujiFilmConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS),
      "5");
    // These periods are in seconds; the getters below multiply by 1000, so 300 here becomes a
    // 300000 ms ping period.
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.PERIOD_PING),
      1, 3600, 300);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.PERIOD_ERROR),
      1, 3600, 120);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN),
      1, 3600, 20);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.WELCOME_TEXT), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.LOGIN_INSTRUCTION), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.ACCESS_DEVICE_BUTTON_LABEL), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.INTEGRATED_SCANNING_BUTTON_LABEL),
      "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.EMAIL_PERSONALIZED_SENDER), true);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_APP_TO_DESTINATION), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_HOME_DIRECTORY_PERSONALIZED),
      true);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_LOGIN_JOB_LIMITS),
      true);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_UI_INITIAL_SCREEN), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_UI_HEADER_COLOR), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_UI_HEADER_TEXT_COLOR), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_NUMERIC), false);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.LOGIN_ID_FIELD_AUTO_FOCUS), "DEFAULT");

    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.GUEST_ACCESS_LABEL), "DEFAULT");
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_ACCOUNT_CACHE_TIMEOUT_MINS), 1,
      24 * 60, 30);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_SCAN_PROMPT_CHECKBOX_CHECKED),
      true);
    //Scan config...
    verifyConfigWithDefault(getConfigKey(
      CommonConfigOption.TIMEOUT_SCAN_PROMPT_SECS), 1, 600, 30);
    verifyConfigWithDefault(getConfigKey(
      CommonConfigOption.TIMEOUT_COMPLETE_SCAN_JOB_SECS), 0, 600, 5);
    verifyConfigWithDefault(getConfigKey(
      FujiFilmConfigOption.FB_SCAN_TRANSFER_TIMEOUT_MINS), 1,
      MAX_SCAN_TRANSFER_TIMEOUT_MINS, DEFAULT_SCAN_TRANSFER_TIMEOUT_MINS);
    verifyConfigWithDefault(getConfigKey(
      FujiFilmConfigOption.FB_SCAN_INTERRUPTED_TIMEOUT_SECS), 0, 900,
      DEFAULT_SCAN_INTERRUPTED_TIMEOUT_SECS);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.DEVICE_FUNCTIONS_ON_LOGIN), false);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.DIRECT_TO_RELEASE_PAGE), false);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.SKIP_RELEASE_WITH_NO_JOBS), false);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.LIMIT_REFERENCE_PAPER_SIZE),
      PaperSizeEnum.getScanJobCommonSizesDefaultValue(Locale.getDefault())
        .getName());
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.LIMIT_REFERENCE_DUPLEX), false);
    verifyConfigWithDefault(
      getConfigKey(CommonConfigOption.RELEASE_SHOW_COST), true);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_DISABLE_CONFLICTING_SERVICES),
      false);
    verifyConfigWithDefault(
      getConfigKey(
        CommonConfigOption.BYPASS_SELECTION_FOR_DEFAULT_SHARED_ACCOUNT),
      false);
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_UI_FORCE_VIRTUAL_KEYPAD), false);
    // Stored as strings, so callers that need numbers must parse them.
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_SCAN_MAX_IDLE_TIME_SECONDS), "-1");
    verifyConfigWithDefault(
      getConfigKey(FujiFilmConfigOption.FB_SCAN_JOB_UPDATE_DELAY_TIME_SECONDS),
      "0");
    verifyConfigWithDefault(
        getConfigKey(FujiFilmConfigOption.FB_SCAN_FORCE_ZULU_TIME_CORRECTION),
        false);

    // These UI and debugging options are only checked and defaulted when the server runs in a
    // development environment.
    if (serverConfig.isRunningInDevelopmentEnvironment()) {
      verifyConfigWithDefault(
        getConfigKey(FujiFilmConfigOption.FB_UI_LOCK_INPUT), false);
      verifyConfigWithDefault(
        getConfigKey(FujiFilmConfigOption.FB_UI_STATUSBAR_ENABLED), false);
      verifyConfigWithDefault(
        getConfigKey(FujiFilmConfigOption.FB_UI_TOOLBAR_ENABLED), false);
      verifyConfigWithDefault(
        getConfigKey(FujiFilmConfigOption.FB_UI_CONSOLE_ENABLED), false);
      verifyConfigWithDefault(
        getConfigKey(FujiFilmConfigOption.FB_UI_FORCE_DEVICE_URL),
        "DEFAULT");
    }
  }

  protected void setIntegrationEnabled(final boolean integrationEnabled) {
    this.integrationEnabled = integrationEnabled;
  }

  protected ServerConfig getServerConfig() {
    return this.serverConfig;
  }

  /**
   * When integration is off and a SOAP client already exists, the device is unregistered instead,
   * which removes installed services and deletes this device's job account store.
   */
  @Override
  protected void registerDevice() throws Exception {
    if (integrationEnabled) {
      super.registerDevice();
    } else {
      if (getSoapClient().isPresent()) {
        // Make sure any installed services are removed.
        unregisterDevice();
      }
    }
  }

  /**
   * With integration off, the registration is reported as skipped rather than successful.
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
   * Prefixes the option key with the fixed namespace, so an option key "x" becomes
   * "ext-device.fujifilm.x".
   */
  public String getConfigKey(final ExtDeviceConfigOption option) {
    return "ext-device.fujifilm." + option.getKey();
  }

  /**
   * Reads the hostname and admin credentials from device config, plus the login retry count and
   * sleep seconds, which verifyConfigInternal must already have defaulted.
   */
  private FujiFilmExtDeviceAdminDetails createAdminDetailsFromConfig() {
    final String hostname = getDeviceAPI().getDeviceConfig(getDeviceId(),
      "system.hostname");
    final String adminUser = getDeviceAPI().getDeviceConfig(getDeviceId(),
      "ext-device.admin.username");
    final String adminPassword = getDeviceAPI().getDeviceConfig(getDeviceId(),
      "ext-device.admin.password");

    final int exclusiveSessionTries = Integer.parseInt(getConfig(
      FujiFilmConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES));
    final int exclusiveSessionTriesSleep = Integer.parseInt(getConfig(
      FujiFilmConfigOption.FB_FORCE_DEVICE_LOGIN_TRIES_SLEEP_SECS));

    return new FujiFilmExtDeviceAdminDetails(getDeviceId(), getDeviceName(),
                                             hostname, adminUser,
                                             adminPassword,
                                             exclusiveSessionTries,
                                             exclusiveSessionTriesSleep);
  }

  protected String getDeviceHostName() {
    return adminDetails.getHostname();
  }

  /**
   * The cast to short is applied to whichever constant useSsl() picks.
   */
  protected short getDevicePort() {
    return (short) (useSsl() ? HTTPS_PORT : HTTP_PORT);
  }

  /**
   * Converts the configured seconds to milliseconds; a configured 120 gives 120000.
   */
  public long getPeriodErrorInMillis() {
    return Long.parseLong(getConfig(CommonConfigOption.PERIOD_ERROR)) * 1000L;
  }

  public long getPeriodPingInMillis() {
    return Long.parseLong(getConfig(CommonConfigOption.PERIOD_PING)) * 1000L;
  }

  /**
   * Uses getConfigInt where the other periods parse strings; the value in seconds becomes
   * milliseconds, so 20 gives 20000.
   */
  private long getJobDownloadPeriodAfterLoginInMillis() {
    return getConfigInt(
      FujiFilmConfigOption.FB_LOGS_DOWNLOAD_PERIOD_AFTER_LOGIN) * 1000L;
  }

  /**
   * Combines the SOAP client registration with a capabilities registration built on this device,
   * in that list order.
   */
  protected DeviceRegistration getRegistration() {
    return new CompositeDeviceRegistration(
      Arrays.asList(soapClientRegistration,
                    new FujiFilmCapabilitiesRegistration(this)));
  }

  public void setDeviceConfig(
    final String key, final @Nullable String value) {
    getDeviceAPI().setDeviceConfig(getDeviceId(), key, value);
  }

  public String getCustomServiceBaseUrl() {
    final String serverNetAddress = getDeviceAPI().getServerNetworkAddress();
    Preconditions.checkState(!Strings.isNullOrEmpty(serverNetAddress),
                             "Server network address unavailable");

    final boolean useHTTPS = serverConfig.getServerSslPort() > 0;
    final int serverPort = (useHTTPS) ? serverConfig
      .getServerSslPort() : serverConfig.getServerPort();
    final String baseURL = String.format("/device-web/fb/%d", getDeviceId());
    try {
      final String url = fujiFilmUtils.getURI(
        (useHTTPS) ? "https" : "http", serverNetAddress, serverPort, baseURL)
        .toURL().toExternalForm();
      return EWB_SCHEME_SUFFIX_MATCHER.matcher(url)
        .replaceFirst("$0" + EWB_HTTP_SCHEME_SUFFIX);
    } catch (final MalformedURLException e) {
      // A malformed URL is wrapped in ApplicationException so callers only see an unchecked
      // exception.
      throw new ApplicationException(e);
    }
  }

  protected TransactionHelper getTransactionHelper() {
    // Looks the service up by name and casts it, so a service of another type under that name
    // raises ClassCastException.
    return (TransactionHelper) getDeviceAPI().getService("transactionHelper");
  }

  private void resetLogRetrievalState() {
    logRetrievalStateHandler.resetState(this);
  }

  /**
   * With integration off, a previously saved log state is reset when a SOAP client exists, so
   * turning integration back on starts from fresh device log positions; the base task then runs.
   * With integration on, job logs are polled and a setup failure becomes an ApplicationException.
   */
  @Override
  protected long executePeriodicTask() {
    if (!integrationEnabled) {
      soapClientRegistration.getSoapClient().ifPresent(soapOutbound -> {
        try {
          loadJobState(soapOutbound).ifPresent(state -> {
            if (state.hasDownloadedPreviously()) {
              resetLogRetrievalState();
            }
          });
        } catch (final SetupException e) {
          // Only the message is carried over into the ApplicationException.
          throw new ApplicationException(e.getMessage());
        }
      });
      return super.executePeriodicTask();
    }

    try {
      return periodicallyDownloadJobs();
    } catch (final SetupException e) {
      final String msg = StringUtils.trimToEmpty(e.getMessage());
      String newMsg = "Unable to download device job logs. " + msg;
      // HTTP 401 or an authentication-required message means the device rejected the admin
      // credentials, so the error text points the admin at the username and password.
      if (msg.contains("HTTP_401") || msg.contains(
        "Authentication required to access web resource")) {
        newMsg = "Unable to download device job logs, because authentication was denied. "
          + "Please check the device admin username and password.";
      }
      throw new ApplicationException(newMsg, e);
    }
  }

  /**
   * A download runs only once lastJobDownloadTime plus millisUntilNextDownload has passed. Active
   * jobs are checked before new logs are fetched, and lastState is updated only when a stored
   * state exists. The return is the time left until the next download, never negative and at most
   * 20 seconds.
   */
  private long periodicallyDownloadJobs() throws SetupException {

    if (System.currentTimeMillis()
      >= lastJobDownloadTime + millisUntilNextDownload) {
      logger.debug("Checking job logs for: {}", getFullDeviceName());
      final SoapOutbound soapOutbound = soapClientRegistration.getSoapClient()
        .orElseThrow(() -> new SetupException(
          "SOAP client does not exist. Job download failed."));

      // Empty when the state was just created or reset, so the first poll after a reset only
      // records the device's current log position.
      final Optional<LogRetrievalState> state = loadJobState(soapOutbound);

      if (state.isPresent()) {
        checkLogState(lastState, state.get());

        // On with the new job download.
        checkAndProcessActiveJobs(soapOutbound, state.get());

        downloadAndProcessNewJobs(soapOutbound, state.get());

        lastState = state.get();
      }

    }

    //Since a login or scan event could have occurred, get a new download rate
    millisUntilNextDownload = getMillisRemainingUntilNextDownload();

    // We need some caps for periods between when we are downloading job logs.
    final long timeUntilNextCheck = Math.max(
      (lastJobDownloadTime + millisUntilNextDownload)
        - System.currentTimeMillis(), 0L);

    return Math.min(timeUntilNextCheck, 20 * 1000L); /* 20 seconds */
  }

  /**
   * Picks the period for the next download: during the 10 minutes after the last unlock it uses
   * the smaller of the ping period and the after-login period, otherwise the ping period. With
   * ping 300 s and after-login 20 s, an unlock 2 minutes ago gives 20000 ms, and one 11 minutes
   * ago gives 300000 ms.
   */
  private long getMillisRemainingUntilNextDownload() {
    final long normalJobLogDownloadRate = getPeriodPingInMillis();
    final long rapidJobLogDownloadRate = getJobDownloadPeriodAfterLoginInMillis();
    long downloadPeriodMillis;

    // A zero lastUserActivityTime means no unlock has been seen since construction, so normal mode
    // applies.
    if (lastUserActivityTime > 0 && lastUserActivityTime
      + RECENT_ACTIVITY_MILLIS > System.currentTimeMillis()) {
      // Last user activity was within the recent activity period, set rapid mode.
      downloadPeriodMillis = Math
        .min(normalJobLogDownloadRate, rapidJobLogDownloadRate);
      logger.debug(
        "Recent login activity on device, download jobs at rapid rate - {}ms",
        downloadPeriodMillis);
    } else {
      downloadPeriodMillis = normalJobLogDownloadRate;
      logger.debug(
        "No recent login activity on device, download jobs at normal rate - {}ms",
        downloadPeriodMillis);
    }

    return downloadPeriodMillis;
  }

  /**
   * update the last activity time when the event comes from this device.
   */
  @Subscribe
  public void handleDeviceUnlockedEvent(final DeviceUnlockedEvent event) {
    // Events from every device reach each subscribed instance, so only this device's unlocks
    // count.
    if (getDeviceId() == event.getDeviceId()) {
      logger.debug("Device unlocked, begin rapid polling of job log.");
      lastUserActivityTime = System.currentTimeMillis();
      // With a zero period the next periodic check downloads as soon as the last download time has
      // passed.
      millisUntilNextDownload = 0l; //Begin polling NOW!
    }
  }

  @Subscribe
  public void disableJobLogDownloadWhenScanStarts(
    final ScanJobInitialisedEvent<FujiFilmScanJob> event) {
    // Setting the last download time in the future keeps the due test false until the pause and
    // the current period have both elapsed, unless a scan end event comes first.
    if (getDeviceId() == event.getDeviceId()) {
      logger.debug("Integrated scan job commenced, pausing job log download");
      //Set the last download time into the future to suspend downloading while a scan is processed
      lastJobDownloadTime = System.currentTimeMillis()
        + JOB_LOG_PAUSE_FOR_SCAN_MILLIS;
    }
  }

  /**
   * Shared by the prompt, completed, canceled and aborted handlers: the last download time is set
   * to now and the period to zero, so the next periodic check downloads at once.
   */
  protected void enableJobLogDownloadOnScanComplete(
    final ScanJobEvent<FujiFilmScanJob> event) {
    if (getDeviceId() == event.getDeviceId()) {
      logger.debug("Integrated scan job completed, resuming job log download");
      millisUntilNextDownload = 0l; //Begin polling NOW!
      lastJobDownloadTime = System.currentTimeMillis();
    }
  }

  @Subscribe
  public void enableJobLogDownloadWhenScanPrompt(
    final ScanJobPromptEvent<FujiFilmScanJob> event) {
    // A scan prompt also resumes downloads, so a job waiting at the prompt does not keep the log
    // paused.
    enableJobLogDownloadOnScanComplete(event);
  }

  @Subscribe
  public void enableJobLogDownloadWhenScanCompletes(
    final ScanJobCompletedEvent<FujiFilmScanJob> event) {
    enableJobLogDownloadOnScanComplete(event);
  }

  @Subscribe
  public void enableJobLogDownloadWhenScanCancelled(
    final ScanJobCanceledEvent<FujiFilmScanJob> event) {
    enableJobLogDownloadOnScanComplete(event);
  }

  @Subscribe
  public void enableJobLogDownloadWhenScanAborted(
    final ScanJobAbortedEvent<FujiFilmScanJob> event) {
    enableJobLogDownloadOnScanComplete(event);
  }

  /**
   * The base unregistration runs first; the job account store for this device is deleted
   * afterwards.
   */
  @Override
  protected void unregisterDevice() throws Exception {
    super.unregisterDevice();
    jobAccountStore.deleteStoreForDevice(getDeviceId());
  }

  // ---- job plow ----- //
  private Optional<LogRetrievalState> loadJobState(
    final SoapOutbound soapDevice) throws SetupException {
    // Returns the stored state only when it has been downloaded before and belongs to this device.
    // Otherwise it asks the device for its current log status, resets the state from it and
    // returns empty, so jobs logged before the reset are never fetched.
    LogRetrievalState state = logRetrievalStateHandler.loadState(this);
    if (!state.hasDownloadedPreviously()) {
      logger.debug(
        "No previous download for device '{}', determine current device logs.",
        getDeviceName());
      final FujiFilmJobLogStatus logStatus = soapDevice.getJobLogStatus();
      logRetrievalStateHandler.resetState(this, soapDevice, logStatus);

      // State created, so need some delay before next download
      lastJobDownloadTime = System.currentTimeMillis();
      return Optional.empty();
    }
    if (!state.isSameDevice(soapDevice)) {
      logger.debug(
        "Stored state is for a device different to '{}', reset log state.",
        getDeviceName());
      final FujiFilmJobLogStatus logStatus = soapDevice.getJobLogStatus();
      logRetrievalStateHandler.resetState(this, soapDevice, logStatus);

      // State created, so need some delay before next download
      lastJobDownloadTime = System.currentTimeMillis();
      return Optional.empty();
    }
    // Normal flow
    return Optional.of(state);
  }

  /**
   * Warns when the last job number went backwards between the previous in-memory state and the
   * loaded one; nothing happens unless both states have a job number.
   */
  private void checkLogState(@Nullable final LogRetrievalState lastState,
    final LogRetrievalState state) {
    if (lastState != null) {
      lastState.getLastJobNo().ifPresent(
        lastJobNo -> state.getLastJobNo().ifPresent(currentJobNo -> {
          if (MoreObjects.firstNonNull(lastJobNo, 0)
            > MoreObjects.firstNonNull(currentJobNo, 0)
            || lastJobNo > currentJobNo) {
            logger.warn("Log retrieval state rolled back! Old: {}, New: {}",
                        lastState, state);
          }
        }));
    }
  }

  /**
   * Asks the device for each stored active job: unknown IDs are dropped from the state and found
   * jobs go to processJob.
   */
  private void checkAndProcessActiveJobs(final SoapOutbound soapDevice,
    final LogRetrievalState state) throws SetupException {
    if (!state.getActiveJobIds().isEmpty()) {
      logger.debug("Checking if active jobs are completed. Jobs: {}",
                   state.getActiveJobIds());
      // Iterates over a copy because removeActiveJob deletes from the state's list during the
      // loop.
      for (final String jobId : Lists.newArrayList(state.getActiveJobIds())) {
        final Optional<FujiFilmJob> job = soapDevice.getJob(jobId);
        if (job.isEmpty()) {
          logger.debug(
            "Active job ID: {} does not exist.  Removing from active list.",
            jobId);
          removeActiveJob(state, jobId);
        } else {
          processJob(job.get(), state);
        }
      }
    }
  }

  /**
   * Completed jobs are logged and then removed from the active list even if logging throws, so a
   * failing job is not retried; jobs still running stay for the next poll.
   */
  private void processJob(final FujiFilmJob job,
    final LogRetrievalState logRetrievalState) {
    if (job.isCompleted()) {
      try {
        logger.debug("Active job ID: {} is completed, process.",
                     job.getJobId());
        postProcessAndSave(job);
      } catch (final Exception e) {
        logger.error(
          "Failed to process previously active job with ID: {} - {}",
          job.getJobId(), e.getMessage(), e);
      } finally {
        // Never try this job again, either its done or there is something wrong.
        removeActiveJob(logRetrievalState, job.getJobId());
      }
    } else {
      logger.debug("Active job ID: {} not yet completed, try later",
                   job.getJobId());
    }
  }

  /**
   * Logs a completed job as a device transaction. A job with a blank user ID is dropped. When its
   * session token maps to stored account info, that account ID, invoiced flag and comment replace
   * the job's own. A job whose account ID names a missing or disabled shared account is dropped as
   * well.
   */
  private void postProcessAndSave(final FujiFilmJob job) {
    // Resolve shared account
    if (StringUtils.isBlank(job.getUserId())) {
      logger
        .debug("No user ID recorded for job id '{}'. Job not logged",
               job.getJobId());
      return;
    }

    job.getSessionToken().flatMap(jobAccountStore::getJobAccountInfo)
      .ifPresent(accountInfo -> {
        logger
          .debug(
            "Linking shared account to log.  Account Id: {}, invoiced: {}, comment: {}",
            accountInfo.getAccountId(), accountInfo.isInvoiced(),
            accountInfo.getComment());
        job.setAccountId(accountInfo.getAccountId());
        job.setInvoiced(accountInfo.isInvoiced());
        job.setComment(accountInfo.getComment());
      });

    if (job.getAccountId() != null) {
      final SharedAccount sharedAccount = getDeviceAPI()
        .getSharedAccountById(job.getAccountId());
      if (sharedAccount == null || !sharedAccount.isEnabled()) {
        // This job should not be logged to a deleted/disabled shared account.
        logger.debug(
          "Invalid shared account found. Account id: {}. Job not logged.",
          job.getAccountId());
        return;
      }
    }

    getDeviceAPI().logDeviceTransaction(getDeviceId(), job.getCompleteTime(),
                                        job.getUserId(), job.getAccountId(),
                                        job.getJobDetails(),
                                        job.getDocumentName(), -1D,
                                        job.getComment(), job.isInvoiced());

  }

  /**
   * Fetches logs after the stored log and job numbers, passing null for any the state lacks.
   * Completed jobs are logged at once, active job IDs are added to the state for later checks, and
   * the new log position is saved. If logging a completed job throws, the exception leaves before
   * the state is saved and before the download time is stamped, so the same range is requested
   * again next time.
   */
  private void downloadAndProcessNewJobs(final SoapOutbound soapDevice,
    final LogRetrievalState state) throws SetupException {
    int jobsProcessed = 0;
    logger
      .debug("Request new logs - hostname: {}", adminDetails.getHostname());
    final FujiFilmJobLogList jobLogList = soapDevice.getJobLogList(
      state.getLastLogNo().orElse(null),
      state.getLastJobNoStr().orElse(null));
    logger.debug("New jobs response: {}", jobLogList);

    // Process completed jobs:
    jobLogList.getCompletedJobList().forEach(this::postProcessAndSave);

    // Place active jobs in state:
    state.getActiveJobIds().addAll(jobLogList.getActiveJobIdList());
    logger.debug("Active job Ids: {}", state.getActiveJobIds());

    state.setLastJobLogPosition(jobLogList.getLastLogNo(),
                                jobLogList.getLastJobNo());

    logRetrievalStateHandler.saveState(this, state);

    logger.debug("Downloaded and processed {} jobs.", jobsProcessed);

    // State updated, so need some delay before next download
    lastJobDownloadTime = System.currentTimeMillis();
  }

  /**
   * Saves after every removal, so a failure later in the loop does not bring removed jobs back.
   */
  private void removeActiveJob(final LogRetrievalState state,
    final String jobId) {
    state.getActiveJobIds().remove(jobId);
    logRetrievalStateHandler.saveState(this, state);
  }

  public Optional<SoapOutbound> getSoapClient() {
    return soapClientRegistration.getSoapClient();
  }

  /**
   * The base handler runs first; the device-specific checks apply only when it did not recognise
   * the exception.
   */
  @Override
  protected boolean updateStatusWithKnownException(final Exception exception) {
    return super.updateStatusWithKnownException(exception)
      || updateStatusWithKnownFBException(exception);
  }

  /**
   * Maps known failures to a device error state and returns true when one was set. A
   * ClientTransportException cause gives a connection error when the root cause is an IOException
   * and a communication error carrying the root cause text otherwise. A SOAPFaultException cause
   * is matched on the outer exception's message. A SetupException also marks the device status
   * false with the setup-failed message.
   */
  protected boolean updateStatusWithKnownFBException(
    final Exception exception) {
    if (exception.getCause() instanceof ClientTransportException) {
      final Throwable rootCause = Throwables.getRootCause(exception);
      if (rootCause instanceof IOException) {
        getDeviceAPI()
          .setDeviceErrorState(getDeviceId(), fujiFilmUtils
            .getMessage(MSG_KEY_CONNECTION_ERROR, adminDetails.getHostname()));
      } else {
        getDeviceAPI().setDeviceErrorState(getDeviceId(), fujiFilmUtils
          .getMessage(MSG_KEY_COMMUNICATION_ERROR, adminDetails.getHostname(),
                      rootCause.toString()));
      }
      return true;
    } else if (exception.getCause() instanceof SOAPFaultException) {
      // An exclusion path or "Service is processing." in the message means another session is busy
      // on the device.
      if (StringUtils
        .containsIgnoreCase(exception.getMessage(), EXCLUSIVE_SESSION_SOAP_OBJ)
        || StringUtils.containsIgnoreCase(exception.getMessage(),
                                          "Service is processing.")) {
        getDeviceAPI().setDeviceErrorState(getDeviceId(), fujiFilmUtils
          .getMessage(MSG_KEY_DEVICE_IN_USE));
        return true;
      }
      // Both the custom service path and the illegal state text must appear; a SOAP fault matching
      // neither check falls through and returns false.
      if (StringUtils
        .containsIgnoreCase(exception.getMessage(), CUSTOM_SERVICE_SOAP_OBJ)
        && StringUtils
        .containsIgnoreCase(exception.getMessage(), ILLEGAL_RESOURCE_STATUS)) {
        getDeviceAPI().setDeviceErrorState(getDeviceId(), fujiFilmUtils
          .getMessage(MSG_KEY_CUSTOM_SERVICE_CONFLICT));
        return true;
      }
    } else if (exception instanceof SetupException) {
      getDeviceAPI().setDeviceErrorState(getDeviceId(), exception);
      getDeviceAPI().updateDeviceStatus(getDeviceId(), false, fujiFilmUtils
        .getMessage(MSG_KEY_SETUP_FAILED));
      return true;
    }

    return false;
  }

  /**
   * Empty until setScannerCapabilities has been called with a non-null value.
   */
  public Optional<FujiFilmScanCapabilities> getScannerCapabilities() {
    return Optional.ofNullable(scannerCapabilities);
  }

  public void setScannerCapabilities(
    final FujiFilmScanCapabilities scannerCapabilities) {
    this.scannerCapabilities = scannerCapabilities;
  }

}
