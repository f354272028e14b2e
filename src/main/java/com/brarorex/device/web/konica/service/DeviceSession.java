/*
 * Declares the contract for one device's session: staged login calls that each return a
 * PreAuthResult, the current panel user session, typed config lookups with fallbacks, session
 * locale, scan job state and timers, and the sets used to pick print jobs for release. Calls that
 * may fail against the server declare ServiceException, and many inputs and results are @Nullable,
 * so implementations and callers must handle absent values. PreAuthSession is a small holder that
 * pairs a pre-auth result with a username.
 */
package com.brarorex.device.web.konica.service;

import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.model.LoginDetails;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.device.web.konica.session.UserSessionImpl;
import com.brarorex.server.lang.ext.device.AccountSelectionOptions;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;
import com.brarorex.server.lang.ext.device.SharedAccount;
import com.brarorex.server.lang.ext.device.release.PrintSettingUpdates;
import com.brarorex.server.lang.scan.DetailedScanAction;
import com.brarorex.server.lang.scan.FileTypeEnum;
import com.brarorex.server.lang.scan.JobCompleteRequest;

import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.OptionalInt;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.ScheduledFuture;

import javax.annotation.Nullable;

public interface DeviceSession {

  String getDeviceName();

  long getDeviceID();

  void confirmConnect();

  /**
   * Any of the four credentials may be null, so one method covers username/password, card and
   * alternative panel input; the outcome comes back as a PreAuthResult rather than as a thrown
   * error.
   */
  PreAuthResult preAuthenticate(@Nullable final String username, @Nullable final String password, @Nullable final String card, @Nullable final String altPanelControlValues) throws ServiceException;

  /**
   * Unlike the other pre-auth calls, this returns a PreAuthSession so the caller also gets the
   * username that goes with the result.
   */
  PreAuthSession preAuthenticateCheckPinCaptureUsername(LoginDetails loginDetails) throws ServiceException;

  PreAuthResult preAuthenticateExternalUser(@Nullable String username, @Nullable String token) throws ServiceException;

  PreAuthResult checkPin(@Nullable final String pin) throws ServiceException;

  /**
   * Counterpart of the allowTentative flag on getCurrentDeviceUsername.
   */
  void removeTentativeUsername();

  PreAuthResult setPin(@Nullable final String pin) throws ServiceException;

  PreAuthResult setAccount(@Nullable String accountUid, @Nullable String accountName) throws ServiceException;

  PreAuthResult setAccount(@Nullable Long accountId) throws ServiceException;

  void authenticate() throws ServiceException;

  /**
   * Takes the raw card bytes plus a filter, a prefix and an expected length and returns the
   * decoded card as a String.
   */
  String decodeCard(String filter, String prefix, int expectedDecodeLength, byte[] rawCard) throws ServiceException;

  /**
   * Paged: startIndex and maxReturn pick the slice, and filter may be null.
   */
  List<String> getAccountNames(@Nullable String filter, int startIndex, int maxReturn) throws ServiceException;

  /**
   * Same paging as getAccountNames; parent is nullable as well.
   */
  List<SharedAccount> getAccounts(@Nullable String filter, @Nullable String parent, int startIndex, int maxReturn) throws ServiceException;

  int getUserCount();

  /**
   * Pairs with getUserCount for paging; unlike the account lookups, it declares no
   * ServiceException.
   */
  List<String> getUserNames(int startIndex, int maxReturn);

  PreAuthResult associateCard(@Nullable final String username, @Nullable final String cardNumber, @Nullable final String pin) throws ServiceException;

  void networkCardRead(String cardNumber) throws ServiceException;

  boolean isInDeviceFunctions();

  void setInDeviceFunctions(boolean inDeviceFunctions);

  UserSession getCurrentPanelUserSession() throws ServiceException;

  void setCurrentPanelUserSession(UserSessionImpl userSession);

  /**
   * Deprecated in favour of the overload below that takes the host-based authenticated user name.
   */
  @Deprecated
  UserSession getCurrentPanelOrHostBasedUserSession() throws ServiceException;

  UserSession getCurrentPanelOrHostBasedUserSession(@Nullable final String hostBasedAuthenticatedUserName) throws ServiceException;

  /**
   * May return null, so callers must check the result.
   */
  @Nullable
  String getCurrentDeviceUsername(boolean allowTentative);

  void tentativeOrphanAdoption(int seconds);

  void notifyAuthenticate(@Nullable UserSession userSession) throws ServiceException;

  void confirm() throws ServiceException;

  AuthenticationOptions getAuthenticationOptions();

  AccountSelectionOptions getAccountSelectionOptions() throws ServiceException;

  /**
   * Each typed getter takes a fallback of its own result type.
   */
  String getDeviceConfigString(String name, String fallback);

  @Nullable
  Locale getDeviceConfigLocale();

  Locale getDeviceSessionLocale();

  /**
   * The locale is passed as a String.
   */
  void setDeviceSessionLocale(final String locale);

  void setDeviceSessionLocaleToUserDefault(final String userLocale);

  int getDeviceConfigInt(String name, int fallback);

  double getDeviceConfigDouble(String name, double fallback);

