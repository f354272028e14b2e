/*
 * Gives an external host such as TWAIN a user session with its own id, so that commands run
 * against the device have a valid session to use. The constructor treats a blank name as an
 * anonymous session under the TWAIN name. It then looks up user details for named users only,
 * creates a random auth id, and gets a session id and a device user id from the owning
 * DeviceSessionImpl. Copy rights are delegated to the external device API, and anonymous sessions
 * are always denied. Costs and balances are zero, job details are only logged, and pull-print and
 * scan session calls throw ServiceException. Returning the counter ticket ends the session by
 * clearing the device session's host-based user session.
 */
package com.brarorex.device.web.konica.session;

import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.AvailableCreditAndBalance;
import com.brarorex.server.lang.ext.device.BasicUserDetails;
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.JobDetails;
import com.brarorex.server.lang.ext.device.JobType;

import java.math.BigDecimal;
import java.util.Collections;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * A special user session for external hosts. Normally this will be for TWAIN. Some features need to run valid commands against the device and therefore need a valid session that has its own Id. This
 * class will hold the minimum of data required for those requests to proceed.
 */
final class ExternalHostUserSession implements UserSession {

  private static final Logger logger = LoggerFactory.getLogger(ExternalHostUserSession.class);

  /**
   * Used as the user name for every anonymous session, so getRealUsername and getExternalUsername
   * return it whenever a blank name was given.
   */
  static final String TWAIN_USERNAME = "TWAIN";

  private final DeviceSessionImpl deviceSession;
  private final String _userName;
  private final BasicUserDetails _userDetails;
  /**
   * A fresh random UUID for each instance, not derived from the user, so two sessions for the same
   * user get different auth ids.
   */
  private final String sessionAuthId;
  private final boolean anonymousSession;
  private final int id;
  private final int deviceUserId;

  /**
   * Creates a new user session for the given user name. A blank user name creates an anonymous TWAIN session.
   */
  ExternalHostUserSession(DeviceSessionImpl deviceSession, @Nullable final String userName) throws ServiceException {
    this.deviceSession = deviceSession;
    // The order of these assignments matters: createSessionId reads anonymousSession and
    // _userName, and the device user id mapping needs the session id, so each field must be set
    // before the next line uses it.
    this.anonymousSession = isAnonymousSession(userName);
    this._userName = anonymousSession ? TWAIN_USERNAME : userName;
    // Details are fetched only for named users; anonymous sessions keep null, which
    // getEmailAddress checks before reading them.
    this._userDetails = anonymousSession ? null : deviceSession.getBasicUserDetails(this._userName);
    this.sessionAuthId = UUID.randomUUID().toString();
    this.id = createSessionId();
    // The session id from the line above is passed into the device user id mapping, so this call
    // has to come after createSessionId.
    this.deviceUserId = deviceSession.mapToDeviceUserId(this._userName, deviceSession.getDeviceConfigLocale(),
        this.id);

    // A blank but non-null name still logs here even though it became the anonymous TWAIN session;
    // a null name logs nothing.
    if (userName != null) {
      logger.debug("{}Start external host session for user: {}/{}-userID {}-sessionId {}",
          getDisplayName(), _userName, _userDetails, deviceUserId, id);
    }
  }

  private int createSessionId() throws ServiceException {
    // Anonymous sessions use the reserved session id
    if (anonymousSession) {
      return 30000;
    }

    // Named users get their id from the device session's mapping, called with a null second
    // argument and the device's configured locale.
    return deviceSession.mapToSessionId(_userName, null, deviceSession.getDeviceConfigLocale());
  }

  private boolean isAnonymousSession(@Nullable String userName) {
    // Null, empty and whitespace-only names all count as anonymous, e.g. "  " gives true and "bob"
    // gives false.
    return StringUtils.isBlank(userName);
  }

  @Override
  public String getSessionAuthId() {
    return sessionAuthId;
  }

  @Override
  public String getRealUsername() {
    return _userName;
  }

  @Override
  @Nullable
  public String getEmailAddress() {
    // An address is returned only when the session has user details and the personalized-sender
    // flag is set; the flag defaults to false, so an unset config yields null.
    return (_userDetails == null) ? null : (deviceSession.getDeviceConfigBoolean("ext-device.konica-minolta.email.personalized-sender", false) ? _userDetails.getEmailAddress() : null);
  }

  @Override
  public String getExternalUsername() {
    return _userName;
  }

  @Override
  public int getId() {
    return id;
  }

  @Override
  public int getUserId() {
    return deviceUserId;
  }

