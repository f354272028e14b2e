/*
 * Keeps one session record per Sharp OSA device and drives each device through an outbound SOAP
 * client, while reporting registration, capabilities, status and charges to the server core
 * through ExtDeviceAPI. Sessions sit in a concurrent map keyed by vendor device ID. They are
 * loaded lazily from one file per device under the internal state directory, written back on every
 * persist, and all file access is serialized on a single lock. A successful registration detects
 * the ACM kit, publishes capabilities, extracts the serial number, subscribes to device events,
 * persists the session and then reports either an error state or an awaiting-login status. Scan
 * jobs move through create and configure, execute, state polling, cancel or close, and clear, and
 * device screens are shown by building URLs back to this server's own web pages.
 */
package com.brarorex.device.web.sharposan2;

import static biz.papercut.pcng.util.LocaleUtils.getLocaleFromString;
import static com.brarorex.device.web.sharposan2.util.ConfigUtil.getDeviceConfigInteger;
import static com.brarorex.device.web.sharposan2.util.ConfigUtil.getDeviceConfigString;
import static com.brarorex.device.web.sharposan2.util.UrlUtil.createURL;
import static com.brarorex.device.web.sharposan2.util.UrlUtil.getControllerUrl;
import static com.brarorex.server.lang.ext.device.Device.isValidDeviceId;
import static com.brarorex.server.lang.helper.LogUtil.logSOAPFaultException;
import static org.apache.commons.lang.StringUtils.isBlank;
import static org.apache.commons.lang.StringUtils.isEmpty;
import static org.apache.commons.lang.StringUtils.isNotBlank;
import static org.apache.commons.lang.StringUtils.trimToEmpty;

import biz.papercut.pcng.util.ApplicationException;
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
import com.brarorex.server.lang.EventBus;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.SupportsLanguageSelection;
import com.brarorex.server.lang.ext.device.SupportsPrintReleaseAccountSelection;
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
 * This is a service used to access session controlled data and functionality for Sharp devices.
 */
@Service
public class SharpOsaN2ManagerImpl implements SharpOsaN2Manager {

    /**
     * Job field key whose value in the scan settings is passed to setScanDetails in startScanJob
     * as the third argument, alongside the device job ID and the PaperCut scan job ID.
     */
    public static final String DOCUMENT_NAME_FIELD_NAME = "type-field.filename";
    private static final Logger logger = LoggerFactory.getLogger(SharpOsaN2ManagerImpl.class);

    /**
     * The name of the sub directory for storing device session data beneath the PaperCut internal state directory.
     */
    private static final String INTERNAL_STATE_DIR = "sharp-osa-n2";

    private final ServerConfig serverConfig;
    private final ExtDeviceAPI extDeviceAPI;
    /**
     * Every call that reaches the physical device in this class goes through this client;
     * extDeviceAPI only talks to the server core.
     */
    private final OsaSoapOutbound osaSoapOutbound;

    /**
     * The primary PaperCut system event bus
     */
    private final EventBus eventBus;
    /**
     * Sessions keyed by vendor device ID. Entries are added by getDeviceSession (lazy load) and
     * persistDeviceSession, and removed only by purgeObsoleteDevice; map access is not under
     * sessionPersistenceLock.
     */
    private final Map<String, DeviceSession> deviceSessionMap = new ConcurrentHashMap<>();
    /**
     * Serializes reading, writing and deleting the per-device session files so a read never sees a
     * file another thread is halfway through writing.
     */
    private final Object sessionPersistenceLock = new Object();

    @Autowired
    public SharpOsaN2ManagerImpl(
            ExtDeviceAPI extDeviceAPI,
            ServerConfig serverConfig,
            OsaSoapOutbound osaSoapOutbound,
            EventBus eventBus) {

        this.serverConfig = serverConfig;
        this.extDeviceAPI = extDeviceAPI;
        this.osaSoapOutbound = osaSoapOutbound;
        this.eventBus = eventBus;
    }


    @PostConstruct
    public void init() {
        // Registration is what lets handleAccountSelectedEvent receive AccountSelectedEvent;
        // without it, account choices made on the device are never stored in the user session.
        eventBus.register(this);
    }

    @PreDestroy
    public void destroy() {
        // Removes this bean from the bus on shutdown so no further events are delivered to it.
        eventBus.unregister(this);
    }

    @Override
    public Optional<DeviceSession> getDeviceSession(String sharpDeviceId) {
        // Checks memory first; only a cache miss touches the disk, and a successful file load is
        // put into the map so later calls for the same device skip the file.
        DeviceSession deviceSession = deviceSessionMap.get(sharpDeviceId);
        if (deviceSession == null) {
            /* Wasn't cached so try to lazy load it from disk */
            deviceSession = readDeviceSessionCacheFile(sharpDeviceId);
            if (deviceSession != null) {
                deviceSessionMap.put(sharpDeviceId, deviceSession);
            }
        }
        if (deviceSession == null) {
            // Reached when there is neither a cached entry nor a readable file, for example when
            // the file failed to deserialize or was deleted by purgeObsoleteDevice.
            logger.error("Cannot find device session for device ID {} . Please reboot the device to resolve this problem.", sharpDeviceId);
        }
        return Optional.ofNullable(deviceSession);
    }

    @Override
    public Optional<DeviceSession> getDeviceSessionByPapercutId(long deviceId) {
        // Searches only sessions already in the map and never reads files, so a device whose
        // session has not been lazily loaded yet is not found; if several sessions carry the same
        // server ID, the first one in map iteration order wins.
        return deviceSessionMap.values().stream().filter(deviceSession -> deviceSession.getPapercutDeviceId() == deviceId).findFirst();
    }

