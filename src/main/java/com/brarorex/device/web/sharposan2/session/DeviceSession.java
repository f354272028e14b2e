/*
 * Holds the runtime session for one OSA device. It combines the device details inherited from
 * DeviceSessionBase with transient runtime flags, scan job details and a cache of device user
 * sessions keyed by a rotating account id. A Builder collects the details and calls the private
 * copy constructor. Serialization goes through SerializationProxy, which carries only the base
 * fields and rebuilds a fresh DeviceSession on read, so all transient state returns to constructor
 * defaults. beginUserSession logs out any logged-in user, picks an account id that is not cached
 * and stores the new session. purgeUserSessions later drops entries that report themselves
 * obsolete.
 */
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
 * Contains all session data for an OSA device.
 * <p>
 * Serialized through a SerializationProxy; the nested Builder itself cannot be serialized.
 */
@ThreadSafe
public class DeviceSession extends DeviceSessionBase implements Serializable {

  private static final Logger logger = LoggerFactory.getLogger(DeviceSession.class);

  private static final long serialVersionUID = 5933583206098688793L;

  /**
   * 24 * 60 = 1440 minutes, a one-day expiry handed to the user session cache.
   */
  private static final int DEVICE_USER_SESSION_EXPIRY_MINS = 24 * 60;
  /**
   * User session account ids cycle through 1..1000 inclusive; see
   * getNextDeviceUserSessionAccountId.
   */
  private static final int MIN_DEVICE_USER_SESSION_ACCOUNT_ID = 1;
  private static final int MAX_DEVICE_USER_SESSION_ACCOUNT_ID = 1000;
  /**
   * Evaluates to "2000", which is above the 1..1000 range, so it can never equal an id handed out
   * to a device user session.
   */
  public static final String DEVICE_PRINT_SESSION_ACCOUNT_ID =
      String.valueOf(MAX_DEVICE_USER_SESSION_ACCOUNT_ID + 1000);

  /**
   * Runtime-only state. None of it is serialized, and the constructor resets it whenever a session
   * is built or deserialized through the proxy.
   */
  private transient boolean invalidLicense;
  private transient boolean isOnline;
  private transient boolean isEnabled;
  private transient long lastActivity;
  /**
   * Next account id to hand out. It stays within 1..1000 and wraps back to 1 after 1000.
   */
  private transient int nextDeviceUserSessionAccountId;
  private transient String sharpUiSessionId;
  private transient Locale userLocale = null;

  private transient boolean isCardReaderLocked;
  private transient String cardNumberErrorMessage;

  /**
   * Gathers the same fields as the session, because it extends DeviceSessionBase, with
   * papercutDeviceId left at -1 until set. build() copies those fields into a new DeviceSession,
   * and writeObject and readResolve below both throw, so a Builder cannot be written or read back.
   */
  public static final class Builder extends DeviceSessionBase {

    private static final long serialVersionUID = -2744716584404719409L;

    public DeviceSession build() {
      return new DeviceSession(this);
    }

    public Builder setSharpDeviceId(String sharpDeviceId) {
      this.sharpDeviceId = sharpDeviceId;
      return this;
    }

    public Builder setPapercutDeviceName(String papercutDeviceName) {
      this.papercutDeviceName = papercutDeviceName;
      return this;
    }

    public Builder setPapercutDeviceId(long papercutDeviceId) {
      this.papercutDeviceId = papercutDeviceId;
      return this;
    }

    public Builder setOsaDeviceType(OsaDeviceType osaDeviceType) {
      this.osaDeviceType = osaDeviceType;
      return this;
    }

    /**
     * Asks Osa51MinProductVersion for a (compatible flag, minimum version) pair and stores both
     * halves.
     */
    public Builder setProductVersion(final String osaVersion, final String productVersion) {

      final Pair<Boolean, Osa51MinProductVersion> firmwareCompatibility =
          Osa51MinProductVersion.getProductVersionCompatibility(osaVersion, productVersion);
      this.isCompatibleProductVersion = firmwareCompatibility.get0();
      this.minProductVersion = firmwareCompatibility.get1();

      return this;
    }

    /**
     * Sets the flag directly and clears the minimum version, so getMinProductVersion later returns
     * an empty string.
     */
    public Builder setProductCompatibility(final boolean isCompatibleProductVersion) {

      this.isCompatibleProductVersion = isCompatibleProductVersion;
      this.minProductVersion = null;

      return this;
    }

    public Builder setCredentials(CREDENTIALSTYPE credentials) {
      this.credentials = credentials;
      return this;
    }

    public Builder setGeneric(String generic) {
      this.generic = generic;
      return this;
    }

    public Builder setLimits(LIMITSDOCTYPE limits) {
      this.limits = limits;
      return this;
    }

