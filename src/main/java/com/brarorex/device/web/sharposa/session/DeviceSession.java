/*
 * Keeps the registration data of one vendor device together with its runtime state: online and
 * licence flags, the UI session id, card reader lock, scan job details and a cache of device user
 * sessions keyed by account id strings. A Builder fills the persisted base fields, and build()
 * passes them to the private constructor, which gives every transient field its starting value.
 * beginUserSession hands out account ids from a counter cycling through 1 to 1000 and logs out
 * other logged-in sessions, while job lookups search the cached sessions. Serialization writes a
 * proxy holding only the base fields, so runtime state starts fresh after a round trip.
 */
package com.brarorex.device.web.sharposa.session;

import biz.papercut.pcng.util.ObjectUtils;
import biz.papercut.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposa.osa.Osa51MinProductVersion;
import com.brarorex.device.web.sharposa.osa.OsaAclUtil;
import com.brarorex.device.web.sharposa.osa.OsaDeviceType;
import com.brarorex.device.web.sharposa.scan.ScanDetails;
import com.brarorex.device.web.util.Caches;
import com.brarorex.server.lang.ext.device.Device;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.io.InvalidObjectException;
import java.io.NotSerializableException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Date;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.concurrent.TimeUnit;
import java.util.stream.Collectors;

import javax.annotation.Nullable;
import javax.annotation.concurrent.ThreadSafe;

import jp.sc.schemas.mfp.osa_1_1.ACLDOCTYPE;
import jp.sc.schemas.mfp.osa_1_1.CREDENTIALSTYPE;
import jp.sc.schemas.mfp.osa_1_1.LIMITSDOCTYPE;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Maintains the SHARP OSA information for an active SHARP device with a matching PaperCut device, together with the
 * device user sessions begun on it.
 * <p>
 * Instances are created through {@link Builder} and are serialized through a proxy holding the persisted fields only.
 */
