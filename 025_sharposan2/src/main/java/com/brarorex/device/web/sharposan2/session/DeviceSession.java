package com.brarorex.device.web.sharposan2.session;

import biz.papercut.pcng.util.ObjectUtils;
import biz.papercut.pcng.util.tuple.Pair;

import com.google.common.base.Preconditions;
import com.google.common.cache.Cache;
import com.brarorex.device.web.session.UserSession;
import com.brarorex.device.web.sharposan2.osa.Osa51MinProductVersion;
import com.brarorex.device.web.sharposan2.osa.OsaAclUtil;
import com.brarorex.device.web.sharposan2.osa.OsaDeviceType;
import com.brarorex.device.web.sharposan2.scan.ScanDetails;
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
 * Describes a device session holding information about the device and
 * end-point, together with the user sessions started at the device.
 */
@ThreadSafe
public class DeviceSession extends DeviceSessionBase implements Serializable {

    private static final Logger logger = LoggerFactory.getLogger(DeviceSession.class);

    private static final long serialVersionUID = 5933583206098688793L;

    private static final int DEVICE_USER_SESSION_EXPIRY_MINS = 24 * 60; // 1 day.
    private static final int MIN_DEVICE_USER_SESSION_ACCOUNT_ID = 1;
    private static final int MAX_DEVICE_USER_SESSION_ACCOUNT_ID = 1000;

    /**
     * The value is "2000", outside the 1 to 1000 range that user sessions get, so it can never
     * match a DeviceUserSession account id.
     */
    public static final String DEVICE_PRINT_SESSION_ACCOUNT_ID = String.valueOf(MAX_DEVICE_USER_SESSION_ACCOUNT_ID * 2);

    /**
     * A device "User Session Account ID" identifies an authenticated user session.
     * This holds the next account ID to be handed out.
     */
    private transient int nextDeviceUserSessionAccountId;

    private transient Cache<String, DeviceUserSession> userSessions;

    /**
     * True if the device license is invalid.
     */
    private transient boolean invalidLicense;

    /**
     * True if the device is online.
     */
    private transient boolean isOnline;

    /**
     * True if this session is enabled and ready for a new login, by comparison
     * to an Unauthenticated session.
     */
    private transient boolean isEnabled;

    /**
     * Milliseconds since the epoch, set by updateActivity.
     */
    private transient long lastActivity;
    private transient String sharpUiSessionId;
    private transient Locale userLocale = null;
    private transient String scanOsaApp; // Name of the single-instance scan integration application, null if not detected/obtained.

    private transient ScanDetails scanDetails;

    private DeviceSession(final DeviceSessionBase sessionBase) {

        // The constructor is the only path for both Builder.build and proxy deserialization, so
        // all transient state must be set up here.
        super(sessionBase);

        this.invalidLicense = false;
        this.isOnline = true;
        this.isEnabled = false;
        this.sharpUiSessionId = null;
        this.scanOsaApp = null;
        this.nextDeviceUserSessionAccountId = MIN_DEVICE_USER_SESSION_ACCOUNT_ID;
        // User sessions are cached with a one-day expiry.
        this.userSessions = Caches.createCache(DEVICE_USER_SESSION_EXPIRY_MINS, TimeUnit.MINUTES, false);

        updateActivity();

        // Fails fast if the cache factory returns null, since every user-session method
        // dereferences the cache.
        Preconditions.checkNotNull(this.userSessions);
    }

    /**
     * Used during DeviceSession refresh to copy existing device settings.
     */
    public synchronized void copyPersistedSettings(final DeviceSessionBase sessionBase) {
        // Only the base fields are replaced. User sessions, flags and scan details carry over
        // across the refresh.
        copyValues(sessionBase);
    }

