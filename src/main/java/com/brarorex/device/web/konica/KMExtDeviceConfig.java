package com.brarorex.device.web.konica;

import com.google.common.base.MoreObjects;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import javax.annotation.Nullable;
import javax.annotation.ParametersAreNullableByDefault;

import org.apache.commons.lang.LocaleUtils;

/**
 * Mutable settings holder for one device integration. Setters store what they are given without
 * validation or range checks, and nothing is synchronized, so values are read back exactly as last
 * written. Because of the class-level annotation every parameter may be null, and each String
 * setter stores null as is. Fields that are never set keep Java defaults: false, 0, 0.0 or null.
 */
@ParametersAreNullableByDefault
public class KMExtDeviceConfig
{
	// Server Properties
	private String _hostname;
	/**
	 * Stays 0 until setPort is called, and no port range is enforced here. toString reports this
	 * value under the key "outboundPort", not "port".
	 */
	private int _port;

	/**
	 * Free text. Nothing here restricts it to "http" or "https", so any string, including null, is
	 * kept as is.
	 */
	private String _outboundScheme;
	private String _adminName;
	private String _adminPassword;

	// General Properties
	private boolean _integrationEnabled;

	private boolean _forceDuplex;

	private boolean _forceGrayscale;

	/**
	 * Application numbers are shorts, so only values from -32768 to 32767 can be stored, and
	 * callers holding an int must narrow it first. The auth, pull print and scan numbers all
	 * default to 0 until set.
	 */
	private short _authAppNo;
	private short _pullprintAppNo;

	private boolean _autoRegistering;

	private short scanAppNo;

	private boolean _hasPullPrint;

	private boolean integratedScanningEnabled;

	private String _welcomeOverride1;
	private String _welcomeOverride2;

	private String _authScreenTitle;
	private String _appButtonTitle;
	private String _appReleaseTitle;
	private String appScanTitle;
	private boolean _showUserList;
	private boolean _showAccountCode;
	private boolean _allowAccountList;
	private boolean _showAccountSearch;
	private boolean _accountConfirmation;
	private String _loginInstructions;

	private boolean _allowHostBasedLogin;
	private boolean prioritiseCardLogin;

	private boolean _allowHostBasedAnonymousLogin;

	/**
	 * Ping, error and fatal periods all default to 0 until set. No ordering between them is
	 * enforced here; an error period shorter than the ping period is accepted.
	 */
	private int _pingPeriod;
	private int _errorPeriod;
	private int fatalPeriod;

	private String _usernameButtonLabel;
	private String _passwordButtonLabel;
	private String _idNumberButtonLabel;

	private boolean _displayBalance;

	private boolean _skipSetup;
	/**
	 * Only setLocale writes this, and it takes a name to parse rather than a Locale, so there is
	 * no way to store a Locale object directly.
	 */
	private Locale locale;

	private String _accountsInitialTab;
	private boolean _releaseShowCost;

	private boolean _showRelease;
	private String _releaseListFormat;

	private int _screenHeight;
	private int _screenWidth;

	private boolean _browserEnabled;
	private long _browserTimeout;
	private boolean _browserShowStatusBar;
	private boolean _browserShowDebugScreen;
	private String _browserFunctionVersion;

	private String _browserHeaderColor;
	private String _browserHeaderTextColor;
	private String _browserHeaderImageColor;

	private boolean _browserShowHostname;
	private boolean _browserShowLogoutButton;
	private boolean _browserShowBackButton;
	private boolean _keepDeviceSettings;

	private String _functionVersion;

	private String _openAPIUsername;
	private String _openAPIPassword;

	private boolean _adaptiveKeyboard;

	private boolean _forceAppRegistration;
	private boolean logoutBeforeAppRegistration;
	private boolean logoutOnNetReaderSwipe;
	private int loginMaxSessionAgeDays;
	private int loginMaxStoredSessions;
	private boolean loginDeleteSessionsOnRegister;

	private boolean logsTrackPartialJobs;
	private boolean appNoAutoOverwrite;
	private int urlChangeRetryPeriod;
	private int timeoutScanPromptSend;

	/**
	 * Regular expression used to decode card numbers entered via the keyboard
	 */
	private String keyboardCardDecoderRegx;
	private boolean usernameFieldMandatory;

	private boolean customMyPanel;

	private boolean limitDeviceFunctionOnZeroBalance;

	private double elasticBalance;

	private String cardDecodeScheme;

	private boolean deviceTypeA4;

	private int deleteSessionBatchSize;
	private String authPublicSetting;

	private String guestAccessLabel;

	private boolean browserFastLoginFlowEnabled;

	private boolean avoidAdditionalMediaInfo;

	private boolean scanPromptCheckboxChecked;

	private boolean overrideUserAuthSetting;

	private boolean autoSubmitAtLogin;

	private boolean chromiumPopupKeyboard;

	private boolean allowThirdPartyPullPrintApps;

	private boolean allowThirdPartyScanApps;

	private boolean suppressHomeScreen;

	private boolean showSha1Message;

	private String browserScanAppFunctionVersion;

	private boolean integratedScanningCompactPdf;

	private boolean integratedScanningMergePdf;

	private boolean integratedScanningMergeTiff;

	private boolean useHighSecurityPort;

	private boolean scanAdditionalPagesCheckboxChecked;

	private String _browserDeviceFunctionButtonTitle;
	private String _browserIntegratedScanningButtonTitle;

	private boolean internalErrorHandlingEnabled;
	private String internalErrorHandlingMsg;