    @Override
    public void handleDeviceRegistration(DeviceSession deviceSession) {
        logger.debug("Handle device boot: {}", deviceSession);
        // The server-side device type is "EXT_" followed by the OSA device type enum name, so a
        // session of type SHARP_OSA_N2 registers as "EXT_SHARP_OSA_N2".
        ExtDeviceAPI.RegisterDeviceResponse rdr = extDeviceAPI.registerDevice(deviceSession.getPapercutDeviceName(), "EXT_" + deviceSession.getOSADeviceType().name(), Collections.emptySet());
        if (rdr.isSuccess()) {
            handleSuccessfulRegistration(rdr, deviceSession);
        } else {
            logger.error("Failed to register device ID: {},  Error: {}", deviceSession.getPapercutDeviceName(), rdr.getErrorMessage());
            // Store the device session as a placeholder with an invalid license.
            deviceSession.setInvalidLicense(true);
            // Even a failed registration is cached and written to disk, flagged with an invalid
            // license, without a server device ID having been assigned.
            persistDeviceSession(deviceSession);
        }
    }

    @Override
    public synchronized void purgeObsoleteDevice(long deviceId) {
        // The order matters: jobs are cancelled while the session is still reachable, logout then
        // resets the device screen, and only afterwards are the map entry and the file removed;
        // deleting the file stops getDeviceSession from lazily reloading the purged session.
        getDeviceSessionByPapercutId(deviceId)
                .ifPresent(obsoleteSession -> {
                    logger.info("Removing obsolete device with vendor device ID {}", obsoleteSession.getSharpDeviceId());
                    cancelActiveJobs(obsoleteSession);
                    logout(obsoleteSession);
                    deviceSessionMap.remove(obsoleteSession.getSharpDeviceId());
                    deleteDeviceSessionCacheFile(obsoleteSession.getSharpDeviceId());
                });
    }

    private void cancelActiveJobs(DeviceSession deviceSession) {
        // Each cancellation step has its own try block, so a failure here does not stop the escrow
        // cleanup below or the rest of the purge.
        try {
            deviceSession.getLoggedInUserSession()
                    .flatMap(DeviceUserSession::getIntegratedScanJobId)
                    .ifPresent(integratedScanId -> {
                        logger.warn("Cancelling integrated scan job {} on deleted device {}", integratedScanId, deviceSession.getSharpDeviceId());
                        // An integrated scan job is not cancelled directly; a cancel event is
                        // posted on the bus carrying the vendor device ID and the integrated scan
                        // job ID.
                        eventBus.post(new OsaCancelIntegratedScanJobEvent(deviceSession.getSharpDeviceId(), integratedScanId));
                    });
        } catch (Exception ex) {
            logger.error("Failed to cancel active integrated scan job for device {}", deviceSession.getSharpDeviceId(), ex);
        }

        for (Job job : deviceSession.getJobsWithUncommittedEscrowTx()) {
            // Integrated scan jobs that still hold an uncommitted escrow are only logged and
            // skipped; no escrow cancellation is attempted for them here.
            if (job.isIntegratedScanJob()) {
                logger.error("Failed to cancel unexpected integrated scan job {} on device {}", job.getIntegratedScanServerId(), deviceSession.getSharpDeviceId());
                continue;
            }

            try {
                // Cancel all uncommitted escrow transactions of the deleted device.
                job.getEscrowTransactionDetails()
                        .filter(details -> !details.isCommitted())
                        .ifPresent(details -> {
                            logger.warn("Cancelling escrow transaction {} on deleted device {} - job will not be charged", details.getEscrowTransactionId(), deviceSession.getSharpDeviceId());
                            extDeviceAPI.cancelEscrowTransaction(details.getEscrowTransactionId());
                            // Marking the details committed after cancelling means the
                            // !isCommitted filter above excludes this transaction on any later
                            // pass over the job.
                            details.setCommitted(true);
                        });
                // Mark the remaining job entries as cancelled and completed.
                job.getJobEntryList().stream()
                        .filter(jobEntry -> !jobEntry.hasCommittedEscrowTx())
                        .forEach(jobEntry -> {
                            jobEntry.updateDeviceResult(new DeviceJobResult(DeviceJobState.CANCELLED));
                            jobEntry.setTransactionState(JobTransactionState.COMPLETED_AND_CHARGED);
                        });

            } catch (Exception ex) {
                logger.error("Failed to cancel native job on device {}", deviceSession.getSharpDeviceId());
            }
        }
    }

    /**
     * This will be called when a registration attempt was successfully registered with the
     * Server Core.
     */
    void handleSuccessfulRegistration(ExtDeviceAPI.RegisterDeviceResponse response, DeviceSession deviceSession) {
        // Store the newly allocated device identifier
        deviceSession.setPapercutDeviceId(response.getDeviceId());
        // The ACM state has to be stored before setDeviceCapabilities runs, because the scanning
        // capabilities are published only when isAcmInstalled is true; a failed query counts as
        // not installed.
        deviceSession.setAcmInstalled(isACMInstalled(deviceSession));
        if (deviceSession.isAcmInstalled()) {
            configureIntegratedScanningOsaApp(deviceSession);
        } else {
            // Without the ACM kit, integrated scanning is left unconfigured and a warning naming
            // the device is written to the application log for that server device ID.
            String msg = Messages.getString(getClass(), "sharp-osa-n2.session-manager.no-acm", new String[]{deviceSession.getPapercutDeviceName()});
            extDeviceAPI.appLogWarn(deviceSession.getPapercutDeviceId(), msg);
        }
        setDeviceCapabilities(deviceSession);

        if (isNotBlank(deviceSession.getSharpDeviceId())) {
            logger.debug("Trying to extract serial from device ID: {}", deviceSession.getSharpDeviceId());
            // The serial number is the 6 to 15 alphanumeric characters between a leading "SN" and
            // a following "MN", matched case-insensitively; for an ID such as "sn12345678mnXYZ"
            // the serial becomes "12345678". An ID that does not match leaves the serial unset.
            Pattern serialNumberExtractor = Pattern.compile("^SN([\\p{Alnum}]{6,15})MN", Pattern.CASE_INSENSITIVE);
            Matcher matcher = serialNumberExtractor.matcher(deviceSession.getSharpDeviceId());
            if (matcher.find()) {
                String serialNumber = matcher.group(1);
                extDeviceAPI.setDeviceSerialNumber(response.getDeviceId(), serialNumber);
            }
        }

        // A failed subscription is only logged inside subscribeToEvents, so the session is still
        // persisted afterwards.
        subscribeToEvents(deviceSession);
        // Persisting after the new server device ID is set means persistDeviceSession replaces any
        // cached session registered under a different server ID with this one.
        persistDeviceSession(deviceSession);

        // A firmware or browser incompatibility is recorded as the device's error state; otherwise
        // any earlier error state is cleared and the status is set to the awaiting-login text.
        getDeviceErrorStatus(deviceSession)
                .ifPresentOrElse(
                        errorMessage -> {
                            extDeviceAPI.setDeviceErrorState(deviceSession.getPapercutDeviceId(), errorMessage);
                        },
                        () -> {
                            extDeviceAPI.clearDeviceErrorState(deviceSession.getPapercutDeviceId());
                            updateDeviceStatus(deviceSession, Messages.getString(getClass(), "sharp-osa-n2.device-status.awaiting-login-display", new String[0]));
                        });
    }