  @Override
  public List<String> getLoginMessage() {
    return Collections.emptyList();
  }

  @Override
  public String getAccountName() {
    return "";
  }

  @Override
  public void getFunctionLimitation() {

  }

  @Override
  public boolean canCopy() {
    // The anonymous check runs first and short-circuits, so the external API is never asked about
    // the TWAIN placeholder name.
    return !anonymousSession && deviceSession.getExtDeviceApi().allowCopying(deviceSession.getDeviceID(), _userName);
  }

  @Override
  public boolean canColorCopy() {
    return !anonymousSession && deviceSession.getExtDeviceApi().allowColorCopying(deviceSession.getDeviceID(), _userName);
  }

  @Override
  public boolean isTracking(JobType jobType) {
    // Only scan jobs report as tracked; copy and any other job type return false.
    return jobType == JobType.SCAN;
  }

  @Override
  public boolean isUnrestricted() {
    return false;
  }

  @Override
  public boolean hasJobCost(JobType jobType) {
    return false;
  }

  @Override
  public String calculateCopyPageCost(PaperSizeEnum[] paperSizes, boolean grayscale, boolean duplex) {
    // Every cost method returns the plain string "0", whatever paper sizes, colour or duplex are
    // passed.
    return BigDecimal.ZERO.toPlainString();
  }

  @Override
  public String calculateScanPageCost() {
    return BigDecimal.ZERO.toPlainString();
  }

  @Override
  public String calculateFaxPageCost() {
    return BigDecimal.ZERO.toPlainString();
  }

  @Override
  public void addJobDetails(JobDetails jobDetails) {
    // Job details are only logged at debug level and are not stored or charged.
    logger.debug("{}addJobDetails: details={}", getDisplayName(), jobDetails);
  }

  @Override
  public void addCopyJobDetails(List<CopyJobDetails> preliminaryJobDetails, int counterTotal, int counterGrayscale) {
    logger.debug("{}addCopyJobDetails: details={}, total={}, grayscale={}", getDisplayName(), preliminaryJobDetails, counterTotal, counterGrayscale);
  }

  @Override
  public String getCounterTicket() {
    // Not available
    return null;
  }

  @Override
  public void returnCounterTicket(final String returnedCredit) {
    // The returned credit is ignored; handing the ticket back just ends this session.
    endSession();
  }

  void endSession() {
    // Locks the owning device session so that clearing its host-based session is serialised with
    // any other code that locks the same object.
    synchronized (deviceSession) {
      logger.debug("{}endSession: {}", getDisplayName(), ExternalHostUserSession.this);
      deviceSession.setHostBasedUserSession(null);
    }
  }

  @Override
  public PullPrintSession startPullPrintSession() throws ServiceException {
    // This session type cannot run pull printing, so both start and lookup fail instead of
    // returning null.
    throw new ServiceException(deviceSession.getDisplayName() + "no pull print session on external host user");
  }

  @Override
  public PullPrintSession getPullPrintSession(String sessionID) throws ServiceException {
    throw new ServiceException(deviceSession.getDisplayName() + "no pull print session on external host user");
  }

  @Override
  public void resetPullPrintSession() {
  }

  @Override
  public ScanSession startScanSession() throws ServiceException {
    throw new ServiceException(deviceSession.getDisplayName() + "no scan session on external host user");
  }

  @Override
  public ScanSession getScanSession(String sessionID) throws ServiceException {
    throw new ServiceException(deviceSession.getDisplayName() + "no scan session on external host user");
  }

  @Override
  public void resetScanSession() {
  }

  @Override
  public AvailableCreditAndBalance getUserBalance() {
    // Credit, balance and any third amount are all reported as zero.
    return new AvailableCreditAndBalance(0.00, 0.00, 0.00);
  }

  @Override
  public String getDisplayName() {
    // Builds the log prefix from the device display name followed by this session id and a colon,
    // e.g. "Dev " and id 42 give "Dev 42:".
    return deviceSession.getDisplayName() + getId() + ":";
  }

  @Override
  public String toString() {
    StringBuilder builder = new StringBuilder();
    builder.append("ExternalHostUserSession [");
    if (_userName != null) {
      builder.append("userName=").append(_userName);
    }
    builder.append("]");
    return builder.toString();
  }

  @Override
  public DeviceSession getDeviceSession() {
    return deviceSession;
  }

  @Override
  public ScanSession getCurrentScanSession() throws ServiceException {
    throw new ServiceException(deviceSession.getDisplayName() + "no current scan session on external host user");
  }

}