	/**
	 * Starts as an empty list, so a fresh config never returns null here. setUserSelectionLocales
	 * can later replace it with any list, including null.
	 */
	private List<Locale> userSelectionLocales = new ArrayList<>();

	private boolean deleteJobOnInsufficientCredit;

	private boolean _scanningSupportedByDevice;
	
	private boolean useSslForApps;

	/**
	 * Gets the configured hostname
	 * 
	 * @return
	 */
	public String getHostname()
	{
		return _hostname;
	}

	public void setHostname(String hostname)
	{
		_hostname = hostname;
	}

	/**
	 * Gets the port used to communicate with the papercut server
	 * 
	 * @return
	 */
	public int getPort()
	{
		return _port;
	}

	public void setPort(int port)
	{
		_port = port;
	}

	/**
	 * Gets the scheme used to communicate with the papercut server (i.e. "http"
	 * or "https")
	 * 
	 * @return
	 */
	public String getOutboundScheme()
	{
		return _outboundScheme;
	}

	public void setOutboundScheme(String scheme)
	{
		_outboundScheme = scheme;
	}

	/**
	 * The device administrator login name used to connect to the device
	 * 
	 * @return
	 */
	public String getAdminName()
	{
		return _adminName;
	}

	public void setAdminName(String adminName)
	{
		_adminName = adminName;
	}

	/**
	 * The device administrator password used to connect to the device
	 * 
	 * @return
	 */
	public String getAdminPassword()
	{
		return _adminPassword;
	}

	public void setAdminPassword(String adminPassword)
	{
		_adminPassword = adminPassword;
	}

	/**
	 * Flag controlling whether to enable the integration of the devices. This
	 * can be considered as a means for the administrator to temporarily disable
	 * the integration; e.g. when upgrading or performing maintenance.
	 * 
	 * @return
	 */
	public boolean isIntegrationEnabled()
	{
		return _integrationEnabled;
	}

	public void setIntegrationEnabled(boolean integrationEnabled)
	{
		_integrationEnabled = integrationEnabled;
	}

	/**
	 * Enables forced grayscale mode for all print jobs (and copies) made on
	 * this device
	 * 
	 * @param forceGrayscale
	 */
	public void setGrayscaleByDefault(boolean forceGrayscale)
	{
		// Backed by _forceGrayscale. The accessors say "ByDefault" while the field and its Javadoc
		// say "force", so search for both names when tracing this setting.
		_forceGrayscale = forceGrayscale;
	}

	public boolean isGrayscaleByDefault()
	{
		return _forceGrayscale;
	}

	/**
	 * Enable forced duplex mode for all print jobs (and copies) made on this
	 * device
	 * 
	 * @param foreDuplex
	 */
	public void setDuplexByDefault(boolean foreDuplex)
	{
		// Same naming split as grayscale: the accessors say "ByDefault" and the field is
		// _forceDuplex.
		_forceDuplex = foreDuplex;
	}

	public boolean isDuplexByDefault()
	{
		return _forceDuplex;
	}

	/**
	 * Enables pull print on the device
	 * 
	 * @return boolean value indicating whether this device has pullprint
	 *         enabled
	 */
	public boolean isHasPullPrint()
	{
		return _hasPullPrint;
	}

	public void setHasPullPrint(boolean hasPullPrint)
	{
		_hasPullPrint = hasPullPrint;
	}

	public boolean isIntegratedScanningEnabled()
	{
		return integratedScanningEnabled;
	}

	public void setIntegratedScanningEnabled(boolean integratedScanningEnabled)
	{
		this.integratedScanningEnabled = integratedScanningEnabled;
	}

	/**
	 * An optional string value that is displayed to the user after login
	 */
	@Nullable
	public String getWelcomeOverride1()
	{
		return _welcomeOverride1;
	}

	public void setWelcomeOverride1(String welcomeOverride1)
	{
		_welcomeOverride1 = welcomeOverride1;
	}

	/**
	 * An optional second string value that is displayed to the user after login
	 */
	@Nullable
	public String getWelcomeOverride2()
	{
		return _welcomeOverride2;
	}

	public void setWelcomeOverride2(String welcomeOverride2)
	{
		_welcomeOverride2 = welcomeOverride2;
	}

	/**
	 * The optional title to be displayed in the header of the authentication
	 * screen.
	 */
	public String getAuthScreenTitle()
	{
		return _authScreenTitle;
	}

	public void setAuthScreenTitle(String authScreenTitle)
	{
		_authScreenTitle = authScreenTitle;
	}

	/**
	 * Show the list of possible users for sign in
	 * 
	 * @return
	 */
	public boolean isShowUserList()
	{
		return _showUserList;
	}

	public void setShowUserList(boolean showUserList)
	{
		_showUserList = showUserList;
	}

	/**
	 * Displays the account selection screen
	 * 
	 * @return
	 */
	public boolean isShowAccountCode()
	{
		return _showAccountCode;
	}

	public void setShowAccountCode(boolean showAccountCode)
	{
		_showAccountCode = showAccountCode;
	}

	/**
	 * Displays the account search button on the account selection screen
	 * 
	 * @return
	 */
	public boolean isShowAccountSearch()
	{
		return _showAccountSearch;
	}

	public void setShowAccountSearch(boolean showAccountSearch)
	{
		_showAccountSearch = showAccountSearch;
	}

	/**
	 * Flag controlling whether to ask the user for confirmation before applying
	 * the selected account.
	 * 
	 * @return
	 */
	public boolean isAccountConfirmation()
	{
		return _accountConfirmation;
	}

	public void setAccountConfirmation(boolean accountConfirmation)
	{
		_accountConfirmation = accountConfirmation;
	}