    /**
     * Initializes a new device (user) session resulting from the authentication of a
     * user at the device.
     *
     * @param uiSessionId           The OSA-specific session ID.
     * @param authenticatedUsername the authenticated username.
     * @return the new DeviceUserSession object.
     * @throws IllegalArgumentException if uiSessionId or authenticatedUsername are
     *                                  blank or null.
     */
    public synchronized DeviceUserSession beginUserSession(@Nullable final String uiSessionId,
                                                           @Nullable final String authenticatedUsername) {

        if (StringUtils.isBlank(uiSessionId))
            throw new IllegalArgumentException("Invalid UI session ID");
        if (StringUtils.isBlank(authenticatedUsername))
            throw new IllegalArgumentException("Invalid authenticated user name");

        // The UI session id is recorded before any check on user sessions, so it is replaced even
        // if allocation then takes several tries.
        setSharpUiSessionId(uiSessionId);

        // Each DeviceUserSession must be uniquely identified by the AccountID value.

        String accountId;

        // Because ids wrap, one may still belong to a cached session, including a logged-out one.
        // Such ids are skipped until a free one comes up, so an id is only reused after
        // purgeUserSessions or cache expiry has removed its holder.
        do {

            // This will generate a new AccountID value until it can be assigned to a new DeviceUserSession.

            accountId = getNextDeviceUserSessionAccountId();

        } while (userSessions.getIfPresent(accountId) != null);

        // There can only be 1 logged-in DeviceUserSession, so log out any logged-in user sessions.

        userSessions.asMap().values().stream()
                .filter(DeviceUserSession::isLoggedIn)
                .forEach(DeviceUserSession::logoutSession);

        // Earlier sessions are logged out, not removed, so at most one session stays logged in and
        // the others can still answer queries for their properties.
        final DeviceUserSession userSession = new DeviceUserSession(sharpDeviceId, authenticatedUsername, accountId);

        userSessions.put(userSession.getSharpUserAccountId(), userSession);

        updateActivity();

        logger.debug("Begin new device user session {}", userSession);

        return userSession;
    }

    /**
     * Get a DeviceUserSession for the given OSA-provided account id.
     *
     * @return DeviceUserSession.
     */
    public Optional<DeviceUserSession> getUserSession(final String sharpUserAccountId) {
        return Optional.ofNullable(userSessions.getIfPresent(sharpUserAccountId));
    }

    /**
     * Ends a user session by accountId, but leaves the session intact in order to satisfy
     * future requests for the session's properties, such as the authenticated user name.
     */
    public void endUserSession(final String accountId) {
        // The entry stays cached, and an unknown account id is ignored.
        getUserSession(accountId).ifPresent(DeviceUserSession::logoutSession);
    }

    /**
     * Get the active 1 and only logged-in user session or nothing.
     */
    public Optional<DeviceUserSession> getLoggedInUserSession() {
        // Not synchronized. It reads Guava's concurrent asMap view, and the result is empty when
        // no session is logged in.
        return userSessions.asMap().values().stream()
                .filter(DeviceUserSession::isLoggedIn)
                .findFirst();
    }

    /**
     * @return true if there is a (logged-in) user session, false otherwise.
     */
    public synchronized boolean hasLoggedInUserSession() {
        return getLoggedInUserSession().isPresent();
    }

    /**
     * Ends the 1 logged in user session that has associated with this device (if any) leaving any
     * other non-logged out sessions intact.
     */
    public void endLoggedInUserSession() {
        getLoggedInUserSession().ifPresent(DeviceUserSession::logoutSession);
        // Runs after logout so that any session marked obsolete can be dropped from the cache at
        // once.
        purgeUserSessions();
    }

    public synchronized void purgeUserSessions() {

        // Retrieve a list of keys that have been "soft" marked as Obsolete and can be removed from the underlying Cache.

        final List<String> obsoleteCacheKeys =
                userSessions.asMap().values().stream()
                        .filter(DeviceUserSession::isObsolete)
                        .map(DeviceUserSession::getSharpUserAccountId)
                        .collect(Collectors.toList());

        // Removing obsolete entries is what frees their account ids for reuse by beginUserSession.
        if (!obsoleteCacheKeys.isEmpty())
            userSessions.invalidateAll(obsoleteCacheKeys); // Hard remove. Allow beginUserSession() to reuse the account id.
    }

    public boolean isIntegratedScanJob(final String sharpJobId) {
        // Only jobs in active logins are searched. An unknown job id gives false.
        return getTrackedJob(sharpJobId)
                .map(Pair::get1)
                .map(Job::isIntegratedScanJob)
                .orElse(false);
    }

    public boolean isNativeCardReaderAuthenticationEnabled() {
        return this.isNativeCardReaderAuthenticationEnabled;
    }

    /**
     * Gets the device ID assigned by Sharp. This identifies the client device.
     *
     * @return the sharpDeviceId
     */
    public String getSharpDeviceId() {
        return sharpDeviceId;
    }