    @Override
    public Optional<String> getDeviceErrorStatus(DeviceSession deviceSession) {
        String errorMessage = null;
        // Firmware compatibility is checked before the browser, so at most one message is
        // returned. The minimum version is named in the message when it is known, and a generic
        // incompatible-device text is used when it is blank; the result is empty when both checks
        // pass.
        if (deviceSession.isCompatibleProductVersion() == false) {
            if (isNotBlank(deviceSession.getMinProductVersion())) {
                errorMessage = Messages.getString(getClass(), "sharp-osa-n2.session-manager.incompatible-firmware-2", new String[]{deviceSession.getMinProductVersion()});
            } else {
                errorMessage = Messages.getString(getClass(), "sharp-osa-n2.session-manager.incompatible-device-2", new String[0]);
            }
        } else if (deviceSession.isIncompatibleBrowser()) {
            errorMessage = Messages.getString(getClass(), "sharp-osa-n2.validation.browser.not-browser-n2", new String[0]);
        }
        return Optional.ofNullable(errorMessage);
    }

    @Override
    public Duration getOfflineAwakeInterval(DeviceSession deviceSession) {
        // The configured integer is read in minutes here, for example 5 gives a five-minute
        // interval, while the two timeouts below read their values in seconds.
        return Duration.ofMinutes(getDeviceConfigInteger(deviceSession, SharpOsaN2ConfigOption.OFFLINE_AWAKE_INTERVAL_MINUTES, extDeviceAPI));
    }

    @Override
    public Duration getScanPromptTimeout(DeviceSession deviceSession) {
        return Duration.ofSeconds(getDeviceConfigInteger(deviceSession, SharpOsaN2ConfigOption.TIMEOUT_SCAN_PROMPT_SECS, extDeviceAPI));

    }

    @Override
    public Duration getNativeJobTimeout(DeviceSession deviceSession) {
        return Duration.ofSeconds(getDeviceConfigInteger(deviceSession, SharpOsaN2ConfigOption.TIMEOUT_NATIVE_JOB_SECS, extDeviceAPI));
    }

    @Override
    public BasicUserDetails getUserDetails(String username) {
        // Never returns null: a username unknown to the server gets a fresh details object built
        // from the username with an empty second argument.
        BasicUserDetails userDetails = extDeviceAPI.getBasicUserDetails(username);
        if (userDetails == null) {
            // If the user was not found in the server database then fall back
            // to a new user details instance for this username.
            userDetails = new BasicUserDetails(username, "");
        }
        return userDetails;
    }

    private String sharpDeviceIdToFilename(String sharpDeviceId) {
        // Backslashes and slashes become spaces, and then spaces and the characters : * ? " | are
        // removed; for example "a/b\c:d" becomes "a b c:d" and then "abcd".
        String r = sharpDeviceId
                .replace('\\', ' ').replace('/', ' ');
        r = r.replaceAll("[:*?\"| ]", ""); // Purge invalid filesystem characters
        return r;
    }

    @Override
    public void persistDeviceSession(DeviceSession deviceSession) {
        // A blank vendor ID is rejected because it serves as both the map key and the file name.
        if (isBlank(deviceSession.getSharpDeviceId())) {
            throw new IllegalArgumentException("Device session does not have a valid vendor device ID");

        }
        DeviceSession sessionToPersist = deviceSessionMap.get(deviceSession.getSharpDeviceId());
        // When the cached session has the same server device ID, only its persisted settings are
        // copied in, so the cached instance other callers hold stays the same object; otherwise
        // the given session replaces the cache entry, for example after a re-registration that
        // received a new server ID.
        if (sessionToPersist != null
                && sessionToPersist.getPapercutDeviceId() == deviceSession.getPapercutDeviceId()) {
            /* Update the cached session with the persisted settings */
            sessionToPersist.copyPersistedSettings(deviceSession);
        } else {
            if (sessionToPersist != null) {
                logger.warn("Replacing device server ID: {} with new ID: {} for vendor device ID {}",
                        sessionToPersist.getPapercutDeviceId(), deviceSession.getPapercutDeviceId(), sessionToPersist.getSharpDeviceId());
            }
            sessionToPersist = deviceSession;
            deviceSessionMap.put(deviceSession.getSharpDeviceId(), sessionToPersist);
        }
        // The file is always written from the instance now held in the map, never from a caller's
        // copy that was merged into it.
        writeSessionCacheFile(sessionToPersist);
    }

