/*
 * Keeps the login, account and scan state of one multifunction device panel and turns it into user
 * sessions. A user is first pre-authenticated by network or reader card, username and password, ID
 * number or auto-login. The result is stored in the tentative fields, optionally refined by
 * checkPin, setPin, associateCard and setAccount. authenticate() then converts those fields into a
 * UserSessionImpl, registers it in the active-session maps and makes it the current panel session.
 * clearLoginData wipes the tentative fields and, through initScanJob, the scan-job state; it runs
 * at the start of every preAuthenticate and on logout. Many methods synchronize on this instance
 * to copy a consistent set of tentative fields, then call the server API outside the lock.
 */
package com.brarorex.device.web.konica.session;

import biz.papercut.pcng.util.LocaleUtils;
import biz.papercut.pcng.util.Messages;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.collect.Lists;
import com.google.common.primitives.Ints;
import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.google.common.util.concurrent.Uninterruptibles;
import com.brarorex.device.web.konica.Constants;
import com.brarorex.device.web.konica.KMDeviceDescriptionReader;
import com.brarorex.device.web.konica.KMDeviceManager;
import com.brarorex.device.web.konica.KMExtDevice;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.OpenAPIConstants;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.SetupException;
import com.brarorex.device.web.konica.enums.CardDecodeScheme;
import com.brarorex.device.web.konica.ioption.KonicaSoapOutboundBrowser;
import com.brarorex.device.web.konica.model.CardHandlerScheme152;
import com.brarorex.device.web.konica.model.CardHandlerScheme163;
import com.brarorex.device.web.konica.model.CardHandlerSchemeDefault;
import com.brarorex.device.web.konica.model.LoginDetails;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.LoginContext;
import com.brarorex.device.web.konica.service.LookAndFeel;
import com.brarorex.device.web.konica.session.model.DeviceUserId;
import com.brarorex.device.web.konica.session.model.SessionId;
import com.brarorex.device.web.scan.ScanJobCompleteException;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.AuthResponse;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.CardIDAuthResponse;
import com.brarorex.server.lang.ext.device.EscrowTransactionDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.ExtDeviceReleaseAPI;
import com.brarorex.server.lang.ext.device.GeneralAuthStatus;
import com.brarorex.server.lang.ext.device.SetPINResponse;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.UserPasswordAuthResponse;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.IntegratedScanResponse;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;
import com.brarorex.server.lang.scan.JobCompleteRequest;
import com.brarorex.server.lang.service.ConfigManager;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.text.DateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.OptionalInt;
import java.util.Set;
import java.util.Timer;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledFuture;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;
import java.util.stream.IntStream;

import javax.annotation.Nullable;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.time.FastDateFormat;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Implements DeviceSession and also the OpenAPIConstants and Constants interfaces, so their nested
 * types and constants can be used unqualified here. Several methods return fixed defaults or throw
 * for features this session type does not provide. getDeviceConfigName and setDeviceCapabilities
 * are protected and non-final, so a subclass can change how config keys are named and which
 * capabilities are reported.
 */
