/*
 * Keeps one session object per networked multifunction device and connects it to the server's
 * device API (extDeviceAPI) and to the device itself over an outbound SOAP channel
 * (osaSoapOutbound). Sessions live in a concurrent in-memory map keyed by the vendor device id and
 * are mirrored to serialized cache files under the server's internal state directory. Lookups fall
 * back to the cache file, and persisting writes to both the map and the file. Registration
 * publishes capabilities, subscribes to device events and sets the device's error or status. Later
 * calls drive device screens, user login and logout, and the scan job cycle: start, execute,
 * optional platen end, then finish or cancel, then clear. The instance must be registered on the
 * event bus by init before account-selection events reach the logged-in user session.
 */
package com.brarorex.device.web.sharposan2;

import biz.papercut.pcng.util.ApplicationException;
import biz.papercut.pcng.util.LocaleUtils;
import biz.papercut.pcng.util.Messages;
import biz.papercut.pcng.util.io.IOUtils;
import biz.papercut.pcng.util.tuple.Pair;

import com.google.common.eventbus.Subscribe;
import com.brarorex.device.web.event.AccountSelectedEvent;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.device.web.sharposan2.osa.OsaAclUtil;
import com.brarorex.device.web.sharposan2.osa.OsaCancelIntegratedScanJobEvent;
import com.brarorex.device.web.sharposan2.osa.OsaDeviceType;
import com.brarorex.device.web.sharposan2.osa.OsaSoapOutbound;
import com.brarorex.device.web.sharposan2.scan.SharpOsaN2ScanCapabilities;
import com.brarorex.device.web.sharposan2.scan.SharpOsaN2ScanJob;
import com.brarorex.device.web.sharposan2.scan.settings.DeviceScanSettings;
import com.brarorex.device.web.sharposan2.scan.settings.ScanSettingsUtil;
import com.brarorex.device.web.sharposan2.session.DeviceJobResult;
import com.brarorex.device.web.sharposan2.session.DeviceJobState;
import com.brarorex.device.web.sharposan2.session.DeviceSession;
import com.brarorex.device.web.sharposan2.session.DeviceSessionUtil;
import com.brarorex.device.web.sharposan2.session.DeviceUserSession;
import com.brarorex.device.web.sharposan2.session.Job;
import com.brarorex.device.web.sharposan2.session.JobTransactionState;
import com.brarorex.device.web.sharposan2.session.PapercutAccountDetails;
import com.brarorex.device.web.sharposan2.util.ConfigUtil;
import com.brarorex.device.web.sharposan2.util.UrlUtil;
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.SupportsLanguageSelection;
import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
import com.brarorex.server.lang.helper.LogUtil;
import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.IntegratedScanSupportedEnum;
import com.brarorex.server.lang.scan.OrientationEnum;
import com.brarorex.server.lang.scan.SingleFileEnum;
import com.brarorex.server.lang.service.ServerConfig;

import jakarta.annotation.PostConstruct;
import jakarta.annotation.PreDestroy;
import jakarta.xml.ws.soap.SOAPFaultException;

import java.io.File;
import java.io.IOException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.FileSystems;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.Duration;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Optional;
import java.util.Properties;
import java.util.TreeMap;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import jp.sc.schemas.mfp.osa_1_1.EMFPJOBTYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBRESULTSBASETYPE;
import jp.sc.schemas.mfp.osa_1_1.JOBSTATUSTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCDSCTYPE;
import jp.sc.schemas.mfp.osa_1_1.XMLDOCSETTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;
import org.springframework.web.util.UriComponentsBuilder;

/**
 * Spring singleton shared by all request threads. Cross-request state is held in deviceSessionMap,
 * file access is serialized on sessionPersistenceLock, and purgeObsoleteDevice additionally
 * synchronizes on the instance itself.
 */
@Service
public class SharpOsaN2ManagerImpl implements SharpOsaN2Manager {

    // The name of the field provided by the scan application to set the base filename for the scan
    public static final String DOCUMENT_NAME_FIELD_NAME = "type-field.filename";

    private final static Logger logger = LoggerFactory.getLogger(SharpOsaN2ManagerImpl.class);

    // Sub directory of the internal state path holding the cached device sessions
    private static final String INTERNAL_STATE_DIR = "sharp-osa-n2";

    /**
     * Supplies the internal state path for the session cache files and the plain and SSL server
     * ports used when building screen URLs.
     */
    private final ServerConfig serverConfig;

    /**
     * Server-side device API used for registration, capabilities, status and error state,
     * per-device config, credit lookups and escrow cancellation.
     */
    private final ExtDeviceAPI extDeviceAPI;

    /**
     * Every call that reaches the physical device goes through this outbound SOAP client; its
     * failures are caught per method below.
     */
    private final OsaSoapOutbound osaSoapOutbound;

    /**
     * Used both to post scan-cancel events and, after init, to deliver AccountSelectedEvent to the
     * subscriber method.
     */
    private final EventBus eventBus;

    //  Keyed by sharp device id
    private final Map<String, DeviceSession> deviceSessionMap = new ConcurrentHashMap<>();

    /**
     * Guards the read, write and delete of cache files so that these file operations in this class
     * never overlap; it does not guard deviceSessionMap, which is concurrent on its own.
     */
    private final Object sessionPersistenceLock = new Object();

    /**
     * Only stores the injected collaborators; event bus registration is deferred to init.
     */
    @Autowired
    public SharpOsaN2ManagerImpl(final ExtDeviceAPI extDeviceAPI, final ServerConfig serverConfig,
        final OsaSoapOutbound osaSoapOutbound, final EventBus eventBus) {
        this.serverConfig = serverConfig;
        this.extDeviceAPI = extDeviceAPI;
        this.osaSoapOutbound = osaSoapOutbound;
        this.eventBus = eventBus;
    }

    @PostConstruct
    public void init() {
        // Until this runs, handleAccountSelectedEvent receives nothing, so account selections made
        // before init are never applied to a session.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        // Unregistering stops a destroyed bean from receiving further events.
        eventBus.unregister(this);
    }

