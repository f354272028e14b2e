/*
 * Sends SOAP requests to a device's OpenAPI service and works out which numbered application slots
 * on the device hold the authentication, pull print and scan applications. Each request method
 * fills a request body, usually with a function version, and wraps the port call in a lambda. It
 * passes that lambda to handleCall, which times it and delegates to handleCallResult.
 * handleCallResult points the port at the device over https, sets timeouts, runs the call, and
 * turns SOAP Faults, web-service errors and a result info of 2 into SetupException. Responses come
 * back in a Holder that the method reads only after handleCall returns normally.
 * scanDeviceApplications must run before any slot-number, installed or update-required accessor,
 * since they all read the ApplicationRegistration it stores.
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
import com.konicaminolta.service.extopenapi.ClientService;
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
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.konica.device.DeviceStatus;
import com.brarorex.device.web.konica.enums.SetupError;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.server.lang.ext.device.SOAPLogMessageHandler;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.net.MalformedURLException;
import java.net.URI;
import java.net.URL;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import javax.annotation.Nullable;
import javax.xml.namespace.QName;
import javax.xml.ws.BindingProvider;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceException;
import javax.xml.ws.handler.Handler;

import org.apache.commons.codec.binary.Hex;
import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds one device's connection data (hostname and port from the config, plus the callback host
 * and ports) and the three configured Application versions. Subclasses supply the three
 * application type codes and implement loginSetup.
 */
public abstract class SoapOutbound implements OpenAPIConstants, Constants {

    private static final Logger logger = LoggerFactory.getLogger(SoapOutbound.class);

    public static final Class<MessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    /**
     * Appended to the device hostname and port in handleCallResult to form the endpoint address.
     */
    public static final String OPEN_API_PATH = "/OpenAPI";

    /**
     * Time out duration Connect Time out milli seconds
     */
    public static final int CONNECT_TIMEOUT = 30000;
    /**
     * Time out duration READ TIMEOUT milli seconds
     */
    public static final int READ_TIMEOUT = 30000;
    
    /** MFP callback handling time out in seconds */
    protected static final long CALLBACK_TIMEOUT = 30L;

    /**
     * Port proxy taken from the shared ClientService. handleCallResult rewrites its endpoint and
     * timeout properties before every call, and the three-argument handleCall swaps its handler
     * chain for the length of one call.
     */
    private final ClientServicePortTypes openApiPort;
    private final long deviceID;
    private final String hostname;
    /**
     * Hostname and port are read from the config once, at construction, while getRequestHeader
     * reads the credentials from the config on every call.
     */
    private final int port;
    private final String deviceName;
    /**
     * Server address that isRegisteredBySameServer compares against the address stored in each
     * registration found on the device; a registration matches this host with either callback
     * port.
     */
    private final String callbackHostName;
    private final int callbackPortPlain;
    private final int callbackPortSSL;
    private final KMExtDeviceConfig config;
    
    /**
     * Configured application versions. Their major and minor numbers feed getAuthVersion,
     * getPullPrintVersion and getScanVersion, and the auth version also decides getSetupVersion.
     */
    private final Application authApplication;
    private final Application pullPrintApplication;
    private final Application scanApplication;

    private final KMDeviceManager deviceManager;
    /**
     * Read and written only through its getter and setter; nothing else in this class uses it.
     */
    private ShortCutList defaultShortCutList;

    /**
     * Null until scanDeviceApplications completes. Until then getApplicationRegistration throws
     * IllegalStateException, and so does every slot-number and installed accessor built on it.
     */
    @Nullable
    private ApplicationRegistration applicationRegistration;

    /**
     * Shared by every instance in the JVM and created on first use under the class lock in
     * getClientService.
     */
    @Nullable
    private static ClientService CLIENT_SERVICE;

    /**
     * 
     * @param openAPILogger
     *            - the openAPI logging instance.
     * @return client service.
     */
    private synchronized static ClientService getClientService(final OpenAPILogger openAPILogger) {
        // The service is built once, and later calls return the same object. The handler lambda
        // therefore captures the OpenAPILogger of the first caller, and later callers' loggers are
        // not used.
        if (CLIENT_SERVICE != null) {
            return CLIENT_SERVICE;
        }

        // Built from the WSDL resource that sits next to the ClientService class, with the service
        // QName given explicitly.
        CLIENT_SERVICE = new ClientService(ClientService.class.getResource("ClientService.wsdl"),
                new QName("http://www.konicaminolta.com/service/ExtOpenAPI", "ClientService"));
        // Every port made from this service gets two handlers, in order: DotNetQuirksSOAPHandler,
        // then a logging handler built without payload. The logging handler's observer passes each
        // message's XML to the OpenAPI logger.
        CLIENT_SERVICE.setHandlerResolver(resolver -> {
            return Arrays.<Handler> asList(
                new DotNetQuirksSOAPHandler(), 
                SOAPLogMessageHandler.builder()
                    .withPayload(false)
                    .withMessageObserver((isOutbound, endpointURI, messageXml) -> {
                        // Log entries are keyed by the endpoint's host only, so messages to host
                        // printer-a on any port are logged under printer-a.
                        String host = URI.create(endpointURI).getHost();
                        openAPILogger.logOpenAPI(host, messageXml);
                    })
                    .build());
        });
        return CLIENT_SERVICE;
    }

