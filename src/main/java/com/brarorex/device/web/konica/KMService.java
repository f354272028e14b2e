/*
 * Serves the device's ExtOpenAPI SOAP operations: panel and external login, function limits, usage
 * counters, counter tickets, pull-print job listing, release and deletion, and panel
 * configuration. Each operation first ensures the shared device manager is loaded. It then passes
 * a lambda to one of the with... helpers, which turn the request's node name into a numeric device
 * ID and look up the device, user, pull-print or scan session. These helpers route the call
 * through handleResult, which turns success into result code 1 and any exception into code 2 with
 * a wrapped, localized description, so failures reach the device as a result rather than a SOAP
 * fault. Card bytes for badge login arrive through a per-thread slot that setAttachmentData fills
 * before authentication.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.ApplicationInfo;
import biz.papercut.pcng.util.ListUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Throwables;
import com.google.common.math.DoubleMath;
import com.google.common.primitives.Ints;
import com.google.common.primitives.Longs;
import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.service.extopenapi.AccountLimitation;
import com.konicaminolta.service.extopenapi.AccountMap;
import com.konicaminolta.service.extopenapi.AccountMapType;
import com.konicaminolta.service.extopenapi.CmTypeApplicationRegistration;
import com.konicaminolta.service.extopenapi.CmTypeCounter;
import com.konicaminolta.service.extopenapi.CmTypeFunctionLimitation;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeLimitation;
import com.konicaminolta.service.extopenapi.CmTypeLinkButton;
import com.konicaminolta.service.extopenapi.CmTypePrintSetting;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSelectionData;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.DefaultAppInfoApplicationRegisteration;
import com.konicaminolta.service.extopenapi.DefaultApplicationInfo;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.MyPanelInfo;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountCopy;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountFax;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountPrint;
import com.konicaminolta.service.extopenapi.NotifyCounterAccountScan;
import com.konicaminolta.service.extopenapi.OpenAPIApplication;
import com.konicaminolta.service.extopenapi.ReqAuthenticateAuthenticationDevice;
import com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject;
import com.konicaminolta.service.extopenapi.ReqGetControlDataObtainCondition;
import com.konicaminolta.service.extopenapi.ReqNotifyJobInfo;
import com.konicaminolta.service.extopenapi.ReqStartJobPrintObject;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketCounterTicket;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketRemain;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketRental;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketUser;
import com.konicaminolta.service.extopenapi.ResGetDataLinkButton;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObject;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectData;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectList;
import com.konicaminolta.service.extopenapi.ResGetFunctionLimitationUser;
import com.konicaminolta.service.extopenapi.ResNotifyCounterUser;
import com.konicaminolta.service.extopenapi.ResReturnCounterTicketUser;
import com.konicaminolta.service.extopenapi.ShortCut;
import com.konicaminolta.service.extopenapi.ShortCutList;
import com.konicaminolta.service.extopenapi.TypeDevReqExtAuthenticate;
import com.konicaminolta.service.extopenapi.TypeDevReqExtCloseScreen;
import com.konicaminolta.service.extopenapi.TypeDevReqExtConfirmConnect;
import com.konicaminolta.service.extopenapi.TypeDevReqExtConfirmStartJob;
import com.konicaminolta.service.extopenapi.TypeDevReqExtConnect;
import com.konicaminolta.service.extopenapi.TypeDevReqExtDeleteObject;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetAccountMap;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetApplicationConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetControlData;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetData;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetFunctionLimitation;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetScreen;
import com.konicaminolta.service.extopenapi.TypeDevReqExtGetUserConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevReqExtNotifyCounter;
import com.konicaminolta.service.extopenapi.TypeDevReqExtNotifyCustomData;
import com.konicaminolta.service.extopenapi.TypeDevReqExtNotifyLogout;
import com.konicaminolta.service.extopenapi.TypeDevReqExtReturnCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevReqExtSetDefaultApplication;
import com.konicaminolta.service.extopenapi.TypeDevReqExtSetMyPanelInfo;
import com.konicaminolta.service.extopenapi.TypeDevReqExtSetPrintLimitation;
import com.konicaminolta.service.extopenapi.TypeDevReqExtStartJob;
import com.konicaminolta.service.extopenapi.TypeDevResExtAuthenticate;
import com.konicaminolta.service.extopenapi.TypeDevResExtCloseScreen;
import com.konicaminolta.service.extopenapi.TypeDevResExtConfirmConnect;
import com.konicaminolta.service.extopenapi.TypeDevResExtConfirmStartJob;
import com.konicaminolta.service.extopenapi.TypeDevResExtConnect;
import com.konicaminolta.service.extopenapi.TypeDevResExtDeleteObject;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetAccountMap;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetApplicationConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetControlData;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetData;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetFunctionLimitation;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetScreen;
import com.konicaminolta.service.extopenapi.TypeDevResExtGetUserConfiguration;
import com.konicaminolta.service.extopenapi.TypeDevResExtNotifyCounter;
import com.konicaminolta.service.extopenapi.TypeDevResExtNotifyCustomData;
import com.konicaminolta.service.extopenapi.TypeDevResExtNotifyLogout;
import com.konicaminolta.service.extopenapi.TypeDevResExtReturnCounterTicket;
import com.konicaminolta.service.extopenapi.TypeDevResExtSetDefaultApplication;
import com.konicaminolta.service.extopenapi.TypeDevResExtSetMyPanelInfo;
import com.konicaminolta.service.extopenapi.TypeDevResExtSetPrintLimitation;
import com.konicaminolta.service.extopenapi.TypeDevResExtStartJob;
import com.konicaminolta.service.extopenapi.TypeDevRptExtDisconnect;
import com.konicaminolta.service.extopenapi.TypeDevRptExtJobStatus;
import com.konicaminolta.service.extopenapi.TypeDevRptExtNotifyCloseScreen;
import com.konicaminolta.service.extopenapi.TypeDocumentCharge;
import com.konicaminolta.service.extopenapi.TypeFaxDocument;
import com.konicaminolta.service.extopenapi.TypeFileLinkButton;
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationOutputLimitation;
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationReferenceLevel;
import com.konicaminolta.service.extopenapi.TypeResultErrorInfo;
import com.konicaminolta.service.extopenapi.TypeScanDocumentCharge;
import com.konicaminolta.service.extopenapi.TypeScreenDeleteButton;
import com.konicaminolta.service.extopenapi.TypeScreenFileList;
import com.konicaminolta.service.extopenapi.TypeSelectAllButton;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelection;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelectionList;
import com.brarorex.device.web.MessagesPackage;
import com.brarorex.device.web.konica.enums.KMCardType;
import com.brarorex.device.web.konica.helper.AccountMapHelper;
import com.brarorex.device.web.konica.helper.DevReqExtCloseScreenHelper;
import com.brarorex.device.web.konica.helper.DevResExtConfirmStartJobHelper;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.service.DeviceWrapper;
import com.brarorex.device.web.konica.session.DeviceSessionWorkflow;
import com.brarorex.device.web.konica.session.PullPrintSession;
import com.brarorex.device.web.konica.session.PullPrintSessionWrapper;
import com.brarorex.device.web.konica.session.ScanSession;
import com.brarorex.device.web.konica.session.ScanSessionWrapper;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.device.web.konica.session.UserSessionWrapper;
import com.brarorex.device.web.konica.setup.ApplicationRegistrationHelper;
import com.brarorex.server.lang.ext.device.CopyDetails;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.ext.device.ScanJobDetails;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Vector;

import javax.annotation.Nullable;
import javax.annotation.Resource;
import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.servlet.ServletContext;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;
import javax.xml.ws.handler.MessageContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Holds a lazily resolved device manager and a display name fixed at construction. All other
 * per-request state lives in the sessions the manager hands out, apart from the thread-local card
 * bytes, so one instance can serve requests for any device whose node name it receives.
 */
public class KMService implements DevicePortTypes, OpenAPIConstants, Constants {

    private static final Logger logger = LoggerFactory.getLogger(KMService.class);

    // attachment data (card data) of the request handled by the current thread, set via setAttachmentData
    private final static ThreadLocal<byte[]> attachmentData = new ThreadLocal<>();

    /**
     * Bundle class handed to Messages.getString for every localized text built here: the about
     * screen title, the about footer line and the system-error description used by handleResult.
     */
    private static final Class<MessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;

    /**
     * Stores or clears card data for the calling thread only; decodeCard reads it back on the same
     * thread during authentication. Passing null removes the thread's entry, after which get() on
     * that thread returns null again, so bytes from one request are not seen by a later one unless
     * they are set again.
     */
    public static void setAttachmentData(@Nullable byte[] bytes) {
        if (bytes == null) {
            attachmentData.remove();
        } else {
            attachmentData.set(bytes);
        }
    }

    /**
     * Web-service context supplied at construction; initIfRequired takes the current message
     * context from it to reach the servlet context and, through that, the Spring application
     * context.
     */
    @Resource
    private final WebServiceContext _wsContext;

    /**
     * Log prefix computed once in the constructor from the device display name, or the
     * '(UnknownNode-…)' fallback if the device could not be resolved at that moment; it is not
     * refreshed afterwards, so a device configured later still logs under the fallback for this
     * instance.
     */
    private final String displayName;

    /**
     * Set by initIfRequired on first use and reused afterwards. Every with... helper,
     * getDeviceLocale and the direct lookup in devReqExtGetUserConfiguration dereference it, so
     * each entry point calls initIfRequired before any of them.
     */
    private KMDeviceManager _deviceManager;

    /**
     * The display name is resolved eagerly, so constructing the service already loads the device
     * manager through the given web-service context.
     */
    public KMService(WebServiceContext wsContext, String nodeName) {
        _wsContext = wsContext;
        displayName = getDisplayName(nodeName);
    }

    /**
     * Asks the device manager for the device's display name and returns the fallback label when
     * the node name is malformed, the lookup throws ServiceException, or the lookup yields null.
     * Example: for node 'PPCTabc' getDeviceIdFromNodeName throws, and the result is
     * '(UnknownNode-PPCTabc): '.
     */
    String getDisplayName(String nodeName) {
        String fallbackDisplayName = "(UnknownNode-" + nodeName + "): ";
        try {
            initIfRequired();
            return Optional.ofNullable(_deviceManager.withDevice(getDeviceIdFromNodeName(nodeName),
                    DeviceSession::getDisplayName)).orElse(fallbackDisplayName);
        } catch (ServiceException e) {
            return fallbackDisplayName;
        }
    }