	/**
	 * Flag controlling whether user is allowed to login via host authentication
	 * - i.e. via username and password.
	 * 
	 * @return
	 */
	public boolean isAllowHostBasedLogin()
	{
		return _allowHostBasedLogin;
	}

	public void setAllowHostBasedLogin(boolean allowHostBasedLogin)
	{
		_allowHostBasedLogin = allowHostBasedLogin;
	}

	/**
	 * Flag controlling whether card login takes priority over other login
	 * methods
	 * 
	 * @return
	 */
	public boolean isPrioritiseCardLogin()
	{
		return prioritiseCardLogin;
	}

	public void setPrioritiseCardLogin(boolean prioritiseCardLogin)
	{
		this.prioritiseCardLogin = prioritiseCardLogin;
	}

	/**
	 * The number of seconds after successfully completing a request to the
	 * device that we'll wait until sending another ping.
	 * 
	 * @return
	 */
	public int getPingPeriod()
	{
		return _pingPeriod;
	}

	public void setPingPeriod(int pingPeriod)
	{
		_pingPeriod = pingPeriod;
	}

	/**
	 * The number of seconds to wait before sending another ping to the device
	 * after a request has returned an error
	 * 
	 * @return
	 */
	public int getErrorPeriod()
	{
		return _errorPeriod;
	}

	public void setErrorPeriod(int errorPeriod)
	{
		_errorPeriod = errorPeriod;
	}

	/**
	 * The number of seconds to wait before sending another ping to the device
	 * after a request has returned a fatal or unrecognised error message.
	 * 
	 * @return
	 */
	public int getFatalPeriod()
	{
		return fatalPeriod;
	}

	public void setFatalPeriod(int fatalPeriod)
	{
		this.fatalPeriod = fatalPeriod;
	}

	/**
	 * Display the current account balance on the client screen
	 * 
	 * @return
	 */
	public boolean isDisplayBalance()
	{
		return _displayBalance;
	}

	public void setDisplayBalance(boolean displayBalance)
	{
		_displayBalance = displayBalance;
	}

	/**
	 * Flag controlling whether to skip the setup screen.
	 * 
	 * @return
	 */
	public boolean isSkipSetup()
	{
		return _skipSetup;
	}

	public void setSkipSetup(boolean skipSetup)
	{
		_skipSetup = skipSetup;
	}

	/**
	 * Flag controlling whether to enable the embedded web browser for device
	 * functions and log out.
	 * 
	 * @return
	 */
	public boolean isBrowserEnabled()
	{
		return _browserEnabled;
	}

	public void setBrowserEnabled(boolean browserEnabled)
	{
		_browserEnabled = browserEnabled;
	}

	/**
	 * Flag controlling whether the browser fast login flow is enabled.
	 * 
	 * @return
	 */
	public boolean isBrowserFastLoginFlowEnabled()
	{
		return browserFastLoginFlowEnabled;
	}

	public void setBrowserFastLoginFlowEnabled(boolean browserFastLoginFlowEnabled)
	{
		this.browserFastLoginFlowEnabled = browserFastLoginFlowEnabled;
	}

	/**
	 * Sets the tab that is initially displayed on the My Accounts application.
	 * 
	 * @return
	 */
	public String getAccountsInitialTab()
	{
		return _accountsInitialTab;
	}

	public void setAccountsInitialTab(String accountsInitialTab)
	{
		_accountsInitialTab = accountsInitialTab;
	}

	public boolean isReleaseShowCost()
	{
		return _releaseShowCost;
	}

	public void setReleaseShowCost(boolean releaseShowCost)
	{
		_releaseShowCost = releaseShowCost;
	}

	/**
	 * This value determines whether to show the release application button
	 * 
	 * @return
	 */
	public boolean isShowRelease()
	{
		return _showRelease;
	}

	public void setShowRelease(boolean showRelease)
	{
		_showRelease = showRelease;
	}

	/**
	 * Height of screen in pixels
	 * 
	 * @return
	 */
	public int getScreenHeight()
	{
		return _screenHeight;
	}

	public void setScreenHeight(int screenHeight)
	{
		_screenHeight = screenHeight;
	}

	/**
	 * Width of screen in pixels
	 * 
	 * @return
	 */
	public int getScreenWidth()
	{
		return _screenWidth;
	}

	public void setScreenWidth(int screenWidth)
	{
		_screenWidth = screenWidth;
	}

	@Nullable
	public String getAppButtonTitle()
	{
		return _appButtonTitle;
	}

	public void setAppButtonTitle(String appButtonTitle)
	{
		_appButtonTitle = appButtonTitle;
	}

	@Nullable
	public String getBrowserDeviceFunctionButtonTitle()
	{
		return _browserDeviceFunctionButtonTitle;
	}

	public void setBrowserDeviceFunctionButtonTitle(String browserDeviceFunctionButtonTitle)
	{
		_browserDeviceFunctionButtonTitle = browserDeviceFunctionButtonTitle;
	}

	@Nullable
	public String getBrowserIntegratedScanningButtonTitle()
	{
		return _browserIntegratedScanningButtonTitle;
	}

	public void setBrowserIntegratedScanningButtonTitle(String browserIntegratedScanningButtonTitle)
	{
		_browserIntegratedScanningButtonTitle = browserIntegratedScanningButtonTitle;
	}

	/**
	 * The title of the release screen button that appears on the home screen
	 * 
	 * @return
	 */
	@Nullable
	public String getAppReleaseTitle()
	{
		return _appReleaseTitle;
	}