  boolean getDeviceConfigBoolean(String name, boolean fallback);

  KMExtDeviceConfig getDeviceConfig();

  void logout();

  LookAndFeel getLookAndFeel() throws ServiceException;

  void closeApplication(OpenApiMessageSpec.ApplicationType applicationType) throws ServiceException;

  LoginContext getLoginContext();

  void setComment(@Nullable String comment);

  void setInvoiced(@Nullable Boolean invoiced);

  String getDisplayName();

  boolean isHomeScreenShouldBeShown(final String username) throws ServiceException;

  boolean isPrintReleaseOnLogin(@Nullable String username, int printFromReleaseMode) throws ServiceException;

  boolean hasIntegratedScanning(@Nullable String username) throws ServiceException;

  boolean isReleaseStation();

  void setGuestAccessLogin(boolean guestAccessLogin);

  boolean isGuestAccessLogin();

  void setAnonymousLogin(boolean anonymousLogin);

  boolean isAnonymousLogin();

  void setDeviceSessionWorkflow(DeviceSessionWorkflow deviceSessionWorkflow);

  DeviceSessionWorkflow getDeviceSessionWorkflow();

  void setScanAction(@Nullable DetailedScanAction detailedScanAction);

  @Nullable
  DetailedScanAction getScanAction();

  void initScanJob();

  void setScanJobIdPaperCut(String jobId);

  @Nullable
  String getScanJobIdPaperCut();

  void setScanJobIdDevice(String jobId);

  @Nullable
  String getScanJobIdDevice();

  /**
   * Scan fields and settings are both String-to-String maps, and each has single-entry setters;
   * fields can also be set in bulk.
   */
  Map<String, String> getScanJobFields();

  void setScanJobFieldValue(String fieldName, String fieldValue);

  void setScanJobFieldValues(Map<String, String> fieldValueMap);

  Map<String, String> getScanJobSettings();

  void setScanJobSettingValue(String settingName, String settingValue);

  void removeScanJobSetting(String settingName);

  boolean isMergeScannedDocumentsOnServer(final FileTypeEnum fileType);

  KonicaSoapOutbound getDevice();

  boolean isScanAppSourceDialogRequested();

  void clearScanAppJobStatus();

  /**
   * Nullable, so the status may be absent.
   */
  @Nullable
  OpenApiMessageSpec.JobInformationConfigurationStatus getScanJobStatus();

  boolean isScanJobFinished();

  /**
   * The executor is supplied from outside rather than created by the session.
   */
  void setScanJobExecutor(ExecutorService executorService);

  void cancelScanJob();

  void handleScreenCloseRequest(OpenApiMessageSpec.ApplicationType applicationType, String screenId, @Nullable OpenApiMessageSpec.ScreenType screenType);

  void handleJobStatusRequest(OpenApiMessageSpec.ApplicationType applicationType, String screenId, OpenApiMessageSpec.JobInformationConfigurationStatus jobInformationConfigurationStatus);

  void handleStartScanJobHardKey(OpenApiMessageSpec.ApplicationType applicationType, String screenId);

  boolean isScanAppToHome();

  void setScanAppToHome(boolean changeToHome);

  Map<String, String> getActiveScanJobs();

  Map<String, String> getPreSelectedAccountData();

  JobCompleteRequest deliverScanDocument(final String scanJobId);

  /**
   * Takes a ScheduledFuture so that cancelScanDeliverTimer can cancel the pending delivery.
   */
  void setScanDeliverTimer(final ScheduledFuture<?> timer);

  void cancelScanDeliverTimer();

  ExtDeviceAPI getExtDeviceApi();

  /**
   * Returns an OptionalInt while the setter takes a boxed Integer.
   */
  OptionalInt getAutoReleasedJobsCount();

  void setAutoReleasedJobsCount(Integer autoReleasedJobsCount);

  /**
   * The four print-job sets hold String entries and are returned without any setters.
   */
  Set<String> getSelectedPrintJobs();

  Set<String> getPrintJobsWithNoAccount();

  Set<String> getPrintJobsToRelease();

  Set<String> getPrintJobsToReleaseWithNoAccount();

  PrintSettingUpdates getPrintJobUpdates();

  void setPrintJobUpdates(PrintSettingUpdates printSettingUpdates);

  String getBackTarget();

  void setBackTarget(String backscreen);

  /**
   * Reads take a primitive fallback, while writes accept a boxed Boolean.
   */
  boolean getCheckboxMemory(String checkBoxName, boolean fallback);

  void setCheckboxMemory(String checkBoxName, Boolean value);

  boolean hasInternalError();

  void setHasInternalError(boolean hasInternalError);

  String getLastRebootTimeStamp();

  void setLastRebootTimeStamp(String lastRebootTimeStamp);

  /**
   * Immutable holder with public final fields; the constructor does no null checks, so either
   * field may be null if passed so.
   */
  class PreAuthSession {
    public final PreAuthResult preAuthResult;
    public final String username;

    public PreAuthSession(PreAuthResult preAuthResult, String username) {

      this.preAuthResult = preAuthResult;
      this.username = username;
    }
  }
}