    public Builder setAcl(ACLDOCTYPE acl) {
      this.acl = acl;
      return this;
    }

    public Builder setIsAcmInstalled(boolean isInstalled) {
      this.isAcmInstalled = isInstalled;
      return this;
    }

    public Builder setDeviceIP(String deviceIP) {
      this.deviceIP = deviceIP;
      return this;
    }

    public Builder setEndpointAddress(String endpointAddress) {
      this.endpointAddress = endpointAddress;
      return this;
    }

    public Builder setPapercutHostName(String papercutHostName) {
      this.papercutHostname = papercutHostName;
      return this;
    }

    public Builder setIsNativeCardReaderAuthenticationEnabled(boolean isNativeCardReaderAuthenticationEnabled) {
      this.isNativeCardReaderAuthenticationEnabled = isNativeCardReaderAuthenticationEnabled;
      return this;
    }

    public Builder setSecure(boolean isSecure) {
      this.isSecure = isSecure;
      return this;
    }

    /**
     * Throwing here makes any attempt to serialize a Builder fail.
     */
    private void writeObject(ObjectOutputStream oos) throws NotSerializableException {
      throw new NotSerializableException();
    }

    /**
     * Also throws, so a Builder can never come out of a stream either.
     */
    private Object readResolve() throws NotSerializableException {
      throw new NotSerializableException();
    }
  }

  private static final class SerializationProxy extends DeviceSessionBase implements Serializable {

    private static final long serialVersionUID = 178485319018307735L;

    private SerializationProxy(final DeviceSessionBase deviceSession) {
      super(deviceSession);
    }

    private Object readResolve() {
      return new DeviceSession(this);
    }
  }

  private transient String scanOsaApp;
  private transient ScanDetails scanDetails;

  /**
   * Device user sessions keyed by their sharp user account id string; entries expire after
   * DEVICE_USER_SESSION_EXPIRY_MINS.
   */
  private final transient Cache<String, DeviceUserSession> userSessions;


  /**
   * Copies every base field, then sets the defaults: online, not enabled, valid license, card
   * reader unlocked, empty card error message, id counter at 1, and last activity set to now.
   */
  private DeviceSession(final DeviceSessionBase deviceDetails) {

    super(deviceDetails);

    this.invalidLicense = false;
    this.isOnline = true;
    this.isEnabled = false;
    this.sharpUiSessionId = null;
    this.scanOsaApp = null;
    this.nextDeviceUserSessionAccountId = MIN_DEVICE_USER_SESSION_ACCOUNT_ID;
    this.isCardReaderLocked = false;
    this.cardNumberErrorMessage = "";

    this.userSessions =
        Caches.createCache(DEVICE_USER_SESSION_EXPIRY_MINS, TimeUnit.MINUTES, false);

    this.updateActivity();

    Preconditions.checkNotNull(userSessions);
  }

  /**
   * Overwrites only the base device fields under the instance lock; transient runtime state and
   * cached user sessions are left as they are.
   */
  public synchronized void copyPersistedSettings(final DeviceSessionBase deviceDetails) {
    this.copyValues(deviceDetails);
  }



  /**
   * Rejects blank ids or names first, so a failed call changes nothing. It then records the UI
   * session id, allocates an account id, logs out existing users and caches the new session.
   */
  public synchronized DeviceUserSession beginUserSession(
      @Nullable final String sharpUiSessionId, @Nullable final String authenticatedUsername) {

    if (StringUtils.isBlank(sharpUiSessionId)) {
      throw new IllegalArgumentException("Invalid UI session ID");
    }

    if (StringUtils.isBlank(authenticatedUsername)) {
      throw new IllegalArgumentException("Invalid authenticated user name");
    }

    this.setSharpUiSessionId(sharpUiSessionId);

    String userAccountId = null;

    // Skips ids still held in the cache. For example, with the counter at 1 and ids 1 and 2
    // cached, the loop draws 1, then 2, then settles on 3.
    do {
      userAccountId = this.getNextDeviceUserSessionAccountId();
    } while (userSessions.getIfPresent(userAccountId) != null);

    // Log out any currently logged in user.
    userSessions.asMap().values().stream()
      .filter(DeviceUserSession::isLoggedIn)
      .forEach(DeviceUserSession::logoutSession);

    // Logged-out sessions stay cached until purgeUserSessions or expiry removes them, which is why
    // the id loop above has to skip them.
    final DeviceUserSession userSession =
        new DeviceUserSession(sharpDeviceId, authenticatedUsername, userAccountId);

    userSessions.put(userSession.getSharpUserAccountId(), userSession);

    this.updateActivity();

    logger.debug("Begin new device user session {}", userSession);

    return userSession;
  }