	public void setAppReleaseTitle(String appTitle)
	{
		_appReleaseTitle = appTitle;
	}

	/**
	 * The title of the scan screen button that appears on the home screen.
	 * 
	 * @return
	 */
	@Nullable
	public String getAppScanTitle()
	{
		return appScanTitle;
	}

	public void setAppScanTitle(String appScanTitle)
	{
		this.appScanTitle = appScanTitle;
	}

	/**
	 * The instruction text displayed on the login screen
	 * 
	 * @return
	 */
	@Nullable
	public String getLoginInstructions()
	{
		return _loginInstructions;
	}

	public void setLoginInstructions(String loginInstructions)
	{
		_loginInstructions = loginInstructions;
	}

	/**
	 * The application number of the papercut authentication application.
	 * 
	 * @return
	 */
	public short getAuthAppNo()
	{
		return _authAppNo;
	}

	public void setAuthAppNo(short authAppNo)
	{
		_authAppNo = authAppNo;
	}

	/**
	 * The application number of the papercut pullprint application.
	 * 
	 * @return
	 */
	public short getPullprintAppNo()
	{
		return _pullprintAppNo;
	}

	public void setPullprintAppNo(short pullprintAppNo)
	{
		_pullprintAppNo = pullprintAppNo;
	}

	/**
	 * Flag indicating whether the device will register itself during
	 * initialisation or not.
	 * 
	 * @return
	 */
	public boolean isAutoRegistering()
	{
		return _autoRegistering;
	}

	public void setAutoRegistering(final boolean autoRegistering)
	{
		_autoRegistering = autoRegistering;
	}

	/**
	 * The application number of the papercut scan application.
	 * 
	 * @return
	 */
	public short getScanAppNo()
	{
		return scanAppNo;
	}

	public void setScanAppNo(short scanAppNo)
	{
		this.scanAppNo = scanAppNo;
	}

	/**
	 * The locale for the device, or null if the configured name is not a
	 * valid locale (e.g. en_US).
	 */
	@Nullable
	public Locale getLocale()
	{
		return locale;
	}

	/**
	 * Parses names such as "en_US" into a Locale. A malformed name does not throw out of this
	 * method. Instead it sets the locale to null, which also discards any locale set earlier. A
	 * null name also yields null, because LocaleUtils returns null for null input.
	 */
	public void setLocale(final @Nullable String localeName)
	{
		try
		{
			// LocaleUtils.toLocale throws IllegalArgumentException for strings that do not follow
			// the language[_COUNTRY[_variant]] form, e.g. "en-US" written with a hyphen.
			locale = LocaleUtils.toLocale(localeName);
		}
		catch (IllegalArgumentException e)
		{
			// Null is the value getLocale documents for an invalid name. Callers get no fallback
			// locale from this class and must handle null themselves.
			locale = null;
		}
	}

	/**
	 * Defines the format of the release list text that we are sending to the
	 * device.
	 * 
	 * @return
	 */
	public String getReleaseListFormat()
	{
		return _releaseListFormat;
	}

	public void setReleaseListFormat(String releaseListFormat)
	{
		_releaseListFormat = releaseListFormat;
	}

	/**
	 * Length of time that we should wait for pages to load
	 * 
	 * @return
	 */
	public long getBrowserTimeout()
	{
		return _browserTimeout;
	}

	public void setBrowserTimeout(long browserTimeout)
	{
		_browserTimeout = browserTimeout;
	}

	/**
	 * Show or hide the status bar of the embedded web browser.
	 * 
	 * @return
	 */
	public boolean isBrowserShowStatusBar()
	{
		return _browserShowStatusBar;
	}

	public void setBrowserShowStatusBar(boolean browserShowStatusBar)
	{
		_browserShowStatusBar = browserShowStatusBar;
	}

	/**
	 * Show or hide the debug screen of the embedded web browser.
	 * 
	 * @return
	 */
	public boolean isBrowserShowDebugScreen()
	{
		return _browserShowDebugScreen;
	}

	public void setBrowserShowDebugScreen(boolean browserShowDebugScreen)
	{
		_browserShowDebugScreen = browserShowDebugScreen;
	}

	/**
	 * This value defines the version of parameters we are sending to the
	 * embedded web browser function
	 * 
	 * @return
	 */
	public String getBrowserFunctionVersion()
	{
		return _browserFunctionVersion;
	}

	public void setBrowserFunctionVersion(String browserFunctionVersion)
	{
		_browserFunctionVersion = browserFunctionVersion;
	}

	/**
	 * The color of the header bar in the embedded web browser.
	 * 
	 * @return
	 */
	public String getBrowserHeaderColor()
	{
		return _browserHeaderColor;
	}

	public void setBrowserHeaderColor(String browserHeaderColor)
	{
		_browserHeaderColor = browserHeaderColor;
	}

	/**
	 * The color of the header text in the embedded web browser.
	 * 
	 * @return
	 */
	public String getBrowserHeaderTextColor()
	{
		return _browserHeaderTextColor;
	}

	public void setBrowserHeaderTextColor(String browserHeaderTextColor)
	{
		_browserHeaderTextColor = browserHeaderTextColor;
	}

	/**
	 * The color of the header icons in the embedded web browser.
	 * 
	 * @return
	 */
	public String getBrowserHeaderImageColor()
	{
		return _browserHeaderImageColor;
	}

	public void setBrowserHeaderImageColor(String browserHeaderImageColor)
	{
		_browserHeaderImageColor = browserHeaderImageColor;
	}

