/*
 * Drives setup and session calls against a multifunction device's SOAP OpenAPI. Each request
 * method builds a request body, then passes a lambda to handleCall. handleCall points the shared
 * port at the device URL, sets timeouts, runs the call, and turns SOAP faults, transport errors
 * and error results into SetupException. scanDeviceApplications reads the device's slot list and
 * per-slot details, then sorts each slot into the authentication, pull-print or scan role, a
 * third-party app to overwrite, or another app, and stores the result in applicationRegistration.
 * The slot-number getters, installed checks and update checks read that stored result and throw
 * IllegalStateException until a scan has completed. Subclasses supply the application type codes
 * and loginSetup; the function versions sent with requests come from the configured application
 * versions.
 */
package com.brarorex.device.web.konica;

import com.google.common.base.MoreObjects;
import com.google.common.base.Objects;
import com.google.common.base.Preconditions;
import com.google.common.base.Stopwatch;
import com.google.common.collect.ImmutableList;
import com.google.common.collect.Iterables;
import com.google.common.collect.Lists;
import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.TypeHeaderRes;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.AuthenticationState;
import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeLicenseInfo;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.CmTypeUser;
import com.konicaminolta.service.extopenapi.CmTypeUserInformation;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.ReqAuthenticateTrack;
import com.konicaminolta.service.extopenapi.ReqOperatorInfo;
import com.konicaminolta.service.extopenapi.ResApplicationRegistration;
import com.konicaminolta.service.extopenapi.ShortCutList;
import com.konicaminolta.service.extopenapi.TouchAndPrint;
import com.konicaminolta.service.extopenapi.TypeAppReqExtCloseApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetDeviceInfo;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppReqExtNotifyAuthenticate;
import com.konicaminolta.service.extopenapi.TypeAppReqExtUserLogout;
import com.konicaminolta.service.extopenapi.TypeAppResExtCloseApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetDeviceInfo;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppResExtNotifyAuthenticate;
import com.konicaminolta.service.extopenapi.TypeAppResExtUserLogout;
import com.konicaminolta.service.extopenapi.TypePrimarySetting;
import com.konicaminolta.service.extopenapi.TypeUserInformationEmail;
import com.konicaminolta.service.extopenapi.UserDataInfo;
import com.brarorex.device.web.konica.device.DeviceStatus;
import com.brarorex.device.web.konica.enums.SetupError;
import com.brarorex.device.web.konica.session.UserSession;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;
import jakarta.xml.ws.handler.Handler;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.SortedSet;
import java.util.regex.Pattern;

import javax.annotation.Nullable;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.ArrayUtils;
import org.apache.commons.lang.StringUtils;
import org.dom4j.Element;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base for one device connection. Subclasses fix the three application type codes and
 * implement the setup login. The instance holds mutable state: the scanned slot layout, and the
 * shared port whose request context is rewritten before every call.
 */
public abstract class KonicaSoapOutbound implements OpenAPIConstants, Constants {
    private static final Logger logger = LoggerFactory.getLogger(KonicaSoapOutbound.class);
    /**
     * Message bundle class passed to Messages.getString when building the status texts shown
     * through DeviceStatus.
     */
    public static final Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    public static final String OPEN_API_PATH = "/OpenAPI";

    /**
     * Both values are in milliseconds. handleCallResult puts them into the request context under
     * every JAX-WS timeout property before each call.
     */
    public static final int CONNECT_TIMEOUT = 30 * 1000; // 30s
    public static final int READ_TIMEOUT = 30 * 1000;    // 30s

    protected static final long CALLBACK_TIMEOUT = 30;

    /** The number of application slots assumed when the device's OpenAPI version is unknown or older than 2 */
    private static final int MIN_NUMBER_OF_APPLICATIONS = 15;

    /**
     * Method names, exactly as passed to handleCall, whose error result with code 37 is only
     * logged as a warning instead of thrown. Any other name, or any other code for these names,
     * still throws.
     */
    private static final List<String> methodsToIgnoreIfUnsupported = Arrays.asList(
            "setCustomApplicationSetting",
            "setIcon"
    );

    /**
     * The one SOAP port used by every call of this instance. handleCallResult rewrites its request
     * context before each call, and the extra-handler handleCall temporarily swaps its handler
     * chain.
     */
    private final ClientServicePortTypes openApiPort;
    private final long deviceID;
    private final String hostname;
    private final int port;
    /**
     * Passed as the protocol argument to new URL. An unknown scheme therefore surfaces as a
     * MalformedURLException, which is wrapped in SetupException on the first call rather than at
     * construction.
     */
    private final String outboundScheme;
    private final String deviceName;
    /**
     * Host and ports of this server. isRegisteredBySameServer compares installed registrations
     * against them to decide whether another server registered an app.
     */
    private final String callbackHostName;
    private final int callbackPortPlain;
    private final int callbackPortSSL;
    private final KMExtDeviceConfig config;
    /**
     * Target application definitions. Their major and minor versions feed the function versions
     * sent in requests, and the auth application's version also decides the setup version.
     */
    private final Application authApplication;
    private final Application pullPrintApplication;
    private final Application scanApplication;
    private final KMDeviceManager deviceManager;
    /**
     * Null until setDefaultShortCutList is called. Within this class it is only returned by its
     * getter.
     */
    private ShortCutList defaultShortCutList;

    /** Maximum number of applications that can be registered to the device */
    private final int maxNumberOfApplications;

    /**
     * Result of the last completed scanDeviceApplications. getApplicationRegistration throws
     * IllegalStateException while it is still null.
     */
    @Nullable
    private ApplicationRegistration applicationRegistration;