  /**
   * Empty when nothing is cached under the id, including after purge or expiry.
   */
  public Optional<DeviceUserSession> getUserSession(String sharpUserAccountId) {
    return Optional.ofNullable(userSessions.getIfPresent(sharpUserAccountId));
  }

  /**
   * Only logs the session out; the entry stays cached, and an unknown id does nothing.
   */
  public void endUserSession(String userAccountId) {
    getUserSession(userAccountId).ifPresent(DeviceUserSession::logoutSession);
  }

  /**
   * Returns the first logged-in session found. beginUserSession logs out every logged-in session
   * before adding one, so normally at most one matches.
   */
  public Optional<DeviceUserSession> getLoggedInUserSession() {
    return userSessions.asMap().values().stream()
        .filter(DeviceUserSession::isLoggedIn)
        .findFirst();
  }

  public synchronized boolean hasLoggedInUserSession() {
    return getLoggedInUserSession().isPresent();
  }

  /**
   * Logs out first, then purges, so any sessions that logging out makes obsolete are dropped in
   * the same call.
   */
  public void endLoggedInUserSession() {
    getLoggedInUserSession().ifPresent(DeviceUserSession::logoutSession);
    purgeUserSessions();
  }

  public synchronized void purgeUserSessions() {

    // Keys are collected before invalidating so the map is not changed while its values are being
    // streamed.
    final List<String> obsoleteCacheKeys = userSessions.asMap().values().stream()
        .filter(DeviceUserSession::isObsolete)
        .map(DeviceUserSession::getSharpUserAccountId)
        .collect(Collectors.toList());

    if (!obsoleteCacheKeys.isEmpty()) {
      userSessions.invalidateAll(obsoleteCacheKeys);
    }
  }