    @Override
    public Optional<DeviceSession> getDeviceSession(final String sharpDeviceId) {
        // Memory is checked first; a miss falls back to the cache file, and a loaded session is
        // put into the map so later calls skip the disk. For example, after a server restart the
        // first call for a device reads its file and the second is served from the map.
        DeviceSession deviceSession = deviceSessionMap.get(sharpDeviceId);
        if (deviceSession == null) {
            deviceSession = readDeviceSessionCacheFile(sharpDeviceId);
            if (deviceSession != null) {
                deviceSessionMap.put(sharpDeviceId, deviceSession);
            }
        }

        // Reached only when neither the map nor a readable cache file holds the device; the caller
        // gets an empty Optional.
        if (deviceSession == null) {
            logger.error("Cannot find device session for device ID {} . Please reboot the device to resolve this problem.",
                    sharpDeviceId);
        }

        return Optional.ofNullable(deviceSession);
    }

    /**
     * Searches only the in-memory map, so a session that exists only on disk is not found here; if
     * several sessions carry the same server device id, the first one the stream yields wins.
     */
    @Override
    public Optional<DeviceSession> getDeviceSessionByPapercutId(final long deviceId) {
        return deviceSessionMap.values().stream()
                .filter(deviceSession -> deviceSession.getPapercutDeviceId() == deviceId)
                .findFirst();
    }

    @Override
    public void handleDeviceRegistration(DeviceSession deviceSession) {
        logger.debug("Handle device boot: {}", deviceSession);

        // The device is registered under its display name and OSA device type name with an empty
        // third set; the response decides which path follows.
        ExtDeviceAPI.RegisterDeviceResponse rdr = extDeviceAPI.registerDevice(deviceSession.getPapercutDeviceName(),
                deviceSession.getOSADeviceType().name(), Collections.emptySet());
        if (rdr.isSuccess()) {
            handleSuccessfulRegistration(rdr, deviceSession);
        } else {
            logger.error("Failed to register device ID: {},  Error: {}",
                    deviceSession.getPapercutDeviceName(),
                    rdr.getErrorMessage());

            // On a failed registration the session is flagged and persisted so the flag survives a
            // restart; no capabilities, event subscriptions or status updates are sent in this
            // case.
            deviceSession.setInvalidLicense(true);
            persistDeviceSession(deviceSession);
        }
    }

    /**
     * Synchronized so two purges cannot interleave. The order matters: jobs are cancelled while
     * the logged-in user session still exists, then the user is logged out, then the session is
     * dropped from memory and its cache file deleted.
     */
    @Override
    public synchronized void purgeObsoleteDevice(final long deviceId) {
        getDeviceSessionByPapercutId(deviceId).ifPresent(obsoleteSession -> {
            logger.info("Removing obsolete device with vendor device ID {}", obsoleteSession.getSharpDeviceId());

            // Must run before logout, because logout may end the logged-in user session, which is
            // where cancelActiveJobs reads the integrated scan job id.
            cancelActiveJobs(obsoleteSession);

            logout(obsoleteSession);

            deviceSessionMap.remove(obsoleteSession.getSharpDeviceId());

            deleteDeviceSessionCacheFile(obsoleteSession.getSharpDeviceId());
        });
    }

    private void cancelActiveJobs(final DeviceSession deviceSession) {
        // The integrated scan is cancelled by posting an event rather than by calling the device
        // directly; any failure here is only logged, so the escrow cancellation below still runs.
        try {
            // Close any active integrated scan job
            deviceSession.getLoggedInUserSession()
                    .flatMap(DeviceUserSession::getIntegratedScanJobId)
                    .ifPresent(integratedScanId -> {
                        logger.warn("Cancelling integrated scan job {} on deleted device {}",
                                integratedScanId,
                                deviceSession.getSharpDeviceId());

                        eventBus.post(new OsaCancelIntegratedScanJobEvent(deviceSession.getSharpDeviceId(), integratedScanId));
                    });
        } catch (Exception ex) {
            logger.error("Failed to cancel active integrated scan job for device {}",
                    deviceSession.getSharpDeviceId(), ex);
        }

        // Iterate through any uncommitted native print/copy jobs and cancel any unfinished escrow transactions - this
        // will avoid users being charged for jobs, but we will still record the job in the history
        for (Job job : deviceSession.getJobsWithUncommittedEscrowTx()) {
            // Integrated scan jobs are not handled by the escrow loop; they are only reported and
            // skipped.
            if (job.isIntegratedScanJob()) {
                logger.error("Failed to cancel unexpected integrated scan job {} on device {}",
                        job.getIntegratedScanServerId(),
                        deviceSession.getSharpDeviceId());

                continue;
            }

            // Each job has its own try block, so one failing job does not stop the cancellation of
            // the remaining jobs.
            try {
                // Ensure any resources held for this account are freed up
                job.getEscrowTransactionDetails()
                        .filter(details -> !details.isCommitted())
                        .ifPresent(details -> {
                            logger.warn("Cancelling escrow transaction {} on deleted device {} - job will not be charged",
                                    details.getEscrowTransactionId(),
                                    deviceSession.getSharpDeviceId());

                            extDeviceAPI.cancelEscrowTransaction(details.getEscrowTransactionId());

                            // Marking the details committed after the cancel prevents a later pass
                            // from cancelling the same escrow transaction again.
                            details.setCommitted(true);
                        });

                // Save the 'CANCELLED' status to the job history data so users get no charges billed to their account
                job.getJobEntryList().stream().filter(jobEntry -> !jobEntry.hasCommittedEscrowTx())
                        .forEach(jobEntry -> {
                            // Only entries without a committed escrow transaction are rewritten;
                            // the transaction state is moved to its final value so the entry is no
                            // longer treated as pending.
                            jobEntry.updateDeviceResult(new DeviceJobResult(DeviceJobState.CANCELLED));
                            jobEntry.setTransactionState(JobTransactionState.COMPLETED_AND_CHARGED);
                        });
            } catch (Exception ex) {
                logger.error("Failed to cancel native job on device {}", deviceSession.getSharpDeviceId());
            }
        }
    }