    public OsaDeviceType getOSADeviceType() {
        return osaDeviceType;
    }

    /**
     * @return the PaperCut device ID.
     */
    public long getPapercutDeviceId() {
        return papercutDeviceId;
    }

    /**
     * @param papercutDeviceId the papercutDeviceId to set
     */
    public void setPapercutDeviceId(final long papercutDeviceId) {

        // An invalid id throws and leaves the current id unchanged.
        if (!Device.isValidDeviceId(papercutDeviceId)) throw new IllegalArgumentException("Invalid device id");

        this.papercutDeviceId = papercutDeviceId;
    }

    /**
     * @return the papercutDeviceName
     */
    public String getPapercutDeviceName() {
        return papercutDeviceName;
    }

    /**
     * @param papercutDeviceName the PaperCut device name.
     */
    void setPapercutDeviceName(final String papercutDeviceName) {
        this.papercutDeviceName = papercutDeviceName;
    }

    /**
     * @return the endpointAddress
     */
    public String getEndpointAddress() {
        return endpointAddress;
    }

    /**
     * @return the credentials
     */
    public CREDENTIALSTYPE getCredentials() {
        return credentials;
    }

    /**
     * @return the limits
     */
    public LIMITSDOCTYPE getLimits() {
        return limits;
    }

    /**
     * @return the generic value
     */
    public String getGeneric() {
        return generic;
    }

    /**
     * @return the papercutHostname
     */
    public String getPapercutHostname() {
        return papercutHostname;
    }

    /**
     * @return the acl parameters from the server
     */
    public ACLDOCTYPE getAcl() {
        return acl;
    }

    synchronized void enableFeaturesWithExclusions(final String[] exclusions) {
        OsaAclUtil.enableDeviceFeaturesWithExclusions(this.acl, exclusions);
    }

    /**
     * True if device is online, false otherwise.
     */
    public synchronized boolean isOnline() {
        return this.isOnline;
    }

    /**
     * Updates the device session with the most recent online status.
     */
    public synchronized void setIsOnline(boolean isOnline) {
        this.isOnline = isOnline;
    }

    /**
     * @return the deviceIP
     */
    public String getDeviceIP() {
        return deviceIP;
    }

    /**
     * @return timestamp of last activity on this session
     */
    public synchronized long getLastActivity() {
        return this.lastActivity;
    }

    /**
     * updates the last activity on this session
     */
    public synchronized void updateActivity() {
        this.lastActivity = System.currentTimeMillis();
    }

    /**
     * Indicates an invalid license.
     */
    public synchronized boolean isInvalidLicense() {
        return invalidLicense;
    }

    public synchronized void setInvalidLicense(final boolean invalidLicense) {
        this.invalidLicense = invalidLicense;
    }

    public synchronized boolean isIncompatibleBrowser() {
        return this.isIncompatibleBrowser;
    }