    @Nullable
    DeviceSession readDeviceSessionCacheFile(String sharpDeviceId) {
        // Returns null when the file is missing or fails to load, and logs instead of throwing;
        // the lock keeps the read from overlapping a write of the same file.
        synchronized (sessionPersistenceLock) {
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
                logger.debug("Device session file does not exist for device: {}. File: {}", sharpDeviceId, storeFile);
            }
            return deviceSession;
        }
    }

    private void writeSessionCacheFile(DeviceSession deviceSession) {
        synchronized (sessionPersistenceLock) {
            File sharpStateDirectory = new File(serverConfig.getInternalStatePath(), INTERNAL_STATE_DIR);
            // The directory is created on first use. If creation fails, this only logs and still
            // attempts the write, which then fails and is logged in turn.
            if (!sharpStateDirectory.isDirectory() && !sharpStateDirectory.mkdirs()) {
                logger.error("Unable to create internal state sub directory: {}", sharpStateDirectory.getAbsolutePath());
            }
            String filename = sharpDeviceIdToFilename(deviceSession.getSharpDeviceId());
            File storeFile = new File(sharpStateDirectory, filename);
            try {
                logger.debug("Persist device session: {}", deviceSession);
                // IO failures are logged and not propagated, so after a failed write the map can
                // hold newer state than the file on disk.
                IOUtils.serializeObjectToFile(storeFile, deviceSession);
            } catch (IOException e) {
                logger.error("Unable to persist device session to disk at: {} due to {}", storeFile.getAbsolutePath(), e, e);
            }
        }
    }

    private void deleteDeviceSessionCacheFile(String sharpDeviceId) {
        synchronized (sessionPersistenceLock) {
            Path cacheFilePath = FileSystems.getDefault().getPath(serverConfig.getInternalStatePath(), INTERNAL_STATE_DIR, sharpDeviceIdToFilename(sharpDeviceId));
            try {
                // deleteIfExists returns false when the file is already gone, which is logged at
                // debug level rather than treated as an error.
                if (Files.deleteIfExists(cacheFilePath)) {
                    logger.debug("Deleted obsolete device session data file {}", cacheFilePath);
                } else {
                    logger.debug("Failed to delete obsolete device session data file: {} - file did not exist", cacheFilePath);
                }
            } catch (Exception ex) {
                logger.warn("Failed to delete obsolete device session data file: {}", cacheFilePath, ex);
            }
        }
    }

    @Override
    public void enableDevice(DeviceSession deviceSession, String sharpUserAccountId) {
        try {
            // Nothing happens when the device is already enabled, or when no user is logged in, in
            // which case the session stays disabled.
            if (!deviceSession.isEnabled()) {
                logger.debug("Enabling device: {}", deviceSession);
                deviceSession.getLoggedInUserSession().ifPresent(dus -> {
                    final AvailableCreditAndBalance availableCreditAndBalance = extDeviceAPI.getAvailableCreditAndBalance(
                            deviceSession.getPapercutDeviceId(),
                            dus.getAuthenticatedUsername(),
                            dus.getPapercutSharedAccountId());
                    // Limits derived from the user's available credit and selected shared account
                    // are applied before the device is unlocked, so the user never has access
                    // without those limits in place.
                    DeviceSessionUtil.applyDeviceLimitsAndAccess(deviceSession, dus, availableCreditAndBalance.isRestricted(), availableCreditAndBalance.getBalance(), extDeviceAPI);

                    osaSoapOutbound.enableDevice(deviceSession, sharpUserAccountId);
                    // The enabled flag is set only once the SOAP enable call has returned
                    // normally.
                    deviceSession.setEnabled(true);
                    logger.debug("Successfully enabled device: {}", deviceSession);
                });
            } else {
                logger.debug("Device already enabled: {}", deviceSession);
            }
        } catch (Exception e) {
            String msg = String.format("Error enabling device: %s", deviceSession.getDeviceIP());
            logSOAPFaultException(msg, e, logger);
            // Any failure, including one from the credit lookup, is rethrown as an
            // ApplicationException whose message carries the device IP.
            throw new ApplicationException(msg, e);
        }
    }

    @Override
    public void showTopLevelScreen(DeviceSession deviceSession) {
        try {
            logger.debug("Show top level native screen: {}", deviceSession);
            osaSoapOutbound.showTopLevelScreen(deviceSession);
            logger.debug("Successfully enabled device: {}", deviceSession);
            // The card reader is marked unlocked only after the device has accepted the top-level
            // screen; on failure the flag is left unchanged and the error is rethrown.
            deviceSession.setCardReaderLocked(false);
        } catch (Exception e) {
            logSOAPFaultException("Error enabling device: %s", e, logger, deviceSession.getSharpDeviceId());
            throw new ApplicationException(e.getMessage());
        }
    }

    @Override
    public void updateDeviceStatus(DeviceSession deviceSession, String statusMessage) {
        // Null sessions and sessions without a vendor device ID are ignored, because the status
        // update is sent using the server device ID the session carries.
        if (deviceSession == null || isBlank(deviceSession.getSharpDeviceId())) {
            // Ignore sessions without a vendor device ID.
            logger.debug("Status update on unexpected device session: {}", deviceSession);
            return;
        }
        extDeviceAPI.updateDeviceStatus(deviceSession.getPapercutDeviceId(), false, statusMessage);
    }

    /**
     * Check if the ACM MX-AMX2 is installed on the device
     */
    boolean isACMInstalled(DeviceSession deviceSession) {
        try {
            // Any failure, SOAP or otherwise, is reported as not installed, so a device that
            // cannot be queried is treated as having no ACM kit.
            return osaSoapOutbound.isACMInstalled(deviceSession);
        } catch (Exception e) {
            logSOAPFaultException("Unable to retrieve ACM MX-AMX2 installation state for device: %s", e, logger, deviceSession.getSharpDeviceId());
            return false;
        }
    }

    /**
     * Subscribe to events from the device so they are pushed through to us
     */
    private void subscribeToEvents(DeviceSession deviceSession) {
        try {
            osaSoapOutbound.subscribeToRequiredEvents(deviceSession);
        } catch (Exception e) {
            logSOAPFaultException("Unable to subscribe to events for device: %s", e, logger, deviceSession.getSharpDeviceId());
        }

    }

    @Override
    public void login(DeviceSession deviceSession, String username, @Nullable String sharpUiSessionId) {
        // Leftover scan job details from an earlier user are cleared, and the device is marked
        // disabled until enableDevice runs for the new user.
        deviceSession.clearScanJobDetails();
        deviceSession.setEnabled(false);
        deviceSession.beginUserSession(sharpUiSessionId, username);
        deviceSession.updateActivity();
    }

    @Override
    public void updateUiSessionId(DeviceSession deviceSession, @Nullable String sharpUiSessionId) {
        deviceSession.setSharpUiSessionId(sharpUiSessionId);
        deviceSession.updateActivity();
    }

    @Override
    public boolean logout(DeviceSession deviceSession) {
        if (deviceSession != null) {
            try {
                // The user session is ended only when it has no app redirect URL; a session that
                // has one is kept.
                deviceSession.getLoggedInUserSession()
                        .filter(DeviceUserSession::hasNoAppRedirectUrl)
                        .ifPresent(dus -> deviceSession.endLoggedInUserSession());

                // Resets the session's user locale, so getLocale falls back to the configured or
                // server default until a new user sets one.
                deviceSession.setUserLocale(extDeviceAPI, null, null);

                // An enabled device returns to the login screen, and a device that was never
                // enabled returns to its top-level native screen.
                if (deviceSession.isEnabled()) {
                    osaSoapOutbound.showLoginScreen(deviceSession);
                } else {
                    osaSoapOutbound.showTopLevelScreen(deviceSession);
                }
                // Returns true only after the screen change succeeded; on a null session or any
                // failure it returns false and the enabled flag keeps its previous value.
                deviceSession.setEnabled(false);
                logger.debug("User logged out of device: {}", deviceSession.getSharpDeviceId());
                return true;
            } catch (Exception e) {
                logSOAPFaultException("Unable to log user out of device: %s", e, logger, deviceSession.getSharpDeviceId());
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    void setDeviceCapabilities(DeviceSession deviceSession) {
        Map<String, List<? extends org.apache.commons.lang.enums.Enum>> capabilities = new HashMap<>();
        // The integrated scan, scan option and single-file entries are published only when the ACM
        // kit is installed, so devices without it advertise no scanning.
        if (deviceSession.isAcmInstalled()) {
            capabilities.put(IntegratedScanSupportedEnum.getMappingKey(), Collections.singletonList(IntegratedScanSupportedEnum.TRUE));
            capabilities.putAll(new SharpOsaN2ScanCapabilities().asMap());
            capabilities.put(SingleFileEnum.getMappingKey(), Collections.singletonList(SingleFileEnum.TRUE));
        }

        // Account selection at print release is always advertised, while language selection is
        // TRUE only for the SHARP_OSA_N2 and SHARP_OSA_N2_SFP device types and FALSE for every
        // other type.
        capabilities.put(SupportsPrintReleaseAccountSelection.getMappingKey(), Collections.singletonList(SupportsPrintReleaseAccountSelection.TRUE));
        capabilities.put(SupportsLanguageSelection.getMappingKey(), Collections.singletonList(
                deviceSession.getOSADeviceType() == OsaDeviceType.SHARP_OSA_N2 || deviceSession.getOSADeviceType() == OsaDeviceType.SHARP_OSA_N2_SFP ? SupportsLanguageSelection.TRUE : SupportsLanguageSelection.FALSE));

        extDeviceAPI.setDeviceCapabilities(deviceSession.getPapercutDeviceId(), capabilities);
    }

    /**
     * Has the server been configured for this device
     *
     * @return true if configured, false otherwise
     */
    boolean hasDeviceCapabilities(DeviceSession deviceSession) {
        long deviceId = deviceSession.getPapercutDeviceId();
        // Without a valid server device ID the server cannot be asked, so the capabilities are
        // reported as missing.
        if (!isValidDeviceId(deviceId)) {
            logger.error("Unable to restore device session; assuming device capabilities have not been published.");
            // The server config can't be checked, so presume the device needs to be configured again.
            return false;
        } else {
            return extDeviceAPI.getDeviceCapabilities(deviceId) != null;
        }
    }

    /**
     * reconfigure the integrated scanning support for the device, if it has the ACM extension kit installed
     */
    @Override
    public boolean reconfigureIntegratedScanning(DeviceSession deviceSession) {
        // The ACM state is queried from the device on every call rather than taken from the
        // session, so a kit added or removed since registration is noticed here.
        if (!isACMInstalled(deviceSession)) {
            logger.debug("Integrated scanning is not available without the ACM extension kit installed.");
            return false;
        }

        // Capabilities are republished only when the server has none and the session holds a valid
        // server device ID to publish them under.
        if (!hasDeviceCapabilities(deviceSession) && isValidDeviceId(deviceSession.getPapercutDeviceId())) {
            setDeviceCapabilities(deviceSession);
        }

        // An already known scan app is kept; the device is asked only when the session has none.
        if (!deviceSession.hasScanOsaApp()) {
            getScanOsaApp(deviceSession).ifPresent(deviceSession::setScanOsaApp);
        }

        if (!deviceSession.hasScanOsaApp()) {
            logger.error("Integrated scanning application not found for the device vendor device id: {}, System device id: {}", deviceSession.getSharpDeviceId(), deviceSession.getPapercutDeviceId());

        }

        return deviceSession.hasScanOsaApp();
    }

    void configureIntegratedScanningOsaApp(DeviceSession deviceSession) {
        // If the lookup returns empty, any scan app already stored in the session is kept, and the
        // error below is logged only when the session still has none.
        getScanOsaApp(deviceSession).ifPresent(deviceSession::setScanOsaApp);

        if (isEmpty(deviceSession.getScanOsaApp())) {
            logger.error("Integrated scanning application not found for the vendor device id: {}, System device id: {}", deviceSession.getSharpDeviceId(), deviceSession.getPapercutDeviceId());
        }
    }

    Optional<String> getScanOsaApp(DeviceSession deviceSession) {
        String scanApp = null;
        try {
            // Any failure is logged and turned into an empty result, so callers see no scan app
            // rather than an exception.
            scanApp = osaSoapOutbound.getScanOsaApp(deviceSession).orElse(null);
        } catch (Exception e) {
            logSOAPFaultException("Failed to retrieve integrated scanning application for device: %s", e, logger, deviceSession.getSharpDeviceId());
        }
        return Optional.ofNullable(scanApp);
    }

    @Override
    public String startScanJob(DeviceSession deviceSession, String paperCutScanJobId, ScanSettings scanSettings, Properties properties) {
        try {
            // The device creates the scan job first, and its ID is stored in the session together
            // with the PaperCut scan job ID and the document name, so later calls in this method
            // and in the other scan methods use it.
            deviceSession.setScanDetails(osaSoapOutbound.createScanJob(deviceSession),
                    paperCutScanJobId,
                    scanSettings.getJobFields().get(DOCUMENT_NAME_FIELD_NAME));

            XMLDOCDSCTYPE xmlDocDsc = osaSoapOutbound.getScanSettableElements(deviceSession);

            // For portrait scans where the requested paper size is not allowed by the device's
            // settable elements, the page properties are rotated first, so the rotated values are
            // the ones applied in the loop below.
            if (OrientationEnum.PORTRAIT.equals(scanSettings.getOrientation())) {
                if (!OsaAclUtil.isPaperSizeAllowed(xmlDocDsc, (String) properties.get(DeviceScanSettings.PAPER_SIZE.getKey()))) {
                    ScanSettingsUtil.rotatePage(properties);
                }
            }

            XMLDOCSETTYPE xmlDocSet = OsaAclUtil.convertDscToSetType(xmlDocDsc);

            // Every property key and value is cast to String before being set; the finished
            // settings are then sent to the device in one call.
            for (Map.Entry<Object, Object> e : properties.entrySet()) {
                OsaAclUtil.setPropertyValue(xmlDocSet, (String) e.getKey(), (String) e.getValue());
            }

            osaSoapOutbound.setScanJobElements(deviceSession, xmlDocSet);


            logger.debug("Successfully started device scan job: {}", deviceSession.getSharpScanJobId());

            return deviceSession.getSharpScanJobId();

        } catch (Exception ex) {
            logSOAPFaultException("Failed to start a new device scan job on device: ", ex, logger, deviceSession.getSharpDeviceId());
            // The failure is logged and rethrown, so the caller decides how to recover from a scan
            // job that was only partly set up.
            throw ex;
        }
    }


    @Override
    public String startNextPageForScanJob(DeviceSession deviceSession, String paperCutScanJobId, ScanSettings scanSettings, Properties properties) {
        logger.debug("Adding additional pages to PaperCut scan job: {}", paperCutScanJobId);

        // Each further batch of pages runs through startScanJob again, creating a new device scan
        // job whose ID is recorded in the session under the same PaperCut scan job ID.
        return startScanJob(deviceSession, paperCutScanJobId, scanSettings, properties);
    }


    @Override
    public void executeScanJob(DeviceSession deviceSession) {

        try {
            osaSoapOutbound.executeScanJob(deviceSession);
            logger.debug("Successfully executed device scan job: {}", deviceSession.getSharpScanJobId());
        } catch (Exception ex) {
            logSOAPFaultException("Failed to execute device scan job: %s", ex, logger, deviceSession.getSharpScanJobId());
            // Unlike most device calls here, a failed execute is rethrown after logging so the
            // caller can react.
            throw ex;
        }
    }

    @Override
    public DeviceJobState getJobState(DeviceSession deviceSession, String deviceJobId, EMFPJOBTYPE deviceJobType) {

        try {
            // The catch order matters: a SOAP fault means the device no longer knows the job
            // (UNKNOWN_JOB), while any other failure means the state cannot be read
            // (STATUS_CANNOT_BE_DETERMINED); cancelScanJob and finishScanJob treat the two
            // differently.
            JOBSTATUSTYPE status = osaSoapOutbound.getJobStatus(deviceSession, deviceJobId, deviceJobType);
            return DeviceJobState.convertDeviceStatus(status);
        } catch (SOAPFaultException ex) {
            // A SOAP fault is treated as the job no longer existing on the device
            return DeviceJobState.UNKNOWN_JOB;
        } catch (Exception ex) {
            return DeviceJobState.STATUS_CANNOT_BE_DETERMINED;
        }
    }

    @Override
    public List<DeviceJobResult> getJobResult(DeviceSession deviceSession, String deviceJobId, EMFPJOBTYPE deviceJobType) {

        try {
            List<JOBRESULTSBASETYPE> result = osaSoapOutbound.getJobResults(deviceSession, deviceJobId, deviceJobType);
            // The per-paper-size multipliers are read from configuration on every call and applied
            // while each device result is converted; any failure yields an empty list instead of
            // an exception.
            Map<String, Double> pageCountMultipliers = getPageCountMultipliers(deviceSession);
            return result.stream().map(r -> DeviceJobResult.convertDeviceJobResults(r, pageCountMultipliers)).collect(Collectors.toList());
        } catch (Exception ex) {
            return Collections.emptyList();
        }
    }

    @Override
    public boolean cancelScanJob(DeviceSession deviceSession) {
        boolean result = false;
        try {
            // Returns true only when the device accepted the cancel of a job in a cancellable
            // state; a missing scan job, a closeable job, an undetermined state, an unknown job or
            // an exception all give false.
            if (deviceSession.hasScanJobDetails()) {
                DeviceJobState jobState = getJobState(deviceSession, deviceSession.getSharpScanJobId(), EMFPJOBTYPE.SCAN);
                if (jobState.isCancellable()) {
                    osaSoapOutbound.cancelScanJob(deviceSession);
                    result = true;
                    logger.debug("Successfully cancelled device scan job: {}", deviceSession.getSharpScanJobId());
                } else if (jobState.isCloseable()) {
                    logger.debug("Failed to cancel device scan job: {} - not scanning", deviceSession.getSharpScanJobId());
                } else if (jobState == DeviceJobState.STATUS_CANNOT_BE_DETERMINED) {
                    logger.debug("Failed to cancel device scan job: {} - job state cannot be determined", deviceSession.getSharpScanJobId());
                } else {
                    logger.debug("Failed to cancel device scan job: {} - invalid job", deviceSession.getSharpScanJobId());
                }
            } else {
                logger.debug("Failed to cancel device scan job: {} - session has no scan job", deviceSession.getSharpScanJobId());
            }
        } catch (Exception ex) {
            logSOAPFaultException("Failed to cancel device scan job: %s", ex, logger, deviceSession.getSharpScanJobId());
        }
        return result;
    }

    @Override
    public void completePlatenScan(DeviceSession deviceSession) {

        try {
            // Asks the device to end reading on a platen scan; failures are only logged and not
            // propagated.
            osaSoapOutbound.notifyReadEndScanJob(deviceSession);
            logger.debug("Successfully requested end notification for device platen scan job : {}", deviceSession.getSharpScanJobId());
        } catch (Exception ex) {
            logSOAPFaultException("Failed to request end notification for device platen scan job: %s", ex, logger, deviceSession.getSharpScanJobId());
        }
    }

    @Override
    public boolean finishScanJob(DeviceSession deviceSession, SharpOsaN2ScanJob scanJob) {
        boolean isJobClosed = true;
        try {
            // With no scan job in the session there is nothing to close, so the method returns
            // true.
            if (deviceSession.hasScanJobDetails()) {
                DeviceJobState jobState = getJobState(deviceSession, deviceSession.getSharpScanJobId(), EMFPJOBTYPE.SCAN);
                // Returns false only when the job is still scanning, its state cannot be
                // determined, or an exception occurs; a closed or vanished job counts as closed.
                // Session scan details are left in place for clearScanJob.
                if (jobState.isCloseable()) {
                    osaSoapOutbound.closeScanJob(deviceSession);
                    logger.debug("Completed device scan job: {}, PaperCut job ID={}, PaperCut job status={}, device job status={}", deviceSession.getSharpScanJobId(), scanJob.getServerJobId(), scanJob.getStatus(), jobState.getCompleteReason());
                } else if (jobState.isCancellable()) {
                    logger.error("Failed to close the device scan job: {} - currently scanning.", deviceSession.getSharpScanJobId());
                    isJobClosed = false;
                } else if (jobState == DeviceJobState.STATUS_CANNOT_BE_DETERMINED) {
                    logger.error("Failed to close the device scan job: {} - job state cannot be determined.", deviceSession.getSharpScanJobId());
                    isJobClosed = false;
                } else {
                    logger.debug("Failed to close the device scan job: {} - job no longer exists.", deviceSession.getSharpScanJobId());
                }
            }
        } catch (Exception ex) {
            logSOAPFaultException("Failed to close the device scan job: %s", ex, logger, deviceSession.getSharpDeviceId());
            isJobClosed = false;
        }
        return isJobClosed;
    }


    @Override
    public void clearScanJob(DeviceSession deviceSession) {
        // Clearing is skipped when there are no details, so the debug log is written only for an
        // actual clear.
        if (deviceSession.hasScanJobDetails()) {
            logger.debug("Cleared device scan job: {} from session of device: {}", deviceSession.getSharpScanJobId(), deviceSession.getSharpDeviceId());
            deviceSession.clearScanJobDetails();
        }
    }


    @Override
    public void showScanApp(DeviceSession deviceSession) {
        try {
            // Launch failures are only logged, so callers continue as if the scan app had been
            // shown.
            osaSoapOutbound.launchScanApp(deviceSession);
        } catch (Exception ex) {
            logSOAPFaultException("Failed to launch the scan application for device: %s", ex, logger, deviceSession.getSharpDeviceId());
        }
    }

    @Override
    public void showScanPrompt(DeviceSession deviceSession, int scannedPages) {
        // The page count goes out as a query parameter; for example 3 pages gives
        // scans-completed=3.
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-prompt", Pair.from("scans-completed", String.valueOf(scannedPages)));
    }

    @Override
    public void showScanComplete(DeviceSession deviceSession, CompleteReason reason, int scannedPages) {
        // The reason is passed by its name alongside the page count, for example
        // scans-completed=2&reason= followed by the reason name.
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-complete", Pair.from("scans-completed", String.valueOf(scannedPages)), Pair.from("reason", reason.getName()));
    }

    @Override
    public void showScanSend(DeviceSession deviceSession) {
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-send");
    }

    @Override
    public void showScanFailed(DeviceSession deviceSession, String message) {
        // The message is URL-encoded in showUrlScreenWithParams, so free text with spaces or
        // symbols is safe to put in the query.
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-failed", Pair.from("error", message));
    }

    @Override
    public void showScanStop(DeviceSession deviceSession) {
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-stop");
    }

    @Override
    public Locale getLocale(long deviceId) {
        // A cached session with a non-null user locale wins. Otherwise a non-blank LOCALE_OVERRIDE
        // that is not "DEFAULT" (in any case) is parsed, and failing that the server's locale for
        // the device is used. The orElse argument is evaluated on every call, so the config and
        // server lookups run even when the session supplies the locale.
        return getDeviceSessionByPapercutId(deviceId).map(DeviceSession::getUserLocale).orElse(
                Optional.of(getDeviceConfigString(deviceId, SharpOsaN2ConfigOption.LOCALE_OVERRIDE, extDeviceAPI))
                        .filter(StringUtils::isNotBlank)
                        .filter(localeStr -> !"DEFAULT".equalsIgnoreCase(localeStr))
                        .map(localeStr -> {
                            logger.debug("Using configured language: {}", localeStr);
                            return getLocaleFromString(localeStr);
                        })
                        .orElseGet(() -> extDeviceAPI.getUserLocale(deviceId)));
    }

    @Override
    public void showScanStartWithError(DeviceSession deviceSession, String errorMessageKey, String pageMappingUri, int scannedPages) {
        // Unlike the other screens, the page path comes from the caller, so the same error display
        // can be placed on different scan start pages.
        showUrlScreenWithParams(deviceSession, pageMappingUri, Pair.from("error-message-key", errorMessageKey), Pair.from("scans-completed", String.valueOf(scannedPages)));
    }

    @Override
    public void showScanInProgress(DeviceSession deviceSession) {
        // The cancel button is explicitly left enabled by sending disable-cancel-button=false.
        showUrlScreenWithParams(deviceSession, "/{deviceId}/scan-in-progress", Pair.from("disable-cancel-button", String.valueOf(false)));

    }

    @SafeVarargs
    private void showUrlScreenWithParams(DeviceSession deviceSession, String pageMappingUri, Pair<String, String>... queryParams) {
        // The path is the module prefix followed by the controller URL built from the mapping,
        // with the server device ID placed in the {deviceId} template.
        String pagePath = "/device-web/sharp-osa-n2" + getControllerUrl(pageMappingUri, deviceSession.getPapercutDeviceId());
        UriComponentsBuilder uriBuilder = UriComponentsBuilder.fromUriString(pagePath);

        if (queryParams != null) {
            for (Pair<String, String> kvp : queryParams) {
                // Each value is encoded as UTF-8 form encoding, where spaces become "+"; for
                // example "out of paper" becomes "out+of+paper".
                uriBuilder.queryParam(kvp.get0(), URLEncoder.encode(kvp.get1(), StandardCharsets.UTF_8));
            }
        }
        // build(true) marks the components as already encoded, so the values encoded above are not
        // encoded a second time.
        String pathWithPagesParam = uriBuilder.build(true).toUriString();
        boolean isSecure = deviceSession.isSecure();
        // The session's secure flag chooses between the server's SSL port and its plain port, so
        // the device is sent back to the scheme and port it uses.
        int port = isSecure ? serverConfig.getServerSslPort() : serverConfig.getServerPort();
        String pageUrl = createURL(isSecure, deviceSession.getPapercutHostname(), port, pathWithPagesParam);
        osaSoapOutbound.showUrlScreen(pageUrl, deviceSession);
    }

    @Subscribe
    void handleAccountSelectedEvent(AccountSelectedEvent event) {

        // The event is ignored unless the device's session is cached and has a logged-in user.
        getDeviceSessionByPapercutId(event.getDeviceId())
                .flatMap(DeviceSession::getLoggedInUserSession)
                .ifPresent(userSession -> {
                    final SharedAccount sharedAccount = event.getAccount();
                    // An account ID of -1 is stored as null, meaning no shared account ID; the
                    // comment and invoiced flag are stored either way.
                    final Long accountId = sharedAccount.getAccountId() != -1L ? sharedAccount.getAccountId() : null;
                    userSession.setAccountDetails(new PapercutAccountDetails(accountId, event.getComment(), event.isInvoiced()));
                });
    }

    @Override
    public Map<String, Double> getPageCountMultipliers(DeviceSession deviceSession) {
        // Keys compare case-insensitively, so a configured "a4" also matches a paper size reported
        // as "A4".
        Map<String, Double> pageCountMultipliers = new TreeMap<>(String.CASE_INSENSITIVE_ORDER);

        String multiplierConfig = getDeviceConfigString(deviceSession, SharpOsaN2ConfigOption.PAGE_COUNT_MULTIPLIER, extDeviceAPI);
        if (isNotBlank(multiplierConfig)) {
            // Entries are separated by ";" or "," and each has the form size:multiplier; for
            // example "A4:1, A3:2" gives {A4=1.0, A3=2.0}, and a later entry for the same size
            // overwrites an earlier one.
            for (String m : multiplierConfig.split("[;,]")) {
                String[] tuple = m.split(":");
                // An entry without exactly one colon, or with a blank size or value, is skipped
                // instead of failing the whole configuration.
                if ((tuple.length != 2) || isBlank(tuple[0]) || isBlank(tuple[1])) {
                    logger.debug("Invalid multiplier format: {}", tuple[0]);
                    continue;
                }

                try {
                    String paperSize = trimToEmpty(tuple[0]);
                    double multiplier = Double.parseDouble(trimToEmpty(tuple[1]));
                    // Zero, negative and NaN multipliers are skipped, and a non-numeric value is
                    // caught below, so every stored multiplier is greater than zero.
                    if (multiplier > 0) {
                        pageCountMultipliers.put(paperSize, multiplier);
                    } else {
                        logger.debug("Invalid multiplier value {}:{}", paperSize, multiplier);
                    }
                } catch (Exception e) {
                    logger.error("Invalid multiplier value: {}", m, e);
                }
            }

        }
        return pageCountMultipliers;
    }

}