    /**
     * Prefix put in front of every debug line of this class; being protected, a subclass can
     * supply its own.
     */
    protected String getDebugPrefix() {
        return displayName;
    }

    @Override
    @WebMethod(operationName = "DevReqExtConfirmConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmConnect")
    public void devReqExtConfirmConnect(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtConfirmConnect requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtConfirmConnect> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "confirmConnect");

        // The body is created before the session call so the setters after it always have an
        // object to fill, even when the call fails.
        responseBody.value = new TypeDevResExtConfirmConnect();

        // Only tells the device session that the connection is confirmed; the lambda returns null
        // because withDevice takes a DeviceWrapper<Void>, and any exception comes back as an error
        // result rather than being thrown.
        final CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(),
                deviceSession -> {
                    deviceSession.confirmConnect();
                    return null;
                }
        );

        // Header and echoed function version are filled after the call whatever its outcome, so a
        // failed request still gets a complete response carrying result code 2.
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtAuthenticate", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate")
    public void devReqExtAuthenticate(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtAuthenticate requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtAuthenticate> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "authenticate");

        responseBody.value = new TypeDevResExtAuthenticate();

        final CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(),
                deviceSession -> {

                    // A Screen element means the request comes from one of the panel's login
                    // screens. Without it, the request is an external or re-authentication call,
                    // handled by handleExternalAuthentication, and authenticate() is not called on
                    // that path.
                    final boolean panelAuth = requestBody.getScreen() != null;

                    logger.debug(getDebugPrefix() + "screen={}", panelAuth ?
                            requestBody.getScreen().getID() : "<null>");

                    // valueOf maps the numeric application type to its enum; appType later decides
                    // whether the full set of user details goes back with a successful login.
                    OpenApiMessageSpec.ApplicationType appType = OpenApiMessageSpec.ApplicationType.valueOf(requestBody.getFunctionVersion().getApplicationType());
                    logger.debug(getDebugPrefix() + "application={}", appType);

                    // Wraps the custom auth values so each field can be read by the keys used
                    // below, such as 'Username', 'Pin' or 'AccountList'.
                    KMAuthData authData = new KMAuthData(requestBody.getCustomAuthValue(), true);

                    PreAuthResult preAuthResult;
                    if (!panelAuth) {
                        preAuthResult = handleExternalAuthentication(deviceSession, authData);
                    } else {
                        logger.debug(getDebugPrefix() + "Authentication via screen '{}'",
                                requestBody.getScreen().getID());

                        // Each recognised screen ID maps to one pre-authentication step. Its
                        // result tells the switch below which screen, if any, the device must show
                        // next.
                        if ("StartScreen".equals(requestBody.getScreen().getID())) {
                            String username = authData.get("Username");
                            String password = authData.get("Password");
                            String idNumber = authData.get("ID");

                            String cardNumber = null;

                            ReqAuthenticateAuthenticationDevice authDevice = requestBody.getAuthenticationDevice();
                            // A card number is only decoded when an authentication device with a
                            // non-empty manufacturer is reported. Otherwise cardNumber stays null
                            // and only the username, password and ID values are passed on.
                            if (authDevice != null && !StringUtils.isEmpty(authDevice.getManufacturer())) {
                                cardNumber = decodeCard(deviceSession, authDevice);
                            }

                            preAuthResult = deviceSession.preAuthenticate(username, password, idNumber, cardNumber);

                        } else if ("PinEntry".equals(requestBody.getScreen().getID())) {

                            String pin = authData.get("Pin");

                            // The PIN screen submits only the PIN; the device session checks it
                            // against the user it is already handling.
                            preAuthResult = deviceSession.checkPin(pin);

                        } else if ("AccountSelection".equals(requestBody.getScreen().getID())) {

                            String accountName = authData.get("AccountList");
                            String accountCode = authData.get("AccountPin");

                            // The account screen submits the chosen list entry and the code typed
                            // for it; both may be null if the fields were not sent.
                            preAuthResult = deviceSession.setAccount(accountName, accountCode);

                        } else if ("SelfAssocScreen".equals(requestBody.getScreen().getID())) {

                            String username = authData.get("AssocUsername");
                            String password = authData.get("AssocPassword");

                            // Self-association passes null for the third argument; only the typed
                            // username and password are offered.
                            preAuthResult = deviceSession.associateCard(username, password, null);

                        } else {
                            // An unknown screen ID throws inside the lambda, so handleResult
                            // reports it to the device as an error result with code 2.
                            throw new ServiceException(deviceSession.getDisplayName() + "invalid auth screen id: " +
                                    requestBody.getScreen().getID());
                        }

                        // Only an ok result completes the login here. The pin, account and
                        // association results skip authenticate(), so the follow-up screen's
                        // request carries the login on.
                        if (preAuthResult == PreAuthResult.ok) {
                            deviceSession.authenticate();
                        }
                    }

                    // Turns the outcome into the response. The three incomplete cases name the
                    // screen the device must show next (PinEntry, SelfAssocScreen,
                    // AccountSelection), and ok attaches the authenticated user. Any other result
                    // sets neither the state nor the user.
                    switch (preAuthResult) {
                        case pinRequired:
                            responseBody.value.setAuthenticationState(ApiUtils.createAuthenticationIncompleteState("PinEntry"));
                            break;
                        case selfAssocRequired:
                            responseBody.value.setAuthenticationState(ApiUtils.createAuthenticationIncompleteState("SelfAssocScreen"));
                            break;
                        case accountRequired:
                            responseBody.value.setAuthenticationState(ApiUtils.createAuthenticationIncompleteState("AccountSelection"));
                            break;
                        case ok:

                            // Panel logins use the panel's current session. External logins may
                            // also match a host-based session, looked up by the request's Username
                            // value.
                            UserSession userSession = panelAuth ? deviceSession.getCurrentPanelUserSession() :
                                    deviceSession.getCurrentPanelOrHostBasedUserSession(authData.get("Username"));

                            responseBody.value.setUser(ApiUtils.createAuthenticatedUser(userSession));

                            // Message, user information, track, user data and auth parameters are
                            // only sent for the authentication application type. The login message
                            // is wrapped at 68 columns.
                            if (appType.isAuthentication()) {
                                responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(
                                        userSession.getLoginMessage(), 68)));
                                responseBody.value.setUserInformation(ApiUtils.createUserInformation(userSession));
                                responseBody.value.setTrack(ApiUtils.createUserTrack(userSession));
                                responseBody.value.setUserDataInfo(ApiUtils.createUserData(userSession));
                                responseBody.value.setAuthParameterList(ApiUtils.makeAuthParams(userSession));
                            }

                            break;
                        default:
                            break;
                    }
                    return null;
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetFunctionLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetFunctionLimitation")
    public void devReqExtGetFunctionLimitation(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
            TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
            TypeDevReqExtGetFunctionLimitation requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
            Holder<TypeDevResExtGetFunctionLimitation> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "getFunctionLimitation");

        responseBody.value = new TypeDevResExtGetFunctionLimitation();

        final CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
                requestBody.getUser().getID(),
                userSession -> {
                    // The session call runs before anything is built, so an exception from it
                    // leaves the limitation unset and becomes an error result.
                    userSession.getFunctionLimitation();

                    // construct a limitation object
                    CmTypeFunctionLimitation limitation = new CmTypeFunctionLimitation();

                    // set everything allowed by default
                    limitation.setAddressManualInput((short) 2);
                    // Together with the manual address input above, every function starts at 2.
                    // The zero-balance block below may lower copy, fax and scan to 1, and nothing
                    // else changes them.
                    limitation.setBox((short) 2);
                    limitation.setFax((short) 2);
                    limitation.setCopy((short) 2);
                    limitation.setPrint((short) 2);
                    limitation.setPrintSend((short) 2);
                    limitation.setScan((short) 2);
                    limitation.setScanToUsb((short) 2);

                    // zero-balance limits handling
                    boolean limitDeviceFunctionOnZeroBalance = userSession.getDeviceSession()
                            .getDeviceConfigBoolean("ext-device.konica-minolta.limit-device-function.zero-balance",
                                    false);

                    // Limits apply only when the device config flag is on and the user's balance
                    // is restricted and at or below zero. Even then a function is lowered only if
                    // it is tracked and has a job cost. Example: flag true, restricted balance
                    // -1.50, copy tracked with a cost, fax untracked gives copy 1 and fax 2.
                    if (limitDeviceFunctionOnZeroBalance && userSession.getUserBalance().isRestricted() && userSession
                            .getUserBalance().isBalanceLessThenOrEqualZero()) {

                        // copy
                        if (userSession.isTracking(JobType.COPY) && userSession.hasJobCost(JobType.COPY)) {
                            limitation.setCopy((short) 1);
                        }
                        // fax
                        if (userSession.isTracking(JobType.FAX) && userSession.hasJobCost(JobType.FAX)) {
                            limitation.setFax((short) 1);
                        }
                        // scan
                        if (userSession.isTracking(JobType.SCAN) && userSession.hasJobCost(JobType.SCAN)) {
                            limitation.setScan((short) 1);
                            // Scan to USB is lowered together with scan, so both scan routes
                            // follow the same limit.
                            limitation.setScanToUsb((short) 1);
                        }
                        // send feedback to logs about our limitation on device
                        logger.debug(getDebugPrefix() + "limiting device functionality {}", ApiUtils.toString(limitation));
                    }

                    // construct various limitations
                    TypeFunctionLimitationReferenceLevel referenceLevel = new TypeFunctionLimitationReferenceLevel();
                    // The reference level is sent as 5 on every response, whether or not any
                    // function was limited.
                    referenceLevel.setLevel((short) 5);
                    limitation.setReferenceLevel(referenceLevel);

                    TypeFunctionLimitationOutputLimitation outputLimitation = new TypeFunctionLimitationOutputLimitation();

                    // Colour print is 2 only when the user may copy in colour, otherwise 1. Colour
                    // send and monochrome print stay 2 in all cases.
                    outputLimitation.setColorPrint(userSession.canColorCopy() ? (short) 2 : (short) 1);
                    outputLimitation.setColorSend((short) 2);
                    outputLimitation.setMonochromePrint((short) 2);

                    limitation.setOutputLimitation(outputLimitation);

                    // construct the response
                    responseBody.value.setFunctionLimitation(limitation);

                    ResGetFunctionLimitationUser user = new ResGetFunctionLimitationUser();
                    // The response echoes the request's user ID as given, without parsing it.
                    user.setID(requestBody.getUser().getID());
                    responseBody.value.setUser(user);
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtNotifyCounter", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCounter")
    public void devReqExtNotifyCounter(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtNotifyCounter requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtNotifyCounter> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "notifyCounter");

        responseBody.value = new TypeDevResExtNotifyCounter();

        final String userID = requestBody.getUser().getID();
        // The track element is optional and a null trackID is passed on as is. When present, its
        // ID is parsed with Integer.valueOf here, outside handleResult, so a non-numeric value
        // throws NumberFormatException from this method instead of becoming an error result.
        final Integer trackID = requestBody.getTrack() == null ? null :
                Integer.valueOf(requestBody.getTrack().getID());

        // This overload passes the parsed track ID on to the device manager together with the user
        // ID.
        final CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
                userID, trackID,
                userSession -> {
                    // log some basic information about the current job:
                    final ReqNotifyJobInfo notifyJobInfo = requestBody.getNotifyJobInfo();

                    // Job info is optional and used only for logging; each numeric type and status
                    // is mapped to its enum so the log shows names.
                    if (notifyJobInfo != null) {
                        logger.debug(
                                getDebugPrefix() + "User session: '{}/{}' received job counter ID={}, Type={}, User={}, " +
                                        "File={}, ContinueStatus={}, ErrorStatus={}",
                                userSession.getExternalUsername(),
                                StringUtils.defaultIfEmpty(userSession.getAccountName(), "personal account"),
                                notifyJobInfo.getJobID(),
                                NotifyJobType.valueOf(notifyJobInfo.getType()),
                                requestBody.getUserName(),
                                requestBody.getFileName(),
                                NotifyContinueStatus.valueOf(notifyJobInfo.getContinueStatus()),
                                NotifyErrorStatus.valueOf(notifyJobInfo.getErrorStatus())
                        );
                    }

                    // Running totals used only for the summary log lines. Copies and prints add
                    // their page counters, while scans and faxes add one for each charge entry.
                    int copies = 0;
                    int prints = 0;
                    int scans = 0;
                    int faxes = 0;

                    // check for available copies
                    NotifyCounterAccountCopy copyDetails = requestBody.getAccount().getCopy();
                    CmTypeCounter counter = requestBody.getCounter();
                    // Local helper so the copy and print branches share one conversion from a
                    // document charge list into CopyDetails; it uses the captured userSession.
                    class CopyDetailsFromDocumentChargeList {

                        /**
                         * Builds one CopyDetails per charge and hands them all, with both page
                         * counters, to the session in a single call. Duplex is print side 2,
                         * grayscale is colour type 2 or 4, and the page count doubles for duplex:
                         * 3 duplex documents become 6 pages, 3 simplex documents stay 3.
                         */
                        void run(List<TypeDocumentCharge> documentChargeList, int counterTotal, int counterGrayscale) {
                            Vector preliminaryJobDetails = new Vector<>();
                            for (TypeDocumentCharge charge : documentChargeList) {
                                final boolean isDuplex = (charge.getPrintSide() == 2);
                                final boolean isGrayscale = charge.getColorType() == 2 || charge.getColorType() == 4;

                                // PaperSizeMap resolves the charge's numeric paper code to a size
                                // name for the job details.
                                CopyDetails details = new CopyDetails(
                                        PaperSizeMap.get((int) charge.getCode()).getName(),
                                        isGrayscale,
                                        isDuplex,
                                        (int) charge.getDocumentCount() *
                                                (isDuplex ? 2 : 1)
                                );
                                preliminaryJobDetails.add(details);
                            }
                            userSession.addCopyJobDetails(preliminaryJobDetails, counterTotal, counterGrayscale);
                        }
                    }
                    // Copy usage is processed only when copy is tracked and a charge list is
                    // present. The page counters come from the request's separate Counter element.
                    if (userSession.isTracking(JobType.COPY) && copyDetails != null
                            && copyDetails.getDocumentChargeList() != null) {
                        // Total and grayscale counts have the large-paper counters subtracted, as
                        // calculatePageCounts does.
                        int counterTotal = calculatePageCounts(counter.getCopyTotal(),
                                counter.getCopyTotalLarge());

                        int counterGrayscale = calculatePageCounts(counter.getCopyBlack(),
                                counter.getCopyBlackLarge());

                        /*
                        In case of UserBox Print, counters aren't updated on COPY charge list
                        but printing table is updated
                        check if counters are zero
                        */
                        boolean userBoxPrint = counterTotal == 0 && counterGrayscale == 0;
                        // When both copy counters are zero, the box-print case is assumed and the
                        // scan/fax/print counters are used instead. Example: copy total 0 and
                        // black 0, scan/fax/print 12 with 2 large, black 5 with 0 large gives
                        // total 10 and grayscale 5.
                        if (userBoxPrint) {
                            counterTotal = calculatePageCounts(counter.getScanFaxPrint(),
                                    counter.getScanFaxPrintLarge());

                            counterGrayscale = calculatePageCounts(counter.getScanFaxPrintBlack(),
                                    counter.getScanFaxPrintBlackLarge());
                        }


                        logger.debug(getDebugPrefix() + "analyzing {} charge list for user '{}': total={}, grayscale={}",
                                userBoxPrint ? "UserBox PRINT" : "COPY",
                                userSession.getExternalUsername(), counterTotal, counterGrayscale);

                        new CopyDetailsFromDocumentChargeList()
                                .run(copyDetails.getDocumentChargeList().getDocumentCharge(), counterTotal, counterGrayscale);

                        // Only the total page count is added; the grayscale figure goes to the
                        // session through the helper above.
                        copies += counterTotal;
                    }

                    // check for available prints
                    NotifyCounterAccountPrint printDetails = requestBody.getAccount().getPrint();
                    // Print usage goes through the same copy-detail conversion with the print
                    // counters and uses the same copy tracking check as the copy branch.
                    if (userSession.isTracking(JobType.COPY) && printDetails != null
                            && printDetails.getDocumentChargeList() != null) {
                        int counterTotal = calculatePageCounts(counter.getPrintTotal(), counter.getPrintTotalLarge());
                        int counterGrayscale = calculatePageCounts(counter.getPrintBlack(), counter.getPrintBlackLarge());

                        logger.debug(getDebugPrefix() + "analyzing PRINT charge list for user '{}': total={}, grayscale={}",
                                userSession.getExternalUsername(), counterTotal, counterGrayscale);

                        new CopyDetailsFromDocumentChargeList()
                                .run(printDetails.getDocumentChargeList().getDocumentCharge(), counterTotal, counterGrayscale);

                        prints += counterTotal;
                    }

                    // check for available scans
                    NotifyCounterAccountScan scanDetails = requestBody.getAccount().getScan();
                    if (userSession.isTracking(JobType.SCAN) && scanDetails != null
                            && scanDetails.getScanDocumentChargeList() != null) {
                        logger.debug(getDebugPrefix() + "analyzing SCAN charge list for user '{}'",
                                userSession.getExternalUsername());

                        // All scan charges share one destination: the first address in the
                        // destination list, or an empty string when the list is missing or empty.
                        String destination = (scanDetails.getDestinationList() != null &&
                                scanDetails.getDestinationList().getDestination().size() > 0) ?
                                scanDetails.getDestinationList().getDestination().get(0).getAddress() : "";

                        for (TypeScanDocumentCharge charge : scanDetails.getScanDocumentChargeList().getDocumentCharge()) {

                            // The document count is cast to int and used for both page figures of
                            // ScanJobDetails.
                            final int pages = (int) charge.getDocumentCount();

                            // One ScanJobDetails is added per charge entry, so a notice with three
                            // scan charges adds three jobs and raises scans by three.
                            userSession.addJobDetails(new ScanJobDetails(destination, pages, pages));

                            scans++;
                        }
                    }

                    // check for available faxes
                    NotifyCounterAccountFax faxDetails = requestBody.getAccount().getFax();
                    if (userSession.isTracking(JobType.FAX) && faxDetails != null
                            && faxDetails.getFaxDocumentChargeList() != null) {

                        logger.debug(getDebugPrefix() + "analyzing FAX charge list for user '{}' TX={}, RX={}",
                                userSession.getExternalUsername(), counter.getFaxTx(), counter.getFaxRx());

                        // Every fax charge in this notice uses the single phone number of the fax
                        // account block as its destination.
                        final String destination = faxDetails.getPhoneNumber();

                        for (TypeFaxDocument faxCharge : faxDetails.getFaxDocumentChargeList().getFaxDocument()) {

                            userSession.addJobDetails(new FaxJobDetails(destination, (int) faxCharge.getDocumentCount()));

                            faxes++;
                        }
                    }

                    logger.debug(getDebugPrefix() + "Total job counters: prints={}, copies={}, scans={}, faxes={}",
                            prints, copies, scans, faxes);

                    // A notice with nothing tracked still gets a normal response; only this debug
                    // line records that nothing was counted.
                    if (prints == 0 && copies == 0 && faxes == 0 && scans == 0) {
                        logger.debug(getDebugPrefix() + "No relevant job counters found for processing");
                    }

                    ResNotifyCounterUser user = new ResNotifyCounterUser();
                    user.setID(requestBody.getUser().getID());
                    responseBody.value.setUser(user);
                },
                // do not fail if the user session is not found
                false
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * This is based not on actual mapping of total copies to large-copy copies but simply subtracts
     * the large counter value.
     */
    static int calculatePageCounts(BigInteger totalCounter, BigInteger largeCounter) {
        // Subtracts the large counter and narrows with BigInteger.intValue, which keeps only the
        // low 32 bits of a result outside the int range. Example: total 120, large 20 gives 100;
        // total 0, large 0 gives 0.
        return totalCounter.subtract(largeCounter).intValue();
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetCounterTicket")
    public void devReqExtGetCounterTicket(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtGetCounterTicket requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtGetCounterTicket> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "getCounterTicket");

        responseBody.value = new TypeDevResExtGetCounterTicket();

        // The limit the device asks for is only logged; the limit sent back comes from the user
        // session's ticket and the device config.
        final String requestedLimit = requestBody.getRequestAccountInfo().getTotalAccount().getAccountLimit();

        logger.debug(getDebugPrefix() + "-- requestedLimit={}", requestedLimit);

        // Runs as its own withDevice call, before the user session lookup. Its result is
        // discarded, so a failure here, such as a non-numeric user ID, is only logged by
        // handleResult, and the lookup below still runs and reports its own result.
        withDevice(requestBody.getApplicationRegistration().getNode(),
                deviceSession -> {
                    // Attempt to adopt an orphaned user session **before** calling get counter ticket.
                    int sessionId = Optional.ofNullable(Ints.tryParse(requestBody.getUser().getID()))
                            .orElseThrow(() -> new ServiceException(deviceSession.getDisplayName() + "user id must " +
                                    "be a number: " + requestBody.getUser().getID()));
                    deviceSession.tentativeOrphanAdoption(sessionId);
                    return null;
                }
        );

        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
                requestBody.getUser().getID(),
                userSession -> {

                    ResGetCounterTicketCounterTicket counterTicket = new ResGetCounterTicketCounterTicket();
                    // Elastic balance from device config, default 0.0; it is added only to a
                    // positive escrow, raising the limit the device enforces by that margin.
                    double elasticBalance = userSession.getDeviceSession().getDeviceConfigDouble(
                            "ext-device.konica-minolta.elastic-balance",
                            0.0);

                    // Limits are sent as managed (entry 1) unless the no-ticket branch reads the
                    // login config as false, which makes both entries 2.
                    boolean accountLimitsManaged = true;
                    String escrowAmount = userSession.getCounterTicket();

                    // A null ticket and a positive one are handled differently; a zero or negative
                    // ticket is passed on unchanged. Example: ticket '5.0' with elastic 2.0
                    // becomes '7.0'. Ticket '0.0000001' counts as 0 within the 1e-6 tolerance and
                    // stays as is.
                    if (escrowAmount == null) {
                        // no counter ticket: install an unlimited one
                        accountLimitsManaged = userSession.getDeviceSession().getDeviceConfigBoolean(
                                    "ext-device.konica-minolta.login.account-limit-managed",
                                    true);
                        // With no ticket, the fixed value 99999999 is sent as the limit for both
                        // remain and rental.
                        escrowAmount = "99999999";
                        logger.debug(getDebugPrefix() + "Set unrestricted account limits: " +
                                "accountLimitsManaged={}, escrowAmount={}", accountLimitsManaged, escrowAmount);
                    } else if (DoubleMath.fuzzyCompare(Double.parseDouble(escrowAmount), 0.0, 1.0e-6) > 0) {
                        // add the elastic balance to a positive escrow amount
                        escrowAmount = String.valueOf(Double.valueOf(escrowAmount) + elasticBalance);
                    }

                    ResGetCounterTicketRemain remain = new ResGetCounterTicketRemain();
                    AccountLimitation remainLimit = new AccountLimitation();
                    // Remain and rental carry identical limit strings and entry values.
                    remainLimit.setEntry(accountLimitsManaged ? (short) 1 : (short) 2);
                    remainLimit.setAccountLimit(escrowAmount);
                    remain.setAccountLimitation(remainLimit);
                    counterTicket.setRemain(remain);

                    ResGetCounterTicketRental rental = new ResGetCounterTicketRental();
                    AccountLimitation rentalLimit = new AccountLimitation();
                    rentalLimit.setEntry(accountLimitsManaged ? (short) 1 : (short) 2);
                    rentalLimit.setAccountLimit(escrowAmount);
                    rental.setAccountLimitation(rentalLimit);
                    // One limitation object with entry 2 is shared by box and group box.
                    CmTypeLimitation limit = new CmTypeLimitation();
                    limit.setEntry((short) 2);
                    rental.setBoxLimitation(limit);
                    rental.setGroupBoxLimitation(limit);
                    counterTicket.setRental(rental);

                    responseBody.value.setCounterTicket(counterTicket);

                    ResGetCounterTicketUser user = new ResGetCounterTicketUser();
                    // The response echoes the request's user ID as given.
                    user.setID(requestBody.getUser().getID());
                    responseBody.value.setUser(user);
                },
                // do not fail if the user session is not found
                false
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtReturnCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtReturnCounterTicket")
    public void devReqExtReturnCounterTicket(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtReturnCounterTicket requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtReturnCounterTicket> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "returnCounterTicket");

        responseBody.value = new TypeDevResExtReturnCounterTicket();

        // Called with mustExist false, so a ticket returned for a session that no longer exists
        // does not produce an error result.
        final CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
                requestBody.getUser().getID(),
                userSession -> {
                    // Reads the limit from the rental section and passes its raw string to the
                    // session; the entry value is only logged, as 'yes' for 1 and 'no' otherwise.
                    AccountLimitation accountLimit = requestBody.getCounterTicket().getRental().getAccountLimitation();
                    logger.debug(getDebugPrefix() + "-- limit={} (controlled: {})", accountLimit.getAccountLimit(),
                            accountLimit.getEntry() == 1 ? "yes" : "no");
                    userSession.returnCounterTicket(accountLimit.getAccountLimit());
                    ResReturnCounterTicketUser user = new ResReturnCounterTicketUser();
                    // Unlike the other handlers, this echoes the session's own ID rather than the
                    // request's user ID.
                    user.setID(String.valueOf(userSession.getId()));
                    responseBody.value.setUser(user);
                },
                false
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetControlData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetControlData")
    public void devReqExtGetControlData(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtGetControlData requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtGetControlData> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "getControlData");

        responseBody.value = new TypeDevResExtGetControlData();

        final CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(),
                deviceSession -> {

                    // The device's start is 1-based; offset converts it to the 0-based index used
                    // by the list calls and by getSelectionData for item IDs.
                    ReqGetControlDataObtainCondition obtainCondition = requestBody.getObtainCondition();
                    int start = obtainCondition.getStart();
                    int length = obtainCondition.getLength();
                    String searchText = obtainCondition.getKeyword();

                    String screenId = obtainCondition.getScreen().getID();
                    String controlId = obtainCondition.getControl().getID();

                    logger.debug(getDebugPrefix() + "getControlData: screenId={}, controlId={}, " +
                                    "searchText={}, start={}, length={}",
                            screenId, controlId, searchText, start, length);

                    final CmTypeSelectionData selectionData;
                    int offset = start - 1;
                    // Account list: the full matching list is fetched so it can be counted, then
                    // the requested page is cut locally. Example: 25 matches, start 11, length 10
                    // gives offset 10 and the entries at positions 10 to 19.
                    if ("AccountSelection".equals(screenId) && "AccountList".equals(controlId)) {
                        List<String> accountNames = deviceSession.getAccountNames(searchText, 0, 0);
                        int totalAccounts = accountNames.size();
                        accountNames = ListUtils.applyOffsetAndLimit(accountNames, offset, length);
                        selectionData = getSelectionData(start, length, totalAccounts, offset, accountNames);

                    } else if ("StartScreen".equals(screenId) && "Username".equals(controlId)) {
                        // User list: the total comes from a separate count and the page is fetched
                        // directly with offset and length; the search text is not applied in this
                        // branch.
                        int totalUsers = deviceSession.getUserCount();
                        List<String> userNames = deviceSession.getUserNames(offset, length);
                        selectionData = getSelectionData(start, length, totalUsers, offset, userNames);

                    } else {
                        // Any other screen/control pair throws, and the device receives an error
                        // result instead of selection data.
                        throw new ServiceException(deviceSession.getDisplayName() + "invalid screen control: " +
                                screenId + "/" + controlId);
                    }
                    responseBody.value.setSelectionData(selectionData);
                    return null;
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Builds one page of selection items. Item IDs are 0-based positions in the full list (offset
     * plus index), and the end flag is 2 while items remain past this page and 1 otherwise.
     * Example: start 1, length 10, total 25 gives IDs 0 to 9 and flag 2, since 25 > 10. Start 21
     * gives flag 1, since 25 > 30 is false.
     */
    CmTypeSelectionData getSelectionData(int start, int length, int totalAccounts, int offset,
                                         List<String> accountNames) {
        CmTypeSelectionData selectionData = new CmTypeSelectionData();
        TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();
        int index = 0;
        for (String accountName : accountNames) {
            int id = offset + index++;
            TypeSelectionDataSelection selectionItem = ApiUtils.createSelectionDataItem(accountName, id);
            selectionList.getSelection().add(selectionItem);
        }
        // The array size mirrors the item count and is cast to short for the schema.
        selectionList.setArraySize((short) selectionList.getSelection().size());
        selectionData.setSelectionList(selectionList);
        selectionData.setTotalItem(BigInteger.valueOf(totalAccounts));
        selectionData.setEndFlag(totalAccounts > (start - 1 + length) ? (short) 2 : (short) 1);
        return selectionData;
    }

    @Override
    @WebMethod(operationName = "DevReqExtConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConnect")
    public void devReqExtConnect(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtConnect requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtConnect> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "connect");

        CmTypeFunctionVersion functionVersion = requestBody.getFunctionVersion();

        responseBody.value = new TypeDevResExtConnect();

        // Runs against the device's current user session rather than one named by ID, since a
        // connect request carries no user.
        final CmTypeResult result = withCurrentUserSession(requestBody.getApplicationRegistration().getNode(),
                userSession -> {

                    final CmTypeSession session = new CmTypeSession();
                    // Pull print and browser pull print start a pull-print session, browser scan
                    // starts a scan session, and the new session's ID goes back so later calls
                    // such as startJob or disconnect can name it. Other application types get a
                    // session element with no ID.
                    if (functionVersion.getApplicationType() == OpenApiMessageSpec.ApplicationType.PULL_PRINT.getValue() ||
                            functionVersion.getApplicationType() == OpenApiMessageSpec.ApplicationType.BROWSER_PULL_PRINT.getValue()) {

                        PullPrintSession pullPrintSession = userSession.startPullPrintSession();
                        session.setID(pullPrintSession.getSessionID());

                    } else if (functionVersion.getApplicationType() == OpenApiMessageSpec.ApplicationType.BROWSER_SCAN.getValue()) {

                        ScanSession scanSession = userSession.startScanSession();
                        session.setID(scanSession.getSessionID());
                    }

                    responseBody.value.setSession(session);
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(functionVersion);
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetApplicationConfiguration", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetApplicationConfiguration")
    public void devReqExtGetApplicationConfiguration(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetApplicationConfiguration", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtGetApplicationConfiguration requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtGetApplicationConfiguration", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtGetApplicationConfiguration> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "getApplicationConfiguration");

        responseBody.value = new TypeDevResExtGetApplicationConfiguration();

        // Looks up the pull-print session named in the request; an unknown ID becomes an error
        // result.
        final CmTypeResult result = withPullPrintSession(
                requestBody.getApplicationRegistration().getNode(),
                requestBody.getSession().getID(),
                pullPrintSession -> {

                    // The session's configuration call runs first. The response always states
                    // print setting entry 2 once that call succeeds.
                    pullPrintSession.getApplicationConfiguration();

                    CmTypePrintSetting printSetting = new CmTypePrintSetting();
                    printSetting.setEntry((short) 2);

                    responseBody.value.setPrintSetting(printSetting);
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtSetPrintLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetPrintLimitation")
    public void devReqExtSetPrintLimitation(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtSetPrintLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtSetPrintLimitation requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtSetPrintLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtSetPrintLimitation> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "setPrintLimitation");

        responseBody.value = new TypeDevResExtSetPrintLimitation();

        final CmTypeResult result = withPullPrintSession(
                requestBody.getApplicationRegistration().getNode(),
                requestBody.getSession().getID(),
                pullPrintSession -> {
                    // Passes the black-and-white and colour limits from the request to the session
                    // unchanged.
                    pullPrintSession.setPrintLimitation(
                            requestBody.getPrintLimitation().getBwPrint(),
                            requestBody.getPrintLimitation().getColorPrint()
                    );
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetScreen", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetScreen")
    public void devReqExtGetScreen(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtGetScreen requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtGetScreen> responseBody)
            throws Fault {
        initIfRequired();

        // Dispatches on application type alone, comparing only the type of the version built by
        // getAuthVersion or getPullPrintVersion. Authentication screens are served from the device
        // session, pull-print screens from the session named in the request.
        if (requestBody.getFunctionVersion().getApplicationType() == getAuthVersion().getApplicationType()) {

            logger.debug(getDebugPrefix() + "getScreen - auth");

            responseBody.value = new TypeDevResExtGetScreen();

            final CmTypeResult result = withDevice(
                    requestBody.getApplicationRegistration().getNode(),
                    deviceSession -> {

                        final int eventType = requestBody.getEventInfo().getType();
                        final String sourceId = requestBody.getEventInfo().getSource().getID();

                        logger.debug(getDebugPrefix() + "eventType={}, sourceId={}", eventType, sourceId);

                        // Event type 0 from the cancel button returns the panel to the start
                        // screen, as screen type 2.
                        if (eventType == 0 &&
                                ("CancelButton".equals(sourceId) || "CancelButton".equals(sourceId) ||
                                        "CancelButton".equals(sourceId) || "CancelButton".equals(sourceId))) {

                            CmTypeScreen screen = ApiUtils.createScreen((short) 2, "StartScreen", null, null);

                            responseBody.value.setScreen(screen);

                        } else if ("AboutButton".equals(sourceId)) {

                            // The About button opens a type 3 screen titled with the device-locale
                            // 'about' text. devReqExtGetData later fills it because its ID starts
                            // with 'AboutScreen'.
                            CmTypeScreen screen = ApiUtils.createScreen((short) 3, "AboutScreen",
                                    Messages.getString(MESSAGES_CLASS,
                                            deviceSession.getDeviceConfigLocale(),
                                            "about"),
                                    null);

                            responseBody.value.setScreen(screen);

                        } else {
                            // Any other event/source pair throws and becomes an error result.
                            throw new ServiceException(deviceSession.getDisplayName() + "invalid event type/source " +
                                    "ID: " + eventType +  "/" + sourceId);
                        }
                        return null;
                    }
            );

            responseHeader.value = ApiUtils.getResponseHeader();
            responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
            responseBody.value.setResult(result);

        } else if (requestBody.getFunctionVersion().getApplicationType() ==
                getPullPrintVersion().getApplicationType()) {

            logger.debug(getDebugPrefix() + "getScreen - pullPrint");

            responseBody.value = new TypeDevResExtGetScreen();

            final CmTypeResult result = withPullPrintSession(
                    requestBody.getApplicationRegistration().getNode(),
                    requestBody.getSession().getID(), pullPrintSession -> {

                        final int eventType = requestBody.getEventInfo().getType();
                        final String sourceId = requestBody.getEventInfo().getSource().getID();

                        logger.debug(getDebugPrefix() + "eventType={}, sourceId={}", eventType, sourceId);

                        // Event type 1 refreshes the session's job list before the type 8 list
                        // screen is built; the later getData paging reads that list.
                        if (eventType == 1) {
                            pullPrintSession.updateJobList();

                            CmTypeScreen screen = ApiUtils.createScreen((short) 8, "JobListScreen",
                                    pullPrintSession.getJobListTitle(), null);

                            // The file list is type 1, with delete, select-all and file-link
                            // buttons at entry 2, a ServerStatus link at entry 1 and a custom
                            // setting of type 1.
                            TypeScreenFileList fileList = new TypeScreenFileList();
                            fileList.setListType((short) 1);

                            TypeScreenDeleteButton deleteButton = new TypeScreenDeleteButton();
                            deleteButton.setEntry((short) 2);
                            fileList.setDeleteButton(deleteButton);

                            TypeSelectAllButton selectAllButton = new TypeSelectAllButton();
                            selectAllButton.setEntry((short) 2);
                            fileList.setSelectAllButton(selectAllButton);

                            TypeFileLinkButton fileLinkButton = new TypeFileLinkButton();
                            fileLinkButton.setEntry((short) 2);
                            fileList.setFileLinkButton(fileLinkButton);

                            CmTypeLinkButton link = new CmTypeLinkButton();
                            link.setEntry((short) 1);
                            link.setName("ServerStatus");
                            link.setID("ServerStatus");
                            fileList.setDynamicLinkButton(link);

                            com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting custom
                                    = new com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting();
                            custom.setType((short) 1);
                            custom.setID("Custom");
                            custom.setName("Custom");
                            fileList.setCustomSetting(custom);

                            screen.setFileList(fileList);

                            responseBody.value.setScreen(screen);

                        } else if (eventType == 0 && sourceId.startsWith("JobDetail")) {

                            // A JobDetail<n> source opens a type 3 screen whose ID is the source
                            // ID itself, so getData receives 'JobDetail<n>' and parses the job
                            // number back out.
                            CmTypeScreen screen = ApiUtils.createScreen((short) 3, sourceId,
                                    pullPrintSession.getJobDetailsTitle(), null);

                            responseBody.value.setScreen(screen);

                        } else {
                            throw new ServiceException(pullPrintSession.getDisplayName() + "invalid event type/source " +
                                    "ID: " + eventType +  "/" + sourceId);
                        }
                    }
            );

            responseHeader.value = ApiUtils.getResponseHeader();
            responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
            responseBody.value.setResult(result);
        }
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetData")
    public void devReqExtGetData(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtGetData requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtGetData> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "getData");

        responseBody.value = new TypeDevResExtGetData();

        final CmTypeResult result;

        // The screen ID alone decides the branch below; no application type check is made here.
        final String screenId = requestBody.getScreen().getID();

        // Screens whose ID starts with 'AboutScreen' need only the device. Every other ID is
        // treated as a pull-print screen and needs the session ID from the request.
        if (screenId.startsWith("AboutScreen")) {
            result = getAboutScreenData(requestBody, responseBody, screenId);

        } else {
            result = getPullPrintScreenData(requestBody, responseBody);
        }

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Fills a type 3 text response with two lines, application name with version and the localized
     * connector footer, wrapped at 40 columns.
     */
    CmTypeResult getAboutScreenData(TypeDevReqExtGetData requestBody, Holder<TypeDevResExtGetData> responseBody, String screenId) {
        return withDevice(
                requestBody.getApplicationRegistration().getNode(),
                deviceSession -> {

                    logger.debug(getDebugPrefix() + "getData: screenId={}", screenId);

                    final String appInfo = ApplicationInfo.getInstance().getApplicationName()
                            + " " + ApplicationInfo.getInstance().getVersion();

                    final String connectorInfo = Messages.getString(MESSAGES_CLASS,
                            deviceSession.getDeviceConfigLocale(),
                            "footer.connector",
                            ConnectorInfo.getInstance().getVersion());

                    responseBody.value.setType((short) 3);
                    responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(Arrays.asList(
                            appInfo, connectorInfo), 40)));
                    return null;
                }
        );
    }

    /**
     * Serves the pull-print list and detail screens from the session named in the request; other
     * screen IDs become error results.
     */
    CmTypeResult getPullPrintScreenData(TypeDevReqExtGetData requestBody, Holder<TypeDevResExtGetData> responseBody) {
        return withPullPrintSession(
                requestBody.getApplicationRegistration().getNode(),
                requestBody.getSession().getID(),
                pullPrintSession -> {

                    final String screenId = requestBody.getScreen().getID();

                    if (screenId.equals("JobListScreen")) {
                        // Uses the same 1-based paging as getSelectionData: job IDs are fetched
                        // from index start - 1, and the end flag is 2 while totalCount exceeds
                        // start - 1 + length. Example: 12 jobs, start 1, length 10 gives flag 2;
                        // start 11 gives flag 1.
                        int start = requestBody.getObtainCondition().getStart();
                        int length = requestBody.getObtainCondition().getLength();

                        logger.debug(getDebugPrefix() + "getData: screenId={}, start={}, length={}",
                                screenId, start, length);

                        // Type 7 marks the response as print object data, as opposed to the type 3
                        // text used for details.
                        responseBody.value.setType((short) 7);

                        int totalCount = pullPrintSession.getJobCount();

                        List<Integer> jobIDs = pullPrintSession.getJobIDs(start - 1, length);

                        ResGetDataPrintObjectData printObjects = new ResGetDataPrintObjectData();
                        printObjects.setEndFlag(totalCount > start - 1 + length ? (short) 2 : (short) 1);
                        printObjects.setTotalItem(new BigInteger(String.valueOf(totalCount)));

                        ResGetDataPrintObjectList printObjectList = new ResGetDataPrintObjectList();
                        for (Integer jobID : jobIDs) {
                            ResGetDataPrintObject printObject = new ResGetDataPrintObject();
                            printObject.setName(pullPrintSession.getJobDisplaySummary(jobID));
                            // The item and its link button both use 'JobDetail' plus the job ID,
                            // the format that getPrintObjectId and the JobDetail branch below
                            // parse.
                            printObject.setID("JobDetail" + jobID);

                            ResGetDataLinkButton linkButton = new ResGetDataLinkButton();
                            linkButton.setID("JobDetail" + jobID);
                            linkButton.setName(pullPrintSession.getJobDetailsLink());
                            printObject.setLinkButton(linkButton);

                            printObjectList.getPrintObject().add(printObject);
                        }
                        printObjectList.setArraySize((short) printObjectList.getPrintObject().size());

                        printObjects.setPrintObjectList(printObjectList);

                        responseBody.value.setPrintObjectData(printObjects);

                    } else if (screenId.startsWith("JobDetail")) {

                        // Ints.tryParse returns null for a non-numeric suffix, which the Optional
                        // turns into a ServiceException: 'JobDetail17' gives 17, 'JobDetailX'
                        // fails.
                        int jobID = Optional.ofNullable(Ints.tryParse(screenId.substring("JobDetail".length())))
                                .orElseThrow(() -> new ServiceException(pullPrintSession.getDisplayName() +
                                        "no numeric job id: " + screenId));

                        logger.debug(getDebugPrefix() + "getData: screenId={}, jobID={}", screenId, jobID);

                        responseBody.value.setType((short) 3);
                        // The session's detail lines are wrapped at 40 columns into a type 3 text
                        // message.
                        responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(pullPrintSession.getJobDisplayDetails(jobID), 40)));

                    } else {
                        throw new ServiceException(
                                pullPrintSession.getDisplayName() + "unknown screen ID: " + screenId);
                    }
                }
        );
    }

    @Override
    @WebMethod(operationName = "DevReqExtStartJob", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtStartJob")
    public void devReqExtStartJob(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtStartJob requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtStartJob> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "startJob");

        responseBody.value = new TypeDevResExtStartJob();

        final CmTypeResult result = withPullPrintSession(
                requestBody.getApplicationRegistration().getNode(),
                requestBody.getSession().getID(),
                pullPrintSession -> {
                    final short printObjectType = requestBody.getPrintObjectSetting().getPrintObjectType();

                    logger.debug(getDebugPrefix() + "startJob: printObjectType={}", printObjectType);

                    // Selected jobs are parsed from their 'JobDetail' IDs in request order. All
                    // IDs are parsed before printJobs runs, so one bad ID aborts the request
                    // before any job is printed.
                    if (printObjectType == 2) { // print selected jobs
                        List<Integer> jobIDs = new LinkedList<>();
                        for (ReqStartJobPrintObject printObject : requestBody.getPrintObjectSetting()
                                .getPrintObjectList().getPrintObject()) {

                            jobIDs.add(getPrintObjectId(pullPrintSession, printObject.getID()));
                        }

                        responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(
                                pullPrintSession.printJobs(jobIDs), 40)));

                    } else if (printObjectType == 1) { // print all jobs
                        // Print-all needs no IDs; the lines returned by the session become the
                        // message, wrapped at 40 columns.
                        responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(
                                pullPrintSession.printAllJobs(), 40)));

                    } else {
                        // Any type other than 1 or 2 throws and becomes an error result; nothing
                        // is printed.
                        throw new ServiceException(pullPrintSession.getDisplayName() + "Invalid print object type: "
                                + printObjectType);
                    }
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Converts a 'JobDetail<n>' object ID to n. Any other prefix, or a non-numeric suffix, throws
     * ServiceException, which the calling lambda lets handleResult report.
     */
    Integer getPrintObjectId(PullPrintSession pullPrintSession, String printObjectID) throws ServiceException {
        if (printObjectID.startsWith("JobDetail")) {
            return Optional.ofNullable(Ints.tryParse(printObjectID.substring("JobDetail".length())))
                    .orElseThrow(() -> new ServiceException(pullPrintSession.getDisplayName() + "invalid print " +
                            "object id: " + printObjectID));

        } else {
            throw new ServiceException(pullPrintSession.getDisplayName() + "invalid print object id: " + printObjectID);
        }
    }

    @Override
    @WebMethod(operationName = "DevReqExtDeleteObject", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtDeleteObject")
    public void devReqExtDeleteObject(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtDeleteObject requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtDeleteObject> responseBody)
            throws Fault {
        initIfRequired();

        logger.debug(getDebugPrefix() + "deleteObject");

        responseBody.value = new TypeDevResExtDeleteObject();

        CmTypeResult result = withPullPrintSession(
                requestBody.getApplicationRegistration().getNode(),
                requestBody.getSession().getID(),
                pullPrintSession -> {
                    short printObjectType = requestBody.getPrintObjectSetting().getPrintObjectType();

                    logger.debug(getDebugPrefix() + "deleteObject: printObjectType={}", printObjectType);

                    // As in startJob, every ID is parsed before deleteJobs runs, so an invalid ID
                    // deletes nothing.
                    if (printObjectType == 2) { // delete selected jobs
                        List<Integer> jobIDs = new LinkedList<>();
                        for (ReqDeleteObjectPrintObject printObject : requestBody.getPrintObjectSetting()
                                .getPrintObjectList().getPrintObject()) {

                            jobIDs.add(getPrintObjectId(pullPrintSession, printObject.getID()));
                        }

                        pullPrintSession.deleteJobs(jobIDs);

                    } else if (printObjectType == 1) { // delete all jobs
                        pullPrintSession.deleteAllJobs();

                    } else {
                        throw new ServiceException(pullPrintSession.getDisplayName() + "Invalid print object type: "
                                + printObjectType);
                    }
                }
        );

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetAccountMap", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetAccountMap")
    public void devReqExtGetAccountMap(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtGetAccountMap", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") TypeDevReqExtGetAccountMap requestBody,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(mode = WebParam.Mode.OUT, name = "DevResExtGetAccountMap", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") Holder<TypeDevResExtGetAccountMap> responseBody)
            throws Fault {
        // Logging comes before initIfRequired here; it only needs the display name set in the
        // constructor.
        logger.debug(getDebugPrefix() + "getAccountMap");

        initIfRequired();

        responseBody.value = new TypeDevResExtGetAccountMap();

        final CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(),
                requestBody.getUser().getID(), userSession -> {
                    final AccountMapType accountMapType = new AccountMapType();
                    final AccountMap accountMap = new AccountMap();

                    // Device config flag, default false, passed to both the copy and the print map
                    // builders.
                    final boolean avoidAdditionalMediaInfo = userSession.getDeviceSession().getDeviceConfigBoolean(
                            "ext-device.konica-minolta.avoid-additional-media-info", false);

                    // Each map and its type 1 marker are set only for tracked job types; print
                    // maps follow copy tracking. Untracked types leave their fields unset in the
                    // response.
                    if (userSession.isTracking(JobType.COPY)) {
                        accountMapType.setCopyMapType((short) 1);
                        accountMap.setCopyMap(AccountMapHelper.getCopyMap(userSession, avoidAdditionalMediaInfo));
                    }

                    if (userSession.isTracking(JobType.COPY)) {
                        accountMapType.setPrintMapType((short) 1);
                        accountMap.setPrintMap(AccountMapHelper.getPrintMap(userSession, avoidAdditionalMediaInfo));
                    }

                    if (userSession.isTracking(JobType.SCAN)) {
                        accountMapType.setScanMapType((short) 1);
                        accountMap.setScanMap(AccountMapHelper.getScanMap(userSession));
                    }

                    if (userSession.isTracking(JobType.FAX)) {
                        accountMapType.setFaxMapType((short) 1);
                        // The fax line number is read only when fax is tracked, so the
                        // FaxMapRequest element is not touched otherwise.
                        final short lineNumber = requestBody.getFaxMapRequest().getLineNumber();
                        accountMap.setFaxMapList(AccountMapHelper.getFaxMapList(userSession, lineNumber));
                    }

                    responseBody.value.setAccountMap(accountMap);
                    responseBody.value.setAccountMapType(accountMapType);
                });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Synchronized so that concurrent first requests resolve the manager once. It finds the Spring
     * web application context through the servlet context of the current message and fetches the
     * bean named by getDeviceManagerName.
     */
    protected synchronized void initIfRequired() {
        if (_deviceManager == null) {
            MessageContext msgCtx = _wsContext.getMessageContext();
            ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext(
                    (ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT));

            _deviceManager = (KMDeviceManager) ctx.getBean(getDeviceManagerName());
        }
    }

    /**
     * Bean name used to fetch the device manager; a subclass can override it to bind a different
     * manager bean.
     */
    protected String getDeviceManagerName() {
        return "konicaMinoltaDeviceManager3";
    }

    /**
     * @param nodeName is needed for looking up the device locale of the error message.
     */
    private CmTypeResult handleResult(String nodeName, ServiceCall call) {
        // Runs the call and turns its outcome into a result. Success gives code 1. Any exception
        // gives result code 2 with error code 1 and a description, and is logged at error level
        // with its stack trace. Nothing is rethrown.
        CmTypeResult result = new CmTypeResult();

        try {
            call.run();

            result.setResultInfo((short) 1);

        } catch (Exception ex) {
            TypeResultErrorInfo errorInfo = new TypeResultErrorInfo();
            errorInfo.setCode((short) 1);

            // A ServiceException's user message is preferred. Other exceptions, and blank user
            // messages, fall back to the localized system-error text.
            String message = "";
            if (ex instanceof ServiceException) {
                message = ((ServiceException) ex).getUserMessage();
            }

            if (StringUtils.isBlank(message)) {
                // The fallback embeds the root cause's message, localized with the device locale,
                // wrapped at 68 columns, with newlines turned into backslashes in the description.
                List<String> messageLines =
                        Collections.singletonList(Messages.getString(MESSAGES_CLASS, getDeviceLocale(nodeName),
                                "system-error",
                                MoreObjects.firstNonNull(Throwables.getRootCause(ex), ex).getLocalizedMessage()));
                errorInfo.setDescription(ApiUtils.formatMultiline(messageLines, 68).replace('\n', '\\'));
            } else {
                // Backslashes already in a user message become '/' before wrapping at 40 with a
                // backslash as the break, so the only backslashes left are the inserted breaks.
                errorInfo.setDescription(ApiUtils.wordWrap(message.replace('\\', '/'), 40, "\\"));
            }

            result.setErrorInfo(errorInfo);
            result.setResultInfo((short) 2);

            logger.error(ex.toString(), ex);
        }

        return result;
    }

    /**
     * Returns the device's configured locale, or null when the node name is invalid or the lookup
     * throws ServiceException. It is used only to localize error text.
     */
    @Nullable
    private Locale getDeviceLocale(String nodeName) {
        try {
            return _deviceManager.withDevice(getDeviceIdFromNodeName(nodeName),
                    DeviceSession::getDeviceConfigLocale);

        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * Shorthand that requires the user session to exist and passes no track ID.
     */
    private CmTypeResult withUserSession(String nodeName, String userID, UserSessionWrapper wrapper) {
        return withUserSession(nodeName, userID, wrapper, true);
    }

    private CmTypeResult withUserSession(String nodeName, String userID, UserSessionWrapper wrapper,
                                         boolean mustExist) {
        return withUserSession(nodeName, userID, null, wrapper, mustExist);
    }

    /**
     * The user ID must parse as an int. The parse happens inside the call, so a non-numeric ID
     * becomes an error result. trackID may be null.
     */
    private CmTypeResult withUserSession(String nodeName, String userID, @Nullable Integer trackID,
                                         UserSessionWrapper wrapper, boolean mustExist) {
        return handleResult(nodeName,
                () -> _deviceManager.withUserSession(getDeviceIdFromNodeName(nodeName),
                        Optional.ofNullable(Ints.tryParse(userID))
                                .orElseThrow(() -> new ServiceException("user id must be a number: " + userID)),
                        trackID,
                        wrapper, mustExist));
    }

    /**
     * Wraps a lookup of the device's current user session in handleResult.
     */
    private CmTypeResult withCurrentUserSession(String nodeName, UserSessionWrapper wrapper) {
        return handleResult(nodeName,
                () -> _deviceManager.withCurrentUserSession(getDeviceIdFromNodeName(nodeName), wrapper));
    }

    /**
     * Wraps a pull-print session lookup by session ID in handleResult; the node name also selects
     * the locale for error text.
     */
    private CmTypeResult withPullPrintSession(String nodeName, String sessionID, PullPrintSessionWrapper wrapper) {
        return handleResult(nodeName,
                () -> _deviceManager.withPullPrintSession(getDeviceIdFromNodeName(nodeName), sessionID, wrapper));
    }

    /**
     * Wraps a scan session lookup by session ID in handleResult; used here only by the disconnect
     * report.
     */
    private CmTypeResult withScanSession(String nodeName, String sessionID, ScanSessionWrapper wrapper) {
        return handleResult(nodeName,
                () -> _deviceManager.withScanSession(getDeviceIdFromNodeName(nodeName), sessionID, wrapper));
    }

    /**
     * Wraps a device-level call in handleResult; protected so a subclass can reuse the same result
     * handling.
     */
    protected CmTypeResult withDevice(String nodeName, DeviceWrapper<Void> wrapper) {
        return handleResult(nodeName,
                () -> _deviceManager.withDevice(getDeviceIdFromNodeName(nodeName), wrapper));
    }

    /**
     * Node names are 'PPCT' followed by a long device ID. 'PPCT1001' gives 1001. 'PPCT' and
     * 'PPCTx1' fail parsing, and 'XYZ1' fails the prefix check, each with ServiceException.
     */
    private long getDeviceIdFromNodeName(String nodeName) throws ServiceException {
        if (!nodeName.startsWith("PPCT")) {
            throw new ServiceException("invalid node name prefix: " + nodeName);
        }
        return Optional.ofNullable(Longs.tryParse(nodeName.substring("PPCT".length())))
                .orElseThrow(() -> new ServiceException("invalid number format: " + nodeName));
    }

    /**
     * Function version 2.0 for the authentication type; devReqExtGetScreen compares only its
     * application type.
     */
    private CmTypeFunctionVersion getAuthVersion() {
        return ApiUtils.getFunctionVersion(OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue(), 2L, 0L);
    }

    /**
     * Function version 2.0 for the pull-print type; only its application type is compared.
     */
    private CmTypeFunctionVersion getPullPrintVersion() {
        return ApiUtils.getFunctionVersion(OpenApiMessageSpec.ApplicationType.PULL_PRINT.getValue(), 2L, 0L);
    }

    @Override
    public void devReqExtCloseScreen(TypeHeaderDevReq devReqExtCloseScreenHeader,
            TypeDevReqExtCloseScreen devReqExtCloseScreenBody,
            Holder<TypeHeaderDevRes> devResExtCloseScreenHeader,
            Holder<TypeDevResExtCloseScreen> devResExtCloseScreenBody) throws Fault {

        logger.debug(getDebugPrefix() + "closeScreen");

        initIfRequired();

        // Lets the device session react to the closed screen, given application type, session ID
        // and screen type. The result of this call is discarded, and the response is built by the
        // helper from the request alone.
        withDevice(devReqExtCloseScreenBody.getApplicationRegistration().getNode(),
                deviceSession -> {
                    deviceSession.handleScreenCloseRequest(
                            OpenApiMessageSpec.ApplicationType.valueOf(devReqExtCloseScreenBody.getFunctionVersion().getApplicationType()),
                            devReqExtCloseScreenBody.getSession().getID(),
                            OpenApiMessageSpec.ScreenType.valueOf(devReqExtCloseScreenBody.getScreen().getType().shortValue()));
                    return null;
                });

        DevReqExtCloseScreenHelper closeScreenHelper = new DevReqExtCloseScreenHelper();

        devResExtCloseScreenHeader.value = ApiUtils.getResponseHeader();

        devResExtCloseScreenBody.value = closeScreenHelper
                .prepareBody(devReqExtCloseScreenBody);
    }

    @Override
    public void devReqExtGetUserConfiguration(TypeHeaderDevReq devReqExtGetUserConfigurationHeader,
            TypeDevReqExtGetUserConfiguration devReqExtGetUserConfigurationBody,
            Holder<TypeHeaderDevRes> devResExtGetUserConfigurationHeader,
            Holder<TypeDevResExtGetUserConfiguration> devResExtGetUserConfigurationBody) throws Fault {

        logger.debug(getDebugPrefix() + "getUserConfiguration");

        initIfRequired();

        // Header and echoed function version are set before the device lookup, so they are present
        // even if the lookup fails.
        devResExtGetUserConfigurationHeader.value = ApiUtils.getResponseHeader();

        devResExtGetUserConfigurationBody.value = new TypeDevResExtGetUserConfiguration();
        devResExtGetUserConfigurationBody.value.setFunctionVersion(
                devReqExtGetUserConfigurationBody.getFunctionVersion());

        // Defaults kept when the device lookup fails: no scan start app, no panel customisation,
        // null locale and app name, and an empty default shortcut list.
        boolean startScanApp = false;
        Locale locale = null;
        String advanceConfigAppName = null;
        short shortCutListSize = 0;
        boolean customizeMyPanel = false;
        ShortCutList defaultShortCutList = new ShortCutList();
        
        // A ServiceException, for example from a malformed node name, leaves the defaults above in
        // place and is only logged at info level.
        try {
            String node = devReqExtGetUserConfigurationBody.getApplicationRegistration().getNode();
            long deviceId = getDeviceIdFromNodeName(node);
            DeviceSession deviceSession = _deviceManager.getDeviceSession(deviceId);
            customizeMyPanel = deviceSession.getDeviceConfig().isCustomMyPanel();
            DeviceSessionWorkflow deviceSessionWorkflow = deviceSession.getDeviceSessionWorkflow();
            startScanApp = DeviceSessionWorkflow.SCAN.equals(deviceSessionWorkflow);
            locale = deviceSession.getDeviceConfigLocale();
            advanceConfigAppName = deviceSession.getDeviceConfig().getAppScanTitle();
            defaultShortCutList = deviceSession.getDevice().getDefaultShortCutList();
        } catch (ServiceException e) {
            // no device session available: keep the MFP settings as default application
            logger.info("Failed to get information whether the user has access to scan...");
        }

        // The device's own setting is the default application unless the scan workflow is
        // configured; then the scan app is named as the one to start.
        DefaultApplicationInfo defaultAppInfo = new DefaultApplicationInfo();
        defaultAppInfo.setEnable(OpenApiMessageSpec.DefaultApplicationInfoEnable.MFP_SETTING.getValue());

        if (startScanApp) {
            logger.debug("Setting scan app as default app");
            // The scan app name is built from the configured scan title, the locale and the
            // 'scan-button-label' key.
            String appName = ApplicationRegistrationHelper.createAppName(
                    advanceConfigAppName, locale, "scan-button-label");
            DefaultAppInfoApplicationRegisteration defaultAppInfoAppReg
                    = new DefaultAppInfoApplicationRegisteration();
            defaultAppInfoAppReg.setName(appName);
            defaultAppInfo.setApplicationRegistration(defaultAppInfoAppReg);
            defaultAppInfo.setEnable(OpenApiMessageSpec.DefaultApplicationInfoEnable.START_APP.getValue());
        }


        CmTypeResult cmTypeResult = new CmTypeResult();
        // The result is the ACK value whether or not the device lookup succeeded.
        cmTypeResult.setResultInfo(OpenApiMessageSpec.UserConfigResultInfo.ACK.getValue());

        // The My Panel list holds the release app, then the scan app, then each non-null device
        // default shortcut whose type is not NO_SETTINGS, with the array size counted as entries
        // are added. Example: three defaults, one of them NO_SETTINGS, give size 4.
        if (customizeMyPanel) {
            MyPanelInfo myPanelInfo = new MyPanelInfo();

            ShortCutList shortCutList = new ShortCutList();

            //add release and scan app
            String releaseAppName =
                    ApplicationRegistrationHelper.createAppName(advanceConfigAppName, locale,
                            "release-button-label");
            registerOpenApiShortcut(shortCutList, releaseAppName);
            shortCutListSize++;

            String scanAppName = ApplicationRegistrationHelper.createAppName(
                    advanceConfigAppName, locale, "scan-button-label");

            registerOpenApiShortcut(shortCutList, scanAppName);
            shortCutListSize++;

            if (defaultShortCutList != null && defaultShortCutList.getShortCut() != null) {
                for (ShortCut shortCut: defaultShortCutList.getShortCut()) {
                    if (shortCut != null && shortCut.getShortCutType() != OpenApiMessageSpec.ShortCutType.NO_SETTINGS.getValue()) {
                        shortCutList.getShortCut().add(shortCut);
                        shortCutListSize++;
                    }
                }
            } else {
                logger.debug("default shortcut is null");
            }

            shortCutList.setArraySize(shortCutListSize);

            // The panel opens on the shortcut screen with the default language setting.
            myPanelInfo.setInitialScreen(OpenApiMessageSpec.MyPanelInitialScreen.SHORTCUT_SCREEN.getValue());
            myPanelInfo.setShortCutList(shortCutList);
            myPanelInfo.setPanelLanguage(OpenApiMessageSpec.PanelLanguage.DEFAULT_SETTING.getValue());

            devResExtGetUserConfigurationBody.value.setMyPanelInfo(myPanelInfo);
        }

        devResExtGetUserConfigurationBody.value.setDefaultApplicationInfo(defaultAppInfo);
        devResExtGetUserConfigurationBody.value.setResult(cmTypeResult);
    }

    /**
     * The shortcut is added to the list before its application is filled in. The list holds the
     * same object, so the later setters still show up in the response.
     */
    private void registerOpenApiShortcut(ShortCutList shortCutList, String appName) {
        ShortCut app = new ShortCut();
        app.setShortCutType(OpenApiMessageSpec.ShortCutType.OPEN_API_APPLICATION.getValue());
        shortCutList.getShortCut().add(app);

        OpenAPIApplication openAPIApplication = new OpenAPIApplication();
        CmTypeApplicationRegistration cmTypeApplicationRegistration
                = new CmTypeApplicationRegistration();
        cmTypeApplicationRegistration.setName(appName);
        openAPIApplication.setApplicationRegistration(cmTypeApplicationRegistration);
        app.setOpenAPIApplication(openAPIApplication);
    }

    @Override
    public void devReqExtNotifyLogout(TypeHeaderDevReq devReqExtNotifyLogoutHeader,
            TypeDevReqExtNotifyLogout devReqExtNotifyLogoutBody,
            Holder<TypeHeaderDevRes> devResExtNotifyLogoutHeader,
            Holder<TypeDevResExtNotifyLogout> devResExtNotifyLogoutBody) throws Fault {
        logger.debug(getDebugPrefix() + "notifyLogout");

        initIfRequired();

        devResExtNotifyLogoutBody.value = new TypeDevResExtNotifyLogout();

        // Logout is acknowledged with result 1 in all cases; no session is looked up or ended
        // here.
        CmTypeResult result = new CmTypeResult();
        result.setResultInfo((short) 1);

        devResExtNotifyLogoutHeader.value = ApiUtils.getResponseHeader();
        devResExtNotifyLogoutBody.value.setFunctionVersion(devReqExtNotifyLogoutBody.getFunctionVersion());
        devResExtNotifyLogoutBody.value.setResult(result);
    }

    @Override
    public void devReqExtSetDefaultApplication(TypeHeaderDevReq devReqExtSetDefaultApplicationHeader,
            TypeDevReqExtSetDefaultApplication devReqExtSetDefaultApplicationBody,
            Holder<TypeHeaderDevRes> devResExtSetDefaultApplicationHeader,
            Holder<TypeDevResExtSetDefaultApplication> devResExtSetDefaultApplicationBody) throws Fault {
        // Only logs and ensures the device manager is loaded.
        logger.debug(getDebugPrefix() + "setDefaultApplication");
        initIfRequired();
    }

    @Override
    public void devReqExtSetMyPanelInfo(TypeHeaderDevReq devReqExtSetMyPanelInfoHeader,
            TypeDevReqExtSetMyPanelInfo devReqExtSetMyPanelInfoBody,
            Holder<TypeHeaderDevRes> devResExtSetMyPanelInfoHeader,
            Holder<TypeDevResExtSetMyPanelInfo> devResExtSetMyPanelInfoBody) throws Fault {

        logger.debug(getDebugPrefix() + "setMyPanelInfo");
        initIfRequired();
    }

    @Override
    public void devRptExtNotifyCloseScreen(TypeHeaderDevReq devRptExtNotifyCloseScreenHeader,
        TypeDevRptExtNotifyCloseScreen devRptExtNotifyCloseScreenBody) {
        logger.debug(getDebugPrefix() + "notifyCloseScreen");
        initIfRequired();
    }

    @Override
    public void devRptExtDisconnect(TypeHeaderDevReq header, TypeDevRptExtDisconnect requestBody) {
        logger.debug(getDebugPrefix() + "disconnect");
        initIfRequired();

        final String node = requestBody.getApplicationRegistration().getNode();
        final String sessionID = requestBody.getSession().getID();

        logger.debug(getDebugPrefix() + "node: {}, sessionID: {}", node, sessionID);

        // The session ID prefix gives the kind of session: 'PS' goes to the pull-print session,
        // 'SS' to the scan session, and any other ID is ignored. handleResult already turns lookup
        // failures into a result object, which is discarded here, since a report gets no response.
        if (sessionID.startsWith("PS")) {
            try {
                withPullPrintSession(
                        requestBody.getApplicationRegistration().getNode(),
                        requestBody.getSession().getID(),
                        PullPrintSession::disconnect);
            } catch (Exception e) {
                logger.debug("no pull print session");
            }

        } else if (sessionID.startsWith("SS")) {
            try {
                withScanSession(node, sessionID, ScanSession::disconnect);
            } catch (Exception e) {
                logger.debug("no scan session");
            }
        }
    }

    @Override
    public void devRptExtJobStatus(TypeHeaderDevReq devRptExtJobStatusHeader,
            TypeDevRptExtJobStatus devRptExtJobStatusBody) {
        logger.debug(getDebugPrefix() + "jobStatus");
        initIfRequired();

        // Maps the application type and the job configuration status to enums and passes them,
        // with the session ID, to the device session; the result is discarded.
        withDevice(
                devRptExtJobStatusBody.getApplicationRegistration().getNode(),
                deviceSession -> {
                    deviceSession.handleJobStatusRequest(
                            OpenApiMessageSpec.ApplicationType.valueOf(devRptExtJobStatusBody.getFunctionVersion().getApplicationType()),
                            devRptExtJobStatusBody.getSession().getID(),
                            OpenApiMessageSpec.JobInformationConfigurationStatus.valueOf(
                                    devRptExtJobStatusBody.getJobInformation().getConfiguration().getStatus()));
                    return null;
                });
    }

    @Override
    public void devReqExtConfirmStartJob(TypeHeaderDevReq devReqExtConfirmStartJobHeader,
            TypeDevReqExtConfirmStartJob devReqExtConfirmStartJobBody,
            Holder<TypeHeaderDevRes> devResExtConfirmStartJobHeader,
            Holder<TypeDevResExtConfirmStartJob> devResExtConfirmStartJobBody) throws Fault {

        logger.debug(getDebugPrefix() + "confirmStartJob");
        initIfRequired();

        // The response is prepared from the request before the device session is told, so it does
        // not depend on the outcome of that call.
        DevResExtConfirmStartJobHelper closeScreenHelper = new DevResExtConfirmStartJobHelper();
        devResExtConfirmStartJobHeader.value = ApiUtils.getResponseHeader();
        devResExtConfirmStartJobBody.value = closeScreenHelper
                .prepareBody(devReqExtConfirmStartJobBody);

        withDevice(devReqExtConfirmStartJobBody.getApplicationRegistration().getNode(),
                deviceSession -> {
                    // let the session know that the start hard key was pressed for a scan job
                    deviceSession.handleStartScanJobHardKey(
                            OpenApiMessageSpec.ApplicationType.valueOf(devReqExtConfirmStartJobBody.getFunctionVersion().getApplicationType()),
                            devReqExtConfirmStartJobBody.getSession().getID());
                    return null;
                });
    }

    @Override
    public void devReqExtNotifyCustomData(TypeHeaderDevReq devReqExtNotifyCustomDataHeader,
            TypeDevReqExtNotifyCustomData devReqExtNotifyCustomDataBody,
            Holder<TypeHeaderDevRes> devResExtNotifyCustomDataHeader,
            Holder<TypeDevResExtNotifyCustomData> devResExtNotifyCustomDataBody) throws Fault {
        logger.debug(getDebugPrefix() + "notifyCustomData");
        initIfRequired();
    }

    /**
     * Maps the card type to its numeric key and decodes the card with the bytes stored for this
     * thread by setAttachmentData, which are null if none were set.
     */
    protected String decodeCard(DeviceSession deviceSession, ReqAuthenticateAuthenticationDevice authDevice)
            throws ServiceException {

        logger.debug(getDebugPrefix() + "Authentication via external device");

        return deviceSession.decodeCard(authDevice.getManufacturer(),
                authDevice.getProduct(), KMCardType.valueOf(authDevice.getCardType()).getNumericKey(),
                attachmentData.get());
    }

    /**
     * An empty custom ID means no new login and returns ok without asking the server. Otherwise
     * the Username and Password values are checked as an external user, and that result goes back
     * to the caller unchanged.
     */
    PreAuthResult handleExternalAuthentication(DeviceSession deviceSession, KMAuthData authData)
            throws ServiceException {
        if (StringUtils.isEmpty(authData.getId())) { // no custom ID
            logger.debug(getDebugPrefix() + "Authentication without screen - re-authentication expected");
        } else { // external custom authentication
            logger.debug(getDebugPrefix() + "Authentication without screen via custom ID '{}' - external login",
                    authData.getId());

            return deviceSession.preAuthenticateExternalUser(authData.get("Username"),
                    authData.get("Password"));

        }
        return PreAuthResult.ok;
    }

    /**
     * Like Runnable, but run may throw the checked ServiceException, so the with... lambdas can be
     * passed straight to handleResult, which catches it.
     */
    interface ServiceCall {

        void run() throws ServiceException;
    }
}