    /**
     * This setter can only raise the flag.
     */
    public synchronized void setIncompatibleBrowser() {
        this.isIncompatibleBrowser = true;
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

    public synchronized String getMinProductVersion() {
        // Gives "" when no minimum version is known, for example after setProductCompatibility.
        return minProductVersion != null ? minProductVersion.toString() : "";
    }

    public synchronized boolean hasScanOsaApp() {
        return StringUtils.isNotEmpty(scanOsaApp);
    }

    public synchronized void setUserLocale(final ExtDeviceAPI extDeviceAPI, final Locale userLocale, final UserSession userSession) {

        this.userLocale = userLocale;

        // Notify the External Device API that the device locale has changed.

        extDeviceAPI.setUserLocale(papercutDeviceId, userLocale != null ? userLocale : Locale.getDefault());

        // Without a user session only the device-level locale is updated.
        if (userSession != null) {

            // Once the user session is available, localize the Personal Account.

            extDeviceAPI.getPersonalAccount(
                    userSession.getUsername(),
                    userLocale != null ? userLocale : Locale.getDefault(),
                    papercutDeviceId).ifPresent(userSession::setPersonalAccount);
        }
    }

    public synchronized Locale getUserLocale() {
        return userLocale;
    }

    @Override
    public String toString() {

        return ObjectUtils.createToStringBuilder(this)
                .append("osa-device-id", sharpDeviceId)
                .append("osa-ui-session-id", sharpUiSessionId)
                .append("sys-device-id", papercutDeviceId)
                .append("sys-device-name", papercutDeviceName)
                .append("device-ip", deviceIP)
                .append("device_type", osaDeviceType)
                .append("is-firmware-compatible", isCompatibleProductVersion)
                .append("min-firmware-version", minProductVersion)
                .append("online", isOnline)
                .append("valid-license", !invalidLicense)
                .append("user-locale", userLocale)
                .append("last-activity", new Date(lastActivity))
                .toString();
    }

    /**
     * Generates an account ID used to uniquely identify each DeviceUserSession.
     */
    private synchronized String getNextDeviceUserSessionAccountId() {

        final String userAccountId = String.valueOf(nextDeviceUserSessionAccountId);

        // Ids wrap round. After "1000" is handed out the counter goes to 1001, which is over the
        // maximum, so the next id is "1" again.
        if (++nextDeviceUserSessionAccountId > MAX_DEVICE_USER_SESSION_ACCOUNT_ID) {
            nextDeviceUserSessionAccountId = MIN_DEVICE_USER_SESSION_ACCOUNT_ID;
            logger.debug("Next device user session account id reset to minimum");
        }

        return userAccountId;
    }

    public synchronized String getSharpUiSessionId() {
        return sharpUiSessionId;
    }

    public synchronized void setSharpUiSessionId(final String uiSessionId) {
        this.sharpUiSessionId = uiSessionId;
    }

    /**
     * True if the device session is secure.
     */
    public boolean isSecure() {
        return isSecure;
    }

    /**
     * Retrieves the device's scan job ID, used to track status.
     */
    @Nullable
    public synchronized String getSharpScanJobId() {
        return scanDetails != null ? scanDetails.getSharpScanJobId() : null;
    }

    /**
     * Retrieves the device's PaperCut scan job ID, used to track status.
     */
    @Nullable
    public synchronized String getPapercutScanJobId() {
        return scanDetails != null ? scanDetails.getPapercutScanJobId() : null;
    }

    /**
     * Retrieves the PaperCut integrated scan document's name.
     */
    @Nullable
    public synchronized String getScanDocumentName() {
        return scanDetails != null ? scanDetails.getScanDocumentName() : null;
    }

    public synchronized void setScanDetails(final String sharpScanJobId, final String papercutScanJobId, final String papercutJobName) {

        if (StringUtils.isBlank(sharpScanJobId)) throw new IllegalArgumentException("Invalid vendor scan job ID.");
        if (StringUtils.isBlank(papercutScanJobId)) throw new IllegalArgumentException("Invalid Papercut scan job ID.");

        // A blank job name is stored as null, so getScanDocumentName then gives null.
        this.scanDetails = new ScanDetails(sharpScanJobId, papercutScanJobId, StringUtils.trimToNull(papercutJobName));
    }

    public synchronized void clearScanJobDetails() {
        this.scanDetails = null;
    }

    public synchronized boolean hasScanJobDetails() {
        return this.scanDetails != null;
    }

    /**
     * True if this session can be used for a login request, false otherwise.
     */
    public synchronized boolean isEnabled() {
        return this.isEnabled;
    }

    public synchronized void setEnabled(final boolean enableSession) {
        this.isEnabled = enableSession;
    }

    /**
     * Selects by isActive, which is a separate test from isLoggedIn.
     */
    synchronized List<DeviceUserSession> getActiveLogins() {
        return userSessions.asMap().values().stream()
                .filter(DeviceUserSession::isActive)
                .collect(Collectors.toList());
    }

    public synchronized boolean userHasUncommittedEscrowTx(final String authenticatedUsername) {

        // May be null when no scan details are set, and it is passed on as is.
        final String openIntegratedScanJobId = getPapercutScanJobId();

        return userSessions.asMap().values().stream()
                .filter(userSession -> userSession.getAuthenticatedUsername().equals(authenticatedUsername))
                .anyMatch(ds -> ds.hasUncommittedEscrowTx(openIntegratedScanJobId));
    }

    public synchronized List<Job> getJobsWithUncommittedEscrowTx() {

        // Gathers jobs from all cached sessions, logged out ones included.
        return userSessions.asMap().values().stream()
                .map(DeviceUserSession::getJobsWithUncommittedEscrowTx)
                .flatMap(Collection::stream)
                .collect(Collectors.toList());
    }

    /**
     * Instead of serializing "this" DeviceSession, return a SerializationProxy object
     * that limits the serialized state.
     */
    private Object writeReplace() {
        // Only the DeviceSessionBase state goes through the proxy. Every transient field of this
        // class, such as user sessions, the online and enabled flags, scan details and the id
        // counter, is left out of the stream.
        return new SerializationProxy(this);
    }

    /**
     * Direct deserialization is rejected; the serialization proxy must be used.
     */
    private void readObject(final ObjectInputStream ois) throws InvalidObjectException {
        // A stream that names DeviceSession directly is refused, so a DeviceSession can only be
        // rebuilt through SerializationProxy.readResolve.
        throw new InvalidObjectException("Proxy required");
    }

    public Optional<Pair<DeviceUserSession, Job>> getTrackedJob(final String jobId) {

        final Optional<Pair<DeviceUserSession, Job>> trackedJob =
                getActiveLogins().stream()
                        .map(ds -> Pair.from(ds, ds.getJobById(jobId).orElse(null)))
                        .filter(pair -> pair.get1() != null)
                        .findFirst();

        if (trackedJob.isPresent())
            getUserSession(trackedJob.get().get0().getSharpUserAccountId());

        return trackedJob;
    }

    public List<Job> getJobsByScanJobId(final String papercutScanJobId) {

        final List<Job> jobs = new ArrayList<>();

        // Collects matches from every active login, giving an empty list when there are none.
        getActiveLogins().forEach(userSession -> jobs.addAll(userSession.getJobsByScanJobId(papercutScanJobId)));

        return jobs;
    }

    public boolean isStaleScanJob(final String papercutScanJobId) {
        // True when nobody is logged in, when the logged-in session has no integrated scan job, or
        // when the ids differ. Letter case is ignored in the comparison.
        return getLoggedInUserSession()
                .flatMap(DeviceUserSession::getIntegratedScanJobId)
                .map(serverJobId -> !papercutScanJobId.equalsIgnoreCase(serverJobId))
                .orElse(true);
    }

    public static final class Builder extends DeviceSessionBase {

        private static final long serialVersionUID = -2744716584404719409L;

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

        public Builder setOsaDeviceType(final OsaDeviceType deviceType) {
            this.osaDeviceType = deviceType;
            return this;
        }

        /**
         * Both fields come from one compatibility lookup so they always agree.
         */
        public Builder setProductVersion(final String deviceSoftwareVersion, final String hardwareName) {

            final Pair<Boolean, Osa51MinProductVersion> compatibilityPair =
                    Osa51MinProductVersion.getProductVersionCompatibility(deviceSoftwareVersion, hardwareName);

            this.isCompatibleProductVersion = compatibilityPair.get0();
            this.minProductVersion = compatibilityPair.get1();

            return this;
        }

        /**
         * Clearing the minimum version makes getMinProductVersion give "".
         */
        public Builder setProductCompatibility(final boolean isCompatibleProductVersion) {
            this.isCompatibleProductVersion = isCompatibleProductVersion;
            this.minProductVersion = null;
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

        public Builder setIsAcmInstalled(final boolean isACMInstalled) {
            this.isAcmInstalled = isACMInstalled;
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

        /**
         * A Builder can never be written to a stream, even though DeviceSessionBase is
         * serializable.
         */
        private void writeObject(final ObjectOutputStream oos) throws NotSerializableException {
            throw new NotSerializableException();
        }

        /**
         * A Builder can never come back from a stream either.
         */
        private Object readResolve() throws NotSerializableException {
            throw new NotSerializableException();
        }
    } // Builder.

    /**
     * A serialization proxy for the DeviceSession class.
     */
    private static final class SerializationProxy extends DeviceSessionBase implements Serializable {

        private static final long serialVersionUID = 178485319018307735L;

        /**
         * Copies only the persisted base fields from the session being written.
         */
        private SerializationProxy(final DeviceSessionBase deviceSession) {
            super(deviceSession);
        }

        /**
         * Serialization magic that returns the full representation of the serialized object.
         */
        private Object readResolve() {
            // Going through the private constructor gives a deserialized session the same fresh
            // defaults as a built one: online, not enabled, no user sessions, and ids starting at
            // 1.
            return new DeviceSession(this);
        }
    } // SerializationProxy.
} // class DeviceSession.