    void handleSuccessfulRegistration(final ExtDeviceAPI.RegisterDeviceResponse response,
                                      final DeviceSession deviceSession) {
        // The server device id must be set first, because the warning, capability, serial,
        // error-state and status calls below are all keyed by it.
        deviceSession.setPapercutDeviceId(response.getDeviceId());
        // Any SOAP failure in the probe counts as not installed, so the device is still
        // registered, only without integrated scanning.
        deviceSession.setAcmInstalled(isACMInstalled(deviceSession));
        if (deviceSession.isAcmInstalled()) {
            configureIntegratedScanningOsaApp(deviceSession);
        } else {
            // Without the extension, the administrator sees a warning in the application log
            // naming the device.
            String msg = Messages.getString(getClass(), "sharp-osa-n2.session-manager.no-acm", deviceSession.getPapercutDeviceName());
            extDeviceAPI.appLogWarn(deviceSession.getPapercutDeviceId(), msg);
        }

        // Capabilities are published in both cases; only their content depends on the extension
        // probe.
        setDeviceCapabilities(deviceSession);

        // Try to send the device serial number to the device server
        if (StringUtils.isNotBlank(deviceSession.getSharpDeviceId())) {
            logger.debug("Trying to extract serial from device ID: {}", deviceSession.getSharpDeviceId());
            // Scan for a vendor specific serial number prefix.
            // Expected Device Id format examples: 'SN1234567MN', 'SNC123456MN'
            final Pattern serialNumberExtractor = Pattern.compile("^SN([\\p{Alnum}]{6,15})MN",
                    Pattern.CASE_INSENSITIVE);

            // The pattern anchors only the start and needs 6 to 15 letters or digits between SN
            // and MN, case-insensitively. For example 'SN1234567MN' gives '1234567', 'SNC123456MN'
            // gives 'C123456', and 'SN123MN' does not match, so no serial is sent. Greedy matching
            // means 'SN123456MNMN' gives '123456MN'.
            final Matcher matcher = serialNumberExtractor.matcher(deviceSession.getSharpDeviceId());
            if (matcher.find()) {
                String serialNumber = matcher.group(1);
                extDeviceAPI.setDeviceSerialNumber(response.getDeviceId(), serialNumber);
            }
        }

        // Subscription failures are swallowed inside subscribeToEvents, so the session is always
        // persisted after this step.
        subscribeToEvents(deviceSession);
        persistDeviceSession(deviceSession);


        // An incompatibility sets the device error state; otherwise any previous error is cleared
        // and the status shows the awaiting-login message.
        getDeviceErrorStatus(deviceSession).ifPresentOrElse(msg -> {
            extDeviceAPI.setDeviceErrorState(deviceSession.getPapercutDeviceId(), msg);
        }, () -> {
            extDeviceAPI.clearDeviceErrorState(deviceSession.getPapercutDeviceId());
            updateDeviceStatus(deviceSession, Messages.getString(
                    getClass(), "sharp-osa-n2.device-status.awaiting-login-display"));
        });
    }

    /**
     * The product version check takes precedence: the browser is only checked when the version is
     * compatible. An incompatible version with a blank minimum falls back to the generic
     * incompatible-device message. An empty result means no error.
     */
    @Override
    public Optional<String> getDeviceErrorStatus(final DeviceSession deviceSession) {
        String errorMessage = null;

        if (!deviceSession.isCompatibleProductVersion()) {
            if (StringUtils.isNotBlank(deviceSession.getMinProductVersion())) {
                errorMessage = Messages.getString(getClass(), "sharp-osa-n2.session-manager.incompatible-firmware-2",
                        deviceSession.getMinProductVersion());
            } else {
                errorMessage = Messages.getString(getClass(), "sharp-osa-n2.session-manager.incompatible-device-2");
            }
        } else if (deviceSession.isIncompatibleBrowser()) {
            errorMessage = Messages.getString(getClass(), "sharp-osa-n2.validation.browser.not-browser-n2");
        }

        return Optional.ofNullable(errorMessage);
    }

    @Override
    public Duration getOfflineAwakeInterval(final DeviceSession deviceSession) {
        // The configured integer is taken as minutes, so a value of 5 gives a five-minute
        // interval.
        return Duration.ofMinutes(ConfigUtil.getDeviceConfigInteger(deviceSession,
                SharpOsaN2ConfigOption.OFFLINE_AWAKE_INTERVAL_MINUTES, extDeviceAPI));
    }

    @Override
    public Duration getScanPromptTimeout(final DeviceSession deviceSession) {
        // The configured integer is taken as seconds, so a value of 30 gives a thirty-second
        // prompt timeout.
        return Duration.ofSeconds(ConfigUtil.getDeviceConfigInteger(deviceSession,
                SharpOsaN2ConfigOption.TIMEOUT_SCAN_PROMPT_SECS, extDeviceAPI));
    }

    @Override
    public Duration getNativeJobTimeout(final DeviceSession deviceSession) {
        // The configured integer is taken as seconds, in the same way as the scan prompt timeout.
        return Duration.ofSeconds(ConfigUtil.getDeviceConfigInteger(deviceSession,
                SharpOsaN2ConfigOption.TIMEOUT_NATIVE_JOB_SECS, extDeviceAPI));
    }

    /**
     * Never returns null: when the user is unknown, the result carries the given username and an
     * empty second field.
     */
    @Override
    public BasicUserDetails getUserDetails(final String username) {
        BasicUserDetails userDetails = extDeviceAPI.getBasicUserDetails(username);
        // Fall back to basic details holding only the username when the user is unknown
        if (userDetails == null) {
            userDetails = new BasicUserDetails(username, "");
        }
        return userDetails;
    }

    /**
     * Remove any of the illegal characters from the device id, so that it can be used as a filename
     */
    private String sharpDeviceIdToFilename(String sharpDeviceId) {
        // For example 'a/b:c d' becomes 'a b:c d' after the slash replacement, and 'abcd' once the
        // colon and the spaces are removed.
        String r = sharpDeviceId.replace('\\', ' ').replace('/', ' ');
        r = r.replaceAll("[:*?\"| ]", "");
        return r;
    }