@SuppressWarnings({"PMD.TooManyStaticImports", "PMD.GodClass", "PMD.ExcessiveClassLength", "PMD.TooManyMethods", "PMD.NcssTypeCount", "PMD.ExcessivePublicCount", "PMD.CyclomaticComplexity", "PMD.NcssCount", "PMD.NPathComplexity"})
public class DeviceSessionImpl implements DeviceSession, OpenAPIConstants, Constants {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSessionImpl.class);
    public static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    // Fixed to English medium date and time, so the status line written by updateStatus looks the
    // same whatever locale the device is set to. The null time zone argument makes FastDateFormat
    // use the JVM default zone. FastDateFormat instances can be shared between threads, which
    // matters because this one is static.
    static final FastDateFormat MEDIUM_DATE_TIME_FORMAT = FastDateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM, null, Locale.ENGLISH);
    static final int DEFAULT_TIMEOUT_ESCROW_MINS = 20;
    static final int DEFAULT_TIMEOUT_SESSION_MINS = 1440;
    static final int DEFAULT_TIMEOUT_LATE_JOBS_MINS = 60;
    // Measured in seconds: handleStartScanJobHardKey sleeps this long between attempts to change
    // the scan browser URL when the url-change-retry config key is blank or "default".
    private static final int DEFAULT_URL_CHANGE_RETRY_PERIOD = 2;
    // Created with Timer(String), so its single thread is not a daemon; being static, one thread
    // serves every device session in the JVM.
    static final Timer TIMER = new Timer("km-timeouts");
    private final ExtDeviceAPI extDeviceApi;
    private final ExtDeviceReleaseAPI extDeviceReleaseApi;
    private final long _deviceID;
    private final String _debugName;
    private final String _displayName;
    // The three application numbers are read once from the outbound device client in the
    // constructor; getAppNo maps application types onto them, and unmapped types get 0.
    private final short _authAppNo;
    private final short _pullPrintAppNo;
    private final short scanAppNo;

    private final KMDeviceManager.StatusCallback _statusCallback;
    private final KonicaSoapOutbound _device;
    // Pre-authentication screens the panel can show. preAuthenticate only returns newPinRequired
    // or selfAssocRequired when the matching value is in this set; otherwise it throws a
    // ServiceException with a localized message instead.
    private final Set<PreAuthResult> _authScreens;
    private final KMSessionStore sessionStore;
    private final KMDeviceUserStore deviceUserStore;
    // Static and single-threaded, so jobs submitted from any device session run one at a time in
    // submission order on a thread named km-job-logger-N.
    static final ExecutorService jobLoggingExecutor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder().setNameFormat("km-job-logger-%d").build());
    // Keyed by session id. authenticate adds each new session under its own id, and
    // tentativeOrphanAdoption can add the current panel session under a further id, so one session
    // object may appear under several keys.
    final private ConcurrentMap<Integer, UserSessionImpl> _activeUserSessions = new ConcurrentHashMap<>();
    // Maps a device scan session id to the job id used for delivery. handleJobStatusRequest
    // removes the entry when a non-current browser scan session reports COMPLETE, then delivers
    // that job's files.
    private final ConcurrentMap<String, String> _activeScanJobs = new ConcurrentHashMap<>();
    // Volatile so lock-free readers such as updateStatus, getCurrentDeviceUsername and
    // getCurrentPanelUserSession see the latest assignment; each of them copies it into a local
    // first so a single read is used for both the null check and the use.
    @Nullable
    private volatile UserSessionImpl _currentPanelUserSession;
    @Nullable
    private volatile ExternalHostUserSession _hostBasedUserSession;
    private volatile boolean inDeviceFunctions;

    // Non-null only after pre-authentication has completed for a user. Account listing, account
    // selection and authenticate reject a blank value with a "pre-authentication required"
    // ServiceException.
    @Nullable
    private String _tentativeUsername;
    // Set when a card or ID login needs a PIN, a new PIN or self-association. checkPin and setPin
    // re-authenticate with whichever of these two is non-blank, trying the card number first.
    @Nullable
    private String _tentativeCardNumber;
    @Nullable
    private String _tentativeIDNumber;
    // Null means the personal account; a non-null value is a shared account that setAccount has
    // checked is enabled.
    @Nullable
    private SharedAccount _tentativeAccount;
    // Set by networkCardRead and preferred over the reader card number in preAuthenticate;
    // clearLoginData resets it together with the other tentative fields.
    @Nullable
    private String _networkCardNumber;
    // Loaded from the server by completePreAuthentication at the same moment as the tentative
    // username; getAccountSelectionOptions throws unless both are set.
    @Nullable
    private AccountSelectionOptions _accountSelectionOptions;

    // Starts as true and clearLoginData restores true, so a new login is invoiced unless
    // setInvoiced changes it.
    @Nullable
    private Boolean _invoiced = true;

    @Nullable
    private String _comment;

    private boolean isGuestAccessLogin = false;
    private boolean isAnonymousLogin = false;

    @Nullable
    private DetailedScanAction _scanAction;

    @Nullable
    private String _scanJobIdPaperCut;

    @Nullable
    private String _scanJobIdDevice;

    private final Map<String, String> _scanJobFields = new HashMap<>();

    /**
     * Scan job settings to be sent to scanner. This map provides a way to override the config values. If the key is
     * present in this map, the value takes precedence over any value obtained from the config.
     */
    private final Map<String, String> _scanJobSettings = new HashMap<>();

    // Returned as the live map by getPreSelectedAccountData, so callers write into it directly;
    // clearLoginData empties it.
    private final Map<String, String> _preSelectedAccountData = new HashMap<>();

    /** True when the device has requested to close the scan browser app */
    private boolean scanAppSourceDialogRequested = false;

    // Only handleJobStatusRequest sets this, and only for the current panel user's browser scan
    // session; COMPLETE and ERROR_COMPLETE both count as finished in isScanJobFinished.
    @Nullable
    private OpenApiMessageSpec.JobInformationConfigurationStatus scanJobStatus;

    // At most one scan thread pool is kept. A non-null value makes handleStartScanJobHardKey
    // refuse to start another, and cancelScanJob shuts it down with shutdownNow and clears it.
    @Nullable
    private ExecutorService scanJobExecutor;

    @Nullable
    private ScheduledFuture<?> scanDeliverTimer;

    private final KMExtDeviceConfig _config;

    private final ConfigManager configManager;

    // Reset to DEVICE_FUNCTIONS by clearLoginData, so every new pre-authentication starts in that
    // workflow unless setDeviceSessionWorkflow changes it.
    private DeviceSessionWorkflow _deviceSessionWorkflow = DeviceSessionWorkflow.DEVICE_FUNCTIONS;

    // Null means no count has been recorded; getAutoReleasedJobsCount turns null into an empty
    // OptionalInt.
    private Integer autoReleasedJobsCount;

    // When true and internal error handling is enabled in the device config, confirmConnect starts
    // a background check for a device reboot; that check clears the flag.
    private boolean hasInternalError;

    // Reboot timestamp taken from the device description; checkIfRebootHasOccurred compares the
    // newly fetched value with this one to decide whether the device restarted.
    @Nullable
    private String lastRebootTimeStamp;

    /**
     * Store the not saved device session locale in case external page is used to change locale when user is in a
     * non-login page like account-selector and initiate locale changes in the server from an external page
     */
    private Locale _sessionLocale = null;

    /**
     * Store the not saved navigation target for JS popups (for example codepad) from server initiated events.
     */
    private String _backTarget = null;

    // Maps a user id to a session id. authenticate and host-session creation add entries, and
    // getUserSession falls back to it when a track id does not resolve to a session.
    private final ConcurrentMap<Integer, Integer> _userIdToSessionIdMap = new ConcurrentHashMap<>();

    // Assigns every final field before calling setDeviceCapabilities, which is the last step and
    // therefore runs once all fields of this class are set.
    public DeviceSessionImpl(final ExtDeviceAPI extDeviceApi,
                             final ExtDeviceReleaseAPI extDeviceReleaseApi,
                             final long deviceID,
                             final String debugName,
                             final KMDeviceManager.StatusCallback statusCallback,
                             final Set<PreAuthResult> authScreens,
                             final KMExtDeviceConfig config,
                             final KonicaSoapOutbound soapOutbound,
                             final ConfigManager configManager,
                             @Nullable final KMExtDevice kmExtDevice,
                             final KMSessionStore sessionStore,
                             final KMDeviceUserStore deviceUserStore) {
        this.extDeviceApi = extDeviceApi;
        this.extDeviceReleaseApi = extDeviceReleaseApi;
        _deviceID = deviceID;
        _debugName = debugName;
        // Used as the prefix of log lines and ServiceException messages; for debugName "lobby" and
        // device id 42 it is "(lobby/42): ", and the trailing space lets text be appended
        // directly.
        _displayName = "(" + _debugName + "/" + _deviceID + "): ";
        _authAppNo = soapOutbound.getAuthAppNo();
        _pullPrintAppNo = soapOutbound.getPullPrintAppNo();
        scanAppNo = soapOutbound.getScanAppNo();
        _authScreens = authScreens;
        _config = config;
        _statusCallback = statusCallback;
        _device = soapOutbound;
        this.sessionStore = sessionStore;
        this.deviceUserStore = deviceUserStore;
        this.configManager = configManager;

        // The server is told a user locale for this device at construction, taken from the device
        // config when present and from the JVM default otherwise.
        if (config.getLocale() != null) {
            extDeviceApi.setUserLocale(deviceID, config.getLocale());
        } else {
            //Fallback to the system default locale if the config fails to set a locale
            extDeviceApi.setUserLocale(deviceID, Locale.getDefault());
        }

        setDeviceCapabilities(kmExtDevice);
    }

    // Builds a status line from the localized "last-active" label and the current time. The
    // localized panel user label and real username are appended only when a panel session exists.
    // The boolean argument is true exactly when that session exists.
    public void updateStatus() {
        final Date now = new Date();
        final UserSessionImpl currentSession = _currentPanelUserSession;
        _statusCallback.updateExternalStatus(
                Messages.getString(MESSAGES_CLASS, "last-active") + " " +
                        MEDIUM_DATE_TIME_FORMAT.format(now) +
                        (currentSession == null ? "" : ", " + Messages.getString(MESSAGES_CLASS, "panel-user") + ": " + currentSession.getRealUsername()),
                currentSession != null);
    }

    @Override
    public ExtDeviceAPI getExtDeviceApi() {
        return extDeviceApi;
    }

    @Override
    public long getDeviceID() {
        return _deviceID;
    }

    @Override
    public String getDeviceName() {
        return _debugName;
    }

    @Override
    public KonicaSoapOutbound getDevice() {
        return _device;
    }

    @Nullable
    public UserSessionImpl getCurrentPanelUserSessionNullable() {
        return _currentPanelUserSession;
    }

    @Override
    public void setCurrentPanelUserSession(UserSessionImpl userSession) {
        _currentPanelUserSession = userSession;
    }

    @Override
    public boolean isInDeviceFunctions() {
        return inDeviceFunctions;
    }

    @Override
    public void setInDeviceFunctions(final boolean inDeviceFunctions) {
        this.inDeviceFunctions = inDeviceFunctions;
    }

    // Returns the live concurrent map, not a copy, so package callers see and make changes that
    // authenticate and tentativeOrphanAdoption also rely on.
    ConcurrentMap<Integer, UserSessionImpl> getActiveUserSessions() {
        return _activeUserSessions;
    }

    @Override
    public Map<String, String> getActiveScanJobs() {
        // Returns the live concurrent map; entries put here are what handleJobStatusRequest
        // removes and delivers when a non-current scan session completes.
        return _activeScanJobs;
    }

    @Override
    public Map<String, String> getPreSelectedAccountData() {return _preSelectedAccountData;}

    void setHostBasedUserSession(@Nullable final ExternalHostUserSession userSession) {
        _hostBasedUserSession = userSession;
    }

    @Override
    public void confirmConnect() {
        logger.debug("{}confirmConnect", getDisplayName());
        // The reboot check fetches the device description with a 30 second timeout, so it runs on
        // a one-off thread and confirmConnect returns at once. Calling shutdown right after
        // submitting lets that thread finish its single task and then end.
        if (hasInternalError() && getDeviceConfig().isInternalErrorHandlingEnabled()) {
            ExecutorService executorService = Executors.newSingleThreadExecutor();
            executorService.execute(this::checkIfRebootHasOccurred);
            executorService.shutdown();

        }
    }

    // Treats the device as rebooted when the fetched or stored timestamp is missing or when they
    // differ. If they are equal it returns early, leaving the error flag and status unchanged. A
    // SetupException while fetching is logged and then handled like a reboot: the status text is
    // updated and the error flag cleared.
    private void checkIfRebootHasOccurred() {
        try {
            logger.debug("Retrieving device description to check for reboot");
            Element deviceDescription = KMDeviceDescriptionReader.getDeviceDescription(getDeviceConfig().getHostname(), 30, TimeUnit.SECONDS, "https");
            String rebootTimeStamp = KMExtDevice.getRebootTimeStamp(deviceDescription);

            if (rebootTimeStamp == null || getLastRebootTimeStamp() == null || !rebootTimeStamp.equals(getLastRebootTimeStamp())) {

                if (rebootTimeStamp == null) {
                    logger.debug("Reboot timestamp is null. Flagging device as rebooted");
                } else if (getLastRebootTimeStamp() == null) {
                    logger.debug("Last reboot timestamp is null. Flagging device as rebooted");
                } else {
                    logger.debug("Device has been rebooted. Clearing error message from device panel.");
                }
                // A null timestamp is never stored, so lastRebootTimeStamp keeps its last known
                // value for the next comparison.
                if (rebootTimeStamp != null) {
                    setLastRebootTimeStamp(rebootTimeStamp);
                }

            } else {
                logger.debug("confirmConnect occurred but the device has not been rebooted!");
                return;
            }

        } catch (SetupException e) {
            logger.error("Failed to retrieve deviceDescription after getting devReqExtConfirmConnect");
        }
        _statusCallback.updateInternal(com.brarorex.device.web.konica.Messages.getString(MESSAGES_CLASS, "status-intermittent-500-errors-rebooted"));
        setHasInternalError(false);
    }

    // Renders each account for the device locale; the null entry that stands for the personal
    // account becomes the localized "my-personal-account" label, and shared accounts use their
    // full names.
    @Override
    public List<String> getAccountNames(@Nullable final String searchText, final int offset, final int count) throws ServiceException {
        final Locale locale = getDeviceConfigLocale();
        return getAccounts(null, searchText, offset, count).stream()
                .map(account -> getLocalizedAccountName(locale, account))
                .collect(Collectors.toCollection(LinkedList::new));
    }

    private static String getLocalizedAccountName(final Locale locale, @Nullable final SharedAccount account) {
        return account == null
                ? Messages.getString(MESSAGES_CLASS, locale, "my-personal-account")
                : account.getAccountFullName();
    }

    // A non-empty code returns just the account found by full code, without checking selection
    // options or paging. Otherwise the personal account appears as a null entry at list position
    // 0, counted in the paging. Example with personal allowed and count 10: offset 0 yields the
    // null plus up to 9 server results at server offset 0. Offset 10 asks the server for 10
    // results starting at 9, because page one spent a slot on the personal entry.
    @Override
    public List<SharedAccount> getAccounts(@Nullable final String code, @Nullable final String searchText, final int offset, final int count) throws ServiceException {
        logger.debug("{}getAccounts: searchText={}, offset={}, count={}", getDisplayName(), searchText, offset, count);
        final String username;
        final AccountSelectionOptions selectionOptions;

        final List<SharedAccount> accounts = Lists.newArrayList();

        synchronized (this) {
            username = _tentativeUsername;
            selectionOptions = _accountSelectionOptions;
        }
        if (StringUtils.isBlank(username)) {
            throw new ServiceException(_displayName + "pre-authentication required"); // auth required
        }
        if (!StringUtils.isEmpty(code)) {
            return Collections.singletonList(extDeviceApi.getSharedAccountByFullCode(_deviceID, username, code));
        }
        if (selectionOptions == null) {
            throw new ServiceException(_displayName + "pre-authentication required"); // auth required
        }
        final boolean hasPersonal = selectionOptions.isPersonalAccountAllowed();
        // The personal entry is added only when searchText is null, not merely blank: an empty
        // string lists all shared accounts without it, because isNotBlank still sends the call to
        // getUserSharedAccounts.
        if (searchText == null && hasPersonal && offset <= 0) {
            accounts.add(null);
        }
        final int adjustedOffset = offset - (hasPersonal && offset > 0 ? 1 : 0);
        final int adjustedCount = count - accounts.size();
        final List<SharedAccount> searchResults =
                StringUtils.isNotBlank(searchText)
                        ? extDeviceApi.searchUserSharedAccountsByName(_deviceID, username, false, searchText, false, adjustedOffset, adjustedCount)
                        : extDeviceApi.getUserSharedAccounts(_deviceID, username, false, adjustedOffset, adjustedCount);
        accounts.addAll(searchResults);

        // On the first page the user's default shared account is moved to the front, after the
        // personal entry if present. This happens only when the server results contained it, as
        // judged by SharedAccount.equals. An account outside that page is not added.
        if (offset <= 0 && selectionOptions.getDefaultSharedAccount() != null && accounts.remove(selectionOptions.getDefaultSharedAccount())) {
            accounts.add(accounts.contains(null) ? 1 : 0, selectionOptions.getDefaultSharedAccount());
        }
        return accounts;
    }

    @Override
    public int getUserCount() {
        logger.debug("{}getUserCount", getDisplayName());
        return extDeviceApi.getUserCount();
    }

    @Override
    public List<String> getUserNames(final int offset, final int count) {
        logger.debug("{}getAccounts: offset={}, count={}", getDisplayName(), offset, count);
        return extDeviceApi.getUserNames(offset, count);
    }

    // logout ends any panel session and clears all login data, including an earlier network card
    // number, so the new number must be stored after it. Telling the auth app with a null session
    // starts authentication, and preAuthenticate then uses this number in preference to any reader
    // card number.
    @Override
    public void networkCardRead(final String cardNo) throws ServiceException {
        logger.debug("{}networkCardRead: cardNo={}", getDisplayName(), cardNo);
        try {
            logout();
            _networkCardNumber = cardNo;
            _device.notifyAuthenticate(_authAppNo, null /* userSession */);
        } catch (SetupException ex) {
            throw new ServiceException(_displayName + "networkCardRead failed", ex);
        }
    }

    /**
     * Notifies the control panel of results of authentication before printing and possibly transitions to print mode.
     *
     * @param userSession current user params, if pre-authentication screens are used
     * @throws ServiceException in case of pre-authentication errors
     */
    @Override
    public void notifyAuthenticate(@Nullable final UserSession userSession) throws ServiceException {
        // On a SetupException the device is logged in with the admin credentials from the config,
        // passing true, and logged out again. After a one-second pause that ignores interrupts,
        // the notification is retried once. If that second attempt also fails, the
        // ServiceException carries the first exception's text and a localized "unable-to-unlock"
        // message.
        try {
            _device.notifyAuthenticate(_authAppNo, userSession);
        } catch (SetupException ex) {
            logger.error("notifyAuthenticate failed: {}", String.valueOf(ex));

            // Try unlocking device and retrying once in case device is locked to avoid session start
            try {
                _device.loginSetup(_config.getAdminName(), _config.getAdminPassword(), true, _statusCallback).logout();
                Uninterruptibles.sleepUninterruptibly(1000, TimeUnit.MILLISECONDS);
                _device.notifyAuthenticate(_authAppNo, userSession);

            } catch (SetupException e) {
                throw new ServiceException(_displayName + "Unable to unlock device for use: " + ex, Messages.getString(MESSAGES_CLASS, getDeviceConfigLocale(), "unable-to-unlock"));
            }
        }
    }

    @Override
    public void confirm() throws ServiceException {
        logger.debug("{}confirm", getDisplayName());
        try {
            // Any SetupException from the device is wrapped in a ServiceException carrying the
            // display-name prefix, so callers only deal with one exception type.
            _device.confirm(_authAppNo, ConfirmType.MFP);
        } catch (SetupException ex) {
            throw new ServiceException(_displayName + "confirm failed", ex);
        }
    }

    // Same as the five-argument form with logLogin true.
    @Override
    public synchronized PreAuthResult preAuthenticate(@Nullable final String enteredUsername,
                                                      @Nullable final String password,
                                                      @Nullable final String idNumber,
                                                      @Nullable final String readerCardNumber) throws ServiceException {
        return preAuthenticate(enteredUsername, password, idNumber, readerCardNumber, true);
    }

    // Chooses one login method in priority order: card (as decided by isCardLogin), username and
    // password, ID number, then auto-login or guest access. Failures throw a ServiceException with
    // a localized message for the panel. Every path that returns ok has called
    // completePreAuthentication, so the account selection check at the end can read the options.
    // Results that need another step, such as pinRequired, keep the credential in a tentative
    // field for the follow-up call.
    @SuppressWarnings("PMD.SwitchStmtsShouldHaveDefault")
    public synchronized PreAuthResult preAuthenticate(@Nullable final String enteredUsername,
                                                      @Nullable final String password,
                                                      @Nullable final String idNumber,
                                                      @Nullable final String readerCardNumber,
                                                      @Nullable final Boolean logLogin) throws ServiceException {
        logger.debug("{}preAuthenticate: username={},password=<not logged>,idNumber={},readerCardNumber={},logLogin={}",
            getDisplayName(), enteredUsername, idNumber, readerCardNumber, logLogin);
        final Locale locale = getDeviceConfigLocale();
        // The network card number must be read before clearLoginData, which sets
        // _networkCardNumber to null a few lines later.
        final String cardNumber = Optional.ofNullable(_networkCardNumber).orElse(readerCardNumber);

        PreAuthResult preAuthResult;

        // Ensure tentative data has been cleaned up
        int autoReleasedJobs = 0;
        // Clearing first means a failed attempt leaves no username, card, account or scan state
        // behind from an earlier user.
        clearLoginData();
        if (_currentPanelUserSession != null) {
            logger.debug("{}authentication invalidates current panel user session", getDisplayName());
            _currentPanelUserSession = null;
        }

        // Integration-wide and per-device switches are checked before any credential is sent to
        // the server.
        if (!extDeviceApi.isDeviceIntegrationEnabled()) {
            throw new ServiceException(_displayName + "-- device integration disabled", Messages.getString(MESSAGES_CLASS, locale, "device-integration-disabled"));
        }
        if (!extDeviceApi.isDeviceEnabled(_deviceID)) {
            throw new ServiceException(_displayName + "-- device disabled", Messages.getString(MESSAGES_CLASS, locale, "device-disabled"));
        }

        final boolean cardNumberExists = StringUtils.isNotBlank(cardNumber);
        final boolean usernameExists = StringUtils.isNotBlank(enteredUsername);
        final boolean passwordExists = StringUtils.isNotBlank(password);
        final boolean idExists = StringUtils.isNotBlank(idNumber);

        if (isCardLogin(cardNumberExists, usernameExists, passwordExists, idExists)) {
            logger.debug("{}-- card login", getDisplayName());
            if (!extDeviceApi.getAuthenticationOptions(_deviceID).isAllowLoginByCard()) {
                throw new ServiceException(_displayName + "card auth: not enabled",
                        Messages.getString(MESSAGES_CLASS, locale, "card-auth-disabled"));
            }

            // An empty PIN is passed, so a card that needs a PIN comes back as PIN_REQUIRED or
            // NEW_PIN_REQUIRED instead of logging the user in.
            final CardIDAuthResponse authResponse = extDeviceApi.authenticateUserWithCard(_deviceID, cardNumber, "", logLogin);
            logger.debug("{}-- authResponse: {}", getDisplayName(), authResponse);
            // Card responses carry either a GeneralAuthStatus, handled like the other login
            // methods, or a card-specific status that can ask for a PIN, a new PIN or a card
            // association.
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                preAuthResult = handleAuthResponse(locale, authResponse, "card-failed");
            } else if (authResponse.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
                switch ((CardIDAuthResponse.CardIDAuthStatus) authResponse.getStatus()) {
                    case PIN_REQUIRED:
                        _tentativeCardNumber = cardNumber;
                        preAuthResult = PreAuthResult.pinRequired;
                        break;
                    case NEW_PIN_REQUIRED:
                        if (_authScreens.contains(PreAuthResult.newPinRequired)) {
                            _tentativeCardNumber = cardNumber;
                            preAuthResult = PreAuthResult.newPinRequired;
                        } else {
                            throw new ServiceException(_displayName + "card auth: new pin required: username=" + authResponse.getUserName(),
                                    Messages.getString(MESSAGES_CLASS, locale, "new-pin-required"));
                        }
                        break;
                    // A browser auth app or a self-association screen stores the card and returns
                    // selfAssocRequired. Without either, association is only attempted when
                    // username and password login is allowed and both values were entered. In that
                    // case associateCard ends in a ServiceException whose message reports whether
                    // the association succeeded.
                    case UNKNOWN_CARD_REQUEST_ASSOCIATION:
                        final boolean hasSelfAssoc = isBrowserAuthApp() || _authScreens.contains(PreAuthResult.selfAssocRequired);
                        if (hasSelfAssoc || extDeviceApi.getAuthenticationOptions(_deviceID).isAllowLoginByUsernamePassword()) {
                            if (hasSelfAssoc) {
                                _tentativeCardNumber = cardNumber;
                                preAuthResult = PreAuthResult.selfAssocRequired;
                            } else {
                                if (usernameExists && passwordExists) {
                                    preAuthResult = associateCard(enteredUsername, password, cardNumber);
                                } else {
                                    throw new ServiceException(_displayName + "card auth: card request association",
                                            Messages.getString(MESSAGES_CLASS, locale, "card-request-association"));
                                }
                            }
                        } else {
                            throw new ServiceException(_displayName + "card association: no username/password",
                                    Messages.getString(MESSAGES_CLASS, locale, "card-association-not-supported"));
                        }
                        break;
                    case UNKNOWN_CARD_INVALID_TYPE:
                        throw new ServiceException(_displayName + "card auth: invalid card type",
                                Messages.getString(MESSAGES_CLASS, locale, "invalid-card-type"));
                    default:
                        throw new ServiceException(_displayName + "card auth: failed: " + authResponse.getStatus());
                }
            } else {
                throw new ServiceException(_displayName + "card auth: invalid status");
            }

            // The count of jobs the server released automatically is kept and attached to the
            // result below only when the final result is ok or accountRequired.
            autoReleasedJobs = authResponse.getAutoReleasedJobs();

        } else if (usernameExists) {
            logger.debug("{}-- username/password login", getDisplayName());
            if (!passwordExists) {
                throw new ServiceException(_displayName + "user/pw auth: no password entered",
                        Messages.getString(MESSAGES_CLASS, locale, "password-required"));
            }

            final UserPasswordAuthResponse authResponse = extDeviceApi.authenticateUserWithPassword(_deviceID, enteredUsername, password);
            logger.debug("{}-- authResponse: {}", getDisplayName(), authResponse);
            switch (authResponse.getStatus()) {
                case SUCCESS:
                    completePreAuthentication(authResponse.getUserName());
                    preAuthResult = PreAuthResult.ok;
                    autoReleasedJobs = authResponse.getAutoReleasedJobs();
                    break;
                case FAILED:
                    String message = authResponse.getError();
                    if (message == null) {
                        message = Messages.getString(MESSAGES_CLASS, locale, "password-auth-failed");
                    }
                    // The server's error text is shown on the panel when present, and the
                    // localized "password-auth-failed" text otherwise.
                    throw new ServiceException(_displayName + "user/pw auth: failed (error: " + authResponse.getError() + ")", message);
                case USER_DISABLED:
                    throw new ServiceException(_displayName + "user/pw auth: user disabled: real username=" + authResponse.getUserName(),
                            Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
                case ACCESS_DENIED:
                    throw new ServiceException(_displayName + "user/pw auth: access denied: real username=" + authResponse.getUserName(),
                            Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
                case NOT_LICENSED:
                    throw new ServiceException(_displayName + "user/pw auth: not licensed",
                            Messages.getString(MESSAGES_CLASS, locale, "auth-not-licensed"));
                default:
                    throw new ServiceException(_displayName + "user/pw auth: failed. " + authResponse.getError() + " - " + authResponse.getStatus());
            }

        } else if (idExists) {
            logger.debug("{}-- idNumber login", getDisplayName());
            // Passes an empty PIN, so an ID that needs a PIN yields PIN_REQUIRED; unlike the card
            // call, no logLogin flag is passed.
            final CardIDAuthResponse authResponse = extDeviceApi.authenticateUserWithID(_deviceID, idNumber, "");
            logger.debug("{}-- authResponse: {}", getDisplayName(), authResponse);
            if (authResponse.getStatus() instanceof GeneralAuthStatus) {
                preAuthResult = handleAuthResponse(locale, authResponse, "id-auth-failed");
            } else if (authResponse.getStatus() instanceof CardIDAuthResponse.CardIDAuthStatus) {
                switch ((CardIDAuthResponse.CardIDAuthStatus) authResponse.getStatus()) {
                    case PIN_REQUIRED:
                        _tentativeIDNumber = idNumber;
                        preAuthResult = PreAuthResult.pinRequired;
                        break;
                    case NEW_PIN_REQUIRED:
                        if (_authScreens.contains(PreAuthResult.newPinRequired)) {
                            _tentativeIDNumber = idNumber;
                            preAuthResult = PreAuthResult.newPinRequired;
                        } else {
                            throw new ServiceException(_displayName + "id auth: new pin required: username="+authResponse.getUserName(),
                                    Messages.getString(MESSAGES_CLASS, locale, "new-pin-required"));
                        }
                        break;
                    default:
                        throw new ServiceException(_displayName + "id auth: failed: " + authResponse.getStatus());
                }
            } else {
                throw new ServiceException(_displayName + "id auth: invalid status");
            }

            autoReleasedJobs = authResponse.getAutoReleasedJobs();

        } else if (extDeviceApi.getAuthenticationOptions(_deviceID).isAllowAutoLogin()) {
            if (extDeviceApi.getAuthenticationOptions(_deviceID).isEnableAutoLogin()) {
                logger.debug("{}-- auto login", getDisplayName());
                setAnonymousLogin(true);
            } else {
                logger.debug("{}-- guest access", getDisplayName());
                setGuestAccessLogin(true);
            }
            completePreAuthentication(extDeviceApi.getAuthenticationOptions(_deviceID).getAutoLoginUserName());
            Preconditions.checkState(_tentativeUsername != null);

            // Confirm the auto-login user exists
            if (extDeviceApi.getUserId(_tentativeUsername) < 0) {
                throw new ServiceException(_displayName + "auto-login/guest access: user does not exist: " + _tentativeUsername);
            }

            preAuthResult = PreAuthResult.ok;
            autoReleasedJobs = -1;
        } else {
            // With empty input the panel is told to swipe a card when card login is allowed, and
            // shown "empty-login" otherwise.
            throw new ServiceException(_displayName + "authentication failed/no data",
                    Messages.getString(MESSAGES_CLASS, locale, extDeviceApi.getAuthenticationOptions(_deviceID).isAllowLoginByCard() ? "swipe-card-reminder" : "empty-login"));
        }

        // A successful login becomes accountRequired when the user may choose a shared account
        // from a list or by code, and stays ok otherwise. The released-jobs count is set on
        // whichever value is returned.
        if (preAuthResult == PreAuthResult.ok) {
            preAuthResult = !getAccountSelectionOptions().isSharedAccountFromListAllowed() && !getAccountSelectionOptions().isSharedAccountWithCodeAllowed()
                    ? PreAuthResult.ok
                    : PreAuthResult.accountRequired;
            preAuthResult.setReleasedJobs(autoReleasedJobs);
        }

        logger.debug("{}--> preAuthResult={}", getDisplayName(), preAuthResult);
        return preAuthResult;
    }

    // Runs full pre-authentication and then checkPin when a PIN was supplied. The returned
    // username is read from the tentative fields, so it is null when a PIN was still needed and
    // none was given.
    @Override
    public synchronized PreAuthSession preAuthenticateCheckPinCaptureUsername(LoginDetails details) throws ServiceException {
        PreAuthResult result = preAuthenticate(details.getUsername(), details.getPassword(), details.getIdNumber(), details.getCardNo(), details.getLogLogin());
        logger.debug("-- preAuthentication: {}", result);
        if (StringUtils.isNotBlank(details.getPinNumber())) {
            result = checkPin(details.getPinNumber());
            logger.debug("-- checkPin: {}", result);
        }
        return new PreAuthSession(result, getLoginContext().getUsername());
    }

    /**
     * clear data from the current login
     */
    protected synchronized void clearLoginData() {
        // Only reset the session locale if a user had been pre-authenticated
        if (_tentativeUsername != null) {
            setDeviceSessionLocale(null);
        }
        // all of these fields are calculated by the pre-authenticate, or associated methods
        _networkCardNumber = null;
        _tentativeUsername = null;
        _tentativeCardNumber = null;
        _tentativeIDNumber = null;
        _tentativeAccount = null;
        _accountSelectionOptions = null;
        // Restoring the default workflow here means a new login never inherits the previous user's
        // workflow.
        _deviceSessionWorkflow = DeviceSessionWorkflow.DEVICE_FUNCTIONS;
        _scanAction = null;
        _invoiced = true;
        _comment = null;
        isGuestAccessLogin = false;
        isAnonymousLogin = false;
        _preSelectedAccountData.clear();
        inDeviceFunctions = false;
        // initScanJob also clears scan fields and settings, both job ids and the scan status, and
        // shuts down any running scan thread.
        initScanJob();
    }

    // The caller has already checked that the status is a GeneralAuthStatus, so the cast holds.
    // Success completes pre-authentication. The key argument chooses the localized FAILED message,
    // for example "card-failed" or "id-auth-failed".
    @SuppressWarnings("PMD.SwitchStmtsShouldHaveDefault")
    private PreAuthResult handleAuthResponse(final Locale locale,
                                             final AuthResponse authResponse,
                                             final String key) throws ServiceException {
        final PreAuthResult preAuthResult;
        final GeneralAuthStatus status = (GeneralAuthStatus) authResponse.getStatus();
        switch (status) {
            case SUCCESS:
                completePreAuthentication(authResponse.getUserName());
                preAuthResult = PreAuthResult.ok;
                break;
            case FAILED:
                throw new ServiceException(_displayName + "auth: failed", Messages.getString(MESSAGES_CLASS, locale, key));
            case USER_DISABLED: {
                throw new ServiceException(_displayName + "auth: user disabled, username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
            }
            case ACCESS_DENIED:
                throw new ServiceException(_displayName + "auth: access denied, username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
            case NOT_LICENSED: {
                throw new ServiceException(_displayName + "auth: not licensed", Messages.getString(MESSAGES_CLASS, locale, "auth-not-licensed"));
            }
            default:
                throw new MatchException(null, null);
        }
        return preAuthResult;
    }

    // Performs the checks only when host-based authentication is enabled in the device config. It
    // then refuses while a panel user is logged in, since host sessions are not counted, and runs
    // a full preAuthenticate. That result is only logged, so any outcome that does not throw,
    // including pinRequired or accountRequired, returns ok.
    @Override
    public PreAuthResult preAuthenticateExternalUser(@Nullable final String username, @Nullable final String password) throws ServiceException {

        final boolean secureHostLogin = getDeviceConfigBoolean("ext-device.konica-minolta.login.host-based-authentication.enabled", false);
        logger.debug("{}preAuthenticateExternalUser: secureHostLogin={}", getDisplayName(), secureHostLogin);

        if (secureHostLogin) {

            final String loggedOnUser = getCurrentDeviceUsername(false);
            if (loggedOnUser != null) {
                throw new ServiceException(getDisplayName() + "Device currently in use by: " + loggedOnUser);
            }

            final PreAuthResult preAuthResult = preAuthenticate(username, password, null, null);
            logger.debug("{}Validated external session login with result: {}", getDisplayName(), preAuthResult);
        }

        return PreAuthResult.ok;
    }

    // A null username throws IllegalArgumentException from checkArgument. The username and its
    // account selection options are set under one lock, so other synchronized readers never see
    // one without the other.
    private void completePreAuthentication(@Nullable final String userName) {
        Preconditions.checkArgument(userName != null, "Cannot complete pre-authentication - username is required");
        synchronized (this) {
            _tentativeUsername = userName;
            _accountSelectionOptions = extDeviceApi.getUserAccountSelectionOptions(_tentativeUsername, _deviceID);
        }
        logger.debug("{}-- accountSelectionOptions={}", getDisplayName(), _accountSelectionOptions);
    }

    /**
     * Remove tentative username.
     */
    @Override
    public void removeTentativeUsername() {
        _tentativeUsername = null;
    }

    // Decides whether a card number wins over other credentials. Card plus username and password
    // with a self-association screen goes to the username path so the card can be associated. On a
    // browser auth app without card priority, a username or ID number overrides the card. In every
    // other case with a card number, the card is used: for example, card plus username on a
    // non-browser auth app is still a card login.
    private boolean isCardLogin(final boolean cardNumberExists, final boolean usernameExists,
                                final boolean passwordExists, final boolean idExists) {
        if (!cardNumberExists) {
            return false;
        }
        boolean selfAssociationLogin = (_authScreens.contains(PreAuthResult.selfAssocRequired)) &&
                usernameExists && passwordExists;
        boolean prioritiseCardLogin = _config.isPrioritiseCardLogin() && (usernameExists || idExists);

        if (selfAssociationLogin) {
            logger.debug("Username and password provided, may be self-association, card number ignored");
            return false;
        } else if (!prioritiseCardLogin && isBrowserAuthApp()) {
            if (usernameExists) {
                logger.debug("Username provided, card number ignored");
                return false;
            } else if (idExists) {
                logger.debug("id number provided, card number ignored");
                return false;
            } else {
                return true;
            }
        }
        logger.debug("Prioritising card login, alternate login details ignored");
        return true;
    }

    // The card number comes from the argument when given, and otherwise from the tentative card
    // stored by a selfAssocRequired result. The argument is only required when no tentative card
    // exists, and checkArgument throws IllegalArgumentException if it is missing.
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public synchronized PreAuthResult associateCard(@Nullable final String username, @Nullable final String password, @Nullable final String cardNumber) throws ServiceException {
        logger.debug("{}associateCard: card={}", getDisplayName(), cardNumber);
        if (_tentativeCardNumber == null) {
            Preconditions.checkArgument(cardNumber != null, "Card number must be provided for self association");
        }
        final Locale locale = getDeviceConfigLocale();
        final String cardNo = MoreObjects.firstNonNull(cardNumber, _tentativeCardNumber);
        final AuthResponse authResponse = extDeviceApi.associateCardNoWithUserWithUsernamePassword(_deviceID, username, password, cardNo);
        switch ((GeneralAuthStatus) authResponse.getStatus()) {
            case SUCCESS:
                // After a successful association a browser auth app returns ok at once without
                // storing a username. A self-association screen runs a card-only preAuthenticate
                // so the user is logged in with the newly linked card. Otherwise the success is
                // reported through a ServiceException carrying the "card-association-success"
                // message.
                if (isBrowserAuthApp() || _authScreens.contains(PreAuthResult.selfAssocRequired)) {
                    return isBrowserAuthApp() ? PreAuthResult.ok : preAuthenticate(null, null, null, cardNo);
                } else {
                    throw new ServiceException(_displayName + "card associated", Messages.getString(MESSAGES_CLASS, locale, "card-association-success"));
                }
            case FAILED:
                String message = null;
                if (authResponse instanceof UserPasswordAuthResponse) {
                    message = ((UserPasswordAuthResponse) authResponse).getError();
                }
                if (message == null) {
                    message = Messages.getString(MESSAGES_CLASS, locale, "password-auth-failed");
                }
                throw new ServiceException(_displayName + "card association failed", message);
            default:
                throw new ServiceException(_displayName + "card association: invalid status");
        }
    }

    // Re-authenticates with the stored card, or failing that the stored ID number, together with
    // the entered PIN. With neither stored the state is invalid and it throws. Success finishes
    // pre-authentication and picks ok or accountRequired the same way preAuthenticate does.
    @SuppressWarnings("PMD.SwitchStmtsShouldHaveDefault")
    @Override
    public PreAuthResult checkPin(@Nullable final String pinNumber) throws ServiceException {
        logger.debug("{}checkPin: pin={}", getDisplayName(), pinNumber);

        final Locale locale;
        final String cardNumber;
        final String id;
        final AuthResponse authResponse;

        synchronized (this) {
            locale = getDeviceConfigLocale();
            cardNumber = _tentativeCardNumber;
            id = _tentativeIDNumber;
        }
        if (StringUtils.isBlank(pinNumber)) {
            throw new ServiceException(_displayName + "user/pw auth: no pin entered",
                    Messages.getString(MESSAGES_CLASS, locale, "pin-required"));
        }

        if (StringUtils.isNotBlank(cardNumber)) {
            authResponse = extDeviceApi.authenticateUserWithCard(_deviceID, cardNumber, pinNumber);
        } else if (StringUtils.isNotBlank(id)) {
            authResponse = extDeviceApi.authenticateUserWithID(_deviceID, id, pinNumber);
        } else {
            throw new ServiceException(_displayName + "pin auth: invalid state");
        }

        if (authResponse.getStatus() instanceof GeneralAuthStatus) {
            final PreAuthResult preAuthResult;
            switch ((GeneralAuthStatus) authResponse.getStatus()) {
                case SUCCESS:
                    synchronized (this) {
                        completePreAuthentication(authResponse.getUserName());
                        final AccountSelectionOptions accountSelectionOptions = getAccountSelectionOptions();
                        preAuthResult = !accountSelectionOptions.isSharedAccountFromListAllowed() && !accountSelectionOptions.isSharedAccountWithCodeAllowed()
                                ? PreAuthResult.ok
                                : PreAuthResult.accountRequired;
                    }
                    preAuthResult.setReleasedJobs(authResponse.getAutoReleasedJobs());
                    return preAuthResult;
                case FAILED: {
                    throw new ServiceException(_displayName + "pin auth: failed", Messages.getString(MESSAGES_CLASS, locale, "id-pin-auth-failed"));
                }
                case USER_DISABLED: {
                    throw new ServiceException(_displayName + "pin auth: user disabled: username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "printing-disabled"));
                }
                case ACCESS_DENIED:
                    throw new ServiceException(_displayName + "pin auth: access denied, username=" + authResponse.getUserName(), Messages.getString(MESSAGES_CLASS, locale, "access-denied"));
                case NOT_LICENSED: {
                    throw new ServiceException(_displayName + "pin auth: not licensed", Messages.getString(MESSAGES_CLASS, locale, "auth-not-licensed"));
                }
                default:
                    throw new ServiceException(_displayName + "pin auth: failed: " + authResponse.getStatus());
            }

        } else {
            throw new ServiceException(_displayName + "pin auth: invalid status");
        }
    }

    // Resets the PIN through the stored card, or failing that the stored ID number. The server's
    // error message is passed into the localized "new-pin-invalid" text when the reset fails.
    @Override
    public PreAuthResult setPin(@Nullable final String pinNumber) throws ServiceException {
        logger.debug("{}setPin: pin={}", getDisplayName(), pinNumber);

        final Locale locale;
        final String cardNumber;
        final String id;
        final SetPINResponse authResponse;

        synchronized (this) {
            locale = getDeviceConfigLocale();
            cardNumber = _tentativeCardNumber;
            id = _tentativeIDNumber;
        }
        if (StringUtils.isBlank(pinNumber)) {
            throw new ServiceException(_displayName + "pin auth: no pin entered",
                    Messages.getString(MESSAGES_CLASS, locale, "pin-required"));
        }

        if (StringUtils.isNotBlank(cardNumber)) {
            authResponse = extDeviceApi.resetUserCardPin(_deviceID, cardNumber, pinNumber);
        } else if (StringUtils.isNotBlank(id)) {
            authResponse = extDeviceApi.resetUserIDPin(id, pinNumber);
        } else {
            throw new ServiceException(_displayName + "pin auth: invalid state",
                    Messages.getString(MESSAGES_CLASS, locale, "new-pin-failed"));
        }

        PreAuthResult preAuthResult;
        if (authResponse.isSuccess()) {
            preAuthResult = PreAuthResult.ok;
            // no need to setup username because data should still be in tentative login data fields
        } else {
            throw new ServiceException(_displayName + "pin auth: failed to set new pin - " + authResponse,
                Messages.getString(MESSAGES_CLASS, locale,
                    "new-pin-invalid", authResponse.getErrorMessage()));
        }

        return preAuthResult;
    }

    // A null id selects the personal account. Unlike the name or code overload, this one does not
    // check the account selection options, only that pre-authentication has run.
    @Override
    public PreAuthResult setAccount(@Nullable final Long accountId) throws ServiceException {
        logger.debug("{}setAccount: accountId={}", getDisplayName(), accountId);
        if (StringUtils.isBlank(_tentativeUsername)) {
            throw new ServiceException(_displayName + "pre-authentication required"); // auth required
        }
        final SharedAccount chargeAccount = accountId == null ? null : extDeviceApi.getSharedAccountById(accountId);
        setAccount(chargeAccount);
        return PreAuthResult.ok;
    }

    // Only a disabled shared account is refused; null, meaning personal, is always accepted here.
    private void setAccount(@Nullable final SharedAccount chargeAccount) throws ServiceException {
        final Locale locale = getDeviceConfigLocale();
        logger.debug("{}--> charge account: {}", getDisplayName(), chargeAccount == null ? "personal account" : (chargeAccount.getAccountId() + "/" + chargeAccount.getAccountFullName()));
        if (chargeAccount != null && !chargeAccount.isEnabled()) {
            throw new ServiceException(_displayName + "charge account disabled: " + chargeAccount.getAccountFullName(),
                    Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", chargeAccount.getAccountFullName()));
        }
        _tentativeAccount = chargeAccount;
    }

    // The returned view reads the tentative fields each time a getter is called, without a lock,
    // so its values change if login data changes or is cleared afterwards.
    @Override
    public LoginContext getLoginContext() {
        return new LoginContext() {
            @Override
            public String getUsername() {
                return _tentativeUsername;
            }

            @Override
            public String getIDNumber() {
                return _tentativeIDNumber;
            }

            @Override
            public String getCardNumber() {
                return _tentativeCardNumber;
            }

            @Override
            public String getAccountName() {
                return _tentativeAccount == null ? null : _tentativeAccount.getAccountFullName();
            }

            @Override
            public Long getAccountID() {
                return _tentativeAccount == null ? null : _tentativeAccount.getAccountId();
            }

            @Override
            public String getComment() {
                return _comment;
            }

            @Override
            public Boolean getInvoiced() {
                return _invoiced;
            }

            @Override
            public DeviceSessionWorkflow getDeviceSessionWorkflow() {
                return _deviceSessionWorkflow;
            }

            @Override
            public String toString() {
                return MoreObjects.toStringHelper(DeviceSessionImpl.this)
                        .add("tentativeUsername", _tentativeUsername)
                        .add("tentativeAccount", _tentativeAccount)
                        .add("tentativeIDNumber", _tentativeIDNumber)
                        .add("tentativeCardNumber", _tentativeCardNumber)
                        .add("deviceSessionWorkflow", _deviceSessionWorkflow)
                        .omitNullValues()
                        .toString();
            }
        };
    }

    // Exactly one of name or code must be non-blank. The personal account is chosen by its
    // localized label or by "0", and only when allowed. Example: name "0" with personal allowed
    // sets the personal account, while name "Sales" needs list selection to be allowed and must
    // match one of the user's shared accounts by full name.
    @Override
    public PreAuthResult setAccount(@Nullable final String accountName, @Nullable final String accountCode) throws ServiceException {
        logger.debug("{}setAccount: accountName={}, accountCode={}", getDisplayName(), accountName, accountCode);
        final String username;
        final Locale locale;
        final AccountSelectionOptions accountSelectionOptions;

        synchronized (this) {
            locale = getDeviceConfigLocale();
            username = _tentativeUsername;
            accountSelectionOptions = getAccountSelectionOptions();
        }
        if (StringUtils.isBlank(username)) {
            throw new ServiceException(_displayName + "pre-authentication required"); // auth required
        }
        if (StringUtils.isNotBlank(accountName) && StringUtils.isNotBlank(accountCode)) {
            throw new ServiceException(_displayName + "account name and code provided",
                    Messages.getString(MESSAGES_CLASS, locale, "one-account-only"));
        }
        final SharedAccount chargeAccount;
        if (StringUtils.isNotBlank(accountName) && StringUtils.isBlank(accountCode)) {
            if (Messages.getString(MESSAGES_CLASS, locale, "my-personal-account").equals(accountName) || "0".equals(accountName)) {
                if (accountSelectionOptions.isPersonalAccountAllowed()) {
                    chargeAccount = null;
                } else {
                    throw new ServiceException(_displayName + "no personal account",
                            Messages.getString(MESSAGES_CLASS, locale, "no-personal-account"));
                }
            } else if (accountSelectionOptions.isSharedAccountFromListAllowed()) {
                chargeAccount = Optional.ofNullable(extDeviceApi.getUserSharedAccountsByFullName(_deviceID, username, accountName))
                        .orElseThrow(() -> new ServiceException(_displayName + "invalid account: " + accountName,
                                Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", accountName)));
            } else {
                throw new ServiceException(_displayName + "account name entered/not enabled for user",
                        Messages.getString(MESSAGES_CLASS, locale, "account-access-denied"));
            }
        } else if (StringUtils.isBlank(accountName) && StringUtils.isNotBlank(accountCode)) {
            if (accountSelectionOptions.isSharedAccountWithCodeAllowed()) {
                chargeAccount = Optional.ofNullable(extDeviceApi.getSharedAccountByFullCode(_deviceID, username, accountCode))
                        .orElseThrow(() -> new ServiceException(_displayName + "invalid account code: " + accountCode,
                                Messages.getString(MESSAGES_CLASS, locale, "account-access-denied", accountCode)));
            } else {
                throw new ServiceException(_displayName + "account code entered/not enabled for user",
                        Messages.getString(MESSAGES_CLASS, locale, "account-access-denied"));
            }
        } else {
            throw new ServiceException(_displayName + "no account provided",
                    Messages.getString(MESSAGES_CLASS, locale, "no-shared-account"));
        }
        setAccount(chargeAccount);
        return PreAuthResult.ok;
    }


    // Only sessions under escrow count as in use; the first one whose external username matches
    // exactly is returned, or null when none does.
    @Nullable
    private UserSessionImpl getUserSessionInUse(final String userName) {
        return _activeUserSessions.values().stream()
            .filter(session -> session != null && session.isUnderEscrow())
            .filter(session -> session.getExternalUsername().equals(userName))
            .findFirst().orElse(null);
    }

    // In compatibility mode the external username is the real username, so an escrowed session of
    // the same user is found and logged in again. Otherwise createSessionUsername picks a name no
    // escrowed session uses, which normally leads to a new session. The tentative values are
    // copied under the lock, and the server calls and id allocation run after it is released.
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Override
    public void authenticate() throws ServiceException {
        logger.debug("{}authenticate", getDisplayName());

        final boolean compatibilityMode = getDeviceConfigBoolean("ext-device.konica-minolta.compatibility-mode", false);
        final Locale locale;
        final String externalUsername;
        final String username;
        final AccountSelectionOptions accountSelectionOptions;
        final SharedAccount account;
        final Boolean invoiced;
        final String comment;
        final UserSessionImpl panelSession;
        final boolean hasUsername;

        synchronized (this) {
            locale = getDeviceConfigLocale();
            username = _tentativeUsername;
            externalUsername = compatibilityMode ? username : createSessionUsername(locale);

            panelSession = getUserSessionInUse(externalUsername);

            accountSelectionOptions = getAccountSelectionOptions();
            account = _tentativeAccount;
            invoiced = _invoiced;
            comment = _comment;
            hasUsername = username != null;
        }

        Preconditions.checkState(hasUsername,
                _debugName + ": Unable to perform authentication without pre-authenticating the user first");

        if (compatibilityMode) {
            logger.debug("{}login via compatibility mode", getDisplayName());
        } else {
            logger.debug("{}login by creating unique session", getDisplayName());
        }
        logger.debug("{}--> external username={}", getDisplayName(), externalUsername);

        UserSessionImpl currentLoggedInPanelSession = panelSession;

        if (currentLoggedInPanelSession == null) {
            // An account the server charges automatically overrides the account the user selected.
            final SharedAccount autoChargeAccount = accountSelectionOptions.getAutoChargedSharedAccount();
            final SharedAccount sharedAccount = autoChargeAccount == null ? account : autoChargeAccount;
            // The sender email address is looked up only when the personalized-sender config is
            // on; otherwise an empty string is passed.
            final String emailAddress = getDeviceConfigBoolean("ext-device.konica-minolta.email.personalized-sender", false) ? getBasicUserDetails(username).getEmailAddress() : "";
            final boolean canCopy = extDeviceApi.allowCopying(_deviceID, username);
            final boolean canColorCopy = extDeviceApi.allowColorCopying(_deviceID, username);

            // The session id is allocated first because a user without a stored device user id is
            // offered that same number as the device user id.
            int userSessionId = mapToSessionId(username, sharedAccount, locale);
            int deviceUserId = mapToDeviceUserId(username, locale, userSessionId);

            UserSessionImpl newUserSession = new UserSessionImpl(
                  this, userSessionId, deviceUserId, username, externalUsername, emailAddress, canCopy, canColorCopy, sharedAccount, comment, invoiced);

            logger.debug("{}new session: {}", getDisplayName(), newUserSession);
            _activeUserSessions.put(newUserSession.getId(), newUserSession);
            // Both maps are updated together, so getUserSession can resolve this session by its id
            // and by its user id.
            _userIdToSessionIdMap.put(newUserSession.getUserId(), newUserSession.getId()); // Keep userSession Map in sync
            logger.debug("{}-- {} user sessions active", getDisplayName(), _activeUserSessions.size());

            currentLoggedInPanelSession = newUserSession;

        } else {
            currentLoggedInPanelSession.relogin();
        }

        _currentPanelUserSession = currentLoggedInPanelSession;

        logger.debug("{}-- current panel user: {}", getDisplayName(), _currentPanelUserSession.getRealUsername());
    }

    // Treats a session as a duplicate when it is under escrow and matches the pending login. With
    // no shared account on either side it must have the same real username; with shared accounts
    // on both sides, the same account id. Before throwing "multiple-login-denied", the given
    // escrow transaction is cancelled.
    void ensureUniqueActiveSession(final Locale locale, final EscrowTransactionDetails transaction) throws ServiceException {
        for (UserSessionImpl userSession : _activeUserSessions.values()) {
            logger.debug("{}active session: {}", getDisplayName(), userSession);
            if (((userSession.getSharedAccount() == null && _tentativeAccount == null) ?
                    userSession.getRealUsername().equals(_tentativeUsername) :
                    userSession.getSharedAccount() != null && _tentativeAccount != null && userSession.getSharedAccount().getAccountId() == _tentativeAccount.getAccountId()) &&
                    userSession.isUnderEscrow()) {
                extDeviceApi.cancelEscrowTransaction(transaction.getEscrowTransactionId());
                throw new ServiceException(_displayName + "multiple login disabled",
                        Messages.getString(MESSAGES_CLASS, locale, "multiple-login-denied"));
            }
        }
    }

    // Tries suffix numbers 1 to 29999 and takes the first name that no escrowed session uses. For
    // the tentative username "kiosk" the candidates are "kiosk", "kiosk (2)", "kiosk (3)" and so
    // on; if all are taken, "session-ids-exhausted-on-device" is thrown.
    String createSessionUsername(final Locale locale) throws ServiceException {
        return IntStream.range(1, 30000)
                .mapToObj(this::createUsernameWithSuffix)
                .filter(externalUsername -> getUserSessionInUse(externalUsername) == null)
                .findFirst()
                .orElseThrow(() -> new ServiceException(_displayName + "no session ids left on device",
                        Messages.getString(MESSAGES_CLASS, locale, "session-ids-exhausted-on-device", _debugName)));
    }

    // Suffix 1 gives the bare tentative username; any other number n appends " (n)".
    String createUsernameWithSuffix(final int userNameSuffixSerial) {
        return _tentativeUsername + (userNameSuffixSerial == 1 ? "" : " (" + userNameSuffixSerial + ")");
    }

    // Throws IllegalStateException when the server has no user by that name.
    BasicUserDetails getBasicUserDetails(final String tentativeUsername) {
        final BasicUserDetails userDetails = extDeviceApi.getBasicUserDetails(tentativeUsername);
        Preconditions.checkState(userDetails != null, "User '%s' does not exist", tentativeUsername);
        return userDetails;
    }

    // An empty result, which also covers a store error caught below, becomes a ServiceException
    // with the localized "user-ids-exhausted-on-device" message.
    int mapToDeviceUserId(final String tentativeUsername, final Locale locale, final int userSessionID) throws ServiceException {
        return mapToDeviceUserId(tentativeUsername, userSessionID)
            .map(DeviceUserId::getId)
            .orElseThrow(() ->
                new ServiceException(_displayName + "no user ids left on device",
                    Messages.getString(MESSAGES_CLASS, locale, "user-ids-exhausted-on-device", _debugName)));
    }

    Optional<DeviceUserId> mapToDeviceUserId(final String tentativeUsername, final int userSessionID) {
        Optional<DeviceUserId> id = Optional.empty();
        try {
            // Find deviceUserId associated with `username`, if one exists
            Optional<DeviceUserId> borrowedId = deviceUserStore.borrowDeviceUserId(tentativeUsername);

            // For the user ID case, if no existing deviceUserId is found, we create a new one
            if (borrowedId.isPresent()) {
                id = borrowedId;
                logger.debug(
                    "{} Reusing existing device user ID for user '{}' => userId: {}",
                    getDisplayName(), tentativeUsername, id.orElse(null));
            } else {
                // A user without a stored device user id gets one equal to the current session id,
                // or a free one when another user holds that number. The id is stored here, so
                // later sessions of the same user reuse it even when they get a different session id.
                id = deviceUserStore.assignDeviceUserId(tentativeUsername, new DeviceUserId(userSessionID))
                    .or(() -> deviceUserStore.newDeviceUserId(tentativeUsername));
                logger.debug(
                    "{} New device user ID created for user '{}' with ID: {}",
                    getDisplayName(), tentativeUsername, id.map(DeviceUserId::getId).orElse(null));
            }
        } catch (Throwable t) {
                // Any Throwable, including Errors, is logged and turns into an empty result
                // instead of propagating.
                logger.error("Error in obtaining device session user ID: {}", t.getMessage(), t);
        }
        return id;
    }

    // An empty result, including one caused by a store error, becomes a ServiceException with the
    // localized "session-ids-exhausted-on-device" message.
    int mapToSessionId(final String tentativeUsername, @Nullable final SharedAccount sharedAccount, final Locale locale) throws ServiceException {
        return mapToSessionId(tentativeUsername, sharedAccount)
            .map(SessionId::getId)
            .orElseThrow(() -> new ServiceException(_displayName + "no session ids left on device",
                Messages.getString(MESSAGES_CLASS, locale, "session-ids-exhausted-on-device", _debugName)));
    }

    // The personal account is stored under account id 0. An existing session id for the same user
    // and account is borrowed first, and a new one is requested only when none exists. Example: a
    // user with a shared account of id 17 gets the id stored under that user and 17, or a fresh
    // one; the result is empty if the store can give neither.
    Optional<SessionId> mapToSessionId(final String tentativeUsername, @Nullable final SharedAccount sharedAccount) {
        final long accountId = sharedAccount == null ? 0 : sharedAccount.getAccountId();
        Optional<SessionId> id = Optional.empty();
        try {
            id = Optional.ofNullable(sessionStore.borrowSessionId(tentativeUsername, accountId)
                    .orElseGet(() -> sessionStore.newSessionId(tentativeUsername, accountId).orElse(null)));

            logger.debug("{}Fetch device session data for user '{}', account: '{}' => session: {}",
                    getDisplayName(), tentativeUsername, getLocalizedAccountName(getDeviceConfigLocale(), sharedAccount), id.orElse(null));
        } catch (Throwable t) {
            logger.error("Error in obtaining session ID : {}", t.getMessage(), t);
        }
        return id;
    }

    @Override
    public String decodeCard(final String manufacturer, final String product, final int cardType, final byte[] data) throws ServiceException {
        // The scheme name comes from device config, with the default scheme's type used when the
        // key is blank or "default". Note that the first handler takes manufacturer, product and
        // card type in that order, while the other two take card type first.
        final CardDecodeScheme cardDecodeScheme = CardDecodeScheme.getEnum(getDeviceConfigString("ext-device.konica-minolta.card-decode-scheme", CardDecodeScheme.DEFAULT.getType()));
        logger.debug("{} card decode scheme: {}", getDisplayName(), cardDecodeScheme.name());

        String decodedCard;
        switch (cardDecodeScheme) {
            case SCHEME_15_2:
                decodedCard = new CardHandlerScheme152(this, manufacturer, product, cardType)
                        .decodeCard(data);
                break;
            case SCHEME_16_3:
                decodedCard = new CardHandlerScheme163(this, cardType, manufacturer, product)
                        .decodeCard(data);
                break;
            default:
                decodedCard = new CardHandlerSchemeDefault(this, cardType, manufacturer, product)
                        .decodeCard(data);
        }

        return decodedCard;
    }

    // When a job arrives for a session id that is not active, it is attached to the current panel
    // session by adding that session under the new id. This only happens if a panel session exists
    // and is not under escrow. The session and panel values are read under the lock, but the put
    // itself is not.
    @Override
    public void tentativeOrphanAdoption(final int sessionId) {
        final UserSession session;
        final UserSessionImpl currentPanelSession;
        synchronized (this) {
            session = _activeUserSessions.get(sessionId);
            currentPanelSession = _currentPanelUserSession;
        }
        // a job came in from a session not currently
        // active, but panel user is present
        if (session == null &&
                currentPanelSession != null && !currentPanelSession.isUnderEscrow()) {
            logger.warn("{}session {} adopts orphan ID={}", getDisplayName(), currentPanelSession, sessionId);
            _activeUserSessions.put(sessionId, currentPanelSession);
        }
    }

    // Same as calling the username form with null, which uses the "TWAIN" external username for a
    // host session.
    @Deprecated
    @Override
    public UserSession getCurrentPanelOrHostBasedUserSession() throws ServiceException {
        return getCurrentPanelOrHostBasedUserSession(null);
    }

    // The panel user always wins; a host-based user is only reported when includeExternalUsers is
    // true.
    @Nullable
    @Override
    public String getCurrentDeviceUsername(final boolean includeExternalUsers) {
        final UserSessionImpl currentPanelUserSession = _currentPanelUserSession;
        final ExternalHostUserSession hostBasedUserSession = _hostBasedUserSession;

        if (currentPanelUserSession != null) {
            return currentPanelUserSession.getExternalUsername();
        }

        if (includeExternalUsers && hostBasedUserSession != null) {
            return hostBasedUserSession.getExternalUsername();
        }

        return null;
    }

    // Returns the panel session if one exists. Otherwise, when host-based login is allowed, the
    // external username is the given name, or "TWAIN" when it is null or empty. A host session
    // with the same external username is reused. A different one is ended and replaced by a new
    // session registered in the user-id map.
    @Override
    public UserSession getCurrentPanelOrHostBasedUserSession(@Nullable final String username) throws ServiceException {

        UserSession currentPanelSession;
        ExternalHostUserSession hostBasedSession;

        synchronized (this) {
            currentPanelSession = _currentPanelUserSession;
            hostBasedSession = _hostBasedUserSession;
        }

        if (currentPanelSession != null) {
            return currentPanelSession;
        }

        if (_config.isAllowHostBasedLogin()) {

            final String externalUsername = StringUtils.defaultIfEmpty(username, "TWAIN");
            final boolean newHostSession = hostBasedSession == null ||
                    !externalUsername.equals(hostBasedSession.getExternalUsername());

            if (hostBasedSession != null && newHostSession) {
                logger.warn("{}In-progress external host session will be closed: {}", getDisplayName(), hostBasedSession);
                hostBasedSession.endSession();
            }

            if (newHostSession) {
                final ExternalHostUserSession newSession = new ExternalHostUserSession(this, username);
                _hostBasedUserSession = newSession;
                _userIdToSessionIdMap.put(newSession.getUserId(), newSession.getId());
                return newSession;
            } else {
                return hostBasedSession;
            }
        } else {
            throw new ServiceException(_displayName + "no current panel or host based user session");
        }
    }

    @Override
    public UserSessionImpl getCurrentPanelUserSession() throws ServiceException {
        final UserSessionImpl currentPanelUserSession = _currentPanelUserSession;
        if (currentPanelUserSession == null) {
            throw new ServiceException(_displayName + "no current panel user session");
        } else {
            return currentPanelUserSession;
        }
    }

    // Looks a session up in this order: the track id matched against the host session id, the
    // track id as a key of the active sessions, then the user id mapped to a session id, checked
    // against the host session first. When nothing is found, all active sessions are logged and
    // mustExist chooses between throwing and returning null.
    @SuppressWarnings("PMD.CyclomaticComplexity")
    @Nullable
    public UserSession getUserSession(final int userId,
                                      @Nullable final Integer trackID,
                                      final boolean mustExist) throws ServiceException {
        final UserSession userSession;
        final ExternalHostUserSession hostBasedUserSession = _hostBasedUserSession;

        if (trackID != null ) {

            if (hostBasedUserSession != null && trackID.intValue() == hostBasedUserSession.getId()) {
                return hostBasedUserSession;
            }

            final UserSessionImpl candidateTrackIDSession = _activeUserSessions.get(trackID);
            if (candidateTrackIDSession != null) {
                return candidateTrackIDSession;
            }
        }

        final Integer userSessionID = getUserSessionIdByUserId(userId);

        if (hostBasedUserSession != null && userSessionID != null && userSessionID == hostBasedUserSession.getId()) {
            return hostBasedUserSession;
        }

        userSession = userSessionID == null ? null : _activeUserSessions.get(userSessionID);

        if (userSession == null) {
            for (final UserSessionImpl activeSession : _activeUserSessions.values()) {
                logger.debug("{}active session: {}", getDisplayName(), activeSession);
            }
            if (mustExist) {
                throw new ServiceException(_displayName + "no such user session: " + userId + ", userType: " + OpenAPIConstants.UserType.valueOf(Ints.checkedCast(userId)));
            } else {
                logger.debug("{}no such user session: {}, userType: {}", getDisplayName(), userId, OpenAPIConstants.UserType.valueOf(Ints.checkedCast(userId)));
            }
        }

        return userSession;
    }

    // Blank or "default" gives the supplied default; otherwise only values starting with Y in any
    // case are true. For example "yes" and "Y" are true, while "true" and "N" are false.
    @Override
    public boolean getDeviceConfigBoolean(final String key, final boolean def) {
        final String v = extDeviceApi.getDeviceConfig(_deviceID, getDeviceConfigName(key));
        if (StringUtils.isBlank(v) || "default".equalsIgnoreCase(v)) {
            return def;
        } else {
            return StringUtils.startsWith(StringUtils.upperCase(v), "Y");
        }
    }

    // A session locale set through setDeviceSessionLocale overrides the config. Otherwise
    // "default" gives the JVM default locale. A value with an underscore after its first character
    // is split into language and country, so "en_GB" gives en and GB, and any third part is
    // ignored. Anything else is used as a language only, so "fr" gives fr.
    @Override
    @Nullable
    public Locale getDeviceConfigLocale() {
        final String localeText = extDeviceApi.getDeviceConfig(_deviceID, getDeviceConfigName("ext-device.konica-minolta.locale"));
        final Locale locale;
        if (_sessionLocale != null) {
            locale = _sessionLocale;
        } else if (localeText.equalsIgnoreCase("default")) {
            locale = Locale.getDefault();
        } else if (localeText.indexOf('_') > 0) {
            locale = new Locale(localeText.split("_")[0], localeText.split("_")[1]);
        } else {
            locale = new Locale(localeText);
        }
        return locale;
    }

    @Override
    public Locale getDeviceSessionLocale() {
        return _sessionLocale;
    }

    // A non-empty value is parsed, kept as the session override and sent to the server as the user
    // locale. Null or empty only drops the local override; nothing is sent to the server, which
    // keeps whatever locale it was last given.
    @Override
    public void setDeviceSessionLocale(String locale) {
        if (locale != null && !locale.isEmpty()) {
            logger.debug("Setting the session locale for device '{}' to '{}'", this.getDevice().getDeviceName(), locale);
            _sessionLocale = LocaleUtils.getLocaleFromString(locale);
            extDeviceApi.setUserLocale(_deviceID, _sessionLocale);
        } else if (_sessionLocale != null) {
            logger.debug("Setting the locale for device '{}' to its default", this.getDevice().getDeviceName());
            _sessionLocale = null;
        }
    }

    // Uses the user's default locale from the server when there is one. Otherwise it uses
    // getDeviceConfigLocale, or the JVM default if that is null. Either way a concrete locale is
    // set, so the locale last sent to the server is replaced.
    @Override
    public void setDeviceSessionLocaleToUserDefault(String username) {
        if (username == null) {
            return;
        }
        final Locale localeToSend = extDeviceApi.getUserDefaultLocale(username);
        if (localeToSend != null) {
            logger.debug("User {} has a default locale, using it for this session", username);
            setDeviceSessionLocale(localeToSend.toString());
            return;
        } else {
            Locale locale = Optional.ofNullable(getDeviceConfigLocale()).orElseGet(Locale::getDefault);
            //set the locale to be the device default locale to avoid using previous session locale
            setDeviceSessionLocale(locale.toString());
        }
    }

    // Blank, "default" or text Integer.parseInt rejects all give the default. For example "ten", "
    // 5" with its leading space, and "5.0" each return defaultValue.
    @Override
    public int getDeviceConfigInt(final String key, final int defaultValue) {
        final String textValue = extDeviceApi.getDeviceConfig(_deviceID, getDeviceConfigName(key));
        try {
            return StringUtils.isBlank(textValue) || textValue.equalsIgnoreCase("default")
                    ? defaultValue
                    : Integer.parseInt(textValue);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    // Same rules as the integer variant, parsed with Double.parseDouble, so "2.5" works while
    // "n/a" gives the default.
    @Override
    public double getDeviceConfigDouble(final String key, final double defaultValue) {
        final String textValue = extDeviceApi.getDeviceConfig(_deviceID, getDeviceConfigName(key));
        try {
            return StringUtils.isBlank(textValue) || textValue.equalsIgnoreCase("default")
                    ? defaultValue
                    : Double.parseDouble(textValue);
        } catch (NumberFormatException ex) {
            return defaultValue;
        }
    }

    @Override
    public String getDeviceConfigString(final String key, final String defaultValue) {
        final String textValue = extDeviceApi.getDeviceConfig(_deviceID, getDeviceConfigName(key));
        if (StringUtils.isBlank(textValue) || "default".equalsIgnoreCase(textValue)) {
            return defaultValue;
        } else {
            return textValue;
        }
    }

    // Hook for turning a config key into the name looked up for this device; here the key is used
    // unchanged.
    protected String getDeviceConfigName(final String configKey) {
        return configKey;
    }

    @Override
    public AuthenticationOptions getAuthenticationOptions() {
        return extDeviceApi.getAuthenticationOptions(_deviceID);
    }

    // Throws until completePreAuthentication has stored both the username and its options.
    @Override
    public synchronized AccountSelectionOptions getAccountSelectionOptions() throws ServiceException {
        if (_tentativeUsername == null || _accountSelectionOptions == null) {
            throw new ServiceException(_displayName + "pre-authentication required");
        }
        return _accountSelectionOptions;
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(getClass())
                .add("_deviceID", _deviceID)
                .add("_debugName", _debugName)
                .omitNullValues()
                .toString();
    }

    // Ends the panel session before clearing login data, so the ended session no longer counts as
    // the current panel user.
    @Override
    public synchronized void logout() {
        logger.debug("{}logout", getDisplayName());
        if (_currentPanelUserSession != null) {
            _currentPanelUserSession.endSession();
            setCurrentPanelUserSession(null);
        }
        clearLoginData();
    }

    // This session type has no look and feel, so every call throws.
    @Override
    public LookAndFeel getLookAndFeel() throws ServiceException {
        throw new ServiceException(_displayName + "Not supported, must be a browser based device session");
    }

    // Pull-print and scan applications are closed through the matching sub-session of the current
    // panel user. Without a panel session, getCurrentPanelUserSession throws a ServiceException.
    // Device failures are wrapped in a ServiceException too.
    @Override
    public void closeApplication(final OpenApiMessageSpec.ApplicationType type) throws ServiceException {
        final short appNo = getAppNo(type);
        try {
            if (type.isPullPrint()) {
                _device.closeApplication(appNo, getCurrentPanelUserSession().getCurrentPullPrintSession().getSessionID());
            } else if (type.isScan()) {
                _device.closeApplication(appNo, getCurrentPanelUserSession().getCurrentScanSession().getSessionID());
            }else {
                throw new ServiceException(_displayName + "Trying to close unknown application " + appNo);
            }
        } catch (SetupException e) {
            throw new ServiceException(_displayName + "Failed to close application", e);
        }
    }

    // Authentication, pull-print and browser-scan types map to the stored application numbers; any
    // other type gives 0.
    short getAppNo(final OpenApiMessageSpec.ApplicationType type) {
        final short appNo;
        switch (type) {
            case AUTHENTICATION:
            case BROWSER_AUTH:
                appNo = _authAppNo;
                break;
            case PULL_PRINT:
            case BROWSER_PULL_PRINT:
                appNo = _pullPrintAppNo;
                break;
            case BROWSER_SCAN:
                appNo = scanAppNo;
                break;
            default:
                appNo = 0;
        }
        return appNo;
    }

    @Override
    public void setInvoiced(@Nullable final Boolean invoiced) {
        _invoiced = invoiced;
    }

    @Override
    public void setComment(@Nullable final String comment) {
        _comment = comment;
    }

    @Override
    public KMExtDeviceConfig getDeviceConfig() {
        return _config;
    }

    @Override
    public String getDisplayName() {
        return _displayName;
    }

    // When the home screen is not suppressed, it is shown if the user has integrated scan actions.
    // It is also shown if the mandatory home-screen setting is on, the device is a release station
    // and release is shown. Example: scanning off, mandatory on, release station, release shown
    // gives true; suppression on always gives false.
    @Override
    public boolean isHomeScreenShouldBeShown(final String username) throws ServiceException {

        final boolean globalConfigHomeScreenEnabled = getDeviceConfigBoolean("system.home-screen.mandatory", false);
        final boolean suppressHomeScreen = getDeviceConfig().isSuppressHomeScreen();
        boolean showKmHomeScreen = false;

        if (!suppressHomeScreen) {
            showKmHomeScreen = (globalConfigHomeScreenEnabled && isReleaseStation() && getDeviceConfig().isShowRelease()) || (hasIntegratedScanning(username));
        } else {
            logger.debug("{}suppressing Home Screen due to config browser.suppress-home-screen={}", _displayName, suppressHomeScreen);
        }
        return showKmHomeScreen;
    }

    // A positive released-jobs count returns true before the username is checked. Otherwise the
    // device must be a release station, release must be shown, and the user must have held jobs.
    @Override
    public boolean isPrintReleaseOnLogin(@Nullable final String username, final int releasedJobs) throws ServiceException {
        if (releasedJobs > 0) {
            return true;
        } else if (StringUtils.isBlank(username)) {
            throw new ServiceException(_displayName + "pre-authentication required"); // auth required
        } else {
            return isReleaseStation() && getDeviceConfig().isShowRelease() && extDeviceReleaseApi.getHeldPrintJobsSummary(_deviceID, username).hasJobs();
        }
    }

    @Override
    public boolean hasIntegratedScanning(@Nullable final String username) throws ServiceException {
        if (StringUtils.isBlank(username)) {
            throw new ServiceException(_displayName + "pre-authentication required"); // auth required
        } else {
            return extDeviceApi.hasIntegratedScanActions(_deviceID, username, true);
        }
    }

    @Override
    public boolean isReleaseStation() {
        return extDeviceApi.isPrintReleaseEnabled(_deviceID);
    }

    @Override
    public void setDeviceSessionWorkflow(final DeviceSessionWorkflow workflow) {
        _deviceSessionWorkflow = workflow;
    }

    @Override
    public DeviceSessionWorkflow getDeviceSessionWorkflow() {
        return _deviceSessionWorkflow;
    }

    @Override
    public void setScanAction(@Nullable final DetailedScanAction scanAction) {
        _scanAction = scanAction;
    }

    @Override
    public DetailedScanAction getScanAction() {
        return _scanAction;
    }

    // Runs on every clearLoginData, so each new pre-authentication starts with no scan fields,
    // settings, job ids or status and no running scan thread. The scan deliver timer is not
    // touched here.
    @Override
    public synchronized void initScanJob() {
        _scanJobFields.clear();
        _scanJobSettings.clear();
        setScanJobIdDevice(null);
        setScanJobIdPaperCut(null);
        clearScanAppJobStatus();
        cancelScanJob();
    }

    @Override
    public void setScanJobIdPaperCut(@Nullable final String scanJobIdPaperCut) {
        _scanJobIdPaperCut = scanJobIdPaperCut;
    }

    @Override
    public String getScanJobIdPaperCut() {
        return _scanJobIdPaperCut;
    }

    @Override
    public void setScanJobIdDevice(@Nullable final String scanJobIdDevice) {
        _scanJobIdDevice = scanJobIdDevice;
    }

    @Override
    public String getScanJobIdDevice() {
        return _scanJobIdDevice;
    }

    // Callers get a read-only view backed by the map, so later setter calls show through it.
    @Override
    public Map<String, String> getScanJobFields() {
        return Collections.unmodifiableMap(_scanJobFields);
    }

    @Override
    public void setScanJobFieldValue(final String fieldId, final String value) {
        _scanJobFields.put(fieldId, value);
    }

    @Override
    public void setScanJobFieldValues(final Map<String, String> fieldValues) {
        _scanJobFields.putAll(fieldValues);
    }

    @Override
    public Map<String, String> getScanJobSettings() {
        return Collections.unmodifiableMap(_scanJobSettings);
    }

    @Override
    public void setScanJobSettingValue(final String settingKey, final String value) {
        _scanJobSettings.put(settingKey, value);
    }

    @Override
    public void removeScanJobSetting(final String settingKey) {
        _scanJobSettings.remove(settingKey);
    }

    // Merging on the server happens only when the file type is a PDF or TIFF type on the device
    // and the matching merge option is enabled in the device config.
    @Override
    public boolean isMergeScannedDocumentsOnServer(final FileTypeEnum fileType) {
        return (getDeviceConfig().isIntegratedScanningMergePdf() && fileType.isPdfOnMfd()) || (getDeviceConfig().isIntegratedScanningMergeTiff() && fileType.isTiffOnMfd());
    }

    @Override
    public boolean isScanAppSourceDialogRequested() {
        return scanAppSourceDialogRequested;
    }

    @Override
    public synchronized void clearScanAppJobStatus() {
        scanAppSourceDialogRequested = false;
        scanJobStatus = null;
    }

    @Override
    @Nullable
    public OpenApiMessageSpec.JobInformationConfigurationStatus getScanJobStatus() {
        return scanJobStatus;
    }

    // A scan counts as finished on either a normal or an error completion; null and any other
    // status mean not finished.
    @Override
    public synchronized boolean isScanJobFinished() {
        return scanJobStatus == OpenApiMessageSpec.JobInformationConfigurationStatus.COMPLETE || scanJobStatus == OpenApiMessageSpec.JobInformationConfigurationStatus.ERROR_COMPLETE;
    }

    // Any existing executor is shut down first. Errors from that step are logged and never stop
    // the new executor from being stored.
    @Override
    public synchronized void setScanJobExecutor(final ExecutorService scanJobExecutor) {
        try {
            logger.debug("Trying to overwrite any existing scanJobExecutor with a new one: {}", scanJobExecutor);
            cancelScanJob(); // Cancel is just for safety
        } catch (Throwable t) {
            logger.error("Error thrown when cancelling previous scan job before setting a new one", t);
        }
        this.scanJobExecutor = scanJobExecutor;
    }

    // shutdownNow interrupts the running task; the URL-change loop in handleStartScanJobHardKey
    // ends when its sleep is interrupted.
    @Override
    public synchronized void cancelScanJob() {
        if (scanJobExecutor != null) {
            logger.debug("Cancelling scan job: {}", scanJobExecutor);
            scanJobExecutor.shutdownNow();
        }
        scanJobExecutor = null;
    }

    @Override
    public void setScanDeliverTimer(final ScheduledFuture<?> scanDeliverTimer) {
        this.scanDeliverTimer = scanDeliverTimer;
    }

    // cancel(false) does not interrupt a delivery already running; it only stops one that has not
    // started.
    @Override
    public synchronized void cancelScanDeliverTimer() {
        if (scanDeliverTimer != null) {
            scanDeliverTimer.cancel(false);
        }
        scanDeliverTimer = null;
    }

    // Only a READ_SETTING_SCREEN close request for the current panel user's browser scan session
    // sets the flag; clearScanAppJobStatus resets it.
    @Override
    public synchronized void handleScreenCloseRequest(final OpenApiMessageSpec.ApplicationType applicationType, final String sessionId, @Nullable final OpenApiMessageSpec.ScreenType screenType) {
        if (isCurrentScanAppAndSession(applicationType, sessionId)) {
            if (screenType == OpenApiMessageSpec.ScreenType.READ_SETTING_SCREEN) {
                logger.debug("{}Registering request to close scan browser app for session '{}'", getDisplayName(), sessionId);
                scanAppSourceDialogRequested = true;
            }
        }
    }

    // A status for the current scan session is only recorded. For another browser scan session,
    // COMPLETE removes that session's job id from the active scan jobs and delivers the files on a
    // new single thread. That way the request handler does not wait for the upload.
    @Override
    public void handleJobStatusRequest(final OpenApiMessageSpec.ApplicationType applicationType, final String sessionId, final OpenApiMessageSpec.JobInformationConfigurationStatus status) {
        synchronized (this) {
            if (isCurrentScanAppAndSession(applicationType, sessionId)) {
                scanJobStatus = status;
                return;
            }
        }

        // If this is not the current scan session, and a scan just completed, then deliver
        if ((applicationType == OpenApiMessageSpec.ApplicationType.BROWSER_SCAN) && status.equals(OpenApiMessageSpec.JobInformationConfigurationStatus.COMPLETE)) {
            final String scanJobIdPaperCut = getActiveScanJobs().remove(sessionId);

            final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                    .setNameFormat("km-scan-file-deliver-%d")
                    .build());

            executor.execute(() -> deliverScanDocument(scanJobIdPaperCut));
            executor.shutdown();
        }
    }

    // Requires the device client to be a KonicaSoapOutboundBrowser; otherwise the cast throws
    // ClassCastException. Only one scan thread may exist at a time. The thread keeps trying to
    // point the scan browser at the percent-encoded scanProgress page, sleeping the configured
    // number of seconds after each attempt. It stops once the change succeeds, the session stops
    // being current, or it is interrupted.
    @Override
    public void handleStartScanJobHardKey(final OpenApiMessageSpec.ApplicationType applicationType, final String sessionId) {
        logger.debug("{}handleStartScanJobHardKey", getDisplayName());

        final KonicaSoapOutboundBrowser soapOutboundBrowser = (KonicaSoapOutboundBrowser) _device;
        final String destinationUri = UriComponentsBuilder.fromUri(soapOutboundBrowser.getDeviceUrl("scanProgress")).build().encode().toUriString();
        final ExecutorService executor = Executors.newSingleThreadExecutor(new ThreadFactoryBuilder()
                .setNameFormat("km-scan-%d").build());

        synchronized (this) {
            if (scanJobExecutor != null) {
                logger.debug("Can not start a new scan thread as scan is already in progress");
                return;
            }
            setScanJobExecutor(executor);
        }

        final int urlChangeRetryPeriod = getDeviceConfigInt("ext-device.konica-minolta.period.url-change-retry", DEFAULT_URL_CHANGE_RETRY_PERIOD);
        executor.execute(() -> {
            boolean changedScreen = false;
            while (isCurrentScanAppAndSession(applicationType, sessionId) && !changedScreen) {
                try {
                    soapOutboundBrowser.changeScanBrowserUrl(destinationUri, sessionId);
                    changedScreen = true;
                } catch (final SetupException e) {
                    logger.debug("Error attempting to change device URL to {}", destinationUri, e);
                }
                try {
                    TimeUnit.SECONDS.sleep(urlChangeRetryPeriod);
                } catch (final InterruptedException e) {
                    logger.debug("Interrupted while changing device URL to {}", destinationUri, e);
                    return;
                }
            }
        });
        executor.shutdown();
    }

    // Always false here, and the setter below only logs, because this behaviour exists only in
    // browser-based sessions.
    @Override
    public boolean isScanAppToHome() {
        return false;
    }

    @Override
    public void setScanAppToHome(final boolean scanAppToHome) {
        logger.debug("{}scan-app-to-home only implemented in browser-based sessions", _displayName);
    }

    /**
     * @param applicationType the application type
     * @param sessionId       the session identifier
     * @return if the supplied app identifiers match the current scan job parties
     */

    private boolean isCurrentScanAppAndSession(final OpenApiMessageSpec.ApplicationType applicationType, String sessionId) {
        try {
            return applicationType == OpenApiMessageSpec.ApplicationType.BROWSER_SCAN && _currentPanelUserSession != null && sessionId.equals(_currentPanelUserSession.getCurrentScanSession().getSessionID());
        } catch (final ServiceException e) {
            logger.warn("{}request for scan app session '{}' does not match current panel user scan session", _displayName, sessionId);
            return false;
        }
    }

    // Compares the device's auth application type with the browser auth value; this decides card
    // handling in isCardLogin and the self-association path.
    private boolean isBrowserAuthApp() {
        return _device.getAuthVersion().getApplicationType() == OpenApiMessageSpec.ApplicationType.BROWSER_AUTH.getValue();
    }

    // Reports integrated scanning as unsupported for this device. The kmExtDevice argument is not
    // read here, and the one-element list is an anonymous ArrayList subclass, which is why the
    // serial warning is suppressed.
    @SuppressWarnings("serial")
    protected void setDeviceCapabilities(final KMExtDevice kmExtDevice) {

        logger.debug("setDeviceCapabilities: Legacy device. Disabling integrated scanning support.");
        final Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();
        capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), new ArrayList<org.apache.commons.lang.enums.Enum>(1) {{
            add(IntegratedScanSupportedEnum.FALSE);
        }});
        getExtDeviceApi().setDeviceCapabilities(getDeviceID(), capabilities);
    }


    @Override
    public void setGuestAccessLogin(final boolean isGuestAccessLogin) {
        this.isGuestAccessLogin = isGuestAccessLogin;
    }

    @Override
    public boolean isGuestAccessLogin() {
        return isGuestAccessLogin;
    }

    @Override
    public void setAnonymousLogin(final boolean isAnonymousLogin) {
        this.isAnonymousLogin = isAnonymousLogin;
    }

    @Override
    public boolean isAnonymousLogin() {
        return isAnonymousLogin;
    }

    // Logs only when clearing the count or changing it to a different value; the new value is
    // stored in every case.
    @Override
    public void setAutoReleasedJobsCount(final Integer releasedJobs) {
        if (releasedJobs == null) {
            logger.debug("Uninitialising deviceSession auto released jobs count");
        } else if (!releasedJobs.equals(autoReleasedJobsCount)) {
            logger.debug("Setting deviceSession auto released jobs count to {}", releasedJobs);
        }
        autoReleasedJobsCount = releasedJobs;
    }

    // Print job selection and job setting changes are not kept in this session type, so these
    // methods return empty sets and empty updates, and the setter does nothing.
    @Override
    public Set<String> getSelectedPrintJobs() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getPrintJobsWithNoAccount() {
        return Collections.emptySet();
    }

    @Override
    public Set<String> getPrintJobsToRelease() { return Collections.emptySet(); }

    @Override
    public Set<String> getPrintJobsToReleaseWithNoAccount() { return Collections.emptySet();}

    @Override
    public PrintSettingUpdates getPrintJobUpdates() {
        return PrintSettingUpdates.builder().build();
    }

    @Override
    public void setPrintJobUpdates(final PrintSettingUpdates printJobUpdates) {
        // Not supported in this session type
    }

    @Override
    public String getBackTarget() {
        return _backTarget;
    }

    @Override
    public void setBackTarget(final String backTarget) {
        this._backTarget = backTarget;
    }

    @Override
    public boolean getCheckboxMemory(final String key, final boolean defaultValue) {
        // Checkbox states are not remembered in this session type
        return defaultValue;
    }

    @Override
    public void setCheckboxMemory(final String key, final Boolean value) {
        // Checkbox states are not remembered in this session type
    }

    @Override
    public boolean hasInternalError() {
        return hasInternalError;
    }

    @Override
    public void setHasInternalError(final boolean hasInternalError) {
        this.hasInternalError = hasInternalError;
    }

    @Override
    public String getLastRebootTimeStamp() {
        return lastRebootTimeStamp;
    }

    @Override
    public void setLastRebootTimeStamp(String timeStamp) {
        lastRebootTimeStamp = timeStamp;
    }

    // An unset count gives an empty OptionalInt instead of zero, so callers can tell "none
    // recorded" from zero released jobs.
    @Override
    public OptionalInt getAutoReleasedJobsCount() {
        if (autoReleasedJobsCount != null) {
            return OptionalInt.of(autoReleasedJobsCount);
        }
        return OptionalInt.empty();
    }

    // Reads every file in the WebDAV folder named after the job id and attaches each to the server
    // job. The order is whatever File.list returns, which is unspecified. A read error completes
    // the job with ERROR, and a rejected file with CANCELLED and the server's message. The folder
    // is deleted only when every file was accepted. The server is then told the job is complete
    // with that reason.
    @Override
    public JobCompleteRequest deliverScanDocument(final String scanJobIdPaperCut) {
        final String webDavRootDirectory = extDeviceApi.getScanRuntimeWebDavRootDirectory(configManager);
        final String pathname = webDavRootDirectory + "/" + scanJobIdPaperCut;
        final File source = new File(pathname);
        final String[] files = source.list();
        Preconditions.checkNotNull(files, "Invalid scan job webDAV directory: {}", pathname);

        JobCompleteRequest reason;
        try {
            for (final String file : files) {
                // Files ending in .kmcf or .end, in any case, are completion markers and are
                // neither uploaded nor counted.
                if (file.toLowerCase().endsWith(".kmcf") || file.toLowerCase().endsWith(".end")) { // skip completion marker files
                    continue;
                }

                final File srcFile = new File(source, file);
                final IntegratedScanResponse scanResponse;
                try (InputStream inputStream = Files.newInputStream(Paths.get(srcFile.getPath()))) {
                    scanResponse = extDeviceApi.integratedScanJobAttachFile(scanJobIdPaperCut, inputStream);
                } catch (IOException e) {
                    logger.error("Failed to read the file for scan job {}", scanJobIdPaperCut, e);
                    throw new ScanJobCompleteException(CompleteReason.ERROR, e);
                }

                if (!IntegratedScanResponse.Status.SUCCESS.equals(scanResponse.getStatus())) {
                    logger.debug("Cancelling scan job {}. Server reported error receiving device file. Status: {}, message: {}", scanJobIdPaperCut, scanResponse.getStatus(), scanResponse.getStatusMessage());
                    throw new ScanJobCompleteException(CompleteReason.CANCELLED, scanResponse.getStatusMessage());
                }
                logger.debug("Successfully received device scan file for job {}", scanJobIdPaperCut);
            }
            boolean deleteQuietly = FileUtils.deleteQuietly(source);

            logger.debug("Folder delete successful: {} folder path {}", deleteQuietly, source.getPath());
            reason = new JobCompleteRequest(CompleteReason.SUCCESS, "Scan job completed");
        } catch (ScanJobCompleteException e) {
            reason = e.getReason();
        }

        extDeviceApi.integratedScanJobCompleted(scanJobIdPaperCut, reason);
        return reason;
    }

    // Returns null when the user id has no mapped session; the result is only logged here, and
    // callers decide how to handle a missing session.
    public Integer getUserSessionIdByUserId(int userId) {
        final Integer sessionId = _userIdToSessionIdMap.get(userId);
        if (sessionId == null) {
            logger.debug("{}No active session ID found for userId: {}", getDisplayName(), userId);
        } else {
            logger.debug("{}Found session ID {} for userId: {}", getDisplayName(), sessionId, userId);
        }
        return sessionId;
    }

}