  /**
   * False when no active login tracks the job, or when the tracked job is not an integrated scan
   * job.
   */
  public boolean isIntegratedScanJob(final String jobId) {
    return getTrackedJob(jobId)
        .map(Pair::get1)
        .map(Job::isIntegratedScanJob)
        .orElse(false);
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

  /**
   * Unlike the Builder setter, this validates through Device.isValidDeviceId and throws instead of
   * storing a bad id.
   */
  public void setPapercutDeviceId(final long papercutDeviceId) {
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
   * Delegates to OsaAclUtil with this session's acl object, holding the instance lock while it
   * runs.
   */
  synchronized void enableFeaturesWithExclusions(String[] exclusions) {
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

  /**
   * Returns an empty string when no minimum version is known, for example after
   * setProductCompatibility.
   */
  public synchronized String getMinProductVersion() {
    return minProductVersion != null ? minProductVersion.toString() : "";
  }

  public synchronized boolean hasScanOsaApp() {
    return StringUtils.isNotEmpty(scanOsaApp);
  }

  /**
   * Stores the locale as given, null included, but both the device and the personal account lookup
   * receive Locale.getDefault() in place of a null locale.
   */
  public synchronized void setUserLocale(ExtDeviceAPI extDeviceAPI, Locale userLocale,
      UserSession userSession) {

    this.userLocale = userLocale;
    // Give device the default locale if their user one is null.
    extDeviceAPI.setUserLocale(papercutDeviceId, userLocale != null ? userLocale : Locale.getDefault());
    // The personal account is looked up only when a user session is supplied, and it is set only
    // if the lookup returns a value.
    if (userSession != null) {
      extDeviceAPI.getPersonalAccount(userSession.getUsername(),
              userLocale != null ? userLocale : Locale.getDefault(),
              papercutDeviceId).ifPresent(userSession::setPersonalAccount);
    }
  }

  public synchronized Locale getUserLocale() {
    return userLocale;
  }

  /**
   * Reports valid-license as the inverse of invalidLicense and shows lastActivity as a Date.
   */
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
   * Returns the current value, then advances it. For example, at 1000 it returns "1000", the
   * counter becomes 1001, which is above the maximum, so it resets to 1.
   */
  private synchronized String getNextDeviceUserSessionAccountId() {
    final String accountId = String.valueOf(nextDeviceUserSessionAccountId);
    ++nextDeviceUserSessionAccountId;
    if (nextDeviceUserSessionAccountId > MAX_DEVICE_USER_SESSION_ACCOUNT_ID) {
      nextDeviceUserSessionAccountId = MIN_DEVICE_USER_SESSION_ACCOUNT_ID;
      logger.debug("Next device user session account id reset to minimum");
    }
    return accountId;
  }

  public synchronized String getSharpUiSessionId() {
    return sharpUiSessionId;
  }

  public synchronized void setSharpUiSessionId(String sharpUiSessionId) {
    this.sharpUiSessionId = sharpUiSessionId;
  }

  public boolean isSecure() {
    return isSecure;
  }

  /**
   * Null when no scan details are set; the same holds for the two getters below.
   */
  @Nullable
  public synchronized String getSharpScanJobId() {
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

  /**
   * Both job ids must be non-blank, or the call throws. A blank or whitespace-only document name
   * is stored as null, and other names are trimmed.
   */
  public synchronized void setScanDetails(
      final String sharpScanJobId, final String papercutScanJobId, final String documentName) {

    if (StringUtils.isBlank(sharpScanJobId)) {
      throw new IllegalArgumentException("Invalid vendor scan job ID.");
    }

    if (StringUtils.isBlank(papercutScanJobId)) {
      throw new IllegalArgumentException("Invalid Papercut scan job ID.");
    }

    scanDetails = new ScanDetails(sharpScanJobId, papercutScanJobId, StringUtils.trimToNull(documentName));
  }

  /**
   * Drops all three scan values at once, so the getters above return null afterwards.
   */
  public synchronized void clearScanJobDetails() {
    scanDetails = null;
  }

  public synchronized boolean hasScanJobDetails() {
    return scanDetails != null;
  }

  public synchronized boolean isEnabled() {
    return this.isEnabled;
  }

  public synchronized void setEnabled(boolean enabled) {
    this.isEnabled = enabled;
  }

  public synchronized boolean isCardReaderLocked() {
    return isCardReaderLocked;
  }

  public synchronized void setCardReaderLocked(boolean cardReaderLocked) {
    isCardReaderLocked = cardReaderLocked;
  }

  public synchronized String getCardNumberErrorMessage() {
    return cardNumberErrorMessage;
  }

  public synchronized void setCardNumberErrorMessage(final String cardNumberErrorMessage) {
    this.cardNumberErrorMessage = cardNumberErrorMessage;
  }

  /**
   * Package-private, and only includes sessions that report themselves active.
   */
  synchronized List<DeviceUserSession> getActiveLogins() {
    return userSessions.asMap().values().stream()
        .filter(DeviceUserSession::isActive)
        .collect(Collectors.toList());
  }

  /**
   * Passes the currently open integrated scan job id, which may be null, to every cached session
   * whose authenticated username equals the given name.
   */
  public synchronized boolean userHasUncommittedEscrowTx(final String username) {

    final String openIntegratedScanJobId = getPapercutScanJobId();

    return userSessions.asMap().values().stream()
        .filter(userSession -> userSession.getAuthenticatedUsername().equals(username))
        .anyMatch(ds -> ds.hasUncommittedEscrowTx(openIntegratedScanJobId));
  }

  /**
   * Flattens every cached session's list of jobs with uncommitted escrow transactions into one
   * list.
   */
  public synchronized List<Job> getJobsWithUncommittedEscrowTx() {
    return userSessions.asMap().values().stream()
        .map(DeviceUserSession::getJobsWithUncommittedEscrowTx)
        .flatMap(Collection::stream)
        .collect(Collectors.toList());
  }

  /**
   * Serialization writes a SerializationProxy in place of this object.
   */
  private Object writeReplace() {
    return new SerializationProxy(this);
  }

  /**
   * Rejects any stream that tries to build a DeviceSession directly instead of through the proxy.
   */
  private void readObject(ObjectInputStream stream) throws InvalidObjectException {
    throw new InvalidObjectException("Proxy required");
  }

  /**
   * Pairs each active login with its job for the id, or null, drops the null pairs, and returns
   * the first match in map iteration order.
   */
  public Optional<Pair<DeviceUserSession, Job>> getTrackedJob(final String jobId) {
    final Optional<Pair<DeviceUserSession, Job>> trackedJob = getActiveLogins().stream()
        .map(s -> Pair.from(s, s.getJobById(jobId).orElse(null)))
        .filter(s -> s.get1() != null)
        .findFirst();

    trackedJob.ifPresent(deviceUserSessionJobPair -> {
      getUserSession(deviceUserSessionJobPair.get0().getSharpUserAccountId());
    });

    return trackedJob;
  }

  /**
   * Concatenates the matching jobs from every active login; the list is empty when there are none.
   */
  public List<Job> getJobsByScanJobId(final String papercutScanJobId) {
    final List<Job> jobs = new ArrayList<>();
    getActiveLogins().forEach(s -> jobs.addAll(s.getJobsByScanJobId(papercutScanJobId)));
    return jobs;
  }

  /**
   * True unless the logged-in user's integrated scan job id equals the given id, ignoring case.
   * With no logged-in user or no scan job it is true; "ABC" against "abc" gives false.
   */
  public boolean isStaleScanJob(final String papercutScanJobId) {
    return getLoggedInUserSession()
        .flatMap(DeviceUserSession::getIntegratedScanJobId)
        .map(serverJobId -> !papercutScanJobId.equalsIgnoreCase(serverJobId))
        .orElse(true);
  }

}