    @Override
    public void persistDeviceSession(final DeviceSession deviceSession) {
        // The vendor id is both the map key and the basis of the cache filename, so a blank id is
        // rejected before either is touched.
        if (StringUtils.isBlank(deviceSession.getSharpDeviceId())) {
            throw new IllegalArgumentException("Device session does not have a valid vendor device ID");
        }

        DeviceSession sessionToPersist = deviceSessionMap.get(deviceSession.getSharpDeviceId());

        // When the map already holds a session for the same server device id, settings are copied
        // into that instance rather than replacing it, so other holders of the map's instance see
        // the update and the argument itself is not stored.
        if (sessionToPersist != null
                && sessionToPersist.getPapercutDeviceId() == deviceSession.getPapercutDeviceId()) {
            sessionToPersist.copyPersistedSettings(deviceSession);
        } else {
            // A different server device id for the same vendor id replaces the mapped session
            // outright.
            if (sessionToPersist != null) {
                // This can happen if a new device is added in place of an old device
                logger.warn("Replacing device server ID: {} with new ID: {} for vendor device ID {}",
                        sessionToPersist.getPapercutDeviceId(), deviceSession.getPapercutDeviceId(),
                        sessionToPersist.getSharpDeviceId());
            }

            sessionToPersist = deviceSession;
            deviceSessionMap.put(deviceSession.getSharpDeviceId(), sessionToPersist);
        }

        // The file always receives the mapped instance, which may differ from the argument when
        // settings were copied.
        writeSessionCacheFile(sessionToPersist);
    }

    /**
     * Returns null when the file is missing or cannot be deserialized; read errors are logged, not
     * thrown, so callers treat a corrupt file like a missing one.
     */
    @Nullable
    DeviceSession readDeviceSessionCacheFile(final String sharpDeviceId) {
        synchronized (sessionPersistenceLock) {
            // The file path is the internal state path, then the sub directory, then the sanitized
            // device id.
            File sharpStateDirectory = new File(serverConfig.getInternalStatePath(), INTERNAL_STATE_DIR);
            String filename = sharpDeviceIdToFilename(sharpDeviceId);
            File storeFile = new File(sharpStateDirectory, filename);
            DeviceSession deviceSession = null;

            if (storeFile.exists()) {
                try {
                    deviceSession = (DeviceSession) IOUtils.deserializeObjectFromFile(storeFile);
                    logger.debug("Loaded device session: {}", deviceSession);
                } catch (Exception e) {
                    logger.error("Unable to load device session data from: {}", storeFile.getAbsolutePath(), e);
                }
            } else {
                logger.debug("Device session file does not exist for device: {}. File: {}",
                        sharpDeviceId, storeFile);
            }

            return deviceSession;
        }
    }

    private void writeSessionCacheFile(final DeviceSession deviceSession) {
        synchronized (sessionPersistenceLock) {
            File sharpStateDirectory = new File(serverConfig.getInternalStatePath(), INTERNAL_STATE_DIR);
            // A failed mkdirs is only logged; the write is still attempted, and its IOException is
            // then logged below.
            if (!sharpStateDirectory.isDirectory()) {
                if (!sharpStateDirectory.mkdirs()) {
                    logger.error("Unable to create internal state sub directory: {}", sharpStateDirectory.getAbsolutePath());
                }
            }

            String filename = sharpDeviceIdToFilename(deviceSession.getSharpDeviceId());
            File storeFile = new File(sharpStateDirectory, filename);

            try {
                logger.debug("Persist device session: {}", deviceSession);
                IOUtils.serializeObjectToFile(storeFile, deviceSession);
            } catch (IOException e) {
                logger.error("Unable to persist device session to disk at: {} due to {}", storeFile.getAbsolutePath(), e, e);
            }
        }
    }

    private void deleteDeviceSessionCacheFile(final String sharpDeviceId) {
        synchronized (sessionPersistenceLock) {
            Path cacheFilePath = FileSystems.getDefault().getPath(serverConfig.getInternalStatePath(),
                    INTERNAL_STATE_DIR,
                    sharpDeviceIdToFilename(sharpDeviceId));
            try {
                // A missing file is not treated as an error; only an exception from the delete is
                // logged as a warning.
                if (Files.deleteIfExists(cacheFilePath)) {
                    logger.debug("Deleted obsolete device session data file {}", cacheFilePath);
                } else {
                    logger.debug("Failed to delete obsolete device session data file: {} - file did not exist",
                            cacheFilePath);
                }
            } catch (Exception ex) {
                logger.warn("Failed to delete obsolete device session data file: {}", cacheFilePath, ex);
            }
        }
    }

    @Override
    public void enableDevice(final DeviceSession deviceSession, final String sharpUserAccountId) {
        try {
            // Enabling happens only when the device is not yet enabled and a user is logged in;
            // with no user session nothing is sent and the enabled flag stays false.
            if (!deviceSession.isEnabled()) {
                logger.debug("Enabling device: {}", deviceSession);

                deviceSession.getLoggedInUserSession().ifPresent(dus -> {
                    // Apply the user's current balance and restrictions to the device
                    AvailableCreditAndBalance availableCreditAndBalance =
                            extDeviceAPI.getAvailableCreditAndBalance(deviceSession.getPapercutDeviceId(),
                                    dus.getAuthenticatedUsername(),
                                    dus.getPapercutSharedAccountId());

                    // Limits and access are applied from the user's current credit and restriction
                    // before the device is enabled, and the flag is set only after the SOAP enable
                    // call returns.
                    DeviceSessionUtil.applyDeviceLimitsAndAccess(deviceSession,
                            dus,
                            availableCreditAndBalance.isRestricted(),
                            availableCreditAndBalance.getBalance(),
                            extDeviceAPI);

                    osaSoapOutbound.enableDevice(deviceSession, sharpUserAccountId);
                    deviceSession.setEnabled(true);
                    logger.debug("Successfully enabled device: {}", deviceSession);
                });
            } else {
                logger.debug("Device already enabled: {}", deviceSession);
            }
        } catch (Exception e) {
            // Any exception, including one from the credit lookup, is logged and rethrown wrapped
            // in ApplicationException with the device IP in the message.
            final String msg = String.format("Error enabling device: %s", deviceSession.getDeviceIP());
            LogUtil.logSOAPFaultException(msg, e, logger);
            throw new ApplicationException(msg, e);
        }
    }