    /**
     * Copies all arguments, then fails with IllegalArgumentException if the config hostname or the
     * callback host name is blank. The port is obtained only after both checks pass.
     */
    protected SoapOutbound(final long deviceID, final String deviceName, final KMExtDeviceConfig config,
            final String callbackHostName, final int callbackPortPlain, final int callbackPortSSL,
            final Application authApplication, final Application pullPrintApplication,
            final Application scanApplication, final OpenAPILogger openAPILogger,
            KMDeviceManager deviceManager) {

        this.deviceID = deviceID;
        this.hostname = config.getHostname();
        this.port = config.getPort();
        this.deviceName = deviceName;
        this.callbackHostName = callbackHostName;
        this.callbackPortPlain = callbackPortPlain;
        this.callbackPortSSL = callbackPortSSL;
        this.config = config;
        this.authApplication = authApplication;
        this.pullPrintApplication = pullPrintApplication;
        this.scanApplication = scanApplication;
        this.deviceManager = deviceManager;
        
        Preconditions.checkArgument(
                StringUtils.isNotBlank(hostname), //
                "Target device hostname not set: %s", deviceName);
        Preconditions.checkArgument(
                StringUtils.isNotBlank(callbackHostName), //
                "System hostname not set");

        this.openApiPort = getClientService(openAPILogger).getOpenApiPort();
    }

