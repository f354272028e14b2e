package com.brarorex.device.web.konica.service;

import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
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

/**
 * Per-device session state for the device web integration. It covers device identity, user
 * pre-authentication and login, device configuration lookups, scan job tracking and print release
 * selections. Most state is exposed as getter and setter pairs that callers read and update across
 * requests.
 */
public interface DeviceSession {

	/**
	 * Declares no checked exception.
	 */
	public String getDeviceName();

	/**
	 * Returns the device id
	 */
	public long getDeviceID();

	/**
	 * Declares no checked exception, unlike confirm() below.
	 */
	public void confirmConnect();

	/**
	 * Tries to authenticate the user based on the passed username, password,
	 * card no, pin, or a combination thereof.
	 *
	 * This method does not create a user session (hence the "pre" prefix).
	 *
	 * @param username
	 * @param password
	 * @param cardNo
	 * @param pin
	 *
	 * @see UserSession
	 *
	 * @throws ServiceException on bad credentials
	 */
	public PreAuthResult preAuthenticate(@Nullable String username, @Nullable String password,
			@Nullable String cardNo, @Nullable String pin)
			throws ServiceException;

	/**
	 * Pre-authenticates a user that has no local user record.
	 */
	public PreAuthResult preAuthenticateExternalUser(@Nullable String username, @Nullable String password)
			throws ServiceException;


	// Check if the pin for the user is correct
	public PreAuthResult checkPin(@Nullable String pin) throws ServiceException;

	/**
	 * In case a 2 step login is used, this method removes the tentative username
	 * set during the first step.
	 */
	public void removeTentativeUsername();

	// Set the pin as a tentative pin for further operations.
	public PreAuthResult setPin(@Nullable String pin) throws ServiceException;

	/**
	 * Set the account as a tentative account for further operation.
	 *
	 * Authenticates with the passed credentials if needed
	 *
	 * @param accountName
	 * @param accountPassword
	 * @throws ServiceException
	 */
	public PreAuthResult setAccount(@Nullable String accountName, @Nullable String accountPassword)
			throws ServiceException;

	// Set the tentative account by its internal account id
	public PreAuthResult setAccount(@Nullable Long internalAccountID)
			throws ServiceException;



	/**
	 * Authenticates for non panel flows and persists the resulting UserSession.
	 */
	public void authenticate() throws ServiceException;

	/**
	 * Takes a card reader output string and returns a card number in the
	 * appropriate format
	 */
	public String decodeCard(String requestingDeviceID, String cardSource, int bitCount, byte[] cardBits)
			throws ServiceException;

	/**
	 * Gets the names of the available shared accounts from the PaperCut server
	 */
	public List<String> getAccountNames(@Nullable String filterText, int offset, int limit)
			throws ServiceException;

	/** Gets the list of available shared accounts from the PaperCut server */
	public List<SharedAccount> getAccounts(
			@Nullable String filterText,
			@Nullable String sortCol,
			int offset,
			int limit)
			throws ServiceException;

	/**
	 * Members declared without public, such as this one, are still public because interface
	 * members are implicitly public. Unlike the account lookups above, this method and
	 * getUserNames declare no ServiceException.
	 */
	int getUserCount();

	// Gets a batch of user names
	public List<String> getUserNames(int offset, int limit);

	/**
	 * Associates the card number with the user identified by the given
	 * credentials.
	 */
	public PreAuthResult associateCard(@Nullable String cardNo, @Nullable String username,
			@Nullable String password)
			throws ServiceException;

	/** Pass through a raw reading of the card number */
	public void networkCardRead(String cardNo) throws ServiceException;

	/** Whether the user is currently browsing device functions */
	public boolean isInDeviceFunctions();

	/** Whether the user is currently browsing device functions */
	public void setInDeviceFunctions(boolean isInDeviceFunctions);

	/**
	 * This function will fail in cases where there isn't an authenticated user
	 *
	 * @return Returns the authenticated UserSession on the panel only.
	 */
	public UserSession getCurrentPanelUserSession() throws ServiceException;

	// Set the currently authenticated UserSession.
	public void setCurrentPanelUserSession(UserSessionImpl userSession);