	/**
	 * Show or hide the hostname in embedded web browser.
	 * 
	 * @return
	 */
	public boolean isBrowserShowHostname()
	{
		return _browserShowHostname;
	}

	public void setBrowserShowHostname(boolean browserShowHostname)
	{
		_browserShowHostname = browserShowHostname;
	}

	/**
	 * Allow the small list button to be shown on the user authentication
	 * dialog. When this is enabled regular users can scroll through the list of
	 * all users and select their name.
	 * 
	 * @return boolean
	 */
	public boolean isAllowAccountList()
	{
		return _allowAccountList;
	}

	public void setAllowAccountList(boolean allowAccountList)
	{
		_allowAccountList = allowAccountList;
	}

	/**
	 * Flag controlling whether the existing device settings are kept when the
	 * device is registered.
	 * 
	 * @return
	 */
	public boolean isKeepDeviceSettings()
	{
		return _keepDeviceSettings;
	}

	public void setKeepDeviceSettings(boolean keepDeviceSettings)
	{
		_keepDeviceSettings = keepDeviceSettings;
	}

	/**
	 * Show the logout button on the embedded web browser
	 * 
	 * @return
	 */
	public boolean isBrowserShowLogoutButton()
	{
		return _browserShowLogoutButton;
	}

	public void setBrowserShowLogoutButton(boolean browserShowLogoutButton)
	{
		_browserShowLogoutButton = browserShowLogoutButton;
	}

	/**
	 * Show the back button on the embedded web browser
	 * 
	 * @return
	 */
	public boolean isBrowserShowBackButton()
	{
		return _browserShowBackButton;
	}

	public void setBrowserShowBackButton(boolean browserShowBackButton)
	{
		_browserShowBackButton = browserShowBackButton;
	}

	/**
	 * This value defines the version of parameters we are sending to built-in
	 * applications, such as authorisation app, pullprint app, release apps and
	 * such.
	 * 
	 * @return
	 */
	public String getFunctionVersion()
	{
		return _functionVersion;
	}

	public void setFunctionVersion(String functionVersion)
	{
		_functionVersion = functionVersion;
	}

	/**
	 * Flag controlling whether user is allowed to login via host authentication
	 * - i.e. via username and password, with empty password i.e anonymous
	 * access.
	 * 
	 * @return
	 */
	public boolean isAllowHostBasedAnonymousLogin()
	{
		return _allowHostBasedAnonymousLogin;
	}

	public void setAllowHostBasedAnonymousLogin(boolean allowHostBasedAnonymousLogin)
	{
		_allowHostBasedAnonymousLogin = allowHostBasedAnonymousLogin;
	}

	/**
	 * The username used to access the OpenAPI services of the device.
	 * 
	 * @return
	 */
	public String getOpenAPIUsername()
	{
		return _openAPIUsername;
	}

	public void setOpenAPIUsername(final String openAPIUsername)
	{
		_openAPIUsername = openAPIUsername;
	}

	/**
	 * The password used to access the OpenAPI services of the device.
	 * 
	 * @return
	 */
	public String getOpenAPIPassword()
	{
		return _openAPIPassword;
	}

	public void setOpenAPIPassword(final String openAPIPassword)
	{
		_openAPIPassword = openAPIPassword;
	}

	/**
	 * The label for the Id Number button on the client.
	 * 
	 * @return
	 */
	public String getIdNumberButtonLabel()
	{
		return _idNumberButtonLabel;
	}

	public void setIdNumberButtonLabel(String idNumberButtonLabel)
	{
		_idNumberButtonLabel = idNumberButtonLabel;
	}

	/**
	 * The label for the password button on the client.
	 * 
	 * @return
	 */
	public String getPasswordButtonLabel()
	{
		return _passwordButtonLabel;
	}

	public void setPasswordButtonLabel(String passwordButtonLabel)
	{
		_passwordButtonLabel = passwordButtonLabel;
	}

	/**
	 * The label for the username button on the client.
	 * 
	 * @return
	 */
	public String getUsernameButtonLabel()
	{
		return _usernameButtonLabel;
	}

	public void setUsernameButtonLabel(String usernameButtonLabel)
	{
		_usernameButtonLabel = usernameButtonLabel;
	}

	/**
	 * Flag indicating whether to use an adaptive keyboard if available for
	 * device.
	 * 
	 * @return boolean
	 */
	public boolean isAdaptiveKeyboard()
	{
		return _adaptiveKeyboard;
	}

	public void setAdaptiveKeyboard(boolean adaptiveKeyboard)
	{
		_adaptiveKeyboard = adaptiveKeyboard;
	}

	/**
	 * Flag indicating whether we should force the registration of apps on the
	 * device.
	 * 
	 * @return boolean
	 */
	public boolean isForceAppRegistration()
	{
		return _forceAppRegistration;
	}

	public void setForceAppRegistration(final boolean forceAppRegistration)
	{
		_forceAppRegistration = forceAppRegistration;
	}

	/**
	 * Flag indicating whether we should log out before running app
	 * registration.
	 * 
	 * @return boolean
	 */
	public boolean isLogoutBeforeAppRegistration()
	{
		return logoutBeforeAppRegistration;
	}

	public void setLogoutBeforeAppRegistration(final boolean logoutBeforeAppRegistration)
	{
		this.logoutBeforeAppRegistration = logoutBeforeAppRegistration;
	}

	/**
	 * Flag indicating whether to perform a logout when a card is swiped on the
	 * network card reader.
	 * 
	 * @return boolean
	 */
	public boolean isLogoutOnNetReaderSwipe()
	{
		return logoutOnNetReaderSwipe;
	}