    /**
     * Confirm mandatory / server setting.
     * 
     * @param appNo
     * @param confirmType
     * @throws SetupException
     */
    public void confirm(@Nullable final Short appNo, final ConfirmType confirmType) throws SetupException {

        // Asks the device to confirm one item for the given ConfirmType. The request is sent with
        // the setup function version, and it carries an application registration only when appNo
        // is non-null.
        final TypeAppReqExtConfirm requestBody = new TypeAppReqExtConfirm();
        requestBody.setFunctionVersion(getSetupVersion());

        if (appNo != null) {
            requestBody.setApplicationRegistration(getApplicationRegistration(appNo));
        }

        // The item code is the enum's numeric key narrowed to short.
        requestBody.setItem((short) confirmType.getNumericKey());

        final Holder<TypeAppResExtConfirm> responseBody = new Holder<>();

        // Each request method wraps its port call this way. The returned CmTypeResult lets
        // handleCallResult throw when the device reports an error, even though the SOAP call
        // itself succeeded.
        handleCall("confirm", client -> {
            client.appReqExtConfirm(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });
    }

    /**
     * Returns the whole response body. It is read from the Holder only after handleCall returned
     * without an exception, so it has been filled.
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
     * Returns the detail setting of the application in slot appNo, which may be null.
     * scanDeviceApplications treats a SetupException from this call as a sign of a third-party
     * application in that slot.
     */
    @Nullable
    protected com.konicaminolta.service.extopenapi.CmTypeDetailSetting getApplicationDetails(final short appNo)
            throws SetupException {

        final TypeAppReqExtGetApplicationDetails requestBody = new TypeAppReqExtGetApplicationDetails();

        requestBody.setFunctionVersion(getSetupVersion());

        final ReqApplicationRegistration registration = getApplicationRegistration(appNo);
        requestBody.setApplicationRegistration(registration);

        final Holder<TypeAppResExtGetApplicationDetails> responseBody = new Holder<>();

        handleCall("getApplicationDetails", client -> {
            logger.debug(debugInfoPrefix() + "getApplicationDetails/appNo={}", appNo);
            client.appReqExtGetApplicationDetails(getRequestHeader(config), requestBody, getResponseHeader(),
                    responseBody);

            return responseBody.value.getResult();
        });

        // License details are only logged, and only when the device sent them.
        final CmTypeLicenseInfo licenseInfo = responseBody.value.getLicenseInfo();
        if (licenseInfo != null) {
            logger.debug(debugInfoPrefix()
                    + "license details: VendorCode={}, AppCode={}, IndexCode={}, RegionCode={}, Expires={}",
                    licenseInfo.getVendorCode(), licenseInfo.getApplicationCode(), licenseInfo.getIndexCode(),
                    licenseInfo.getRegionCode(), licenseInfo.getExpireDate());
        }
        return responseBody.value.getDetailSetting();
    }

    /**
     * Builds a registration with the given slot number and a fixed ID string that every request in
     * this class sends. A null number is passed through unchanged, as confirm can do.
     */
    public ReqApplicationRegistration getApplicationRegistration(@Nullable final Short appNo) {

        final ReqApplicationRegistration registration = new ReqApplicationRegistration();

        registration.setNo(appNo);
        registration.setID("PAPERCUT");

        return registration;
    }

    /**
     * Returns a fixed-size list of 20 entries, where index i holds the registration for slot i+1,
     * or null when the device reported nothing there. For example, apps reported in slots 2 and 5
     * give nulls everywhere except indexes 1 and 4.
     */
    protected List<ResApplicationRegistration> getApplicationList() throws SetupException {

        final TypeAppReqExtGetApplicationList requestBody = new TypeAppReqExtGetApplicationList();
        requestBody.setFunctionVersion(getSetupVersion());
        final Holder<TypeAppResExtGetApplicationList> responseBody = new Holder<>();

        handleCall("getApplicationList", client -> {
            logger.debug(debugInfoPrefix() + "getApplicationList");
            client.appReqExtGetApplicationList(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);

            return responseBody.value.getResult();
        });

        final int maxAppNo = 20;
        // Arrays.asList over a new array yields a fixed-size list of nulls, so set works but add
        // would throw. scanDeviceApplications later calls indexOf(null) on this list to find free
        // slots.
        final List<ResApplicationRegistration> apps = Arrays.asList(new ResApplicationRegistration[maxAppNo]);

        for (ResApplicationRegistration app : responseBody.value.getApplicationRegistrationList()
                .getApplicationRegistration()) {
            logger.debug(debugInfoPrefix() //
                    + "-- " + app.getNo() + "=" + app.getName() //
                    + ", function: " + OpenApiMessageSpec.ApplicationType.valueOf(app.getFunctionVersion().getApplicationType())//
                    + '/' + app.getFunctionVersion().getMajor() + '.' + app.getFunctionVersion().getMinor());

            // Entries numbered outside 1..20 are logged by the line above but dropped, so they
            // never occupy a slot.
            if (app.getNo() >= 1 && app.getNo() <= maxAppNo) {
                apps.set(app.getNo() - 1, app);
            }
        }

        return apps;
    }

    /**
     * Closes the application session sessionID for slot number. Unlike the setup calls, it sends
     * the pull print function version.
     */
    public void closeApplication(final short number, final String sessionID) throws SetupException {

        final TypeAppReqExtCloseApplication requestBody = new TypeAppReqExtCloseApplication();

        final ReqApplicationRegistration registration = getApplicationRegistration(number);
        requestBody.setApplicationRegistration(registration);

        requestBody.setFunctionVersion(getPullPrintVersion());

        final CmTypeSession session = new CmTypeSession();
        session.setID(sessionID);
        requestBody.setSession(session);

        final Holder<TypeAppResExtCloseApplication> responseBody = new Holder<>();

        handleCall("closeApplication", client -> {
            logger.debug(debugInfoPrefix() + "-- appNo={}",
                    requestBody.getApplicationRegistration().getNo());
            client.appReqExtCloseApplication(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);

            return responseBody.value.getResult();
        });
    }

    /**
     * Tells the device the authentication state for slot appNo. With a null session it sends state
     * 2 and no user data. With a session it sends state 1 plus user, email, tracking account, user
     * data, login message and auth parameters.
     */
    public void notifyAuthenticate(short appNo, @Nullable UserSession userSession) throws SetupException {

        final TypeAppReqExtNotifyAuthenticate requestBody = new TypeAppReqExtNotifyAuthenticate();

        requestBody.setFunctionVersion(getAuthVersion());

        requestBody.setConfirmConnectType((short) 1);

        final ReqApplicationRegistration registration = getApplicationRegistration(appNo);
        requestBody.setApplicationRegistration(registration);

        requestBody.setAuthenticationDevice(null);

        final AuthenticationState authState = new AuthenticationState();

        if (userSession == null) {
            authState.setState((short) 2);
        } else {
            // The name is cut to its first 32 characters, and that cut value is used both as the
            // user name and as UserData1. For example, a 40-character external name keeps only
            // characters 1 to 32.
            String username = StringUtils.left(userSession.getExternalUsername(), 32);
            authState.setState((short) 1);

            final TouchAndPrint tprint = new TouchAndPrint();
            tprint.setEnable((short) 1);
            authState.setTouchAndPrint(tprint);

            final CmTypeUser user = new CmTypeUser();
            // The numeric session ID is sent twice: as a decimal string user ID, and as a
            // BigInteger track ID. For example, 1234 becomes "1234" and 1234.
            user.setID(Long.toString(userSession.getId()));
            user.setName(username);
            user.setAuthenticationServerType((short) AuthServerType.NOT_SET.getNumericKey());
            requestBody.setUser(user);

            final CmTypeUserInformation userInfo = new CmTypeUserInformation();
            final TypeUserInformationEmail email = new TypeUserInformationEmail();
            email.setAddress(userSession.getEmailAddress());
            userInfo.setEmail(email);
            requestBody.setUserInformation(userInfo);

            final ReqAuthenticateTrack track = new ReqAuthenticateTrack();
            track.setID(BigInteger.valueOf(userSession.getId()));
            // The account name is also cut to 32 characters, independently of the user name.
            track.setName(StringUtils.left(userSession.getAccountName(), 32));
            requestBody.setTrack(track);

            final UserDataInfo userDataInfo = new UserDataInfo();
            userDataInfo.setUserData1(username);
            requestBody.setUserDataInfo(userDataInfo);

            // The login message is wrapped at 68 columns by ApiUtils.formatMultiline before it is
            // turned into the device message.
            requestBody.setMessage(
                    ApiUtils.createMessage(ApiUtils.formatMultiline(userSession.getLoginMessage(), 68)));

            requestBody.setAuthParameterList(ApiUtils.makeAuthParams(userSession));
        }

        requestBody.setAuthenticationState(authState);

        final Holder<TypeAppResExtNotifyAuthenticate> responseBody = new Holder<>();

        handleCall("notifyAuthenticate", client -> {
            // When no user is set, as in the logged-out state, the log prints empty strings for
            // the user fields.
            logger.debug(debugInfoPrefix() + "-- notifyAuthenticate/appNo={}, authState={}, user={}, user ID={}",
                    appNo, requestBody.getAuthenticationState().getState(),
                    requestBody.getUser() == null ? "" : requestBody.getUser().getName(),
                    requestBody.getUser() == null ? "" : requestBody.getUser().getID());

            client.appReqExtNotifyAuthenticate(getRequestHeader(config), requestBody, getResponseHeader(),
                    responseBody);
            return responseBody.value.getResult();
        });
    }

    /**
     * Logs out the current user for slot appNo using the auth function version; logoutCurrentUser
     * calls it with the scanned auth slot.
     */
    public void userLogout(short appNo) throws SetupException {

        final TypeAppReqExtUserLogout requestBody = new TypeAppReqExtUserLogout();

        requestBody.setFunctionVersion(getAuthVersion());
        final ReqApplicationRegistration registration = getApplicationRegistration(appNo);
        requestBody.setApplicationRegistration(registration);

        final Holder<TypeAppResExtUserLogout> responseBody = new Holder<>();

        handleCall("extUserLogout", client -> {
            logger.debug(debugInfoPrefix() + "-- extUserLogout/appNo={}",
                    appNo);
            client.appReqExtUserLogout(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);

            return responseBody.value.getResult();
        });
    }

    /**
     * Implemented by subclasses; login below gives them the auth key from a setup login.
     */
    public abstract SetupSession loginSetup(String username, String password, boolean deviceLockRequired,
            KMDeviceManager.StatusCallback statusCallback) throws SetupException;

    /**
     * Returns the auth key from a setup login. It retries once after logoutCurrentUser when the
     * config asks for logout before app registration, the auth app is installed, and the error
     * text contains DeviceLock or Device Lock. If the final attempt fails, the device manager gets
     * DEVICE_LOCK or DEVICE_ERROR from the same text test, and the exception is rethrown.
     */
    protected String login(final String username, final String password, final boolean deviceLockRequired)
            throws SetupException {
        try {
            try {
                return attemptLogin(username, password, deviceLockRequired);
            } catch (SetupException ex) {
                // isAuthAppInstalled is evaluated only when the config flag is set. In that case
                // scanDeviceApplications must already have run, or an IllegalStateException
                // escapes instead of SetupException.
                boolean doSessionReplay = config.isLogoutBeforeAppRegistration()
                                          && isAuthAppInstalled()
                                          && (StringUtils.contains(ex.getMessage(), "DeviceLock")
                                              || StringUtils.contains(ex.getMessage(), "Device Lock"));
                if (doSessionReplay) {
                    logoutCurrentUser();
                    return attemptLogin(username, password, deviceLockRequired);
                } else {
                    throw ex;
                }
            }
        } catch (SetupException e) {
            // This outer catch also receives the retry's exception, so the recorded reason
            // reflects the last attempt.
            boolean deviceLock = StringUtils.contains(e.getMessage(), "DeviceLock")
                                 || StringUtils.contains(e.getMessage(), "Device Lock");
            deviceManager.setDeviceSetupErrorReason(deviceID,
                                                    deviceLock ? SetupError.DEVICE_LOCK : SetupError.DEVICE_ERROR);
            throw e;
        }
    }

    /**
     * Sends one setup login with the operator credentials and returns the auth key from the
     * response's operator info.
     */
    private String attemptLogin(final String username, final String password, final boolean deviceLockRequired)
            throws SetupException {
        final TypeAppReqExtLogin requestBody = new TypeAppReqExtLogin();

        requestBody.setFunctionVersion(getSetupVersion());

        requestBody.setDeviceLock(deviceLockRequired ? (short) 1 : (short) 2);

        final ReqOperatorInfo operator = new ReqOperatorInfo();
        operator.setUserName(username);
        operator.setUserPassword(password);
        requestBody.setOperatorInfo(operator);

        final Holder<TypeAppResExtLogin> responseBody = new Holder<>();

        handleCall("login", client -> {
            // Only the user name is written to the debug log; the password is not.
            logger.debug(debugInfoPrefix() + "-- setup/username={},password=<not logged>",
                    requestBody.getOperatorInfo().getUserName());

            client.appReqExtLogin(getRequestHeader(config), requestBody, getResponseHeader(), responseBody);
            return responseBody.value.getResult();
        });

        final String authKey = responseBody.value.getOperatorInfo().getAuthKey();

        logger.debug(debugInfoPrefix() + "--> authKey=" + authKey);

        return authKey;
    }

    /**
     * Best-effort logout, used before a login retry: every SetupException is caught and only
     * logged. The error=21 test matches the text built in handleCallResult, for example
     * "extUserLogout: error=21, message=...".
     */
    protected void logoutCurrentUser() {
        logger.debug("Opportunistically requesting device {} to logout current user (will fail if none is logged in)",
                     getDeviceName());
        try {
            userLogout(getAuthAppNo());
            logger.debug("Successfully logged out current user from device {}", getDeviceName());
        } catch (SetupException se) {
            if (se.getMessage().contains("error=21")) {
                logger.debug("MFD unable to logout user. Most likely that no one is logged in.");
            } else {
                logger.debug("Attempting to logout, MFD responded with unexpected error: {}", se.getMessage());
            }
        }
    }

    /**
     * Reads all 20 slots, classifies each occupied slot, picks a slot number for each of the three
     * roles, and stores the result in applicationRegistration. Each role starts from its
     * configured slot number. That number is replaced by the slot where a matching app was found,
     * or by a free slot when the configured slot is taken.
     */
    void scanDeviceApplications(DeviceStatus deviceStatus) throws SetupException {
        Registration authAppInstalled = null;
        Registration pullPrintAppInstalled = null;
        Registration scanAppInstalled = null;

        short authAppNo = config.getAuthAppNo();
        short pullPrintAppNo = config.getPullprintAppNo();
        short scanAppNo = config.getScanAppNo();

        logger.debug("Configured auth app no: {}", authAppNo);
        logger.debug("Configured pullprint no: {}", pullPrintAppNo);
        logger.debug("Configured scan app no: {}", scanAppNo);

        List<Registration> otherApps = Lists.newArrayList();

        List<ResApplicationRegistration> applicationList = getApplicationList();

        // The loop counts 1-based slot numbers, so the list index is appNo - 1.
        for (short appNo = 1; appNo <= applicationList.size(); appNo++) {
            ResApplicationRegistration registration = applicationList.get(appNo - 1);

            if (registration != null) {
                final short applicationType = registration.getFunctionVersion().getApplicationType();

                Application application = new Application(OpenApiMessageSpec.ApplicationType.valueOf(applicationType),
                        registration.getFunctionVersion().getMajor(), registration.getFunctionVersion().getMinor());
                
                try {
                    // A readable detail with an authentication, pull print or scan section claims
                    // that role's slot, together with the server address and port stored in the
                    // detail. The branches are exclusive and tested in that order. A readable
                    // detail with none of these sections is only logged and is not added to
                    // otherApps.
                    com.konicaminolta.service.extopenapi.CmTypeDetailSetting detail = getApplicationDetails(appNo);

                    if (detail != null && detail.getAuthentication() != null) {
                        authAppNo = appNo;
                        TypePrimarySetting setting = detail.getAuthentication()
                                .getAuthenticationOpenAPIProtocolSetting().getPrimarySetting();

                        authAppInstalled = new Registration(appNo, setting.getAddress(), (int) setting.getPortNo(),
                                application);

                    } else if (detail != null && detail.getPullPrint() != null) {
                        pullPrintAppNo = appNo;
                        TypePrimarySetting setting = detail.getPullPrint().getOpenAPIProtocolSetting()
                                .getPrimarySetting();
                        pullPrintAppInstalled = new Registration(appNo, setting.getAddress(), (int) setting.getPortNo(),
                                application);

                    } else if (detail != null && detail.getScan() != null) {
                        scanAppNo = appNo;
                        TypePrimarySetting setting = detail.getScan().getTypeD().getOpenAPIProtocolSetting()
                                .getPrimarySetting();

                        scanAppInstalled = new Registration(appNo, setting.getAddress(), (int) setting.getPortNo(),
                                application);

                    }
                    logger.debug("Found {} app in position: {}", application.getApplicationType(), appNo);
                } catch (SetupException e) {
                    // Any SetupException from the details call marks the slot as holding a
                    // third-party app.
                    logger.debug("Found third-party app in position: {}, name={}, type={}", appNo,
                            registration.getName(), application.getApplicationType());
                    // A third-party app whose role must be replaced takes over that role's slot
                    // with a null address and port. Later update checks therefore find it was not
                    // registered by this server. All other third-party apps go to otherApps.
                    if (isApplicationOverwriteRequired(appNo, application)) {
                        // Without auto-overwrite, the scan stops with a status message and an
                        // exception. applicationRegistration then keeps whatever it held before,
                        // possibly null.
                        if (!config.isAppNoAutoOverwrite()) {
                            logger.error("Found a third party {} application installed on device '{}' but overwriting is not enabled in configuration",
                                         application.getApplicationType(),
                                         getDeviceName());
                            String msg = Messages.getString(MESSAGES_CLASS,
                                                            "status-third-party-application-installed",
                                                            org.apache.commons.lang.StringUtils.lowerCase(application.getApplicationType().name()));
                            deviceStatus.updateInternalError(msg);
                            throw new SetupException(msg);
                        }

                        if (application.getApplicationType().isAuthentication()) {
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
                        otherApps.add(new Registration(appNo, null, null, application));
                    }

                }
            }
        }

        if (authAppInstalled == null) {
            // no application installed for this number, we can use this number
            if (applicationList.get(authAppNo - 1) != null) {
                // slot is taken by another application, use the first free slot
                logger.debug("Override configured auth app no - this slot is already taken: {}",  authAppNo);

                // Example: slots 1 and 2 are occupied and the configured auth slot is 1.
                // indexOf(null) returns 2, so auth moves to slot 3.
                authAppNo = (short) (applicationList.indexOf(null) + 1);
            }

            authAppInstalled = new Registration(authAppNo, null, null, null);
        }

        if (pullPrintAppInstalled == null) {

            // Pull print also moves when it equals the auth slot, even if that slot is empty on
            // the device, because the chosen auth slot is not marked in the list. Continuing the
            // example, configured pull print 3 clashes with auth 3. subList(3, 20).indexOf(null)
            // is 0, which gives 0 + 3 + 1 = 4.
            if (applicationList.get(pullPrintAppNo - 1) != null || authAppNo == pullPrintAppNo) {
                logger.debug("Override configured pullprint app no - this slot is already taken: {}",
                        pullPrintAppNo);
                // move out of scope of auth app and other apps
                pullPrintAppNo = (short) (applicationList.subList(authAppNo, applicationList.size()).indexOf(null)
                        + authAppNo + 1);
            }

            pullPrintAppInstalled = new Registration(pullPrintAppNo, null, null, null);
        }

        if (scanAppInstalled == null) {

            // Same search as for pull print, but starting after the higher of authAppNo and
            // pullPrintAppNo. A moved scan slot therefore lands above the pull print slot whenever
            // a free slot exists there.
            if (applicationList.get(scanAppNo - 1) != null || pullPrintAppNo == scanAppNo
                    || authAppNo == scanAppNo) {
                logger.debug("Override configured scan app no - this slot is already taken: {}", scanAppNo);

                // move out of scope of auth app, pullprint and other apps
                final short searchFrom = (short) Math.max(authAppNo, pullPrintAppNo);
                // Continuing the example, configured scan 3 clashes with auth. searchFrom is
                // max(3, 4) = 4, and subList(4, 20).indexOf(null) is 0, which gives slot 5.
                scanAppNo = (short) (applicationList.subList(searchFrom, applicationList.size()).indexOf(null)
                        + searchFrom + 1);
            }

            // A Registration with a null application marks a free slot to install into, and the
            // matching is...Installed accessor returns false for it.
            scanAppInstalled = new Registration(scanAppNo, null, null, null);
        }

        logger.debug("Set auth app no: {}", authAppNo);
        logger.debug("Set pullprint app no: {}", pullPrintAppNo);
        logger.debug("Set scan app no: {}", scanAppNo);

        this.applicationRegistration = new ApplicationRegistration(authAppInstalled, pullPrintAppInstalled,
                scanAppInstalled, otherApps);

    }

    /**
     * A third-party authentication app is always overwritten. A pull print or scan app is
     * overwritten only when its type, major and minor all equal the configured getPullPrintVersion
     * or getScanVersion. Any other type returns false and ends up in otherApps.
     */
    private boolean isApplicationOverwriteRequired(short appNo, Application application) {
        boolean overwrite = false;

        if (application.getApplicationType().isAuthentication()) {
            // authentication application
            overwrite = true;

        } else if (application.getApplicationType().isPullPrint()) {

            if (OpenApiMessageSpec.ApplicationType.valueOf(getPullPrintVersion().getApplicationType()).equals(application.getApplicationType())
                    && getPullPrintVersion().getMajor() == application.getVersionMajor()
                    && getPullPrintVersion().getMinor() == application.getVersionMinor()) {
                overwrite = true;
            }

        } else if (application.getApplicationType().isScan()) {
            if (OpenApiMessageSpec.ApplicationType.valueOf(getScanVersion().getApplicationType()).equals(application.getApplicationType())
                    && getScanVersion().getMajor() == application.getVersionMajor()
                    && getScanVersion().getMinor() == application.getVersionMinor()) {
                overwrite = true;
            }
        }
        logger.debug("Third-party '{}' app in position: {}, overwrite required: {}", application, appNo, overwrite);

        return overwrite;

    }

    /**
     * Runs a call and checks its result.
     * 
     * @param methodName
     *            - the method name.
     * @param clientCall
     *            - the client call.
     * @throws SetupException
     *             - failed setup.
     */
    public void handleCall(
            final String methodName,
            final ClientCall clientCall) throws SetupException {

        // Adds only debug logging and elapsed time around handleCallResult. If that throws, the ok
        // line is never logged.
        logger.debug(debugInfoPrefix() + "{}?", methodName);

        final Stopwatch stopwatch = Stopwatch.createStarted();
        handleCallResult(methodName, clientCall);

        logger.debug(debugInfoPrefix() + "{} ok, took: {}", methodName, stopwatch);
    }
    
    /**
     * Runs a call with additional handlers added to the handler chain.
     * 
     * @param methodName
     *            - call name.
     * @param clientCall
     *            - call.
     * @param extraHandlers
     *            - additional handlers.
     * @throws SetupException
     *             - failed setup.
     */
    public void handleCall(
            final String methodName,
            final ClientCall clientCall,
            final List<? extends Handler> extraHandlers) throws SetupException {

        // Extra handlers are appended after a snapshot of the port's current chain, and the
        // snapshot is restored in finally. The extras therefore apply to this one call, even when
        // it throws.
        final BindingProvider bindingProvider = (BindingProvider) openApiPort;
        // store current handler chain
        final List<Handler> handlers = ImmutableList.copyOf(bindingProvider.getBinding().getHandlerChain());
        try {
            bindingProvider.getBinding().setHandlerChain(Lists.newArrayList(Iterables.concat(handlers, extraHandlers)));
            handleCall(methodName, clientCall);
        } finally {
            bindingProvider.getBinding().setHandlerChain(handlers);
        }
    }

    /**
     * Synchronized on this instance because it writes the endpoint and timeouts into the port's
     * request context just before running the call. Two threads using one instance would otherwise
     * overwrite each other's settings between the writes and the call.
     */
    protected synchronized void handleCallResult(
            final String methodName,
            final ClientCall clientCall) throws SetupException {

        final CmTypeResult result;
        try {

            final Map<String, Object> requestContext = ((BindingProvider) openApiPort).getRequestContext();

            // The endpoint is rebuilt on every call from the hostname and port fields, always with
            // scheme https and path /OpenAPI.
            final URL url = new URL("https", hostname, port, OPEN_API_PATH);
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());

            // Both timeouts are set under the standalone and the JDK-internal JAX-WS property
            // names, so the 30000 ms values reach whichever runtime backs the port.
            requestContext.put("com.sun.xml.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.ws.request.timeout", READ_TIMEOUT);
            requestContext.put("com.sun.xml.internal.ws.connect.timeout", CONNECT_TIMEOUT);
            requestContext.put("com.sun.xml.internal.ws.request.timeout", READ_TIMEOUT);

            result = clientCall.run(openApiPort);

        } catch (final Fault fault) {
            // The exception text is the fault code and fault string joined by a space, and the
            // SOAP Fault is kept as the cause.
            logger.error("Failed to invoke: {} on host: {}:{}, error: {}", methodName, hostname, port,
                    String.valueOf(fault));
            throw new SetupException(
                    fault.getFaultInfo().getFaultcode() + " " + fault.getFaultInfo().getFaultstring(),
                    fault);
        } catch (final WebServiceException ex) {
            logger.error("Failed to invoke: {} on host: {}:{}, error: {}", methodName, hostname, port,
                    String.valueOf(ex));
            throw new SetupException(ex.getMessage(),
                    ex);
        } catch (MalformedURLException ex) {
            // Malformed URLs are also mapped to SetupException, so callers handle a single checked
            // type.
            throw new SetupException(ex.getMessage(), ex);
        }

        // result info 2 signals an error
        if (result.getResultInfo() == 2) {
            // A call that completed but reports an error becomes a SetupException with the text
            // "methodName: error=code, message=description". login and logoutCurrentUser search
            // this text.
            logger.error("Error after invoking: {} on host: {}:{}, error: {} - {}", methodName, hostname,
                    port,
                    result.getErrorInfo().getCode(), result.getErrorInfo().getDescription());
            throw new SetupException(methodName + ": error=" + result.getErrorInfo().getCode() + ", message="
                                     + result.getErrorInfo().getDescription());
        }

    }

    /**
     * Builds a fresh header on every call, so credentials changed in the config are used from the
     * next request on. The header carries application ID 0 and version 101.0.
     */
    public static TypeHeaderReq getRequestHeader(final KMExtDeviceConfig config) {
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
     * Returns a new empty Holder on each call; the port fills it with the response header.
     */
    public Holder<TypeHeaderRes> getResponseHeader() {
        return new Holder<>();
    }

    public static CmTypeFunctionVersion getFunctionVersion(
            final int type,
            final long major,
            final long minor) {
        // Only delegates to ApiUtils, which combines the type code with major and minor into a
        // CmTypeFunctionVersion.
        return ApiUtils.getFunctionVersion(type, major, minor);
    }

    public String debugInfoPrefix() {
        // Example: device name Lobby with ID 7 gives the prefix (Lobby/7):.
        return '(' + deviceName + '/' + deviceID + "):";
    }

    public ClientServicePortTypes getOpenApiPort() {
        return openApiPort;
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
     * Reads the whole resource and returns its bytes as uppercase hex; for example, bytes 0x0A
     * 0xFF give 0AFF. The stream is closed quietly in every case, and IO errors become a
     * SetupException that names the URL.
     */
    final String loadSolutionKeyWithURL(final URL solutionKey) throws SetupException {

        logger.debug(debugInfoPrefix() + "load solution key file: {}", solutionKey);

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

    final String loadSolutionKey(String solutionKey) throws SetupException {
        // Class.getResource resolves a name without a leading slash relative to this class's
        // package. A missing resource returns null, which leads to the SetupException below.
        final URL url = SoapOutbound.class.getResource(solutionKey);

        if (url == null) {
            throw new SetupException("Failed to load application solution key");
        }
        
        return loadSolutionKeyWithURL(url);
    }

    final List<String> getRegionalSolutionKeyFileNames() {

        // Returns three key file names in a fixed order, as an unmodifiable list; callers can pass
        // each one to loadSolutionKey.
        return Collections.unmodifiableList(Arrays.asList(new String[] {
                "SolKey_PaperCut.NA.slk",
                "SolKey_PaperCut.AU.slk",
                "SolKey_PaperCut.EU.slk"
        }));
    }

    /**
     * Type codes supplied by the subclass. They are combined with the configured major and minor
     * versions in the three version getters below.
     */
    abstract protected short getAuthApplicationType();

    abstract protected short getPullPrintApplicationType();

    abstract protected short getScanApplicationType();

    /**
     * These function versions go into request bodies and into the overwrite and update checks,
     * which compare the type and, for overwrite, also major and minor.
     */
    public CmTypeFunctionVersion getAuthVersion() {
        return getFunctionVersion(
                getAuthApplicationType(),
                authApplication.getVersionMajor(),
                authApplication.getVersionMinor());
    }

    public CmTypeFunctionVersion getPullPrintVersion() {
        return getFunctionVersion(
                getPullPrintApplicationType(),
                pullPrintApplication.getVersionMajor(),
                pullPrintApplication.getVersionMinor());
    }

    public CmTypeFunctionVersion getScanVersion() {
        return getFunctionVersion(
                getScanApplicationType(),
                scanApplication.getVersionMajor(),
                scanApplication.getVersionMinor());
    }

    public Application getScanApplication() {
        return scanApplication;
    }

    /**
     * Major 2 or lower always gives setup version 2.0. Major 3 with minor above 5 bumps the minor
     * by one; otherwise the auth version is used as is. Examples: 1.9 gives 2.0, 3.5 gives 3.5,
     * 3.6 gives 3.7, 4.2 gives 4.2.
     */
    public CmTypeFunctionVersion getSetupVersion() {
        return authApplication.getVersionMajor() <= 2L ? getFunctionVersion(OpenApiMessageSpec.ApplicationType.SETUP.getValue(), 2, 0)
                : getFunctionVersion(
                        OpenApiMessageSpec.ApplicationType.SETUP.getValue(),
                        authApplication.getVersionMajor(),
                        authApplication.getVersionMajor() == 3 && authApplication.getVersionMinor() > 5 ? authApplication
                                .getVersionMinor() + 1 :
                                authApplication.getVersionMinor());
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this) //
                .add("deviceID", deviceID) //
                .add("deviceName", deviceName) //
                .add("hostname", hostname) //
                .add("callbackHostname", callbackHostName) //
                .add("callbackPortPlain", callbackPortPlain) //
                .add("callbackPortSsl", callbackPortSSL) //
                .add("authApplication", authApplication)
                .add("pullPrintApplication", pullPrintApplication) //
                .toString();
    }

    /**
     * Both version getters report only the auth application's configured version.
     */
    public long getVersionMajor() {
        return this.authApplication.getVersionMajor();
    }

    public long getVersionMinor() {
        return this.authApplication.getVersionMinor();
    }

    /**
     * The slot-number, installed and registration accessors below all go through
     * getApplicationRegistration, so they throw IllegalStateException before a scan.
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
     * Installed means the Registration has an application: either one found on the device, or a
     * third-party one to overwrite. A free slot chosen by the scan reports false.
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
        Preconditions.checkState(
                applicationRegistration != null,
                "Applications not yet scanned on device: %s",
                getDeviceName());

        return applicationRegistration;
    }

    boolean isApplicationUpdateRequired() {

        Registration authAppInstalled = getAuthApplicationRegistration();
        Registration pullPrintAppInstalled = getPullPrintApplicationRegistration();
        Registration scanAppInstalled = getScanApplicationRegistration();

        // The auth app is always checked. Pull print is checked only when the config has pull
        // print, and scan only when integrated scanning is enabled. || stops at the first role
        // that needs an update.
        return isApplicationUpdateRequired(authAppInstalled, getAuthVersion()) //
               || (config.isHasPullPrint() && isApplicationUpdateRequired(pullPrintAppInstalled, getPullPrintVersion())) //
               || (config.isIntegratedScanningEnabled() && isApplicationUpdateRequired(scanAppInstalled, getScanVersion()));
    }

    /**
     * True when the slot has no application, the installed type differs from the requested type,
     * or the registration was not made by this server. Versions are not compared here, only the
     * type.
     */
    private boolean isApplicationUpdateRequired(Registration registration, CmTypeFunctionVersion functionVersion) {
        Application application = registration.getApplication();

        boolean required = application == null
                || application.getApplicationType() != OpenApiMessageSpec.ApplicationType.valueOf(functionVersion.getApplicationType());

        logger.debug("isApplicationUpdateRequired: {}, installed application={}, requested application={}", required,
                application, ApiUtils.toString(functionVersion));

        required = required //
                   || !isRegisteredBySameServer(registration);

        return required;
    }

    private boolean isRegisteredBySameServer(Registration registration) {

        // Matches when the stored host equals the callback host and the stored port equals either
        // callback port. Registrations with a null host or port, such as third-party ones, never
        // match.
        final boolean isSameServer = //
                callbackHostName.equals(registration.getServerHostname()) //
                        && (Objects.equal(callbackPortSSL, registration.getServerPort()) //
                                || Objects.equal(callbackPortPlain, registration.getServerPort()));

        logger.debug("isRegisteredBySameServer: {}, registration={}, server details={}:{},{}", isSameServer,
                registration, callbackHostName, callbackPortPlain, callbackPortSSL);

        return isSameServer;
    }

    public KMExtDeviceConfig getConfig() {
        return config;
    }

    public ShortCutList getDefaultShortCutList() {
        return defaultShortCutList;
    }

    /**
     * Plain setter; nothing in this class reads the value apart from the getter above.
     */
    public void setDefaultShortCutList(ShortCutList defaultShortCutList) {
        this.defaultShortCutList = defaultShortCutList;
    }

}