    /**
     * Copies connection details out of config and builds the port through the factory. A blank
     * device hostname or callback hostname is rejected with IllegalArgumentException after the
     * fields are assigned.
     */
    @SuppressWarnings("java:S107")
    protected KonicaSoapOutbound(
            final long deviceID, final String deviceName, final KMExtDeviceConfig config, final String callbackHostName,
            final int callbackPortPlain, final int callbackPortSSL, final OpenApiPortFactory openApiPortFactory,
            final Application authApplication, final Application pullPrintApplication, final Application scanApplication,
            final KMDeviceManager deviceManager, @Nullable Element deviceDescription) {
        this.deviceID = deviceID;
        this.hostname = config.getHostname();
        this.port = config.getPort();
        this.outboundScheme = config.getOutboundScheme();
        this.openApiPort = openApiPortFactory.getPort();
        this.deviceName = deviceName;
        this.callbackHostName = callbackHostName;
        this.callbackPortPlain = callbackPortPlain;
        this.callbackPortSSL = callbackPortSSL;
        this.config = config;
        this.authApplication = authApplication;
        this.pullPrintApplication = pullPrintApplication;
        this.scanApplication = scanApplication;
        this.deviceManager = deviceManager;
        Preconditions.checkArgument(StringUtils.isNotBlank(hostname), "Target device hostname not set: %s", deviceName);
        Preconditions.checkArgument(StringUtils.isNotBlank(callbackHostName), "System hostname not set");

        // The slot count comes from the highest function version the device description lists for
        // the auth application type. With no description, or no versions listed, the minimum of 15
        // slots applies.
        if (deviceDescription != null) {
            // getAuthApplicationType is an abstract call made while this constructor runs, before
            // subclass field initialisers, so its result must not depend on subclass fields.
            final SortedSet<Double> functionVersions =
                    ApiUtils.getDeviceDescriptionFunctionVersions(deviceDescription, getAuthApplicationType());
            if (!functionVersions.isEmpty()) {
                // A SortedSet keeps ascending order, so Iterables.getLast picks the highest
                // version. For example, versions {2.1, 3.8} give 3.8 and therefore 52 slots.
                maxNumberOfApplications = getMaxNumberOfApplications(Iterables.getLast(functionVersions));
            } else {
                maxNumberOfApplications = MIN_NUMBER_OF_APPLICATIONS;
            }
        } else {
            maxNumberOfApplications = MIN_NUMBER_OF_APPLICATIONS;
        }
    }