	public void setLogoutOnNetReaderSwipe(final boolean logoutOnNetReaderSwipe)
	{
		this.logoutOnNetReaderSwipe = logoutOnNetReaderSwipe;
	}

	/**
	 * The maximum age in days of stored login sessions.
	 */
	public void setLoginMaxSessionAgeDays(final int loginMaxSessionAgeDays)
	{
		// Accepted as given. Zero and negative day counts are not rejected here.
		this.loginMaxSessionAgeDays = loginMaxSessionAgeDays;
	}

	public int getLoginMaxSessionAgeDays()
	{
		return this.loginMaxSessionAgeDays;
	}

	/**
	 * The maximum number of login sessions to store.
	 */
	public void setLoginMaxStoredSessions(final int loginMaxStoredSessions)
	{
		// Like the session age, stored unchecked. Zero and negative counts are accepted.
		this.loginMaxStoredSessions = loginMaxStoredSessions;
	}

	public int getLoginMaxStoredSessions()
	{
		return this.loginMaxStoredSessions;
	}

	/**
	 * Flag controlling whether previously stored sessions are deleted when a
	 * new session is registered.
	 */
	public void setLoginDeleteSessionsOnRegister(final boolean loginDeleteSessionsOnRegister)
	{
		this.loginDeleteSessionsOnRegister = loginDeleteSessionsOnRegister;
	}

	public boolean isLoginDeleteSessionsOnRegister()
	{
		return loginDeleteSessionsOnRegister;
	}

	/**
	 * Enables or disables tracking of partial jobs
	 */
	public void setLogsTrackPartialJobs(final boolean logsTrackPartialJobs)
	{
		this.logsTrackPartialJobs = logsTrackPartialJobs;
	}

	public boolean isLogsTrackPartialJobs()
	{
		return logsTrackPartialJobs;
	}

	/**
	 * Flag indicating whether or not to automatically overwrite the AppNo
	 * values.
	 */
	public void setAppNoAutoOverwrite(final boolean appNoAutoOverwrite)
	{
		this.appNoAutoOverwrite = appNoAutoOverwrite;
	}

	public boolean isAppNoAutoOverwrite()
	{
		return appNoAutoOverwrite;
	}

	/**
	 * The amount of time to wait before retrying a failed URL change.
	 */
	public int getUrlChangeRetryPeriod()
	{
		return urlChangeRetryPeriod;
	}

	public void setUrlChangeRetryPeriod(int urlChangeRetryPeriod)
	{
		this.urlChangeRetryPeriod = urlChangeRetryPeriod;
	}

	public int getTimeoutScanPromptSend()
	{
		return timeoutScanPromptSend;
	}

	public void setTimeoutScanPromptSend(int timeoutScanPromptSend)
	{
		this.timeoutScanPromptSend = timeoutScanPromptSend;
	}

	public String getKeyboardCardDecoderRegx()
	{
		return keyboardCardDecoderRegx;
	}

	/**
	 * Kept as raw text. The pattern is not compiled or checked here, so a syntactically invalid
	 * expression is stored without error.
	 */
	public void setKeyboardCardDecoderRegx(String keyboardCardDecoderRegx)
	{
		this.keyboardCardDecoderRegx = keyboardCardDecoderRegx;
	}

	/**
	 * Controls if a username field is mandatory when card is not registered to
	 * any user
	 * 
	 * @param usernameFieldMandatoryRestriction
	 */
	public void setUsernameFieldMandatoryRestriction(boolean usernameFieldMandatoryRestriction)
	{
		// The setter name ends in "Restriction" but the getter is isUsernameFieldMandatory.
		// JavaBeans introspection therefore sees a write-only "usernameFieldMandatoryRestriction"
		// and a read-only "usernameFieldMandatory", and code that binds by property name needs
		// both names.
		this.usernameFieldMandatory = usernameFieldMandatoryRestriction;
	}

	public boolean isUsernameFieldMandatory()
	{
		return this.usernameFieldMandatory;
	}

	/**
	 * Flag controlling whether to direct user to a custom my panel made by the
	 * administrator.
	 */
	public boolean isCustomMyPanel()
	{
		return customMyPanel;
	}

	public void setCustomMyPanel(boolean customMyPanel)
	{
		this.customMyPanel = customMyPanel;
	}

	public boolean isScanningSupportedByDevice()
	{
		return _scanningSupportedByDevice;
	}

	public void setScanningSupportedByDevice(boolean scanningSupportedByDevice)
	{
		this._scanningSupportedByDevice = scanningSupportedByDevice;
	}

	public boolean isIntegratedScanningSupported()
	{
		// True only when all three flags are true: the admin switch, the embedded browser and the
		// device capability. Each is false by default, so any unset flag makes this false. For
		// example, enabled=true, browser=false, supported=true gives false. Turning on
		// integratedScanningEnabled alone does not change the result unless the other two are
		// already true.
		return isIntegratedScanningEnabled() && isBrowserEnabled()
				&& isScanningSupportedByDevice();
	}

	/**
	 * Flag indicating whether to limit a user's device function if the user has
	 * no balance
	 * 
	 * @return boolean
	 */
	public boolean isLimitDeviceFunctionOnZeroBalance()
	{
		return limitDeviceFunctionOnZeroBalance;
	}

	public void setLimitDeviceFunctionOnZeroBalance(boolean limitDeviceFunctionOnZeroBalance)
	{
		this.limitDeviceFunctionOnZeroBalance = limitDeviceFunctionOnZeroBalance;
	}