	/**
	 * Gets the current panel UserSession if it exists, failing this it will try to
	 * retrieve a current host-based UserSession.
	 *
	 * It will fail in the case where there is no authenticated UserSession found.
	 */
	@Deprecated
	public UserSession getCurrentPanelOrHostBasedUserSession() throws ServiceException;

	/**
	 * This is the overload to use in place of the deprecated no-argument form above.
	 * targetUsername may be null, so implementations must also handle calls that name no user.
	 * Like the deprecated form, it reports failure through ServiceException.
	 */
	public UserSession getCurrentPanelOrHostBasedUserSession(@Nullable String targetUsername) throws ServiceException;
	
	/**
	 * Returns the current username sourced from the device screen.
	 *
	 * @return the current device username, or null if no-one is "logged in".
	 */
	public @Nullable String getCurrentDeviceUsername(boolean intermediate);

	// Take an existing orphan session and adopt it to the calling session
	// This will be done temporarily
	public void tentativeOrphanAdoption(int orphanId);

	/**
	 * session may be null, so implementations must accept a notification that carries no
	 * UserSession.
	 */
	public void notifyAuthenticate(@Nullable UserSession session) throws ServiceException;
	
	/**
	 * Failures surface as ServiceException.
	 */
	public void confirm() throws ServiceException;
	
	/**
	 * Declares no checked exception, while getAccountSelectionOptions below may throw
	 * ServiceException.
	 */
	public AuthenticationOptions getAuthenticationOptions();
	
	public AccountSelectionOptions getAccountSelectionOptions() throws ServiceException;

	/**
	 * Each typed config getter takes a key plus a defval of the same type as its result.
	 */
	public String getDeviceConfigString(
			String key,
			String defval);

	@Nullable
	public Locale getDeviceConfigLocale();
	public Locale getDeviceSessionLocale();
	/**
	 * The locale arrives as a String here, while both getters return java.util.Locale.
	 */
	public void setDeviceSessionLocale(String locale);
	/**
	 * Takes the same String form as setDeviceSessionLocale.
	 */
	public void setDeviceSessionLocaleToUserDefault(String locale);
	/**
	 * Uses the same key-and-defval shape as getDeviceConfigString, with int values.
	 */
	public int getDeviceConfigInt(String key, int defval);
		
	/**
	 * Uses the same key-and-defval shape, with double values.
	 */
	public double getDeviceConfigDouble(String key, double defval);
	/**
	 * Uses the same key-and-defval shape, with boolean values.
	 */
	public boolean getDeviceConfigBoolean(String key, boolean defval);

	/**
	 * Returns the whole KMExtDeviceConfig, in contrast to the single-key getters above.
	 */
	KMExtDeviceConfig getDeviceConfig();

	/**
	 * Declares no checked exception.
	 */
	public void logout();

	/**
	 * LookAndFeel lookup can fail with ServiceException.
	 */
	LookAndFeel getLookAndFeel() throws ServiceException;

	/**
	 * Unlike logout(), closing an application is declared to throw ServiceException.
	 */
	public void closeApplication(OpenApiMessageSpec.ApplicationType action) throws ServiceException;

	/**
	 * Declares no checked exception.
	 */
	public LoginContext getLoginContext();

	/**
	 * The comment may be null.
	 */
	public void setComment(@Nullable String comment);
	/**
	 * Because the parameter is a nullable Boolean, it carries three states: true, false and null.
	 * Implementations must not unbox it without a null check.
	 */
	public void setInvoiced(@Nullable Boolean invoicedState);
	public String getDisplayName();

	/**
	 * Every home-screen and release query here can throw ServiceException, so callers must handle
	 * it.
	 */
	public boolean isHomeScreenShouldBeShown(String homeScreenID) throws ServiceException;
	/**
	 * username may be null. jobcountLimit is a plain int with no nullable form.
	 */
	public boolean isPrintReleaseOnLogin(@Nullable String username, int jobcountLimit) throws ServiceException;
	/**
	 * username may be null here as well.
	 */
	public boolean hasIntegratedScanning(@Nullable String username) throws ServiceException;

	/**
	 * Declares no checked exception.
	 */
	public boolean isReleaseStation();

	/** Signals that the session is being used only as a guest 
	 * (with limited functionality)
	 */
	public void setGuestAccessLogin(boolean isGuest);

	/**
	 * Paired with setGuestAccessLogin.
	 */
	public boolean isGuestAccessLogin();