@ThreadSafe
public class DeviceSession extends DeviceSessionBase implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSession.class);

    private static final long serialVersionUID = 5933583206098688793L;

    /**
     * Passed to the cache as a duration in minutes; 1440 minutes is 24 hours.
     */
    private static final int DEVICE_USER_SESSION_EXPIRY_MINS = 1440; // 24 hrs in mins
    /**
     * Account ids handed out by getNextDeviceUserSessionAccountId lie in the range 1 to 1000
     * inclusive.
     */
    private static final int MIN_DEVICE_USER_SESSION_ACCOUNT_ID = 1;
    private static final int MAX_DEVICE_USER_SESSION_ACCOUNT_ID = 1000;
    /**
     * Evaluates to "2000" (1000 + 1000), above the top of the generated range, so it can never
     * equal an account id given to a device user session.
     */
    public static final String DEVICE_PRINT_SESSION_ACCOUNT_ID = String
            .valueOf(MAX_DEVICE_USER_SESSION_ACCOUNT_ID + 1000);

    /**
     * Next account id to hand out; starts at 1 and wraps back to 1 after 1000. Being transient, it
     * restarts at 1 after deserialization.
     */
    private transient int nextDeviceUserSessionAccountId;

    /**
     * Device user sessions keyed by their account id string; final and built in the constructor,
     * so a deserialized instance starts with an empty cache.
     */
    private final transient Cache<String, DeviceUserSession> userSessions;

    private transient boolean invalidLicense;
    private transient boolean isOnline;
    private transient boolean isEnabled; // TODO better descriptive name...
    private transient long lastActivity;
    private transient String sharpUiSessionId;
    private transient Locale userLocale = null;

    private transient String scanOsaApp;
    private transient ScanDetails scanDetails; // populated when the user initiates a scan session.
    private transient boolean isCardReaderLocked;
    private transient String cardNumberErrorMessage;

    /**
     * Shared by build() and the proxy's readResolve: copies the persisted fields, then sets each
     * transient field to its start value (online, not enabled, counter at 1, empty error message)
     * and stamps lastActivity with the current time.
     */
    private DeviceSession(final DeviceSessionBase deviceSession) {
        super(deviceSession);
        invalidLicense = false;
        isOnline = true;
        isEnabled = false;
        sharpUiSessionId = null;
        scanOsaApp = null;
        nextDeviceUserSessionAccountId = MIN_DEVICE_USER_SESSION_ACCOUNT_ID;
        isCardReaderLocked = false;
        cardNumberErrorMessage = StringUtils.EMPTY;
        userSessions = Caches.createCache(DEVICE_USER_SESSION_EXPIRY_MINS, TimeUnit.MINUTES, false);
        updateActivity();
        Preconditions.checkNotNull(userSessions);
    }

    /**
     * Copies the persisted fields from the given session into this one.
     *
     * @param persistedDeviceSession Device session with persisted fields (generally a copy from DB)
     */
    public synchronized void copyPersistedSettings(final DeviceSessionBase persistedDeviceSession) {
        // Overwrites only the base fields; user sessions, scan details and the other transient
        // state are left as they are.
        copyValues(persistedDeviceSession);
    }

    /**
     * Begins a new {@link DeviceUserSession}.
     *
     * @param sharpUiSessionId       The Sharp user interface session id.
     * @param authenticatedUsername  The authenticated username
     * @return A newly begun device user session.
     */
    public synchronized DeviceUserSession beginUserSession(@Nullable final String sharpUiSessionId,
            @Nullable final String authenticatedUsername) {
        // Both checks run before any state changes, so a rejected call leaves the UI session id
        // and the counter untouched.
        if (StringUtils.isBlank(sharpUiSessionId)) {
            throw new IllegalArgumentException("Invalid UI session ID");
        }
        if (StringUtils.isBlank(authenticatedUsername)) {
            throw new IllegalArgumentException("Invalid authenticated user name");
        }
        setSharpUiSessionId(sharpUiSessionId);

        String userAccountId;
        // Draws ids until one has no cache entry, so ids of sessions still held in the cache,
        // logged in or not, are skipped. For example, if "5" is still cached when the counter
        // reaches 5, "6" is used and the counter moves on to 7.
        while (true) {
            userAccountId = getNextDeviceUserSessionAccountId();
            final DeviceUserSession existingDeviceUserSession = userSessions.getIfPresent(userAccountId);
            if (existingDeviceUserSession == null) {
                // We have a user session id which does not exist in the map so we can proceed with it.
                break;
            }
        }

        // Since we are starting a new session, any session still logged in
        // is logged out.
        userSessions.asMap().values().stream().filter(DeviceUserSession::isLoggedIn)
                .forEach(DeviceUserSession::logoutSession);

        // The new session is created only after the others are logged out, so no earlier session
        // remains logged in; logged-out sessions stay in the cache until purgeUserSessions removes
        // them.
        final DeviceUserSession userSession =
                new DeviceUserSession(this.sharpDeviceId, authenticatedUsername, userAccountId);
        userSessions.put(userSession.getSharpUserAccountId(), userSession);

        updateActivity();
        logger.debug("Begin new device user session {}", userSession);
        return userSession;
    }

    /**
     * @param sharpUserAccountId The ID of the user session to retrieve.
     * @return The device user session.
     */
    public Optional<DeviceUserSession> getUserSession(final String sharpUserAccountId) {
        // Empty when the id was never issued or its entry is no longer in the cache.
        return Optional.ofNullable(userSessions.getIfPresent(sharpUserAccountId));
    }

    /**
     * Logs out the device user session for the specified sharp user account ID, if it exists.
     *
     * @param sharpUserAccountId The account ID of the device user session to end.
     */
    public void endUserSession(final String sharpUserAccountId) {
        // Marks the session logged out but keeps it in the cache; purgeUserSessions decides when
        // it is removed.
        getUserSession(sharpUserAccountId).ifPresent(DeviceUserSession::logoutSession);
    }

    /**
     * Returns the logged in user session object (if any). There should never be more than one logged in session at any
     * one point in time.
     *
     * @return The logged in user session or empty if none.
     */
    public Optional<DeviceUserSession> getLoggedInUserSession() {
        // Scans the cache values and returns the first logged-in session; cache iteration order is
        // not defined, so a single result relies on beginUserSession logging out the others.
        return userSessions.asMap().values().stream().filter(DeviceUserSession::isLoggedIn).findFirst();
    }

    /**
     * @return If the device has any user session with the 'isLoggedIn' flag set to 'true'.
     */
    public synchronized boolean hasLoggedInUserSession() {
        return getLoggedInUserSession().isPresent();
    }

    /**
     * Logs out the current logged in user session, if any, and then purges obsolete user sessions.
     */
    public void endLoggedInUserSession() {
        // Logs out before purging, so the purge sees the session in its logged-out state.
        getLoggedInUserSession().ifPresent(DeviceUserSession::logoutSession);
        purgeUserSessions();
    }

    public synchronized void purgeUserSessions() {
        // Collects the keys first and invalidates them in one call afterwards, rather than
        // removing entries while the stream walks the cache view. Nothing is invalidated when no
        // session reports itself obsolete.
        final List<String> obsoleteCacheKeys = userSessions.asMap().values().stream()
                .filter(DeviceUserSession::isObsolete)
                .map(DeviceUserSession::getSharpUserAccountId)
                .collect(Collectors.toList());
        if (!obsoleteCacheKeys.isEmpty()) {
            // Invalidate
            userSessions.invalidateAll(obsoleteCacheKeys);
        }
    }

    /**
     * False when no active login tracks the job id; otherwise the tracked job decides whether it
     * is an integrated scan.
     */
    public boolean isIntegratedScanJob(final String sharpScanJobId) {
        final Optional<Pair<DeviceUserSession, Job>> trackedJob = getTrackedJob(sharpScanJobId);
        return trackedJob.map(Pair::get1).map(Job::isIntegratedScanJob).orElse(false);
    }

    public boolean isNativeCardReaderAuthenticationEnabled() {
        return isNativeCardReaderAuthenticationEnabled;
    }

    public String getSharpDeviceId() {
        return sharpDeviceId;
    }

    public OsaDeviceType getOSADeviceType() {
        return osaDeviceType;
    }

    public long getPapercutDeviceId() {
        return papercutDeviceId;
    }

    public void setPapercutDeviceId(final long papercutDeviceId) {
        // Unlike the Builder setter, this one rejects ids that Device.isValidDeviceId refuses,
        // leaving the old id in place.
        if (!Device.isValidDeviceId(papercutDeviceId)) {
            throw new IllegalArgumentException("Invalid device id");
        }
        this.papercutDeviceId = papercutDeviceId;
    }

    public String getPapercutDeviceName() {
        return papercutDeviceName;
    }

    void setPapercutDeviceName(final String papercutDeviceName) {
        this.papercutDeviceName = papercutDeviceName;
    }

    public String getEndpointAddress() {
        return endpointAddress;
    }

    public CREDENTIALSTYPE getCredentials() {
        return credentials;
    }

    public LIMITSDOCTYPE getLimits() {
        return limits;
    }

    public String getGeneric() {
        return generic;
    }

    public String getPapercutHostname() {
        return papercutHostname;
    }

    public ACLDOCTYPE getAcl() {
        return acl;
    }

    /**
     * Applies OsaAclUtil to this session's acl object with the given exclusions; synchronized so
     * concurrent callers do not interleave on it.
     */
    synchronized void enableFeaturesWithExclusions(final String[] exclusions) {
        OsaAclUtil.enableDeviceFeaturesWithExclusions(acl, exclusions);
    }

    public synchronized boolean isOnline() {
        return isOnline;
    }

    public synchronized void setIsOnline(final boolean isOnline) {
        this.isOnline = isOnline;
    }

    public String getDeviceIP() {
        return deviceIP;
    }

    public synchronized long getLastActivity() {
        return lastActivity;
    }

    /**
     * Wall-clock time in milliseconds; also stamped by the constructor and by beginUserSession.
     */
    public synchronized void updateActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    public synchronized boolean isInvalidLicense() {
        return invalidLicense;
    }

    public synchronized void setInvalidLicense(final boolean invalidLicense) {
        this.invalidLicense = invalidLicense;
    }

    public synchronized boolean isIncompatibleBrowser() {
        return isIncompatibleBrowser;
    }

    public synchronized void setIncompatibleBrowser() {
        isIncompatibleBrowser = true;
    }

    public boolean isAcmInstalled() {
        return isAcmInstalled;
    }

    public void setAcmInstalled(final boolean isACMInstalled) {
        this.isAcmInstalled = isACMInstalled;
    }

    public synchronized String getScanOsaApp() {
        return scanOsaApp;
    }

    public synchronized void setScanOsaApp(final String scanOsaApp) {
        this.scanOsaApp = scanOsaApp;
        logger.debug("Using integrated scanning application identifier: {}", scanOsaApp);
    }

    public synchronized boolean isCompatibleProductVersion() {
        return isCompatibleProductVersion;
    }

    public synchronized boolean isOsaLe() {
        return isOsaLe;
    }

    public synchronized String getAbsoluteUriPrefix() {
        // Chooses between the two URI prefixes by the isOsaLe flag set through the Builder.
        return isOsaLe() ? "/device-web/sharp-osa-le" : "/device-web/sharp-osa-n2";
    }

    public synchronized String getMinProductVersion() {
        // Empty string when no minimum version is stored, as after
        // Builder.setProductCompatibility.
        return minProductVersion != null ? minProductVersion.toString() : StringUtils.EMPTY;
    }

    public synchronized boolean hasScanOsaApp() {
        return StringUtils.isNotEmpty(scanOsaApp);
    }

    /**
     * Records the locale as given, even null, but passes Locale.getDefault() to the server API
     * whenever it is null. With a user session, also fetches that user's personal account for the
     * same locale and stores it on the session only when the lookup returns a value.
     */
    public synchronized void setUserLocale(final ExtDeviceAPI extDeviceAPI, final Locale userLocale,
            @Nullable final UserSession userSession) {
        this.userLocale = userLocale;
        extDeviceAPI.setUserLocale(papercutDeviceId, userLocale != null ? userLocale : Locale.getDefault());

        if (userSession != null) {
            extDeviceAPI.getPersonalAccount(userSession.getUsername(),
                    userLocale != null ? userLocale : Locale.getDefault(), papercutDeviceId)
                    .ifPresent(userSession::setPersonalAccount);
        }
    }

    public synchronized Locale getUserLocale() {
        return userLocale;
    }

    @Override
    public String toString() {
        // valid-license prints the negation of invalidLicense, and last-activity turns the
        // millisecond stamp into a Date.
        return ObjectUtils.createToStringBuilder(this)
                .append("osa-device-id", sharpDeviceId)
                .append("osa-ui-session-id", sharpUiSessionId)
                .append("sys-device-id", papercutDeviceId)
                .append("sys-device-name", papercutDeviceName)
                .append("device-ip", deviceIP)
                .append("device_type", osaDeviceType)
                .append("is-firmware-compatible", isCompatibleProductVersion)
                .append("is-osa-le", isOsaLe)
                .append("min-firmware-version", minProductVersion)
                .append("online", isOnline)
                .append("valid-license", !invalidLicense)
                .append("user-locale", userLocale)
                .append("last-activity", new Date(this.lastActivity))
                .toString();
    }

    /**
     * Returns the next user session account id to be assigned. These are re-used when the max id is reached.
     *
     * @return User session account id to be assigned.
     */
    private synchronized String getNextDeviceUserSessionAccountId() {
        // Returns the current value, then advances; e.g. with the counter at 1000 this returns
        // "1000", the counter becomes 1001, exceeds the maximum and is reset to 1.
        final String ret = String.valueOf(nextDeviceUserSessionAccountId);

        // Increment for next object.
        nextDeviceUserSessionAccountId++;

        // If at max reset to min
        if (nextDeviceUserSessionAccountId > MAX_DEVICE_USER_SESSION_ACCOUNT_ID) {
            // We have reached the maximum so reset back to the minimum.
            nextDeviceUserSessionAccountId = MIN_DEVICE_USER_SESSION_ACCOUNT_ID;
            logger.debug("Next device user session account id reset to minimum");
        }
        return ret;
    }

    public synchronized String getSharpUiSessionId() {
        return sharpUiSessionId;
    }

    public synchronized void setSharpUiSessionId(final String sharpUiSessionId) {
        this.sharpUiSessionId = sharpUiSessionId;
    }

    public boolean isSecure() {
        return isSecure;
    }

    @Nullable
    public synchronized String getSharpScanJobId() {
        // This and the next two scan getters return null until setScanDetails runs, or after
        // clearScanJobDetails.
        return scanDetails != null ? scanDetails.getSharpScanJobId() : null;
    }

    @Nullable
    public synchronized String getPapercutScanJobId() {
        return scanDetails != null ? scanDetails.getPapercutScanJobId() : null;
    }

    @Nullable
    public synchronized String getScanDocumentName() {
        return scanDetails != null ? scanDetails.getScanDocumentName() : null;
    }

    public synchronized void setScanDetails(final String sharpScanJobId,
            final String papercutScanJobId,
            final String documentName) {
        // Rejects blank ids before replacing anything, so earlier scan details stay in place when
        // a call fails.
        if (StringUtils.isBlank(sharpScanJobId)) {
            throw new IllegalArgumentException("Invalid vendor scan job ID.");
        }
        if (StringUtils.isBlank(papercutScanJobId)) {
            throw new IllegalArgumentException("Invalid Papercut scan job ID.");
        }
        // The document name may be blank: trimToNull turns, for example, "  " into null, so
        // getScanDocumentName then returns null.
        scanDetails = new ScanDetails(sharpScanJobId, papercutScanJobId, StringUtils.trimToNull(documentName));
    }

    public synchronized void clearScanJobDetails() {
        scanDetails = null;
    }

    public synchronized boolean hasScanJobDetails() {
        return scanDetails != null;
    }

    public synchronized boolean isEnabled() {
        return isEnabled;
    }

    public synchronized void setEnabled(final boolean enabled) {
        this.isEnabled = enabled;
    }

    public synchronized boolean isCardReaderLocked() {
        return isCardReaderLocked;
    }

    public synchronized void setCardReaderLocked(final boolean cardReaderLocked) {
        isCardReaderLocked = cardReaderLocked;
    }

    public synchronized String getCardNumberErrorMessage() {
        return cardNumberErrorMessage;
    }

    public synchronized void setCardNumberErrorMessage(final String cardNumberErrorMessage) {
        this.cardNumberErrorMessage = cardNumberErrorMessage;
    }

    /**
     * Snapshot list of the cached sessions that report themselves active; getTrackedJob and
     * getJobsByScanJobId search only these.
     */
    synchronized List<DeviceUserSession> getActiveLogins() {
        return userSessions.asMap().values().stream()
                .filter(DeviceUserSession::isActive)
                .collect(Collectors.toList());
    }

    public synchronized boolean userHasUncommittedEscrowTx(final String username) {
        // The open integrated scan job id, null when no scan details are set, is passed to the
        // check of each session whose authenticated username matches; sessions of other users are
        // ignored.
        final String openIntegratedScanJobId = getPapercutScanJobId();
        return userSessions.asMap().values().stream()
                .filter(userSession -> userSession.getAuthenticatedUsername().equals(username))
                .anyMatch(ds -> ds.hasUncommittedEscrowTx(openIntegratedScanJobId));
    }

    /**
     * Flattens the uncommitted jobs of every cached session into one list, whether or not the
     * session is logged in.
     */
    public synchronized List<Job> getJobsWithUncommittedEscrowTx() {
        return userSessions.asMap().values().stream()
                .map(DeviceUserSession::getJobsWithUncommittedEscrowTx)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /* Serialization and Deserialization */
    private Object writeReplace() {
        // Serialization writes a proxy carrying only the base fields, so the transient runtime
        // state and the user session cache are never written.
        return new SerializationProxy(this);
    }

    private void readObject(final ObjectInputStream stream) throws InvalidObjectException {
        // Rejects a stream that claims to hold a DeviceSession directly; only the proxy path can
        // rebuild one.
        throw new InvalidObjectException("Proxy required");
    }

    public Optional<Pair<DeviceUserSession, Job>> getTrackedJob(final String sharpJobId) {
        // Pairs each active login with its job for the id, or null when it has none, and keeps the
        // first pair that has a job.
        final Optional<Pair<DeviceUserSession, Job>> trackedJob = getActiveLogins().stream()
                .map(deviceUserSession -> Pair.from(deviceUserSession, deviceUserSession.getJobById(sharpJobId)
                        .orElse(null)))
                .filter(p -> p.get1() != null)
                .findFirst();
        trackedJob.ifPresent(deviceUserSessionJobPair -> getUserSession(deviceUserSessionJobPair.get0()
                .getSharpUserAccountId()));
        return trackedJob;
    }

    /**
     * Gathers the matching jobs of every active login into a new list.
     */
    public List<Job> getJobsByScanJobId(final String papercutScanJobId) {
        final List<Job> jobs = new ArrayList<>();
        getActiveLogins().forEach(
                deviceUserSession -> jobs.addAll(deviceUserSession.getJobsByScanJobId(papercutScanJobId)));
        return jobs;
    }

    public boolean isStaleScanJob(final String papercutScanJobId) {
        // Stale unless the logged-in session has an integrated scan job id equal to the argument
        // ignoring case; e.g. "abc" against "ABC" is not stale, while no logged-in session or no
        // scan job id makes any id stale.
        return getLoggedInUserSession().flatMap(DeviceUserSession::getIntegratedScanJobId)
                .map(serverJobId -> !papercutScanJobId.equalsIgnoreCase(serverJobId))
                .orElse(true);
    }

    /* Builder */
    public static final class Builder extends DeviceSessionBase {

        private static final long serialVersionUID = -2744716584404719409L;

        /**
         * Each call builds a separate DeviceSession from the Builder's current fields; fields left
         * unset keep the base defaults, such as a papercutDeviceId of -1.
         */
        public DeviceSession build() {
            return new DeviceSession(this);
        }

        public Builder setSharpDeviceId(final String sharpDeviceId) {
            this.sharpDeviceId = sharpDeviceId;
            return this;
        }

        public Builder setPapercutDeviceName(final String papercutDeviceName) {
            this.papercutDeviceName = papercutDeviceName;
            return this;
        }

        public Builder setPapercutDeviceId(final long papercutDeviceId) {
            this.papercutDeviceId = papercutDeviceId;
            return this;
        }

        public Builder setOsaDeviceType(final OsaDeviceType osaDeviceType) {
            this.osaDeviceType = osaDeviceType;
            return this;
        }

        /**
         * Stores both the compatibility flag and the minimum version computed by
         * Osa51MinProductVersion; setProductCompatibility sets the same two fields, so whichever
         * setter runs last wins.
         */
        public Builder setProductVersion(final String osaVersion, final String productVersion) {
            final Pair<Boolean, Osa51MinProductVersion> firmwareCompatibility =
                    Osa51MinProductVersion.getProductVersionCompatibility(osaVersion, productVersion);
            this.isCompatibleProductVersion = firmwareCompatibility.get0();
            this.minProductVersion = firmwareCompatibility.get1();
            return this;
        }

        public Builder setProductCompatibility(final boolean isCompatibleProductVersion) {
            this.isCompatibleProductVersion = isCompatibleProductVersion;
            this.minProductVersion = null;
            return this;
        }

        public Builder setIsOsaLe(final boolean isOsaLe) {
            this.isOsaLe = isOsaLe;
            return this;
        }

        public Builder setCredentials(final CREDENTIALSTYPE credentials) {
            this.credentials = credentials;
            return this;
        }

        public Builder setGeneric(final String generic) {
            this.generic = generic;
            return this;
        }

        public Builder setLimits(final LIMITSDOCTYPE limits) {
            this.limits = limits;
            return this;
        }

        public Builder setAcl(final ACLDOCTYPE acl) {
            this.acl = acl;
            return this;
        }

        public Builder setIsAcmInstalled(final boolean isInstalled) {
            isAcmInstalled = isInstalled;
            return this;
        }

        public Builder setDeviceIP(final String deviceIP) {
            this.deviceIP = deviceIP;
            return this;
        }

        public Builder setEndpointAddress(final String endpointAddress) {
            this.endpointAddress = endpointAddress;
            return this;
        }

        public Builder setPapercutHostName(final String papercutHostName) {
            this.papercutHostname = papercutHostName;
            return this;
        }

        public Builder setIsNativeCardReaderAuthenticationEnabled(final boolean isNativeCardReaderAuthenticationEnabled) {
            this.isNativeCardReaderAuthenticationEnabled = isNativeCardReaderAuthenticationEnabled;
            return this;
        }

        public Builder setSecure(final boolean isSecure) {
            this.isSecure = isSecure;
            return this;
        }

        /* Serialization and Deserialization */
        private void writeObject(final ObjectOutputStream oos) throws NotSerializableException {
            // Both hooks throw, so a Builder cannot be written to or resolved from a stream.
            throw new NotSerializableException();
        }

        private Object readResolve() throws NotSerializableException {
            throw new NotSerializableException();
        }
    }

    /* Proxy for Serialization */
    private static final class SerializationProxy extends DeviceSessionBase implements Serializable {
        private static final long serialVersionUID = 178485319018307735L;

        /**
         * Copies the base fields of the session being written.
         */
        private SerializationProxy(final DeviceSessionBase deviceSession) {
            super(deviceSession);
        }

        private Object readResolve() {
            // Reading the proxy back runs the private constructor, giving a session with the
            // persisted fields and fresh transient state: online, counter at 1 and no user
            // sessions.
            return new DeviceSession(this);
        }
    }
}