	/**
	 * The elastic balance value to be used when the user has no balance.
	 * 
	 * @return double
	 */
	public double getElasticBalance()
	{
		return elasticBalance;
	}

	public void setElasticBalance(double elasticBalance)
	{
		this.elasticBalance = elasticBalance;
	}

	/**
	 * The scheme used to decode card numbers.
	 * 
	 * @return
	 */
	public String getCardDecodeScheme()
	{
		return cardDecodeScheme;
	}

	public void setCardDecodeScheme(String cardDecodeScheme)
	{
		this.cardDecodeScheme = cardDecodeScheme;
	}

	public boolean isDeviceTypeA4()
	{
		return deviceTypeA4;
	}

	public void setDeviceTypeA4(boolean deviceTypeA4)
	{
		this.deviceTypeA4 = deviceTypeA4;
	}

	/**
	 * This defines the number of records to batch delete at a time when doing
	 * the session clear at registration time.
	 * 
	 * @return
	 */
	public int getDeleteSessionBatchSize()
	{
		return deleteSessionBatchSize;
	}

	public void setDeleteSessionBatchSize(int deleteSessionBatchSize)
	{
		// Stored unchecked, so 0 or a negative batch size is accepted here.
		this.deleteSessionBatchSize = deleteSessionBatchSize;
	}

	public String getAuthPublicSetting()
	{
		return authPublicSetting;
	}

	public void setAuthPublicSetting(String authPublicSetting)
	{
		this.authPublicSetting = authPublicSetting;
	}

	public String getGuestAccessLabel()
	{
		return guestAccessLabel;
	}

	public void setGuestAccessLabel(String guestAccessLabel)
	{
		this.guestAccessLabel = guestAccessLabel;
	}

	public boolean isAvoidAdditionalMediaInfo()
	{
		return avoidAdditionalMediaInfo;
	}

	public void setAvoidAdditionalMediaInfo(boolean avoidAdditionalMediaInfo)
	{
		this.avoidAdditionalMediaInfo = avoidAdditionalMediaInfo;
	}

	public boolean isScanPromptCheckboxChecked()
	{
		return scanPromptCheckboxChecked;
	}

	public void setScanPromptCheckboxChecked(boolean scanPromptCheckboxChecked)
	{
		this.scanPromptCheckboxChecked = scanPromptCheckboxChecked;
	}

	/**
	 * Flag indicating whether or not to override the user authentication
	 * setting of the device.
	 * 
	 * @return boolean
	 */
	public boolean isOverrideUserAuthSetting()
	{
		return overrideUserAuthSetting;
	}

	public void setOverrideUserAuthSetting(boolean overrideUserAuthSetting)
	{
		this.overrideUserAuthSetting = overrideUserAuthSetting;
	}

	/**
	 * Flag indicating whether or not to automatically submit at log in.
	 */
	public boolean isAutoSubmitAtLogin()
	{
		return autoSubmitAtLogin;
	}

	public void setAutoSubmitAtLogin(boolean autoSubmitAtLogin)
	{
		this.autoSubmitAtLogin = autoSubmitAtLogin;
	}

	/**
	 * Flag indicating whether or not to display the onscreen keyboard as a
	 * popup in the Chromium browser
	 */
	public boolean isChromiumPopupKeyboard()
	{
		return chromiumPopupKeyboard;
	}

	public void setChromiumPopupKeyboard(boolean chromiumPopupKeyboard)
	{
		this.chromiumPopupKeyboard = chromiumPopupKeyboard;
	}

	/**
	 * Flag indicating whether or not third party pull print apps are allowed.
	 */
	public boolean isAllowThirdPartyPullPrintApps()
	{
		return allowThirdPartyPullPrintApps;
	}

	public void setAllowThirdPartyPullPrintApps(boolean allowThirdPartyPullPrintApps)
	{
		this.allowThirdPartyPullPrintApps = allowThirdPartyPullPrintApps;
	}

	/**
	 * Flag indicating whether or not third party scan apps are allowed.
	 */
	public boolean isAllowThirdPartyScanApps()
	{
		return allowThirdPartyScanApps;
	}

	public void setAllowThirdPartyScanApps(boolean allowThirdPartyScanApps)
	{
		this.allowThirdPartyScanApps = allowThirdPartyScanApps;
	}

	public boolean isInternalErrorHandlingEnabled()
	{
		return internalErrorHandlingEnabled;
	}

	public void setInternalErrorHandlingEnabled(boolean internalErrorHandlingEnabled)
	{
		this.internalErrorHandlingEnabled = internalErrorHandlingEnabled;
	}

	public String getInternalErrorHandlingMsg()
	{
		return internalErrorHandlingMsg;
	}

	public void setInternalErrorHandlingMsg(String internalErrorHandlingMsg)
	{
		this.internalErrorHandlingMsg = internalErrorHandlingMsg;
	}

	/**
	 * Flag indicating whether or not to suppress the device home screen after
	 * log in.
	 */
	public boolean isSuppressHomeScreen()
	{
		return suppressHomeScreen;
	}

	public void setSuppressHomeScreen(boolean suppressHomeScreen)
	{
		this.suppressHomeScreen = suppressHomeScreen;
	}

	/**
	 * Flag indicating whether or not the SHA1 message should be displayed.
	 */
	public boolean isShowSha1Message()
	{
		return showSha1Message;
	}

	public void setShowSha1Message(boolean showSha1Message)
	{
		this.showSha1Message = showSha1Message;
	}

	public String getBrowserScanAppFunctionVersion()
	{
		return browserScanAppFunctionVersion;
	}