	/**
	 * Marks the session as interacting with the device without a panel login
	 *
	 * @param anonymousLogin set to true when interacting with the panel via events
	 */
	public void setAnonymousLogin(boolean anonymousLogin);

	/**
	 * Paired with setAnonymousLogin.
	 */
	public boolean isAnonymousLogin();

	/** Sets the way the device workflow is progressing */
	public void setDeviceSessionWorkflow(DeviceSessionWorkflow workflow);

	/** Gets the way the device workflow is progressing */
	public DeviceSessionWorkflow getDeviceSessionWorkflow();

	/**
	 * Sets the scan action that will be used to determine the target of the scan
	 * process
	 *
	 * @param action to use for the next scan job
	 */
	public void setScanAction(@Nullable DetailedScanAction action);

	/**
	 * Returns the scan action to use with the current scan job
	 */
	@Nullable
	public DetailedScanAction getScanAction();

	/**
	 * Initializes the data for a new scan job
	 */
	public void initScanJob();

	/**
	 * Sets the PaperCut scan job id to be used for the current scan job
	 */
	public void setScanJobIdPaperCut(String scanJobId);

	/**
	 * Returns the PaperCut scan job id for the current scan job or null if not set
	 */
	@Nullable
	public String getScanJobIdPaperCut();


	/**
	 * Sets the device scan job id to be used for the current scan job
	 */
	public void setScanJobIdDevice(String scanJobId);

	/**
	 * Returns the device level scan job id for the current scan job or null if not
	 * set
	 */
	@Nullable
	public String getScanJobIdDevice();

	/**
	 * Returns the data for all metadata fields valid for the current scan job
	 */
	public Map<String, String> getScanJobFields();

	/**
	 * Sets the value for a metadata field in the information for the current scan
	 * job
	 *
	 * @param fieldName name of the metadata field
	 * @param fieldValue value for the metadata field
	 */
	public void setScanJobFieldValue(String fieldName, String fieldValue);

	/**
	 * Insert the given field values to existing ones
	 * @param fields mapping from metadata field name to its new value
	 */
	public void setScanJobFieldValues(Map<String, String> fields);

	/**
	 * Returns stored scan job settings as a Map from name to value
	 */
	public Map<String, String> getScanJobSettings();

	/**
	 * Sets the value for the given scan job setting
	 *
	 * @param setting scan job setting name e.g. <code>DocumentName</code>
	 * @param value new value for the setting
	 */
	public void setScanJobSettingValue(String setting, String value);

	/**
	 * Removes a scan job setting from session data
	 *
	 * @param setting scan job setting name e.g. <code>DocumentName</code>
	 */
	public void removeScanJobSetting(String setting);

	/**
	 * Should multiple scanned documents be merged into one file on PaperCut server?
	 *
	 * @param currentFileType file type selected in device scanning settings
	 * @return should scanned multi page files be merged on server
	 */
	public boolean isMergeScannedDocumentsOnServer(FileTypeEnum currentFileType);

	/**
	 * @return the outbound SOAP interface of the device
	 */
	public KonicaSoapOutbound getDevice();

	/**
	 * @return whether a scanning source dialog was requested
	 */
	public boolean isScanAppSourceDialogRequested();

	/**
	 * Clear scanning application job status data
	 */
	public void clearScanAppJobStatus();

	/**
	 * Gets the current scanning job status, or null if none exists
	 *
	 * @return current job status or null if none
	 */
	@Nullable
	public OpenApiMessageSpec.JobInformationConfigurationStatus getScanJobStatus();

	/**
	 * Returns true if the current scanning job is finished.
	 *
	 * @return true if the scan job is finished
	 */
	public boolean isScanJobFinished();

	/**
	 * Sets the scanning job executor service so that it can be cancelled
	 *
	 * @param scanJobExecutor the executor service to use for the current job
	 */
	public void setScanJobExecutor(ExecutorService scanJobExecutor);

	/**
	 * Cancels the current scan job
	 */
	public void cancelScanJob();

	/**
	 * Method is used for to handle requests to close the Screen application
	 *
	 * @param application Application internal ID
	 * @param screenId Current Screen ID
	 * @param screenType Originating Screen Type
	 */
	public void handleScreenCloseRequest(
			OpenApiMessageSpec.ApplicationType application,
			String screenId,
			@Nullable OpenApiMessageSpec.ScreenType screenType);