    /**
     * Sends a confirm request of the given type under the setup function version. A null appNo
     * sends no application registration at all; otherwise the registration carries appNo and the
     * fixed ID.
     */
    public void confirm(@Nullable final Short appNo, final ConfirmType confirmType) throws SetupException {
        final TypeAppReqExtConfirm requestBody = new TypeAppReqExtConfirm();
        requestBody.setFunctionVersion(getSetupVersion());

        if (appNo != null) {
            requestBody.setApplicationRegistration(getApplicationRegistration(appNo));

        }

        requestBody.setItem((short) confirmType.getNumericKey());

        final Holder<TypeAppResExtConfirm> responseBody = new Holder<>();
        // The lambda fills the holder and returns its result so handleCallResult can check it for
        // an error. Response holders like this one are read only after handleCall returns without
        // throwing.
        handleCall("confirm", client -> {
            client.appReqExtConfirm(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });
    }

    /**
     * Returns the whole device-info response. By the time the holder is read, handleCall has
     * already thrown on a failed call or an error result.
     */
    protected TypeAppResExtGetDeviceInfo getDeviceInfo() throws SetupException {
        final TypeAppReqExtGetDeviceInfo requestBody = new TypeAppReqExtGetDeviceInfo();
        requestBody.setFunctionVersion(getSetupVersion());

        final Holder<TypeAppResExtGetDeviceInfo> responseBody = new Holder<>();
        handleCall("getDeviceInfo", client -> {
            client.appReqExtGetDeviceInfo(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });

        return responseBody.value;
    }

    /**
     * Fetches one slot's detail setting under the fixed registration ID. scanDeviceApplications
     * treats a SetupException from here as a third-party app, and otherwise decides the slot's
     * role by which part of the returned setting is set. License info, when present, is only
     * logged.
     */
    @Nullable
    protected CmTypeDetailSetting getApplicationDetails(final short appNo) throws SetupException {
        final TypeAppReqExtGetApplicationDetails requestBody = new TypeAppReqExtGetApplicationDetails();
        requestBody.setFunctionVersion(getSetupVersion());
        final ReqApplicationRegistration registration = getApplicationRegistration(appNo);
        requestBody.setApplicationRegistration(registration);

        final Holder<TypeAppResExtGetApplicationDetails> responseBody = new Holder<>();
        handleCall("getApplicationDetails", client -> {
            logger.debug("{}getApplicationDetails/appNo={}", debugInfoPrefix(), appNo);
            client.appReqExtGetApplicationDetails(getRequestHeader(config), requestBody, getResponseHeader(),
                    responseBody);
            return responseBody.value.getResult();
        });

        final CmTypeLicenseInfo licenseInfo = responseBody.value.getLicenseInfo();
        if (licenseInfo != null) {

            logger.debug("{}license details: VendorCode={}, AppCode={}, IndexCode={}, RegionCode={}, Expires={}", debugInfoPrefix(),
                    licenseInfo.getVendorCode(), licenseInfo.getApplicationCode(),
                    licenseInfo.getIndexCode(), licenseInfo.getRegionCode(), licenseInfo.getExpireDate());
        }

        return responseBody.value.getDetailSetting();
    }

    /**
     * Builds the registration element sent with per-application requests: the given number, which
     * may be null, plus the same fixed ID string on every call.
     */
    public ReqApplicationRegistration getApplicationRegistration(@Nullable final Short appNo) {
        final ReqApplicationRegistration registration = new ReqApplicationRegistration();
        registration.setNo(appNo);
        registration.setID("PAPERCUT");
        return registration;
    }

    /**
     * Returns a list indexed by slot number minus one, sized to maxNumberOfApplications, with null
     * marking each free slot. scanDeviceApplications and the slot search rely on that null
     * convention.
     */
    protected List<ResApplicationRegistration> getApplicationList() throws SetupException {
        final TypeAppReqExtGetApplicationList requestBody = new TypeAppReqExtGetApplicationList();
        requestBody.setFunctionVersion(getSetupVersion());

        final Holder<TypeAppResExtGetApplicationList> responseBody = new Holder<>();
        handleCall("getApplicationList", client -> {
            logger.debug("{}getApplicationList", debugInfoPrefix());
            client.appReqExtGetApplicationList(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });

        // Arrays.asList over a new array gives a fixed-size list already filled with nulls. set
        // works, but add or remove would throw, so the size always equals the slot count.
        final List<ResApplicationRegistration> apps = Arrays.asList(new ResApplicationRegistration[maxNumberOfApplications]);
        for (ResApplicationRegistration app : responseBody.value.getApplicationRegistrationList().getApplicationRegistration()) {
            logger.debug("{}-- {}={}, function: {}/{}.{}", debugInfoPrefix(), app.getNo(), app.getName(),
                    OpenApiMessageSpec.ApplicationType.valueOf(app.getFunctionVersion()
                            .getApplicationType()),
                    app.getFunctionVersion().getMajor(), app.getFunctionVersion().getMinor());
            // Slot numbers outside 1..maxNumberOfApplications are logged but not stored. For
            // example, with 15 slots an app reported in slot 20 is absent from the result, and
            // scanDeviceApplications never inspects it.
            if (app.getNo() >= 1 && app.getNo() <= maxNumberOfApplications) {
                apps.set(app.getNo() - 1, app);
            }
        }
        return apps;
    }

    /**
     * Closes the device session with the given ID for an application slot. Unlike the setup calls,
     * it sends the pull-print function version, and the slot number is only logged inside the
     * lambda.
     */
    public void closeApplication(short appNo, String sessionID) throws SetupException {
        final TypeAppReqExtCloseApplication requestBody = new TypeAppReqExtCloseApplication();

        final ReqApplicationRegistration registration = getApplicationRegistration(appNo);
        requestBody.setApplicationRegistration(registration);
        requestBody.setFunctionVersion(getPullPrintVersion());

        final CmTypeSession session = new CmTypeSession();
        session.setID(sessionID);
        requestBody.setSession(session);
        final Holder<TypeAppResExtCloseApplication> responseBody = new Holder<>();
        handleCall("closeApplication", client -> {
            logger.debug("{}-- appNo={}", debugInfoPrefix(), requestBody.getApplicationRegistration().getNo());
            client.appReqExtCloseApplication(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });
    }

    /**
     * Reports the login state for an application slot under the auth function version. A null
     * session sends state 2 with no user. Otherwise it sends state 1 with touch-and-print enabled
     * plus the user, email, track, user data, message and auth parameters.
     */
    public void notifyAuthenticate(final short appNo, @Nullable final UserSession userSession) throws SetupException {
        final TypeAppReqExtNotifyAuthenticate requestBody = new TypeAppReqExtNotifyAuthenticate();
        requestBody.setFunctionVersion(getAuthVersion());
        // The confirm-connect type is always 1, and the authentication device element is
        // explicitly null, for both states.
        requestBody.setConfirmConnectType((short) 1);
        final ReqApplicationRegistration registration = getApplicationRegistration(appNo);
        requestBody.setApplicationRegistration(registration);
        requestBody.setAuthenticationDevice(null);

        final AuthenticationState authState = new AuthenticationState();
        if (userSession == null) {
            authState.setState((short)2);
        } else {
            // Truncated to 32 characters and reused as both the user name and user data 1. For
            // example, a 40-character external name sends only its first 32 characters;
            // StringUtils.left returns null for a null input.
            String username = StringUtils.left(userSession.getExternalUsername(), 32);
            authState.setState((short)1);
            TouchAndPrint tprint = new TouchAndPrint();
            // enable Touch-And-Print
            tprint.setEnable((short)1);
            authState.setTouchAndPrint(tprint);
            CmTypeUser user = new CmTypeUser();
            // The user ID sent is the decimal string of the numeric user ID, with the
            // authentication server type fixed at NOT_SET.
            user.setID(Long.toString(userSession.getUserId()));
            user.setName(username);
            user.setAuthenticationServerType((short)OpenAPIConstants.AuthServerType.NOT_SET.getNumericKey());
            requestBody.setUser(user);

            // set user information just for completeness as it contains the primary email only.
            CmTypeUserInformation userInfo = new CmTypeUserInformation();
            TypeUserInformationEmail email = new TypeUserInformationEmail();
            email.setAddress(userSession.getEmailAddress());
            userInfo.setEmail(email);
            requestBody.setUserInformation(userInfo);

            final ReqAuthenticateTrack track = new ReqAuthenticateTrack();
            track.setID(BigInteger.valueOf(userSession.getId()));
            // the track ID is set to the session id, not an authentication track id.
            track.setName(StringUtils.left(userSession.getAccountName(), 32));
            requestBody.setTrack(track);
            final UserDataInfo userDataInfo = new UserDataInfo();
            userDataInfo.setUserData1(username);
            requestBody.setUserDataInfo(userDataInfo);

            // The login message passes through ApiUtils.formatMultiline with the argument 68
            // before being wrapped into the device message element.
            requestBody.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(userSession.getLoginMessage(), 68)));
            requestBody.setAuthParameterList(ApiUtils.makeAuthParams(userSession));
        }
        requestBody.setAuthenticationState(authState);

        final Holder<TypeAppResExtNotifyAuthenticate> responseBody = new Holder<>();
        handleCall("notifyAuthenticate", client -> {
            logger.debug("{}-- notifyAuthenticate/appNo={}, authState={}, user={}, user ID={}",
                    debugInfoPrefix(), appNo, requestBody.getAuthenticationState().getState(),
                    requestBody.getUser() == null ? "" : requestBody.getUser().getName(),
                    requestBody.getUser() == null ? "" : requestBody.getUser().getID());
            client.appReqExtNotifyAuthenticate(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });
    }

    /**
     * Asks the device to log out the current user through the given slot, under the auth function
     * version. A device error result surfaces as SetupException with the code in its message,
     * which logoutCurrentUser inspects.
     */
    public void userLogout(final short appNo) throws SetupException {
        final TypeAppReqExtUserLogout requestBody = new TypeAppReqExtUserLogout();
        requestBody.setFunctionVersion(getAuthVersion());
        final ReqApplicationRegistration registration = getApplicationRegistration(appNo);
        requestBody.setApplicationRegistration(registration);
        final Holder<TypeAppResExtUserLogout> responseBody = new Holder<>();
        handleCall("extUserLogout", client -> {
            logger.debug("{}-- extUserLogout/appNo={}", debugInfoPrefix(), appNo);
            client.appReqExtUserLogout(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });
    }

    public abstract SetupSession loginSetup(String username, String password, boolean deviceLock,
            KMDeviceManager.StatusCallback statusCallback) throws SetupException;

    /**
     * Logins to MFD and returns auth key.
     *
     * @param username Admin username
     * @param password Admin Password
     * @return Auth key produced by MFD.
     * @throws SetupException Contains reason of failure and details on error
     */
    protected String login(final String username, final String password, boolean deviceLockRequired) throws SetupException {
        // The outer try records whatever failure finally escapes on the device manager. The inner
        // try allows at most one retry.
        try {
            try {
                // On a SetupException whose message mentions either DeviceLock spelling, the code
                // logs out and retries once. This happens only when logout-before-registration is
                // configured and the auth app is installed; a failed retry is not retried again.
                return attemptLogin(username, password, deviceLockRequired);
            } catch (SetupException ex) {
                // see if we can try again because this error message might be related to someone else logging into the
                // device
                if (config.isLogoutBeforeAppRegistration() && isAuthAppInstalled() &&
                        (StringUtils.contains(ex.getMessage(), "DeviceLock") ||
                                StringUtils.contains(ex.getMessage(), "Device Lock"))) {
                    logoutCurrentUser();   // attempt this, logouts are harmless and might fix things for us
                    return attemptLogin(username, password, deviceLockRequired);   // try again
                } else {
                    throw ex;              // everything else goes up the chain
                }
            }
        } catch (SetupException e) {
            // Record this failure as a device setup failure on the device.
            final boolean deviceLock = StringUtils.contains(e.getMessage(), "DeviceLock")
                    || StringUtils.contains(e.getMessage(), "Device Lock");
            // The reason is DEVICE_LOCK when the final message contains either spelling, and
            // DEVICE_ERROR otherwise. The exception is then rethrown unchanged, so callers still
            // see the device's own message.
            deviceManager.setDeviceSetupErrorReason(getDeviceID(), deviceLock ?
                    SetupError.DEVICE_LOCK :
                    SetupError.DEVICE_ERROR);
            throw e;
        }
    }

    /** Separated the login attempting for code reuse/cleanliness. */
    private String attemptLogin(final String username, final String password, boolean deviceLockRequired) throws SetupException {
        // Builds a setup-version login request with the operator credentials. The lock mode is
        // LOGIN_DEVICE_LOCK when a lock is required, otherwise LOGIN_NON_BLOCKING.
        final TypeAppReqExtLogin requestBody = new TypeAppReqExtLogin();
        requestBody.setFunctionVersion(getSetupVersion());
        requestBody.setDeviceLock(deviceLockRequired ? LOGIN_DEVICE_LOCK : LOGIN_NON_BLOCKING);

        final ReqOperatorInfo operator = new ReqOperatorInfo();
        operator.setUserName(username);
        operator.setUserPassword(password);
        requestBody.setOperatorInfo(operator);
        final Holder<TypeAppResExtLogin> responseBody = new Holder<>();
        handleCall("login", client -> {
            logger.debug("{}-- setup/username={},password=<not logged>", debugInfoPrefix(),
                    requestBody.getOperatorInfo().getUserName());
            client.appReqExtLogin(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });

        // The auth key is read only after handleCall succeeded. Neither it nor the password is
        // written to the log.
        final String authKey = responseBody.value.getOperatorInfo().getAuthKey();
        logger.debug("{}--> authKey=<not logged>", debugInfoPrefix());
        return authKey;
    }

    /**
     * Attempt to logout the current user from the device through the authentication application.
     */
    protected void logoutCurrentUser() {
        // Each SetupException from the logout is caught and only logged, so a failed logout does
        // not stop the retry in login. The message check only selects which debug text is written.
        // getAuthAppNo reads the scanned registration.
        logger.debug("Opportunistically requesting device {} to logout current user (will fail if none is logged in)",
                getDeviceName());
        try {
            userLogout(getAuthAppNo());
            logger.debug("Successfully logged out current user from device {}", getDeviceName());
        } catch (SetupException se) {
            if (se.getMessage().contains("error=21")) {
                // logout fails when there is no one to logout
                logger.debug("MFD unable to logout user. Most likely that no one is logged in.");
            } else {
                // something else happened, log at DEBUG
                logger.debug("Attempting to logout, MFD responded with unexpected error: {}", se.getMessage());
            }
        }
    }

    /**
     * Starts from the configured slot numbers and replaces them with the slots actually found or
     * chosen. The registration is stored only at the end, so a scan that throws leaves the
     * previous result in place.
     */
    public void scanDeviceApplications(final DeviceStatus deviceStatus) throws SetupException {
        Registration authAppInstalled = null, pullPrintAppInstalled = null, scanAppInstalled = null;
        // These configured numbers survive only for roles with no app found. They then become the
        // preferred slot in createEmptyRegistration.
        short authAppNo = config.getAuthAppNo();
        short pullPrintAppNo = config.getPullprintAppNo();
        short scanAppNo = config.getScanAppNo();

        logger.debug("Configured auth app no: {}", authAppNo);
        logger.debug("Configured pullprint no: {}", pullPrintAppNo);
        logger.debug("Configured scan app no: {}", scanAppNo);

        final List<Registration> otherApps = Lists.newArrayList();
        // Index i holds slot i+1; null means the slot is free. This list is also what
        // createEmptyRegistration searches for free slots.
        final List<ResApplicationRegistration> applicationList = this.getApplicationList();

        /* Application numbers start at 1, so the application no. is the list index + 1.
           Hence we start the loop at 1 and continue up to the list size.
        */
        for (short appNo = 1; appNo <= applicationList.size(); appNo++) {
            final ResApplicationRegistration registration = applicationList.get(appNo - 1);
            if (registration != null) {
                // The Application records the slot's reported type and version before the details
                // call decides whose app it is.
                final short applicationType = registration.getFunctionVersion().getApplicationType();
                final Application application = new Application(OpenApiMessageSpec.ApplicationType.valueOf(applicationType),
                        registration.getFunctionVersion().getMajor(), registration.getFunctionVersion().getMinor());

                try {
                    // A successful details read is treated as one of the managed apps. Whichever
                    // of the authentication, pull-print or scan parts is set decides the role,
                    // checked in that order. Its primary address and port become the
                    // registration's server host and port, used later by isRegisteredBySameServer.
                    final CmTypeDetailSetting detail = getApplicationDetails(appNo);

                    if (detail != null && detail.getAuthentication() != null) {
                        // If several slots report the same role, the later slot wins, because each
                        // match overwrites both the number and the registration.
                        authAppNo = appNo;
                        final TypePrimarySetting setting = detail.getAuthentication()
                                .getAuthenticationOpenAPIProtocolSetting().getPrimarySetting();
                        authAppInstalled = new Registration(appNo, setting.getAddress(), (int)setting.getPortNo(),
                                application);

                    } else if (detail != null && detail.getPullPrint() != null) {
                        pullPrintAppNo = appNo;
                        final TypePrimarySetting setting = detail.getPullPrint().getOpenAPIProtocolSetting()
                                .getPrimarySetting();
                        pullPrintAppInstalled = new Registration(appNo, setting.getAddress(),
                                (int)setting.getPortNo(), application);

                    } else if (detail != null && detail.getScan() != null) {
                        scanAppNo = appNo;
                        final TypePrimarySetting setting = detail.getScan().getTypeD().getOpenAPIProtocolSetting().getPrimarySetting();
                        scanAppInstalled = new Registration(appNo, setting.getAddress(),
                                (int)setting.getPortNo(), application);
                    }
                    // A non-null detail with none of the three parts set, or a null detail, is
                    // only logged and leaves the slot outside every role and outside otherApps.
                    logger.debug("Found {} app in position: {}", application.getApplicationType(), appNo);
                } catch (SetupException e) {
                    // Third-party application.
                    logger.debug("Found third-party app in position: {}, name={}, type={}", appNo,
                            registration.getName(), application.getApplicationType());

                    // A third-party app is either taken over for its role, rejected with an error
                    // when overwrite is needed but auto-overwrite is off, or kept in otherApps.
                    if (isApplicationOverwriteRequired(appNo, application)) {
                        if (!config.isAppNoAutoOverwrite()) {
                            logger.error("Found a third party {} application installed on device '{}' but overwriting or allow 3rd party app is not enabled" +
                                    " in configuration", application.getApplicationType(), getDeviceName());

                            final String msg;
                            // Authentication apps get their own message. Other types pass the
                            // lower-cased type name into the message.
                            if (application.getApplicationType().isAuthentication()) {
                                msg = Messages.getString(MESSAGES_CLASS, "status-third-party-auth-app-installed-overwrite-or-delete");
                            } else {
                                msg = Messages.getString(MESSAGES_CLASS, "status-third-party-app-installed-allow-or-delete",
                                        StringUtils.lowerCase(application.getApplicationType().name()));
                            }
                            // The status is updated before throwing so the device shows the reason
                            // even though the whole scan aborts here without storing a result.
                            deviceStatus.updateInternalError(msg);
                            throw new SetupException(msg);
                        }

                        // set app no override
                        if (application.getApplicationType().isAuthentication()) {
                            // The third-party slot is taken with no server host or port.
                            // isRegisteredBySameServer therefore reports it as not ours, and an
                            // update is required for it.
                            authAppNo = appNo;
                            authAppInstalled = new Registration(appNo, null, null, application);
                        } else if (application.getApplicationType().isPullPrint()) {
                            pullPrintAppNo = appNo;
                            pullPrintAppInstalled = new Registration(appNo, null, null, application);
                        } else if (application.getApplicationType().isScan()) {
                            scanAppNo = appNo;
                            scanAppInstalled = new Registration(appNo, null, null, application);
                        }

                    } else {
                        // Kept third-party slots stay non-null in applicationList, so the
                        // empty-registration search never picks them.
                        otherApps.add(new Registration(appNo, null, null, application));
                    }
                }
            }
        }

        // A missing app still gets a slot. The order auth, pull print, scan matters, because each
        // later app reserves the slots chosen before it.
        if (authAppInstalled == null) {
            // Ensure there is an empty registration available.
            logger.debug("No PaperCut Authentication application found on device. Creating an empty registration for it.");
            authAppInstalled = createEmptyRegistration(deviceStatus, authApplication, authAppNo, applicationList);
            authAppNo = authAppInstalled.getAppNo();
        }

        if (pullPrintAppInstalled == null) {
            // Ensure there is an empty registration available.
            logger.debug("No PaperCut Pull Print application found on device. Creating an empty registration for it.");
            // Reserving authAppNo stops pull print from taking the slot just chosen for auth. That
            // slot is still null in applicationList when auth only got an empty registration.
            int[] pcReservedAppNos = {authAppNo};
            pullPrintAppInstalled = createEmptyRegistration(deviceStatus, pullPrintApplication, pullPrintAppNo, applicationList, pcReservedAppNos);
            pullPrintAppNo = pullPrintAppInstalled.getAppNo();
        }

        if (scanAppInstalled == null) {
            // Ensure there is an empty registration available.
            logger.debug("No PaperCut Scan application found on device. Creating an empty registration for it.");
            // Scan must avoid both earlier choices. For example, with auth given free slot 3 and
            // pull print slot 4, scan gets the first free slot that is neither.
            int[] pcReservedAppNos = {authAppNo, pullPrintAppNo};
            scanAppInstalled = createEmptyRegistration(deviceStatus, scanApplication, scanAppNo, applicationList, pcReservedAppNos);
            scanAppNo = scanAppInstalled.getAppNo();
        }
        logger.debug("Set auth app no: {}", authAppNo);
        logger.debug("Set pullprint app no: {}", pullPrintAppNo);
        logger.debug("Set scan app no: {}", scanAppNo);

        // Only this assignment publishes the scan result; otherApps holds third-party apps that
        // were kept rather than overwritten.
        applicationRegistration = new ApplicationRegistration(authAppInstalled, pullPrintAppInstalled, scanAppInstalled, otherApps);
    }

    /**
     * Generate an empty registration for application which will be registered to the device. The application slot number
     * can be overridden if configured number is in use or reserved for another PaperCut application.
     *
     * @param defaultAppNo suggested app number - found from configuration
     * @param appList current list of registered apps on the device
     * @return newly created registration for the application with only the app number set; server host, port and
     * application are null as this is an empty registration.
     * @throws SetupException when application cannot be registered on the device because it has run out of slots.
     */
    private Registration createEmptyRegistration(DeviceStatus deviceStatus, Application app, int defaultAppNo, List<ResApplicationRegistration> appList,
            int... pcReservedAppNos) throws SetupException {
        // defaultAppNo indexes appList directly, so it must lie between 1 and the list size. For
        // example, a configured slot 2 that is free and unreserved is kept; if slot 2 holds an app
        // or is reserved, the first free unreserved slot is searched instead.
        int appNo = defaultAppNo;
        final String appName = app.getApplicationType().name();

        // overrides apps no registration depending what apps are installed from third parties in this context.
        if (appList.get(appNo - 1) != null ||
                ArrayUtils.contains(pcReservedAppNos, appNo)) {

            logger.debug("Override configured {} app no - this slot is already taken: {}", appName, appNo);
            // A result below 1 means no free unreserved slot was found, which is reported as the
            // device's application limit being reached.
            appNo = getFirstAvailableAppNo(appList, pcReservedAppNos);

            // If we reach here then appNo cannot be overridden and maxApp limit has been reached
            if (appNo < 1) {
                logger.error("Error: No available slots for installing PaperCut {} Application.", appName);
                String msg = Messages.getString(MESSAGES_CLASS, "status-cannot-install-papercut-app-max-app-limit",
                        StringUtils.lowerCase(appName));
                deviceStatus.updateInternalError(msg);
                throw new SetupException(msg);
            }
        }
        // The empty registration carries only the slot number. The isXAppInstalled check for it is
        // false, and isApplicationUpdateRequired returns true.
        return new Registration((short) appNo, null, null, null);
    }

    /**
     * Returns an available application slot for registering the application.
     * @param appList list of registered application from the application list of the device
     * @param pcReservedAppNos reserved app numbers for PaperCut Authentication, Pull Print, and Scan application
     * @return first available application slot or -1 if there are no more slots for installing this application due to
     * maximum allowable limit.
     */
    private int getFirstAvailableAppNo(List<ResApplicationRegistration> appList, int... pcReservedAppNos) {
        // The configured slot number may already be taken, so advance to the next empty slot that is not
        // reserved for another PaperCut application.
        logger.debug("Finding the first empty slot for application. Reserved slots for PaperCut apps: {}", (Object)pcReservedAppNos);
        // indexOf(null) returns -1 when every slot is filled, and the +1 turns that into 0, the
        // no-slot case.
        int appNo = appList.indexOf(null) + 1;
        if (appNo < 1) //There is no empty slot available. Send error that maximum app limit has been reached.
        {
            return -1;
        }

        //Found slot indexed by 1 to hold the Application No. Now find the first empty slot that is not reserved
        while (pcReservedAppNos.length > 0 && ArrayUtils.contains(pcReservedAppNos, appNo)) {
            // The sublist starts at index appNo, which is slot appNo+1, so a found index i maps to
            // slot appNo+i+1. Example with [A, null, null, B, null] and reserved {2,3}: the first
            // free slot is 2, which is reserved. From slot 3 index 0 gives slot 3, also reserved.
            // From slot 4, [B, null] gives index 1, so slot 5 is returned.
            final int availableIndex = appList.subList(appNo, appList.size()).indexOf(null);
            if (availableIndex < 0) {
                return -1;
            }
            appNo += (availableIndex + 1);
        }

        logger.debug("Found free slot for application: {}", appNo);
        return appNo;
    }

    /**
     * If the third party application on the slot provided is an Authentication app, then overwrite of app is required.
     * Otherwise overwrite is required if third party Pull Print (or Scan) apps are not allowed and the installed
     * Pull Print (or Scan) app has the same type and version as PaperCut's.
     *
     * @param appNo     number of installed application
     * @param application installed application details
     * @return true if the installed application has to be overwritten
     */
    private boolean isApplicationOverwriteRequired(final short appNo, final Application application) {
        // A third-party authentication app always needs overwrite. A pull-print or scan app needs
        // it only when that kind of third-party app is disallowed and its type, major and minor
        // version all equal the version this instance would install. Any other app is left alone.
        boolean overwrite = false;
        if (application.getApplicationType().isAuthentication()) {
            logger.debug("Overwrite is required for application ({}) due to: Type = Authentication", application);
            overwrite = true;
        } else if (!config.isAllowThirdPartyPullPrintApps() && application.getApplicationType().isPullPrint()) {
            if (OpenApiMessageSpec.ApplicationType.valueOf(getPullPrintVersion().getApplicationType())
                    .equals(application.getApplicationType())
                    && getPullPrintVersion().getMajor() == application.getVersionMajor()
                    && getPullPrintVersion().getMinor() == application.getVersionMinor()) {
                logger.debug("Overwrite is required for application ({}) due to: Type = PullPrint && Version matches PaperCut Release ({}.{})",
                        application, application.getVersionMajor(), application.getVersionMinor());
                overwrite = true;
            }
        } else if (!config.isAllowThirdPartyScanApps() && application.getApplicationType().isScan()) {
            if (OpenApiMessageSpec.ApplicationType.valueOf(getScanVersion().getApplicationType())
                    .equals(application.getApplicationType())
                    && getScanVersion().getMajor() == application.getVersionMajor()
                    && getScanVersion().getMinor() == application.getVersionMinor()) {
                logger.debug("Overwrite is required for application ({}) due to: Type = Scan && Version matches PaperCut Scan ({}.{})",
                        application, application.getVersionMajor(), application.getVersionMinor());
                overwrite = true;
            }
        }

        logger.debug("Third-party '{}' app in position: {}, overwrite required: {}",
                application, appNo, overwrite);

        return overwrite;
    }

    /**
     * Logs, times and delegates. Stopwatch's toString supplies the elapsed time in the success
     * log; failure logging is left to handleCallResult.
     */
    public void handleCall(final String methodName, final ClientCall clientCall) throws SetupException {
        logger.debug("{}{}?", debugInfoPrefix(), methodName);
        final Stopwatch stopwatch = Stopwatch.createStarted();
        handleCallResult(methodName, clientCall);
        logger.debug("{}{} ok, took: {}", debugInfoPrefix(), methodName, stopwatch);
    }

    /**
     * Runs one call with extra JAX-WS handlers appended after the port's current chain. The
     * original chain is copied first and restored in finally, so it comes back even when the call
     * throws.
     */
    public void handleCall(final String methodName, final ClientCall clientCall, final List<? extends Handler<?>> extraHandlers)
            throws SetupException {
        final BindingProvider bindingProvider = (BindingProvider) openApiPort;
        @SuppressWarnings("rawtypes")
        final List<Handler> handlers = ImmutableList.copyOf(bindingProvider.getBinding().getHandlerChain());
        try {
            bindingProvider.getBinding().setHandlerChain(Lists.newArrayList(Iterables.concat(handlers, extraHandlers)));
            handleCall(methodName, clientCall);

        } finally {
            bindingProvider.getBinding().setHandlerChain(handlers);
        }
    }

    /**
     * Synchronized on the instance, so one call at a time per instance uses the shared port and
     * its request context. Endpoint and timeouts are set on every call rather than once at
     * construction.
     */
    protected synchronized void handleCallResult(final String methodName, final ClientCall clientCall) throws SetupException {
        final CmTypeResult result;
        try {
            final Map<String,Object> requestContext = ((BindingProvider)openApiPort).getRequestContext();
            // new URL throws MalformedURLException for an unknown scheme. That is wrapped in
            // SetupException without the error log used for the other failures.
            final URL url = new URL(outboundScheme, hostname, port, OPEN_API_PATH);
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());
            // different JAX-WS implementations accept different timeout properties, so set them all.
            requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);
            requestContext.put("com.sun.xml.internal.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.internal.ws.request.timeout", READ_TIMEOUT);

            // run returns the result part of the response. Exceptions other than the three caught
            // below propagate unchanged.
            result = clientCall.run(openApiPort);

        } catch (final Fault fault) {
            logger.error("Failed to invoke: {} on host: {}:{}, error: {}",
                    methodName, hostname, port, String.valueOf(fault));
            // SOAP faults become a SetupException whose message is the fault code and fault string
            // joined by one space, with the fault kept as cause.
            throw new SetupException(fault.getFaultInfo().getFaultcode() + " " +
                    fault.getFaultInfo().getFaultstring(), fault);

        } catch (final WebServiceException ex) {
            logger.error("Failed to invoke: {} on host: {}:{}, error: {}",
                    methodName, hostname, port, String.valueOf(ex));
            throw new SetupException(ex.getMessage(), ex);

        } catch (final MalformedURLException ex) {
            throw new SetupException(ex.getMessage(), ex);
        }

        // Only resultInfo 2 is treated as failure here; any other value lets the call return
        // normally.
        if (result.getResultInfo() == 2) {
            logger.error("Error after invoking: {} on host: {}:{}, error: {} - {}", methodName,
                    hostname, port, result.getErrorInfo().getCode(), result.getErrorInfo().getDescription());

            // For example, setIcon with code 37 only logs a warning and returns. setIcon with
            // another code, or confirm with 37, throws.
            if (methodsToIgnoreIfUnsupported.contains(methodName) && result.getErrorInfo().getCode() == 37) {
                logger.warn("Continue - {} failure is ignored as it is not supported by all models", methodName);
            } else {
                // The message format "name: error=N, message=..." is what logoutCurrentUser
                // matches with contains on the error text.
                throw new SetupException(methodName + ": error=" + result.getErrorInfo().getCode() +
                        ", message=" + result.getErrorInfo().getDescription());
            }
        }
    }

    /**
     * Header sent with every request: application ID 0, version 101.0, and the OpenAPI username
     * and password from the given config.
     */
    public static TypeHeaderReq getRequestHeader(KMExtDeviceConfig config) {
        final TypeHeaderReq requestHeader = new TypeHeaderReq();
        requestHeader.setApplicationID(0L);
        final Version version = new Version();
        version.setMajor(101L);
        version.setMinor(0L);
        requestHeader.setVersion(version);
        requestHeader.setUserName(config.getOpenAPIUsername());
        requestHeader.setPassword(config.getOpenAPIPassword());
        return requestHeader;
    }

    /**
     * A new empty holder per call, which the port fills with the response header. The methods here
     * never read it afterwards.
     */
    public Holder<TypeHeaderRes> getResponseHeader() {
        return new Holder<>();
    }

    public static CmTypeFunctionVersion getFunctionVersion(final int subModel, final long appVersionMajor, final long appVersionMinor) {
        return ApiUtils.getFunctionVersion(subModel, appVersionMajor, appVersionMinor);
    }

    /**
     * Log prefix. For example, device name mfd1 with ID 7 gives "(mfd1/7):".
     */
    public String debugInfoPrefix() {
        return "(" + deviceName + "/" + deviceID + "):";
    }

    public long getDeviceID() {
        return deviceID;
    }

    public String getHostname() {
        return hostname;
    }

    public int getPort() {
        return port;
    }

    public String getCallbackHostName() {
        return callbackHostName;
    }

    public int getCallbackPortPlain() {
        return callbackPortPlain;
    }

    public int getCallbackPortSSL() {
        return callbackPortSSL;
    }

    public String getDeviceName() {
        return deviceName;
    }

    /**
     * Reads the whole resource and returns its bytes as upper-case hex, two characters per byte;
     * for example, bytes 0x0A 0xFF give "0AFF". Read failures become SetupException. The stream is
     * closed in finally, even when openStream failed and it is still null.
     */
    final String loadSolutionKeyWithURL(final URL solutionKey) throws SetupException {
        logger.debug("{}load solution key file: {}", debugInfoPrefix(), solutionKey);
        InputStream in = null;
        try {
            in = solutionKey.openStream();
            return String.valueOf(Hex.encodeHex(IOUtils.toByteArray(in))).toUpperCase();
        } catch (final IOException e) {
            throw new SetupException("Failed to load solution key: " + solutionKey, e);
        } finally {
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Class.getResource resolves a name without a leading slash relative to this class's package,
     * and a name with one from the classpath root. A missing resource gives null and so a
     * SetupException.
     */
    final String loadSolutionKey(final String solutionKey) throws SetupException {
        final URL url = KonicaSoapOutbound.class.getResource(solutionKey);
        if (url == null) {
            throw new SetupException("Failed to load application solution key");
        }
        return loadSolutionKeyWithURL(url);
    }

    /**
     * Fixed resource names meant for loadSolutionKey. List.of returns an immutable list, so
     * callers cannot change them.
     */
    final List<String> getVendorSolutionKeyFileNames() {
        return List.of("SolKey_DevelopOEM_PaperCut.EU.slk",
                "SolKey_Olivetti_PaperCut.EU.slk");
    }

    final List<String> getRegionalSolutionKeyFileNames() {
        return List.of("SolKey_PaperCut.NA.slk",
                "SolKey_PaperCut.AU.slk",
                "SolKey_PaperCut.EU.slk");
    }

    //================================================ Abstract Methods  =============================================
    protected abstract short getAuthApplicationType();

    /**
     * The type codes returned by these abstract methods are combined with the application versions
     * in the getXVersion methods below.
     */
    protected abstract short getPullPrintApplicationType();

    protected abstract short getScanApplicationType();

    /**
     * Built fresh on each call from the subclass type code and the configured version. It never
     * reflects what the device reported.
     */
    public CmTypeFunctionVersion getAuthVersion() {
        return getFunctionVersion(getAuthApplicationType(), authApplication.getVersionMajor(),
                authApplication.getVersionMinor());
    }

    public CmTypeFunctionVersion getPullPrintVersion() {
        return getFunctionVersion(getPullPrintApplicationType(), pullPrintApplication.getVersionMajor(),
                pullPrintApplication.getVersionMinor());
    }

    public CmTypeFunctionVersion getScanVersion() {
        return getFunctionVersion(getScanApplicationType(), scanApplication.getVersionMajor(),
                scanApplication.getVersionMinor());
    }

    public Application getScanApplication() {
        return scanApplication;
    }

    /**
     * Setup requests use a version derived from the auth app. Major 2 or below always gives 2.0.
     * Major 3 with minor above 5 bumps the minor by one, so 3.6 gives 3.7 while 3.5 stays 3.5. Any
     * other major, such as 4.2, is used as is.
     */
    public CmTypeFunctionVersion getSetupVersion() {
        return authApplication.getVersionMajor() <= 2 ?
                getFunctionVersion(OpenApiMessageSpec.ApplicationType.SETUP.getValue(), 2, 0) :
                getFunctionVersion(OpenApiMessageSpec.ApplicationType.SETUP.getValue(),
                        authApplication.getVersionMajor(), authApplication.getVersionMajor() == 3
                                && authApplication.getVersionMinor() > 5 ?
                                authApplication.getVersionMinor() + 1 : authApplication.getVersionMinor());
    }

    @Override
    public String toString() {
        // config is left out, so the OpenAPI credentials it carries do not appear in this text.
        return MoreObjects.toStringHelper(this).add("deviceID", deviceID).add("deviceName", deviceName)
                .add("hostname", hostname).add("callbackHostname", callbackHostName)
                .add("callbackPortPlain", callbackPortPlain).add("callbackPortSsl", callbackPortSSL)
                .add("authApplication", authApplication)
                .add("pullPrintApplication", pullPrintApplication)
                .toString();
    }

    public long getVersionMajor() {
        return authApplication.getVersionMajor();
    }

    public long getVersionMinor() {
        return authApplication.getVersionMinor();
    }

    /**
     * These getters read the scanned registration and throw IllegalStateException before the first
     * completed scanDeviceApplications.
     */
    public short getAuthAppNo() {
        return getAuthApplicationRegistration().getAppNo();
    }

    public short getPullPrintAppNo() {
        return getPullPrintApplicationRegistration().getAppNo();
    }

    public short getScanAppNo() {
        return getScanApplicationRegistration().getAppNo();
    }

    /**
     * Installed means the scan stored an Application for the role. Empty registrations from
     * createEmptyRegistration leave it null, while overwritten third-party slots keep their app.
     */
    public boolean isAuthAppInstalled() {
        return getAuthApplicationRegistration().getApplication() != null;
    }

    public boolean isPullPrintAppInstalled() {
        return getPullPrintApplicationRegistration().getApplication() != null;
    }

    public boolean isScanAppInstalled() {
        return getScanApplicationRegistration().getApplication() != null;
    }

    Registration getPullPrintApplicationRegistration() {
        return getApplicationRegistration().getPullPrintRegistration();
    }

    Registration getAuthApplicationRegistration() {
        return getApplicationRegistration().getAuthRegistration();
    }

    public Registration getScanApplicationRegistration() {
        return getApplicationRegistration().getScanRegistration();
    }

    List<Registration> getOtherAppRegistration() {
        return getApplicationRegistration().getOtherApps();
    }

    public ApplicationRegistration getApplicationRegistration() {
        // Every registration read passes through this check. The message names the device so the
        // unscanned instance can be identified.
        Preconditions.checkState(applicationRegistration != null, "Applications not yet scanned on device: %s", getDeviceName());
        return applicationRegistration;
    }

    /**
     * Auth is always checked; pull print and scan are checked only when the config enables them.
     * || stops at the first role that needs an update.
     */
    boolean isApplicationUpdateRequired() {
        final Registration authAppInstalled = getAuthApplicationRegistration();
        final Registration pullPrintAppInstalled = getPullPrintApplicationRegistration();
        final Registration scanAppInstalled = getScanApplicationRegistration();
        return isApplicationUpdateRequired(authAppInstalled, getAuthVersion()) ||
                (config.isHasPullPrint() && isApplicationUpdateRequired(pullPrintAppInstalled, getPullPrintVersion())) ||
                (config.isIntegratedScanningSupported() && isApplicationUpdateRequired(scanAppInstalled, getScanVersion()));
    }

    /**
     * Parses the version through its decimal string, so 3.8 gives major 3 and minor 8. Below major
     * 2 gives 15 slots. Major 2, or major 3 with minor up to 7, gives 21. Anything else, such as
     * 3.8 or 4.0, gives 52.
     */
    private int getMaxNumberOfApplications(final double functionVersion) {
        int maxNumOfApp;

        int majorVer = Integer.parseInt(Double.toString(functionVersion).split(Pattern.quote("."))[0]);
        int minorVer = Integer.parseInt(Double.toString(functionVersion).split(Pattern.quote("."))[1]);

        if (majorVer < 2) {
            maxNumOfApp = MIN_NUMBER_OF_APPLICATIONS;
        } else if (majorVer != 2 && (majorVer != 3 || minorVer > 7)) {
            maxNumOfApp = 52;
        } else {
            maxNumOfApp = 21;
        }
        logger.debug("OpenAPI Version: {}.{}, max number of applications={}", majorVer, minorVer, maxNumOfApp);
        return maxNumOfApp;
    }

    /**
     * An update is needed when nothing is installed, or the type, minor or major version differs
     * from the requested function version, or another server registered the app. For example,
     * installed 3.5 against requested 3.7 needs an update.
     */
    private boolean isApplicationUpdateRequired(final Registration registration, final CmTypeFunctionVersion functionVersion) {
        final Application application = registration.getApplication();
        boolean required = application == null ||
                application.getApplicationType() != OpenApiMessageSpec.ApplicationType.valueOf(functionVersion.getApplicationType()) ||
                application.getVersionMinor() != functionVersion.getMinor() ||
                application.getVersionMajor() != functionVersion.getMajor();
        logger.debug("isApplicationUpdateRequired: {}, installed application={}, requested application={}",
                required, application, ApiUtils.toString(functionVersion));
        // Because of ||, the server check and its debug log run only when type and version already
        // match.
        required = required || !isRegisteredBySameServer(registration);

        return required;
    }

    private boolean isRegisteredBySameServer(final Registration registration) {
        // Same server means the exact callback hostname string plus a port equal to either the SSL
        // or the plain callback port. A null registered host or port, as in overwrite and empty
        // registrations, gives false.
        final boolean isSameServer = callbackHostName.equals(registration.getServerHostname()) &&
                (Objects.equal(callbackPortSSL, registration.getServerPort()) ||
                        Objects.equal(callbackPortPlain, registration.getServerPort()));
        logger.debug("isRegisteredBySameServer: {}, registration={}, server details={}:{},{}",
                isSameServer, registration,
                callbackHostName, callbackPortPlain, callbackPortSSL);
        return isSameServer;
    }

    public KMExtDeviceConfig getConfig() {
        return config;
    }

    public ShortCutList getDefaultShortCutList() {
        return defaultShortCutList;
    }

    public void setDefaultShortCutList(ShortCutList defaultShortCutList) {
        this.defaultShortCutList = defaultShortCutList;
    }
}