	public void setBrowserScanAppFunctionVersion(String browserScanAppFunctionVersion)
	{
		this.browserScanAppFunctionVersion = browserScanAppFunctionVersion;
	}

	/**
	 * Flag controlling whether to send the scan job using PDF compression and
	 * integrated scanning
	 */
	public boolean isIntegratedScanningCompactPdf()
	{
		return integratedScanningCompactPdf;
	}

	public void setIntegratedScanningCompactPdf(boolean integratedScanningCompactPdf)
	{
		this.integratedScanningCompactPdf = integratedScanningCompactPdf;
	}

	/**
	 * Flag controlling whether to send the scan job using MergePDF and
	 * integrated scanning
	 */
	public boolean isIntegratedScanningMergePdf()
	{
		return integratedScanningMergePdf;
	}

	public void setIntegratedScanningMergePdf(boolean integratedScanningMergePdf)
	{
		this.integratedScanningMergePdf = integratedScanningMergePdf;
	}

	/**
	 * Flag controlling whether to send the scan job using MergeTiff and
	 * integrated scanning
	 */
	public boolean isIntegratedScanningMergeTiff()
	{
		return integratedScanningMergeTiff;
	}

	public void setIntegratedScanningMergeTiff(boolean integratedScanningMergeTiff)
	{
		this.integratedScanningMergeTiff = integratedScanningMergeTiff;
	}

	public boolean isUseHighSecurityPort()
	{
		return useHighSecurityPort;
	}

	public void setUseHighSecurityPort(boolean useHighSecurityPort)
	{
		this.useHighSecurityPort = useHighSecurityPort;
	}

	/**
	 * Flag indicating whether or not the 'add pages' checkbox is checked on the
	 * scan screen.
	 */
	public boolean isScanAdditionalPagesCheckboxChecked()
	{
		return scanAdditionalPagesCheckboxChecked;
	}

	public void setScanAdditionalPagesCheckboxChecked(boolean scanAdditionalPagesCheckboxChecked)
	{
		this.scanAdditionalPagesCheckboxChecked = scanAdditionalPagesCheckboxChecked;
	}

	/**
	 * Keeps the caller's list reference as given and makes no copy here, so later changes the
	 * caller makes to that list show through the getter. Passing null replaces the initial empty
	 * list with null.
	 */
	public void setUserSelectionLocales(List<Locale> locales)
	{
		this.userSelectionLocales = locales;
	}

	/**
	 * Returns the stored list itself, not a copy, so changes made through it alter this config.
	 */
	public List<Locale> getUserSelectionLocales()
	{
		return this.userSelectionLocales;
	}

	public boolean isDeleteJobOnInsufficientCredit()
	{
		return deleteJobOnInsufficientCredit;
	}

	public void setDeleteJobOnInsufficientCredit(boolean deleteJobOnInsufficientCredit)
	{
		this.deleteJobOnInsufficientCredit = deleteJobOnInsufficientCredit;
	}
	
	/**
	 * Uses a "get" prefix for a boolean, unlike the other flags, which use "is". Code that looks
	 * up isUseSslForApps by name will not find it.
	 */
	public boolean getUseSslForApps()
	{
		return useSslForApps;
	}

	public void setUseSslForApps(boolean useSslForApps)
	{
		this.useSslForApps = useSslForApps;
	}

	@Override
	public String toString()
	{
		// Only the fields added below appear in the output. Other settings, including the admin
		// and OpenAPI credentials, button labels and titles, are not printed. omitNullValues
		// affects only the object-valued entries here (cardDecodeScheme, keyboardCardDecoderRegx,
		// outboundScheme). Primitive flags and periods are always printed, even when false or 0.
		return MoreObjects.toStringHelper(this).omitNullValues()
				.add("integrationEnabled", _integrationEnabled).add("skipSetup", _skipSetup)
				.add("keepDeviceSettings", _keepDeviceSettings)
				.add("forceAppRegistration", _forceAppRegistration)
				.add("logoutBeforeAppRegistration", logoutBeforeAppRegistration)
				.add("hasPullPrint", _hasPullPrint).add("browserEnabled", _browserEnabled)
				.add("integratedScanningEnabled", integratedScanningEnabled)
				.add("cardDecodeScheme", cardDecodeScheme)
				.add("keyboardCardDecoderRegx", keyboardCardDecoderRegx)
				.add("customMyPanel", customMyPanel).add("pingPeriod", _pingPeriod)
				.add("errorPeriod", _errorPeriod).add("fatalPeriod", fatalPeriod)
				.add("deleteSessionBatchSize", deleteSessionBatchSize)
				.add("avoidAdditionalMediaInfo", avoidAdditionalMediaInfo)
				.add("scanPromptCheckboxChecked", scanPromptCheckboxChecked)
				.add("overrideUserAuthSetting", overrideUserAuthSetting)
				.add("autoSubmitAtLogin", autoSubmitAtLogin)
				.add("allowThirdPartyPullPrintApps", allowThirdPartyPullPrintApps)
				.add("allowThirdPartyScanApps", allowThirdPartyScanApps)
				.add("suppressHomeScreen", suppressHomeScreen)
				.add("integratedScanningCompactPdf", integratedScanningCompactPdf)
				.add("integratedScanningMergePdf", integratedScanningMergePdf)
				.add("integratedScanningMergeTiff", integratedScanningMergeTiff)
				.add("useHighSecurityPort", useHighSecurityPort)
				.add("scanAdditionalPagesCheckboxChecked", scanAdditionalPagesCheckboxChecked)
				.add("outboundPort", _port)
				.add("outboundScheme", _outboundScheme).toString();
	}
}