	/**
	 * Method is used for to handle job status updates from the Scanning Application.
	 * @param application Application internal ID
	 * @param resultConfig Returned String from Device
	 * @param jobInfoResult Returned job status from Device
	 */
	public void handleJobStatusRequest(
			OpenApiMessageSpec.ApplicationType application,
			String resultConfig,
			OpenApiMessageSpec.JobInformationConfigurationStatus jobInfoResult);

	public void handleStartScanJobHardKey(
			OpenApiMessageSpec.ApplicationType application,
			String strScanJob);

	/**
	 * Whether the Scanning Application should switch to the home screen once it
	 * is left.
	 */
	public boolean isScanAppToHome();


	/**
	 * Sets whether the Scanning Application should switch to the home screen once
	 * it is left.
	 * @param scanAppToHome
	 */
	public void setScanAppToHome(boolean scanAppToHome);


	/**
	 * Returns all stored active scan jobs in a map
	 *
	 * @return all stored active scan jobs
	 */
	public Map<String, String> getActiveScanJobs();

	/**
	 * Gets the pre-selected account data
	 *
	 * @return the saved account data
	 */
	public Map<String, String> getPreSelectedAccountData();

	/**
	 * Deliver scan job and its related scanned documents at once.
	 *
	 * @return request ready for sending
	 */
	public JobCompleteRequest deliverScanDocument(String scanJobId);

	/**
	 * Set timer that is used to deliver scanned document to PaperCut server.
	 *
	 * @param scanDeliverTimer new timer
	 */
	public void setScanDeliverTimer(ScheduledFuture<?> scanDeliverTimer);

	/**
	 * Cancels pending scanned document timer.
	 */
	public void cancelScanDeliverTimer();

	/**
	 * Exposes the ExtDeviceAPI held by this session.
	 */
	public ExtDeviceAPI getExtDeviceApi();

	/**
	 * If jobs are auto-released on login, this contains the number of jobs auto-released.
	 * Otherwise it is empty.
	 */
	public OptionalInt getAutoReleasedJobsCount();

	public void setAutoReleasedJobsCount(Integer count);

	/**
	 * The selected print jobs
	 */
	public Set<String> getSelectedPrintJobs();

	/**
	 * PrintJobs that do not have a cost center associated with them
	 */
	public Set<String> getPrintJobsWithNoAccount();

	/**
	 * The selected Print Jobs that are listed in the Print Queue
	 */
	public Set<String> getPrintJobsToRelease();

	/**
	 * PrintJobs that are listed in the Print Queue: Jobs that do not have a cost center associated with them
 	 */
	public Set<String> getPrintJobsToReleaseWithNoAccount();

	/**
	 * Popup Handler Logic
	 * 
	 * This is where the updates to print jobs coming from the 
	 * popups are stored, to be applied to all the print jobs
	 */
	public PrintSettingUpdates getPrintJobUpdates();

	/**
	 * Popup Handler logic
	 * 
	 * This is where the updates to print jobs coming from the 
	 * popups are stored, to be applied to all the print jobs
	 */
	public void setPrintJobUpdates(PrintSettingUpdates printJobUpdates);

	/**
	 * Where the back button on a popup should return to
	 */
	public String getBackTarget();

	/**
	 * Where the back button on a popup should return to
	 */
	public void setBackTarget(String target);

	/**
	 * Returns the remembered checkbox state for a message, or the default value
	 */
	public boolean getCheckboxMemory(String messageName, boolean defaultValue);
	/**
	 * The setter takes a boxed Boolean, but getCheckboxMemory returns a primitive and takes its
	 * own default. A caller reading back a remembered state therefore never sees a null.
	 */
	public void setCheckboxMemory(String messageName, Boolean value);

	/**
	 * The flag is a primitive boolean, so it is always either set or clear.
	 */
	public boolean hasInternalError();    
    /**
     * Paired with hasInternalError() above.
     */
    public void setHasInternalError(boolean hasInternalError);

	/**
	 * The reboot time stamp is kept as a String, not a parsed time value.
	 */
	public String getLastRebootTimeStamp();
	/**
	 * Paired with getLastRebootTimeStamp() above.
	 */
	public void setLastRebootTimeStamp(String timeStamp);

}