    @Override
    public void showTopLevelScreen(final DeviceSession deviceSession) {
        try {
            logger.debug("Show top level native screen: {}", deviceSession);
            osaSoapOutbound.showTopLevelScreen(deviceSession);
            logger.debug("Successfully enabled device: {}", deviceSession);
            // The card reader flag is cleared only after the device accepted the screen change; on
            // failure only the cause's message is carried into the ApplicationException.
            deviceSession.setCardReaderLocked(false);
        } catch (Exception e) {
            LogUtil.logSOAPFaultException("Error enabling device: %s", e, logger, deviceSession.getSharpDeviceId());
            throw new ApplicationException(e.getMessage());
        }
    }

    @Override
    public void updateDeviceStatus(final DeviceSession deviceSession, final String statusMessage) {
        // A null session or one without a vendor id is ignored with a debug log instead of
        // reaching the device API.
        if (deviceSession == null || StringUtils.isBlank(deviceSession.getSharpDeviceId())) {
            logger.debug("Status update on unexpected device session: {}", deviceSession);
            return;
        }

        // The status is always posted with the boolean argument false.
        extDeviceAPI.updateDeviceStatus(deviceSession.getPapercutDeviceId(),
                false, statusMessage);
    }

    boolean isACMInstalled(final DeviceSession deviceSession) {
        try {
            // Returns false both when the extension is absent and when the device cannot be
            // queried; callers cannot tell the two apart.
            return osaSoapOutbound.isACMInstalled(deviceSession);
        } catch (Exception e) {
            LogUtil.logSOAPFaultException("Unable to retrieve ACM MX-AMX2 installation state for device: %s", e, logger,
                    deviceSession.getSharpDeviceId());
        }

        return false;
    }

    private void subscribeToEvents(final DeviceSession deviceSession) {
        try {
            // Failures are logged and swallowed, so registration continues without event
            // subscriptions.
            osaSoapOutbound.subscribeToRequiredEvents(deviceSession);
        } catch (Exception e) {
            LogUtil.logSOAPFaultException("Unable to subscribe to events for device: %s", e, logger,
                    deviceSession.getSharpDeviceId());
        }
    }

    @Override
    public void login(final DeviceSession deviceSession, final String username, @Nullable final String sharpUiSessionId) {
        // Any scan job details of the previous user are cleared, and the device is marked disabled
        // so the next enableDevice applies this user's limits; the UI session id may be null.
        deviceSession.clearScanJobDetails();
        deviceSession.setEnabled(false);
        deviceSession.beginUserSession(sharpUiSessionId, username);
        deviceSession.updateActivity();
    }

    @Override
    public void updateUiSessionId(final DeviceSession deviceSession, @Nullable final String sharpUiSessionId) {
        // Only the UI session id and the activity time change; the user session itself stays as it
        // is.
        deviceSession.setSharpUiSessionId(sharpUiSessionId);
        deviceSession.updateActivity();
    }

    @Override
    public boolean logout(final DeviceSession deviceSession) {
        if (deviceSession != null) {
            // Returns true only when the screen change succeeded. A null session, or any
            // exception, returns false, and in the exception case the enabled flag is left as it
            // was.
            try {
                // End the logged in user session unless it has an app redirect URL
                deviceSession.getLoggedInUserSession().filter(DeviceUserSession::hasNoAppRedirectUrl)
                        .ifPresent(dus -> deviceSession.endLoggedInUserSession());

                // Remove the forced user language
                deviceSession.setUserLocale(extDeviceAPI, null, null);

                // An enabled device is sent back to its login screen and a disabled one to its
                // top-level screen; the flag is read before it is reset below.
                if (deviceSession.isEnabled()) {
                    osaSoapOutbound.showLoginScreen(deviceSession);
                } else {
                    osaSoapOutbound.showTopLevelScreen(deviceSession);
                }

                deviceSession.setEnabled(false);

                logger.debug("User logged out of device: {}", deviceSession.getSharpDeviceId());

                return true;
            } catch (Exception e) {
                LogUtil.logSOAPFaultException("Unable to log user out of device: %s", e, logger,
                        deviceSession.getSharpDeviceId());
            }
        }

        return false;
    }

    void setDeviceCapabilities(final DeviceSession deviceSession) {
        // When integrated scanning is not supported, hide the scan capabilities
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();

        // Scan keys, integrated scanning and single-file support are only published when the
        // extension is installed, so without it they are absent from the map entirely.
        if (deviceSession.isAcmInstalled()) {
            capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), Collections.singletonList(
                    IntegratedScanSupportedEnum.TRUE));

            SharpOsaN2ScanCapabilities scanCapabilities = new SharpOsaN2ScanCapabilities();
            capabilities.putAll(scanCapabilities.asMap());

            capabilities.put(SingleFileEnum.getMappingKey(), Collections.singletonList((SingleFileEnum.TRUE)));
        }

        // Print release account selection is always advertised; language selection is TRUE only
        // for the two N2 device types and FALSE for every other type.
        capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(),
                Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));

        // Language selection is only supported on N2 and N2 SFP devices
        capabilities.put(SupportsLanguageSelection.getMappingKey(), Collections.singletonList(
                (OsaDeviceType.SHARP_OSA_N2.equals(deviceSession.getOSADeviceType()) ||
                        OsaDeviceType.SHARP_OSA_N2_SFP.equals(deviceSession.getOSADeviceType())) ?
                        SupportsLanguageSelection.TRUE :
                        SupportsLanguageSelection.FALSE));
        extDeviceAPI.setDeviceCapabilities(deviceSession.getPapercutDeviceId(), capabilities);
    }

    boolean hasDeviceCapabilities(final DeviceSession deviceSession) {
        long deviceId = deviceSession.getPapercutDeviceId();
        // An invalid server device id short-circuits to false without a call to the device API.
        if (!Device.isValidDeviceId(deviceId)) {
            logger.error("Unable to restore device session; assuming device capabilities have not been published.");
            return false;
        }

        return extDeviceAPI.getDeviceCapabilities(deviceId) != null;
    }

    @Override
    public boolean reconfigureIntegratedScanning(final DeviceSession deviceSession) {
        // Returns false without touching the session when the extension is not installed.
        if (!isACMInstalled(deviceSession)) {
            logger.debug("Integrated scanning is not available without the ACM extension kit installed.");
            return false;
        }

        // Capabilities are republished only when the server has none and the session holds a valid
        // server device id.
        if (!hasDeviceCapabilities(deviceSession) && Device.isValidDeviceId(deviceSession.getPapercutDeviceId())) {
            setDeviceCapabilities(deviceSession);
        }

        // The device is queried for the scan application only when the session does not already
        // know it; the result reports whether it is known afterwards.
        if (!deviceSession.hasScanOsaApp()) {
            getScanOsaApp(deviceSession).ifPresent(deviceSession::setScanOsaApp);
        }

        if (!deviceSession.hasScanOsaApp()) {
            logger.error("Integrated scanning application not found for the device vendor device id: {}, System device id: {}",
                    deviceSession.getSharpDeviceId(), deviceSession.getPapercutDeviceId());
        }

        return deviceSession.hasScanOsaApp();
    }

    void configureIntegratedScanningOsaApp(final DeviceSession deviceSession) {
        // When the lookup yields nothing, the session keeps any scan application it already had;
        // the isEmpty check below covers both null and an empty string.
        getScanOsaApp(deviceSession).ifPresent(deviceSession::setScanOsaApp);

        if (StringUtils.isEmpty(deviceSession.getScanOsaApp())) {
            logger.error("Integrated scanning application not found for the vendor device id: {}, System device id: {}",
                    deviceSession.getSharpDeviceId(), deviceSession.getPapercutDeviceId());
        }
    }

    Optional<String> getScanOsaApp(final DeviceSession deviceSession) {
        String scanApp = null;

        try {
            // Device errors are logged and turned into an empty Optional, just like a device that
            // reports no scan application.
            scanApp = osaSoapOutbound.getScanOsaApp(deviceSession).orElse(null);
        } catch (Exception e) {
            LogUtil.logSOAPFaultException("Failed to retrieve integrated scanning application for device: %s", e, logger,
                    deviceSession.getSharpDeviceId());
        }

        return Optional.ofNullable(scanApp);
    }

    @Override
    public String startScanJob(final DeviceSession deviceSession, final String papercutScanJobId,
                               final ScanSettings scanSettings, final Properties properties) {
        try {
            // Creating the device job stores its id, the server scan job id and the requested
            // filename on the session before any settings are sent, so a failure later in this
            // method leaves those details on the session.
            deviceSession.setScanDetails(osaSoapOutbound.createScanJob(deviceSession), papercutScanJobId,
                    (String) scanSettings.getJobFields().get(DOCUMENT_NAME_FIELD_NAME));

            // The settable elements are read from the device first, because both the paper size
            // check and the settings document sent below are built from them.
            XMLDOCDSCTYPE xmlDocDsc = osaSoapOutbound.getScanSettableElements(deviceSession);
            // If portrait then we need to handle either landscape-only or portrait_preferred devices.
            if (OrientationEnum.PORTRAIT.equals(scanSettings.getOrientation()) &&
                    !OsaAclUtil.isPaperSizeAllowed(xmlDocDsc,
                            (String) properties.get(DeviceScanSettings.PAPER_SIZE.getKey()))) {
                // For a portrait scan whose paper size the device does not allow, the properties
                // are rotated before they are applied, so the converted settings already carry the
                // rotated values.
                ScanSettingsUtil.rotatePage(properties);
            }

            XMLDOCSETTYPE xmlDocSet = OsaAclUtil.convertDscToSetType(xmlDocDsc);

            // Every property is written into the settings document, and the document is then sent
            // in a single call.
            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                OsaAclUtil.setPropertyValue(xmlDocSet, (String) e.getKey(), (String) e.getValue());
            }

            osaSoapOutbound.setScanJobElements(deviceSession, xmlDocSet);

            logger.debug("Successfully started device scan job: {}", deviceSession.getSharpScanJobId());

            return deviceSession.getSharpScanJobId();
        } catch (Exception ex) {
            // Failures are logged and rethrown unchanged to the caller.
            LogUtil.logSOAPFaultException("Failed to start a new device scan job on device: ", ex, logger,
                    deviceSession.getSharpDeviceId());
            throw ex;
        }
    }

    @Override
    public String startNextPageForScanJob(final DeviceSession deviceSession, final String paperCutScanJobId,
                                          final ScanSettings scanSettings, final Properties properties) {
        logger.debug("Adding additional pages to PaperCut scan job: {}", paperCutScanJobId);

        // Each additional page starts a new device scan job under the same server scan job id.
        return startScanJob(deviceSession, paperCutScanJobId, scanSettings, properties);
    }

    @Override
    public void executeScanJob(final DeviceSession deviceSession) {
        try {
            // Errors are logged with the device scan job id and then rethrown.
            osaSoapOutbound.executeScanJob(deviceSession);
            logger.debug("Successfully executed device scan job: {}", deviceSession.getSharpScanJobId());
        } catch (Exception ex) {
            LogUtil.logSOAPFaultException("Failed to execute device scan job: %s", ex, logger,
                    deviceSession.getSharpScanJobId());
            throw ex;
        }
    }

    @Override
    public DeviceJobState getJobState(final DeviceSession deviceSession, final String deviceJobId,
                                      final EMFPJOBTYPE deviceJobType) {
        try {
            // A SOAP fault maps to UNKNOWN_JOB and any other failure to
            // STATUS_CANNOT_BE_DETERMINED, so callers can tell a job the device does not know from
            // a device that could not be asked.
            final JOBSTATUSTYPE status = osaSoapOutbound.getJobStatus(deviceSession, deviceJobId, deviceJobType);
            return DeviceJobState.convertDeviceStatus(status);
        } catch (SOAPFaultException ex) {
            // A SOAP fault is treated as the device not knowing the job
            return DeviceJobState.UNKNOWN_JOB;
        } catch (Exception ex) {
            return DeviceJobState.STATUS_CANNOT_BE_DETERMINED;
        }
    }

    @Override
    public List<DeviceJobResult> getJobResult(final DeviceSession deviceSession, final String deviceJobId,
                                              final EMFPJOBTYPE deviceJobType) {
        try {
            // Each device result is converted using the configured page count multipliers; any
            // failure returns an empty list, which looks the same as a job with no results.
            final List<JOBRESULTSBASETYPE> result = osaSoapOutbound.getJobResults(deviceSession, deviceJobId, deviceJobType);
            Map<String, Double> pageCountMultipliers = getPageCountMultipliers(deviceSession);

            return result.stream().map(r -> DeviceJobResult.convertDeviceJobResults(r, pageCountMultipliers))
                    .collect(Collectors.toList());
        } catch (Exception ex) {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean cancelScanJob(final DeviceSession deviceSession) {
        boolean result = false;

        try {
            // The device is only asked to cancel when the job state is cancellable, and true is
            // returned only after that call returns; every other branch just logs why and returns
            // false.
            if (deviceSession.hasScanJobDetails()) {
                DeviceJobState jobState = getJobState(deviceSession, deviceSession.getSharpScanJobId(),
                        EMFPJOBTYPE.SCAN);
                if (jobState.isCancellable()) {
                    osaSoapOutbound.cancelScanJob(deviceSession);
                    result = true;
                    logger.debug("Successfully cancelled device scan job: {}", deviceSession.getSharpScanJobId());
                } else if (jobState.isCloseable()) {
                    logger.debug("Failed to cancel device scan job: {} - not scanning",
                            deviceSession.getSharpScanJobId());
                } else if (jobState == DeviceJobState.STATUS_CANNOT_BE_DETERMINED) {
                    logger.debug("Failed to cancel device scan job: {} - job state cannot be determined",
                            deviceSession.getSharpScanJobId());
                } else {
                    logger.debug("Failed to cancel device scan job: {} - invalid job",
                            deviceSession.getSharpScanJobId());
                }
            } else {
                logger.debug("Failed to cancel device scan job: {} - session has no scan job",
                        deviceSession.getSharpScanJobId());
            }
        } catch (Exception ex) {
            LogUtil.logSOAPFaultException("Failed to cancel device scan job: %s", ex, logger,
                    deviceSession.getSharpScanJobId());
        }

        return result;
    }

    @Override
    public void completePlatenScan(final DeviceSession deviceSession) {
        try {
            // Asks the device for a read-end notification; failures are logged but not reported to
            // the caller.
            osaSoapOutbound.notifyReadEndScanJob(deviceSession);
            logger.debug("Successfully requested end notification for device platen scan job : {}",
                    deviceSession.getSharpScanJobId());
        } catch (Exception ex) {
            LogUtil.logSOAPFaultException("Failed to request end notification for device platen scan job: %s", ex,
                    logger, deviceSession.getSharpScanJobId());
        }
    }

    @Override
    public boolean finishScanJob(final DeviceSession deviceSession, final SharpOsaN2ScanJob scanJob) {
        // Starts as true, so a session without scan job details or a job the device no longer has
        // both count as closed. It becomes false when the job is still scanning, its state cannot
        // be determined, or an exception occurs. The session's scan details are not cleared here.
        boolean isJobClosed = true;

        try {
            if (deviceSession.hasScanJobDetails()) {
                DeviceJobState jobState = getJobState(deviceSession, deviceSession.getSharpScanJobId(),
                        EMFPJOBTYPE.SCAN);
                if (jobState.isCloseable()) {
                    osaSoapOutbound.closeScanJob(deviceSession);

                    logger.debug("Completed device scan job: {}, PaperCut job ID={}, PaperCut job status={}, device job status={}",
                            deviceSession.getSharpScanJobId(), scanJob.getServerJobId(),
                            scanJob.getStatus(), jobState.getCompleteReason());
                } else if (jobState.isCancellable()) {
                    logger.error("Failed to close the device scan job: {} - currently scanning.",
                            deviceSession.getSharpScanJobId());

                    isJobClosed = false;
                } else if (jobState == DeviceJobState.STATUS_CANNOT_BE_DETERMINED) {
                    logger.error("Failed to close the device scan job: {} - job state cannot be determined.",
                            deviceSession.getSharpScanJobId());

                    isJobClosed = false;
                } else {
                    logger.debug("Failed to close the device scan job: {} - job no longer exists.",
                            deviceSession.getSharpScanJobId());
                }
            }
        } catch (Exception ex) {
            LogUtil.logSOAPFaultException("Failed to close the device scan job: %s", ex, logger,
                    deviceSession.getSharpDeviceId());
            isJobClosed = false;
        }

        return isJobClosed;
    }

    @Override
    public void clearScanJob(final DeviceSession deviceSession) {
        // Clearing is skipped when there is nothing to clear, so repeated calls are harmless.
        if (deviceSession.hasScanJobDetails()) {
            logger.debug("Cleared device scan job: {} from session of device: {}", deviceSession.getSharpScanJobId(),
                    deviceSession.getSharpDeviceId());
            deviceSession.clearScanJobDetails();
        }
    }

    @Override
    public void showScanApp(final DeviceSession deviceSession) {
        try {
            // Launch failures are only logged; the caller is not told.
            osaSoapOutbound.launchScanApp(deviceSession);
        } catch (Exception ex) {
            LogUtil.logSOAPFaultException("Failed to launch the scan application for device: %s", ex, logger,
                    deviceSession.getSharpDeviceId());
        }
    }

    @Override
    public void showScanPrompt(final DeviceSession deviceSession, final int scannedPages) {
        // The {deviceId} placeholder is filled in by showUrlScreenWithParams; for example, three
        // scanned pages add scans-completed=3 to the query string.
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-prompt",
                Pair.from("scans-completed", String.valueOf(scannedPages)));
    }

    @Override
    public void showScanComplete(final DeviceSession deviceSession, final CompleteReason reason,
                                 final int scannedPages) {
        // The reason is sent by its name together with the page count.
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-complete",
                Pair.from("scans-completed", String.valueOf(scannedPages)),
                Pair.from("reason", reason.getName()));
    }

    @Override
    public void showScanSend(final DeviceSession deviceSession) {
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-send");
    }

    @Override
    public void showScanFailed(final DeviceSession deviceSession, final String message) {
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-failed",
                Pair.from("error", message));
    }

    @Override
    public void showScanStop(final DeviceSession deviceSession) {
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-stop");
    }

    @Override
    public Locale getLocale(final long deviceId) {
        // A session's user locale wins, and a session with a null locale falls back. The orElse
        // argument is evaluated on every call, so the config lookup, and the device API locale
        // lookup when the config is blank or DEFAULT (in any case), run even when the session
        // supplies the locale.
        return getDeviceSessionByPapercutId(deviceId)
                .map(DeviceSession::getUserLocale)
                .orElse(Optional.of(
                        ConfigUtil.getDeviceConfigString(deviceId, SharpOsaN2ConfigOption.LOCALE_OVERRIDE, extDeviceAPI))
                        .filter(StringUtils::isNotBlank)
                        .filter(localeStr -> !"DEFAULT".equalsIgnoreCase(localeStr))
                        .map(localeStr -> {
                            logger.debug("Using configured language: {}", localeStr);
                            return LocaleUtils.getLocaleFromString(localeStr);
                        }).orElseGet(() -> extDeviceAPI.getUserLocale(deviceId)));

    }

    @Override
    public void showScanStartWithError(final DeviceSession deviceSession, final String errorMessageKey,
                                       final String pageMappingUri, final int scannedPages) {
        // Unlike the other screen helpers, the page mapping URI is supplied by the caller.
        showUrlScreenWithParams(deviceSession, pageMappingUri,
                Pair.from("error-message-key", errorMessageKey),
                Pair.from("scans-completed", String.valueOf(scannedPages)));
    }

    @Override
    public void showScanInProgress(DeviceSession deviceSession) {
        // The cancel button flag is always sent as false.
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-in-progress",
                Pair.from("disable-cancel-button", String.valueOf(false)));
    }

    @SafeVarargs
    private void showUrlScreenWithParams(final DeviceSession deviceSession, final String pageMappingUri,
                                         final Pair<String, String>... queryParams) {
        // The page path combines a fixed prefix with the controller URL for the server device id;
        // query parameters are appended next.
        String pagePath = "/device-web/sharp-osa-n2" +
                UrlUtil.getControllerUrl(pageMappingUri, deviceSession.getPapercutDeviceId());
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(pagePath);
        if (queryParams != null) {
            for (Pair<String, String> kvp : queryParams) {
                // Values are URL-encoded here with UTF-8, for example 'Paper jam' becomes
                // 'Paper+jam'; build(true) then treats the query as already encoded so it is not
                // encoded a second time.
                uriBuilder.queryParam(kvp.get0(), URLEncoder.encode(kvp.get1(), StandardCharsets.UTF_8));
            }
        }

        String pathWithPagesParam = uriBuilder.build(true).toUriString();
        boolean isSecure = deviceSession.isSecure();
        // The SSL port is used when the session is secure, otherwise the plain server port,
        // matching the scheme chosen in createURL.
        int port = isSecure ? serverConfig.getServerSslPort() : serverConfig.getServerPort();
        String pageUrl = UrlUtil.createURL(isSecure, deviceSession.getPapercutHostname(), port, pathWithPagesParam);

        osaSoapOutbound.showUrlScreen(pageUrl, deviceSession);
    }

    /**
     * Runs on the event bus only after init. Events for devices without a session in memory, or
     * without a logged-in user, are ignored.
     */
    @Subscribe
    void handleAccountSelectedEvent(final AccountSelectedEvent event) {
        getDeviceSessionByPapercutId(event.getDeviceId()).flatMap(DeviceSession::getLoggedInUserSession)
                .ifPresent(userSession -> {
                    SharedAccount sharedAccount = event.getAccount();
                    // An account id of -1 is stored as null; any other id is kept as it is.
                    Long accountId = sharedAccount.getAccountId() != -1 ?
                            sharedAccount.getAccountId() : null;

                    userSession.setAccountDetails(new PapercutAccountDetails(accountId, event.getComment(),
                            event.isInvoiced()));
                });
    }

    @Override
    public Map<String, Double> getPageCountMultipliers(final DeviceSession deviceSession) {
        // Case-insensitive keys make 'a4' and 'A4' the same entry, and a later duplicate
        // overwrites an earlier one. For example 'A3:2; a4 : 1' gives A3=2.0 and a4=1.0, and a
        // blank config gives an empty map.
        Map<String, Double> pageCountMultipliers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);
        // Entries of the form <paper size>:<multiplier>, separated by ';' or ','
        String multiplierConfig = ConfigUtil.getDeviceConfigString(deviceSession,
                SharpOsaN2ConfigOption.PAGE_COUNT_MULTIPLIER, extDeviceAPI);
        if (StringUtils.isNotBlank(multiplierConfig)) {
            for (String m : multiplierConfig.split("[;,]")) {
                String[] tuple = m.split(":");
                // An entry needs exactly two non-blank parts around a single colon, so 'A3:2:1'
                // and 'A3:' are rejected with a debug log.
                if (tuple.length == 2 && !StringUtils.isBlank(tuple[0]) && !StringUtils.isBlank(tuple[1])) {
                    try {
                        String paperSize = StringUtils.trimToEmpty(tuple[0]);
                        double multiplier = Double.parseDouble(StringUtils.trimToEmpty(tuple[1]));
                        // Zero and negative values are rejected, so 'A3:0' adds nothing; a
                        // non-numeric value such as 'A3:x' fails in parseDouble and is logged
                        // below.
                        if (multiplier > 0.0) {
                            pageCountMultipliers.put(paperSize, multiplier);
                        } else {
                            logger.debug("Invalid multiplier value {}:{}", paperSize, multiplier);
                        }
                    } catch (Exception e) {
                        logger.error("Invalid multiplier value: {}", m, e);
                    }
                } else {
                    logger.debug("Invalid multiplier format: {}", tuple[0]);
                }
            }
        }

        return pageCountMultipliers;
    }
}
