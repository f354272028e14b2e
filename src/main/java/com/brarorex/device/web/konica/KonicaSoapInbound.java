/*
 * Answers the device's SOAP OpenAPI calls for login, function limits, counter reporting, counter
 * tickets, account and user lists, pull-print job screens and panel configuration. Each request
 * method first calls initIfRequired, which looks up the device manager bean, then creates its
 * response body and runs its work through withDevice, withUserSession, withCurrentUserSession,
 * withPullPrintSession or withScanSession. Those wrappers turn the "PPCT" node name into a device
 * ID and pass the call to handleResult, which runs it in a transaction and turns any exception
 * into an error CmTypeResult. The method then sets the header, the echoed function version and
 * that result. State shared across calls is the lazily set deviceManager on each instance and a
 * per-thread attachment buffer. setAttachmentData must fill that buffer on the same thread before
 * an authenticate request, so that decodeCard can read the card bytes.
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
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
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
import com.brarorex.device.web.konica.enums.KMCardType;
import com.brarorex.device.web.konica.helper.AccountMapResponseBuilder;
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
import com.brarorex.server.lang.ext.device.CopyJobDetails;
import com.brarorex.server.lang.ext.device.FaxJobDetails;
import com.brarorex.server.lang.ext.device.JobType;
import com.brarorex.server.lang.ext.device.ScanJobDetails;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.annotation.Resource;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.servlet.ServletContext;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.math.BigInteger;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.Locale;
import java.util.Optional;
import java.util.Vector;
import java.util.stream.Collectors;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * SOAP endpoint for the device's OpenAPI calls. Each request method resolves the device from the
 * node name, runs the work in a device, user or session callback, and sends back the request's
 * function version along with a result.
 */
public class KonicaSoapInbound implements DevicePortTypes, OpenAPIConstants, Constants {
    /**
     * Shared by all instances. Request methods put getDebugPrefix in front of each message so
     * several devices' lines can be told apart, while the static colour-type helpers log without
     * any prefix.
     */
    private final static Logger logger = LoggerFactory.getLogger(KonicaSoapInbound.class);
    /**
     * Per-thread card attachment bytes, read by decodeCard during authentication on the same
     * thread.
     */
    private final static ThreadLocal<byte[]> attachmentData = new ThreadLocal<>();
    /**
     * Class key passed to Messages.getString for the About screen text, the connector footer line
     * and the localised system-error text built in handleResult.
     */
    private final static Class<KonicaMessagesPackage> MESSAGES_CLASS = Constants.MESSAGES_CLASS;
    /**
     * Charges with this colour type are filled in by updateColorType.
     */
    private final static short COLOR_TYPE_NOT_SPECIFIED = 255;

    /**
     * Null removes the entry, so a pooled thread does not hand one request's bytes to a later
     * request.
     */
    public static void setAttachmentData(@Nullable byte[] bytes) {
        // A cleared ThreadLocal returns null from get, so with no bytes set, decodeCard hands null
        // to the device session as the attachment.
        if (bytes == null) {
            attachmentData.remove();
        } else {
            attachmentData.set(bytes);
        }
    }

    /**
     * Assigned only from the constructor argument. initIfRequired reads its message context to
     * reach the servlet context of the call in progress.
     */
    @Resource
    private final WebServiceContext _wsContext;
    /**
     * Every handleResult call runs through this helper, so each wrapped device, user or session
     * call executes inside runInTransaction.
     */
    private final TransactionHelper transactionHelper;
    /**
     * Fixed once in the constructor and returned unchanged by getDebugPrefix, so a device renamed
     * later keeps its old prefix on this instance.
     */
    private final String displayName;
    /**
     * Null until the first initIfRequired call. Every request method calls initIfRequired before
     * touching it, and so does getDisplayName during construction.
     */
    @Nullable
    private KMDeviceManager deviceManager;

    /**
     * The display name is resolved once here from nodeName and reused as the log prefix for every
     * later request on this instance.
     */
    public KonicaSoapInbound(final WebServiceContext wsContext, TransactionHelper transactionHelper, final String nodeName) {
        // Must be assigned before getDisplayName runs on the next lines, because the display-name
        // lookup goes through initIfRequired, which reads _wsContext.
        _wsContext = wsContext;
        this.transactionHelper = transactionHelper;
        this.displayName = getDisplayName(nodeName);
    }

    /**
     * Any failure resolving the device gives the "(UnknownNode-…)" prefix. A device without a
     * display name gives the same fallback.
     */
    String getDisplayName(final String nodeName) {
        // Example: node name "PPCT7" gives "(UnknownNode-PPCT7): ", ending in a colon and space so
        // it can stand directly in front of log messages.
        String fallbackDisplayName = "(UnknownNode-" + nodeName + "): ";
        try {
            // Only ServiceException is caught here. An exception of another type from
            // initIfRequired or from the device lookup propagates out of the constructor.
            initIfRequired();
            // getDeviceIdFromNodeName parses the node name, and the manager applies the method
            // reference to that device's session. A null display name falls back the same way as a
            // lookup failure.
            return Optional.ofNullable(deviceManager.withDevice(getDeviceIdFromNodeName(nodeName), DeviceSession::getDisplayName)).orElse(fallbackDisplayName);
        } catch (ServiceException e) {
            return fallbackDisplayName;
        }
    }

    /**
     * Protected so a subclass can change the log prefix. Every request method passes its value as
     * the first argument of its debug lines.
     */
    protected String getDebugPrefix() {
        return displayName;
    }

    @Override
    @WebMethod(operationName = "DevReqExtConfirmConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmConnect")
    public void devReqExtConfirmConnect(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                        TypeHeaderDevReq requestHeader,
                                        @WebParam(name = "DevReqExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                        TypeDevReqExtConfirmConnect requestBody,
                                        @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                        Holder<TypeHeaderDevRes> responseHeader,
                                        @WebParam(name = "DevResExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                        Holder<TypeDevResExtConfirmConnect> responseBody) {

        // Must run before withDevice, because the wrapped call dereferences deviceManager inside
        // handleResult.
        initIfRequired();
        logger.debug("{}confirmConnect", getDebugPrefix());
        // Created before the callback so the callback can fill it. On failure it goes back
        // carrying only the version and result.
        responseBody.value = new TypeDevResExtConfirmConnect();
        // DeviceWrapper needs a return value, hence the null. The result says success only if
        // confirmConnect returned without throwing.
        CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {
            deviceSession.confirmConnect();
            return null;
        });
        // The header, version and result are set after the call whatever its outcome, so the
        // device gets a complete reply even when confirmConnect failed.
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtAuthenticate", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate")
    public void devReqExtAuthenticate(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
            TypeHeaderDevReq requestHeader,
            @WebParam(name = "DevReqExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
            final TypeDevReqExtAuthenticate requestBody,
            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,
            @WebParam(name = "DevResExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtAuthenticate> responseBody)
            throws Fault {
        initIfRequired();
        logger.debug("{}authenticate", getDebugPrefix());
        responseBody.value = new TypeDevResExtAuthenticate();
        // Everything inside, including the screen switch and the response fields, runs within
        // handleResult, so any exception thrown here becomes an error result rather than a SOAP
        // fault.
        CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {
            // A screen in the request means panel login. Without one, the credentials came from
            // outside the panel.
            boolean panelAuth = requestBody.getScreen() != null;
            logger.debug("{}screen={}", getDebugPrefix(), panelAuth ? requestBody.getScreen().getID() : "<null>");
            // Converts the numeric application type from the request to the enum. Any exception
            // the conversion throws fails the whole authentication through handleResult.
            final OpenApiMessageSpec.ApplicationType appType = OpenApiMessageSpec.ApplicationType.valueOf(requestBody.getFunctionVersion().getApplicationType());
            logger.debug("{}application={}", getDebugPrefix(), appType);
            // Wraps the custom auth values so later steps can read them by field name, such as
            // "Username", "Pin", "AccountList" or "AssocPassword".
            final KMAuthData authData = new KMAuthData(requestBody.getCustomAuthValue(), true);
            final PreAuthResult preAuthResult;
            // The external path neither enters the screen switch nor calls authenticate. Its
            // pre-auth result still goes through the same state switch below.
            if (!panelAuth) {
                preAuthResult = handleExternalAuthentication(deviceSession, authData);
            } else {
                logger.debug("{}Authentication via screen '{}'", getDebugPrefix(), requestBody.getScreen().getID());
                // These screen IDs must match the ones returned in the incomplete states below,
                // because the device comes back with the screen it was sent.
                preAuthResult = switch (requestBody.getScreen().getID()) {
                    case "StartScreen" -> {
                        // Username, password, ID number and card number all go to preAuthenticate
                        // together. This code does not choose which credential applies.
                        final String username = authData.get("Username");
                        final String password = authData.get("Password");
                        final String idNumber = authData.get("ID");
                        final String cardNumber;
                        // Gives the manufacturer, product and card type. The card bytes themselves
                        // are not in this block but come from the thread's attachment data via
                        // decodeCard.
                        ReqAuthenticateAuthenticationDevice authDevice = requestBody.getAuthenticationDevice();
                        // A card is decoded only when a manufacturer is given. Otherwise only the
                        // typed credentials are checked.
                        if (authDevice != null && !StringUtils.isEmpty(authDevice.getManufacturer()))
                            cardNumber = decodeCard(deviceSession, authDevice);
                        else
                            cardNumber = null;
                        yield deviceSession.preAuthenticate(username, password, idNumber, cardNumber);
                    }
                    case "PinEntry" -> {
                        // PinEntry is the screen ID sent back for a pinRequired result below. Only
                        // the "Pin" field is read on this screen.
                        final String pin = authData.get("Pin");
                        yield deviceSession.checkPin(pin);
                    }
                    case "AccountSelection" -> {
                        // The account name comes from the AccountList control, which the device
                        // fills through getControlData's AccountSelection/AccountList branch. The
                        // "AccountPin" field carries the account code.
                        final String accountName = authData.get("AccountList");
                        final String accountCode = authData.get("AccountPin");
                        yield deviceSession.setAccount(accountName, accountCode);
                    }
                    case "SelfAssocScreen" -> {
                        final String username = authData.get("AssocUsername");
                        final String password = authData.get("AssocPassword");
                        // The null third argument means no card number is passed. The association
                        // relies only on the typed username and password from the self-association
                        // screen.
                        yield deviceSession.associateCard(username, password, null);
                    }
                    // case null is needed because a switch on a null String would otherwise throw
                    // NullPointerException instead of this ServiceException.
                    case null, default ->
                            throw new ServiceException(deviceSession.getDisplayName() + "invalid auth screen id: " + requestBody.getScreen().getID());
                };
                // Only the panel path completes authentication here. The external path relies on
                // preAuthenticateExternalUser.
                if (preAuthResult == PreAuthResult.ok)
                    deviceSession.authenticate();
            }
            // Any other pre-auth result leaves no state or user in the response, just the result.
            switch (preAuthResult) {
                // For pinRequired, selfAssocRequired and accountRequired only an authentication
                // state is set, with no user block, unlike the ok case.
                case pinRequired -> responseBody.value.setAuthenticationState(ApiUtils.createAuthenticationIncompleteState("PinEntry"));
                case selfAssocRequired -> responseBody.value.setAuthenticationState(ApiUtils.createAuthenticationIncompleteState("SelfAssocScreen"));
                case accountRequired -> responseBody.value.setAuthenticationState(ApiUtils.createAuthenticationIncompleteState("AccountSelection"));
                case ok -> {
                    // External logins look the session up by the submitted username, which may be
                    // panel- or host-based.
                    final UserSession userSession = panelAuth ? deviceSession.getCurrentPanelUserSession() : deviceSession.getCurrentPanelOrHostBasedUserSession(authData.get("Username"));
                    // The authenticated user is sent for every application type. Only the extra
                    // fields in the branch below depend on appType.
                    responseBody.value.setUser(ApiUtils.createAuthenticatedUser(userSession));
                    // Message, user information, track and auth parameters are sent only to the
                    // authentication application. The login message is wrapped at 68 columns.
                    if (appType.isAuthentication()) {
                        responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(userSession.getLoginMessage(), 68)));
                        responseBody.value.setUserInformation(ApiUtils.createUserInformation(userSession));
                        responseBody.value.setTrack(ApiUtils.createUserTrack(userSession));
                        responseBody.value.setUserDataInfo(ApiUtils.createUserData(userSession));
                        responseBody.value.setAuthParameterList(ApiUtils.makeAuthParams(userSession));
                    }
                }
                default -> {
                }
            }
            return null;
        });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetFunctionLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetFunctionLimitation")
    public void devReqExtGetFunctionLimitation(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                               TypeHeaderDevReq requestHeader,
                                               @WebParam(name = "DevReqExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                               final TypeDevReqExtGetFunctionLimitation requestBody,
                                               @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                               Holder<TypeHeaderDevRes> responseHeader,
                                               @WebParam(name = "DevResExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                               final Holder<TypeDevResExtGetFunctionLimitation> responseBody) {
        initIfRequired();
        logger.debug("{}getFunctionLimitation", getDebugPrefix());

        responseBody.value = new TypeDevResExtGetFunctionLimitation();
        // Uses the default mustExist of true, whereas devReqExtNotifyCounter,
        // devReqExtGetCounterTicket and devReqExtReturnCounterTicket pass false.
        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(), requestBody.getUser().getID(), userSession -> {
            // Called for its effect on the session. The value it returns is not used.
            userSession.getFunctionLimitation();
            CmTypeFunctionLimitation limitation = new CmTypeFunctionLimitation();
            // Manual address input, box, fax, print, print-send, scan and scan-to-USB all start at
            // 2. Copy alone starts from canCopy, and the zero-balance check may lower copy, fax
            // and scan afterwards.
            limitation.setAddressManualInput((short) 2);
            limitation.setBox((short) 2);
            limitation.setFax((short) 2);
            // The pairing from canCopy applies throughout: 2 when the function stays available, 1
            // when it is limited.
            limitation.setCopy(userSession.canCopy() ? (short) 2 : (short) 1);
            limitation.setPrint((short) 2);
            limitation.setPrintSend((short) 2);
            limitation.setScan((short) 2);
            limitation.setScanToUsb((short) 2);

            // Limiting on zero balance is off unless configured. It applies only to restricted
            // users whose balance is at or below zero.
            final boolean limitDeviceFunctionOnZeroBalance = userSession.getDeviceSession().getDeviceConfigBoolean("ext-device.konica-minolta.limit-device-function.zero-balance", false);
            // Example: with the setting on and a restricted user at balance 0.00, the checks below
            // may set copy, fax and scan to 1. At balance 0.01 nothing is lowered. Copy can
            // already be 1 from canCopy.
            if (limitDeviceFunctionOnZeroBalance && userSession.getUserBalance().isRestricted() && userSession.getUserBalance().isBalanceLessThenOrEqualZero()) {
                // A function is limited only if it is both tracked and has a cost, so free or
                // untracked functions stay available.
                if (userSession.isTracking(JobType.COPY) && userSession.hasJobCost(JobType.COPY))
                    limitation.setCopy((short) 1);
                // Fax follows the same tracked-and-costed test as copy, so a fax function with no
                // cost for this user stays at 2.
                if (userSession.isTracking(JobType.FAX) && userSession.hasJobCost(JobType.FAX))
                    limitation.setFax((short) 1);
                // Scan limiting also covers scan to USB. Print, box and manual address input are
                // never limited here.
                if (userSession.isTracking(JobType.SCAN) && userSession.hasJobCost(JobType.SCAN)) {
                    limitation.setScan((short) 1);
                    limitation.setScanToUsb((short) 1);
                }
                // Written after all the lowering in this branch, but before the reference level
                // and output limits are added, so it shows only the function flags.
                logger.debug("{}limiting device functionality {}", getDebugPrefix(), ApiUtils.toString(limitation));
            }

            TypeFunctionLimitationReferenceLevel referenceLevel = new TypeFunctionLimitationReferenceLevel();
            // The reference level is a fixed 5 for every user and does not depend on balance or
            // permissions.
            referenceLevel.setLevel((short) 5);
            limitation.setReferenceLevel(referenceLevel);

            TypeFunctionLimitationOutputLimitation outputLimitation = new TypeFunctionLimitationOutputLimitation();
            // Colour output is tied to the user's colour-copy permission. Colour send and
            // monochrome stay available.
            outputLimitation.setColorPrint(userSession.canColorCopy() ? (short) 2 : (short) 1);
            outputLimitation.setColorSend((short) 2);
            outputLimitation.setMonochromePrint((short) 2);
            limitation.setOutputLimitation(outputLimitation);

            responseBody.value.setFunctionLimitation(limitation);

            // The response echoes the user ID from the request rather than reading one from the
            // session.
            ResGetFunctionLimitationUser user = new ResGetFunctionLimitationUser();
            user.setID(requestBody.getUser().getID());
            responseBody.value.setUser(user);
        });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtNotifyCounter", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCounter")
    public void devReqExtNotifyCounter(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                       TypeHeaderDevReq requestHeader,
                                       @WebParam(name = "DevReqExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                       final TypeDevReqExtNotifyCounter requestBody,
                                       @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                       final Holder<TypeHeaderDevRes> responseHeader,
                                       @WebParam(name = "DevResExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                       final Holder<TypeDevResExtNotifyCounter> responseBody) {
        initIfRequired();
        logger.debug("{}notifyCounter", getDebugPrefix());

        responseBody.value = new TypeDevResExtNotifyCounter();
        // Read outside handleResult, like the track ID below, so a request without a user block
        // throws from this method instead of returning an error result.
        String userID = requestBody.getUser().getID();
        // The track ID is parsed outside handleResult. A non-numeric value therefore throws from
        // this method rather than coming back as an error result.
        Integer trackID = requestBody.getTrack() == null ? null : Integer.valueOf(requestBody.getTrack().getID());
        // The only call here that supplies a track ID, and it also passes mustExist false. Every
        // other withUserSession call in this endpoint passes a null track ID.
        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(), userID, trackID, userSession -> {
            ReqNotifyJobInfo notifyJobInfo = requestBody.getNotifyJobInfo();
            // The job info block only feeds the debug line. The counters and charge lists below
            // are processed whether or not it is present.
            if (notifyJobInfo != null) {
                // The arguments, including the valueOf conversions, are evaluated even when debug
                // logging is off. Any exception from them therefore fails the whole notify through
                // handleResult.
                logger.debug("{}User session: '{}/{}' received job counter ID={}, Type={}, User={}, File={}, ContinueStatus={}, ErrorStatus={}",
                        getDebugPrefix(), userSession.getExternalUsername(), StringUtils.defaultIfEmpty(userSession.getAccountName(), "personal account"),
                        notifyJobInfo.getJobID(), NotifyJobType.valueOf(notifyJobInfo.getType()),
                        requestBody.getUserName(), requestBody.getFileName(),
                        NotifyContinueStatus.valueOf(notifyJobInfo.getContinueStatus()),
                        NotifyErrorStatus.valueOf(notifyJobInfo.getErrorStatus()));
            }

            // Per-request tallies used only by the two debug lines at the end. Nothing here passes
            // them to the session.
            int copies = 0, prints = 0, scans = 0, faxes = 0;
            // Assumes the request always carries an account block and a counter block. Only the
            // per-function sections are checked for null.
            NotifyCounterAccountCopy copyDetails = requestBody.getAccount().getCopy();
            CmTypeCounter counter = requestBody.getCounter();

            // A local class so it can reach userSession from the enclosing lambda. The copy and
            // print branches both use it, each with its own counter totals.
            class CopyDetailsFromDocumentChargeList {
                /**
                 * Builds one CopyJobDetails per charge in list order, then hands the whole list to
                 * the session in a single call.
                 */
                void run(List<TypeDocumentCharge> documentChargeList, int counterTotal, int counterGrayscale) {
                    final Vector<CopyJobDetails> preliminaryJobDetails = new Vector<>();
                    for (TypeDocumentCharge charge : documentChargeList) {
                        // A print side of 2 is treated as duplex. Any other value counts as one
                        // side.
                        final boolean isDuplex = charge.getPrintSide() == 2;
                        // Types 2 and 4 are grayscale. Any other value, including an unspecified
                        // 255 that updateColorType left in place, is recorded as colour.
                        final boolean isGrayscale = charge.getColorType() == 2 || charge.getColorType() == 4;
                        // Duplex charges double the sheet count into pages. Example: 3 duplex
                        // documents give 6 pages. The charge code is looked up in PaperSizeMap for
                        // the size name.
                        final CopyJobDetails details = new CopyJobDetails(PaperSizeMap.get((int) charge.getCode()).getName(), isGrayscale, isDuplex, (int) charge.getDocumentCount() * (isDuplex ? 2 : 1));
                        preliminaryJobDetails.add(details);
                    }
                    // The whole charge list goes to the session together with the counter totals,
                    // so the session can reconcile the details against the device counters.
                    userSession.addCopyJobDetails(preliminaryJobDetails, counterTotal, counterGrayscale);
                }
            }

            // Copy charges are recorded only with copy tracking on and a copy charge list present.
            // Otherwise the copy counters are not read at all.
            if (userSession.isTracking(JobType.COPY) && copyDetails != null && copyDetails.getDocumentChargeList() != null) {
                // Example: CopyTotal 30 and CopyTotalLarge 5 give counterTotal 25, and CopyBlack
                // 20 with CopyBlackLarge 4 give counterGrayscale 16. That leaves 9 colour pages
                // for updateColorType.
                int counterTotal = calculatePageCounts(counter.getCopyTotal(), counter.getCopyTotalLarge());
                int counterGrayscale = calculatePageCounts(counter.getCopyBlack(), counter.getCopyBlackLarge());
                //  If a user puts a doc in the Box and hits 'print', there will be no COPY information in the payload.
                //  In that case we just check scanAndFaxPrint* counters.
                final boolean userBoxPrint = counterTotal == 0 && counterGrayscale == 0;
                // For a user-box print both copy counters are zero, so the scan/fax/print counters
                // supply the totals instead.
                if (userBoxPrint) {
                    // Example: ScanFaxPrint 8, ScanFaxPrintLarge 0, ScanFaxPrintBlack 8 and its
                    // large counter 0 give total 8 and grayscale 8, so updateColorType sees 0
                    // colour pages.
                    counterTotal = calculatePageCounts(counter.getScanFaxPrint(), counter.getScanFaxPrintLarge());
                    counterGrayscale = calculatePageCounts(counter.getScanFaxPrintBlack(), counter.getScanFaxPrintBlackLarge());
                }

                logger.debug("{}analyzing {} charge list for user '{}': total={}, grayscale={}", getDebugPrefix(),
                        (userBoxPrint ? "UserBox PRINT" : "COPY"), userSession.getExternalUsername(), counterTotal, counterGrayscale);

                // Must run before CopyDetailsFromDocumentChargeList, which reads each charge's
                // colour type to decide grayscale.
                updateColorType(copyDetails.getDocumentChargeList().getDocumentCharge(), counterGrayscale, counterTotal - counterGrayscale);
                new CopyDetailsFromDocumentChargeList().run(copyDetails.getDocumentChargeList().getDocumentCharge(), counterTotal, counterGrayscale);
                // Copies and prints add device page counts, while scans and faxes add one per
                // charge entry. These totals feed only the log lines below.
                copies += counterTotal;
            }

            // The print block is handled separately from copy. A request carrying both lists has
            // each one reconciled against its own counters.
            NotifyCounterAccountPrint printDetails = requestBody.getAccount().getPrint();
            // Print charges are also gated on copy tracking, and are recorded through the same
            // copy-detail path as copies.
            if (userSession.isTracking(JobType.COPY) && printDetails != null && printDetails.getDocumentChargeList() != null) {
                // Print uses the Print* counters, not the ScanFaxPrint* counters that stand in for
                // user-box prints in the copy branch.
                int counterTotal = calculatePageCounts(counter.getPrintTotal(), counter.getPrintTotalLarge());
                int counterGrayscale = calculatePageCounts(counter.getPrintBlack(), counter.getPrintBlackLarge());
                logger.debug("{}analyzing PRINT charge list for user '{}': total={}, grayscale={}", getDebugPrefix(), userSession.getExternalUsername(), counterTotal, counterGrayscale);

                // Same order as the copy branch: colour types are resolved first, and only then
                // are the charges turned into job details.
                updateColorType(printDetails.getDocumentChargeList().getDocumentCharge(), counterGrayscale, counterTotal - counterGrayscale);
                new CopyDetailsFromDocumentChargeList().run(printDetails.getDocumentChargeList().getDocumentCharge(), counterTotal, counterGrayscale);
                prints += counterTotal;
            }
            NotifyCounterAccountScan scanDetails = requestBody.getAccount().getScan();
            // Scan charges need scan tracking and a charge list. No device counters are consulted,
            // so page counts come only from the charges.
            if (userSession.isTracking(JobType.SCAN) && scanDetails != null &&
                    scanDetails.getScanDocumentChargeList() != null) {
                logger.debug("{}analyzing SCAN charge list for user '{}'", getDebugPrefix(), userSession.getExternalUsername());
                // The first destination address is used for every scan charge. With no
                // destinations it is an empty string.
                String destination = (scanDetails.getDestinationList() == null || scanDetails.getDestinationList().getDestination().isEmpty() ? "" :
                        scanDetails.getDestinationList().getDestination().getFirst().getAddress());
                for (TypeScanDocumentCharge charge : scanDetails.getScanDocumentChargeList().getDocumentCharge()) {
                    // The document count is narrowed to int. Each scan charge becomes one
                    // ScanJobDetails and adds one to the scan tally.
                    int pages = (int) charge.getDocumentCount();
                    // Only full-colour scans count colour pages. Every other scan colour type
                    // records zero colour pages.
                    int colorPages = (charge.getScanColorType() == OpenApiMessageSpec.ScanColorType.FULL_COLOR.getValue() ? pages : 0);
                    userSession.addJobDetails(new ScanJobDetails(destination, pages, colorPages));
                    scans++;
                }
            }
            NotifyCounterAccountFax faxDetails = requestBody.getAccount().getFax();
            // Fax charges are recorded per document with no colour split. The TX and RX counters
            // appear only in the debug line.
            if (userSession.isTracking(JobType.FAX) && faxDetails != null && faxDetails.getFaxDocumentChargeList() != null) {
                logger.debug("{}analyzing FAX charge list for user '{}' TX={}, RX={}", getDebugPrefix(), userSession.getExternalUsername(), counter.getFaxTx(), counter.getFaxRx());
                // Passed through as given, so a missing phone number reaches FaxJobDetails
                // unchanged as the destination.
                String destination = faxDetails.getPhoneNumber();
                // One FaxJobDetails is added per fax document, all sharing the request's phone
                // number.
                for (TypeFaxDocument faxCharge : faxDetails.getFaxDocumentChargeList().getFaxDocument()) {
                    userSession.addJobDetails(new FaxJobDetails(destination, (int) faxCharge.getDocumentCount()));
                    faxes++;
                }
            }
            logger.debug("{}Total job counters: prints={}, copies={}, scans={}, faxes={}", getDebugPrefix(), prints, copies, scans, faxes);
            // Finding nothing to record only adds a log line. The request still succeeds and the
            // user block is still returned.
            if (prints == 0 && copies == 0 && faxes == 0 && scans == 0) {
                logger.debug("{}No relevant job counters found for processing", getDebugPrefix());
            }
            ResNotifyCounterUser user = new ResNotifyCounterUser();
            user.setID(requestBody.getUser().getID());
            responseBody.value.setUser(user);
        }, false /*= mustExist*/);
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Pages excluding the large-size counter. Example: total 12, large 2 gives 10. Both arguments
     * must be non-null, and the result is negative if large exceeds total.
     */
    static int calculatePageCounts(final BigInteger totalCounter, final BigInteger largeCounter) {
        // intValue keeps only the low 32 bits, so a difference outside the int range wraps instead
        // of failing.
        return totalCounter.subtract(largeCounter).intValue();
    }

    /**
     * Assigns a colour type to charges marked COLOR_TYPE_NOT_SPECIFIED, using the page counters
     * the device reports. Example: grayscale=10, color=0, charges 4x2 and 6x255 leave
     * availableGrayscale=6 and availableColor=0, so the 6-page charge becomes type 2.
     */
    static void updateColorType(List<TypeDocumentCharge> chargeList, long grayscale, long color) {
        // Only checks whether any charge lacks a colour type. If none does, the list is left
        // exactly as received.
        List<TypeDocumentCharge> chargeListNotSpecified = chargeList.stream().filter(charge1 -> (COLOR_TYPE_NOT_SPECIFIED == charge1.getColorType())).sorted(Comparator.comparing(TypeDocumentCharge::getDocumentCount)).toList();
        if (chargeListNotSpecified.isEmpty()) {
            return;
        }

        // Start from the counter totals and subtract every charge whose type is already known.
        // What remains is the budget the unspecified charges must fit into.
        long availableColor = color;
        long availableGrayscale = grayscale;

        // Walks the full list, not just the unspecified subset, so only charges with a known type
        // reduce the budgets.
        for (TypeDocumentCharge charge : chargeList) {
            // Types 2 and 4 count as grayscale here and in CopyDetailsFromDocumentChargeList. Any
            // other specified type counts as colour. Keep both places in step.
            if (2 == charge.getColorType() || 4 == charge.getColorType()) {
                // Example: grayscale=10 and a charge 4x2 leave availableGrayscale=6.
                availableGrayscale = availableGrayscale - charge.getDocumentCount();
            } else if (COLOR_TYPE_NOT_SPECIFIED != charge.getColorType()) {
                // Example: color=5 and a charge 3x1 leave availableColor=2, since type 1 is
                // neither grayscale nor unspecified.
                availableColor = availableColor - charge.getDocumentCount();
            }
        }

        // Captured before any correction so the debug line can show the list both before and
        // after.
        final String chargeListAsString = summariseChargeList(chargeList);

        // Leftover pages of both kinds mean the unspecified charges can't all share one type, so
        // they stay unspecified. Example: leftover grayscale=5 and colour=3.
        if (0 < availableColor && 0 < availableGrayscale) {
            // Example: grayscale=10, color=3, charges 4x2 and 9x255 leave 6 and 3. Both are
            // positive, so this path returns and the 255 stays as it is.
            logger.warn("Failed to correct the color type - the job mixes color and grayscale (grayscale={}, color={}, chargeList={}, availableGrayscale={}, availableColor={})",
                    grayscale, color, chargeListAsString, availableGrayscale, availableColor);
            return;
        }

        // A negative leftover means the charges claim more pages than the counters report, and
        // nothing is changed. When both leftovers are zero, the unspecified charges become type 1.
        if (availableColor >= 0 && availableGrayscale >= 0) {
            // Type 2 is chosen only when grayscale pages are left over. Otherwise type 1 is used,
            // which the grayscale test at 490 treats as colour.
            short colorType = (0 < availableGrayscale ? (short) 2 : (short) 1);
            // Mutates the caller's charge objects in place. The notify-counter code relies on
            // this, because it reads getColorType right after the call.
            chargeList.stream().filter(charge1 -> (COLOR_TYPE_NOT_SPECIFIED == charge1.getColorType())).forEach(charge1 -> charge1.setColorType(colorType));
            // Example: grayscale=0, color=6 and a single charge 6x255 leave 0 and 6. No grayscale
            // is left, so the charge becomes type 1, and the list is summarised again to show the
            // change.
            logger.debug("Corrected color type (grayscale={}, color={}, originalChargeList={}, correctedChargeList={})",
                    grayscale, color, chargeListAsString, summariseChargeList(chargeList));
            return;
        } else {
            // Example: grayscale=4, color=0, charges 6x2 and 2x255 leave availableGrayscale=-2.
            // Nothing is changed, so the 255 charge is later recorded as colour.
            logger.warn("Failed to correct the color type - mismatch between global counters and charge list (grayscale={}, color={}, chargeList={}, availableGrayscale={}, availableColor={})",
                    grayscale, color, chargeListAsString, availableGrayscale, availableColor);
        }
    }

    /**
     * Renders each charge as count x type, for example "4x2,6x255", and is used only in log lines.
     */
    private static String summariseChargeList(final List<TypeDocumentCharge> chargeList) {
        return chargeList.stream().map(charge -> charge.getDocumentCount() + "x" + charge.getColorType()).collect(Collectors.joining(","));
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetCounterTicket")
    public void devReqExtGetCounterTicket(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                          TypeHeaderDevReq requestHeader,
                                          @WebParam(name = "DevReqExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                          final TypeDevReqExtGetCounterTicket requestBody,
                                          @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                          Holder<TypeHeaderDevRes> responseHeader,
                                          @WebParam(name = "DevResExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                          final Holder<TypeDevResExtGetCounterTicket> responseBody) {
        initIfRequired();
        logger.debug("{}getCounterTicket", getDebugPrefix());

        responseBody.value = new TypeDevResExtGetCounterTicket();
        // Read outside the callbacks and used only for logging. A request without the account-info
        // block throws from this method.
        String requestedLimit = requestBody.getRequestAccountInfo().getTotalAccount().getAccountLimit();
        logger.debug("{}-- requestedLimit={}", getDebugPrefix(), requestedLimit);

        // Adopts an orphaned session for this user before the user-session lookup. Its result is
        // not sent: a failure here is only logged by handleResult, and the lookup below still
        // runs.
        withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {
            // The user ID must be an integer string. Otherwise a ServiceException is thrown inside
            // the callback.
            int sessionId = Optional.ofNullable(Ints.tryParse(requestBody.getUser().getID())).orElseThrow(
                    () -> new ServiceException(deviceSession.getDisplayName() + "user id must be a number: " + requestBody.getUser().getID())
            );
            // Runs in its own handleResult call and transaction, separate from the user-session
            // lookup that follows.
            deviceSession.tentativeOrphanAdoption(sessionId);
            return null;
        });

        // Also passes mustExist false. The user ID is parsed a second time here by the
        // withUserSession wrapper.
        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(), requestBody.getUser().getID(), userSession -> {
            ResGetCounterTicketCounterTicket counterTicket = new ResGetCounterTicketCounterTicket();
            // Read even when no ticket exists, but it is used only on the positive-escrow path.
            double elasticBalance = userSession.getDeviceSession().getDeviceConfigDouble("ext-device.konica-minolta.elastic-balance", 0.0d);
            boolean accountLimitsManaged = true;
            // A non-null ticket is read as a decimal string. Double.parseDouble throws on any
            // other text, and the request then fails through handleResult.
            String escrowAmount = userSession.getCounterTicket();
            // With no counter ticket the limit is "99999999". Whether the device enforces it comes
            // from config and defaults to managed.
            if (escrowAmount == null) {
                accountLimitsManaged = userSession.getDeviceSession().getDeviceConfigBoolean("ext-device.konica-minolta.login.account-limit-managed", true);
                // No counter ticket: use a very large limit
                escrowAmount = "99999999";
                logger.debug("{}Set unrestricted account limits: accountLimitsManaged={}, escrowAmount={}", getDebugPrefix(), accountLimitsManaged, escrowAmount);
            } else if (DoubleMath.fuzzyCompare(Double.parseDouble(escrowAmount), 0.0d, 0.000001d) > 0) {
                // Example: ticket "10.00" with elastic-balance 2.5 gives getFormattedCost(12.5). A
                // ticket not above zero by more than 0.000001 is sent unchanged as received.
                escrowAmount = userSession.getFormattedCost(Double.parseDouble(escrowAmount) + elasticBalance);
            }
            // Remain and rental both carry escrowAmount, which is the formatted ticket plus
            // elastic balance, the raw ticket, or "99999999".
            ResGetCounterTicketRemain remain = new ResGetCounterTicketRemain();
            AccountLimitation remainLimit = new AccountLimitation();
            // Remain and rental carry the same limit and entry flag: 1 when limits are managed, 2
            // when not.
            remainLimit.setEntry(accountLimitsManaged ? (short) 1 : (short) 2);
            remainLimit.setAccountLimit(escrowAmount);
            remain.setAccountLimitation(remainLimit);
            counterTicket.setRemain(remain);

            ResGetCounterTicketRental rental = new ResGetCounterTicketRental();
            AccountLimitation rentalLimit = new AccountLimitation();
            rentalLimit.setEntry(accountLimitsManaged ? (short) 1 : (short) 2);
            rentalLimit.setAccountLimit(escrowAmount);
            rental.setAccountLimitation(rentalLimit);
            // One limitation object is shared by the box and group-box fields.
            CmTypeLimitation boxLimitation = new CmTypeLimitation();
            // The box entry is fixed at 2 whatever accountLimitsManaged says.
            boxLimitation.setEntry((short) 2);
            rental.setBoxLimitation(boxLimitation);
            rental.setGroupBoxLimitation(boxLimitation);
            counterTicket.setRental(rental);
            responseBody.value.setCounterTicket(counterTicket);

            // As in devReqExtGetFunctionLimitation, the user ID is echoed from the request.
            ResGetCounterTicketUser user = new ResGetCounterTicketUser();
            user.setID(requestBody.getUser().getID());
            responseBody.value.setUser(user);
        }, false);
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtReturnCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtReturnCounterTicket")
    public void devReqExtReturnCounterTicket(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                             final TypeHeaderDevReq requestHeader,
                                             @WebParam(name = "DevReqExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                             final TypeDevReqExtReturnCounterTicket requestBody,
                                             @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                             final Holder<TypeHeaderDevRes> responseHeader,
                                             @WebParam(name = "DevResExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                             final Holder<TypeDevResExtReturnCounterTicket> responseBody) {
        initIfRequired();
        logger.debug("{}returnCounterTicket", getDebugPrefix());

        responseBody.value = new TypeDevResExtReturnCounterTicket();

        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(), requestBody.getUser().getID(), userSession -> {
            // The returned limit is taken from the rental section only. The remain section of the
            // ticket is not read.
            AccountLimitation accountLimit = requestBody.getCounterTicket().getRental().getAccountLimitation();
            // The entry flag changes only the log text: 1 prints "yes", anything else "no".
            logger.debug("{}-- limit={} (controlled: {})", getDebugPrefix(), accountLimit.getAccountLimit(), (accountLimit.getEntry() == 1 ? "yes" : "no") + ")");
            // Passes the limit string exactly as the device sent it. Parsing and settling it are
            // left to returnCounterTicket.
            userSession.returnCounterTicket(accountLimit.getAccountLimit());

            DeviceSession deviceSession = userSession.getDeviceSession();
            // Clear the panel user session if it belongs to this user
            try {
                logger.debug("Clearing user session when DevReqExtReturnCounterTicket");
                // Compared by identity. Another user's panel session is left in place.
                if (deviceSession.getCurrentPanelUserSession() == userSession) {
                    deviceSession.setCurrentPanelUserSession(null);
                }
            } catch (ServiceException e) {
                // Swallowing this failure keeps the ticket return above counted as a success in
                // the result.
                logger.debug("No user session found on device session");
            }

            ResReturnCounterTicketUser user = new ResReturnCounterTicketUser();
            // Responds with the session's own ID, not the ID from the request.
            user.setID(String.valueOf(userSession.getId()));
            responseBody.value.setUser(user);
        }, false);
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetControlData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetControlData")
    public void devReqExtGetControlData(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                        TypeHeaderDevReq requestHeader,
                                        @WebParam(name = "DevReqExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                        final TypeDevReqExtGetControlData requestBody,
                                        @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                        Holder<TypeHeaderDevRes> responseHeader,
                                        @WebParam(name = "DevResExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                        final Holder<TypeDevResExtGetControlData> responseBody) {
        initIfRequired();
        logger.debug("{}getControlData", getDebugPrefix());

        responseBody.value = new TypeDevResExtGetControlData();
        // Only the AccountSelection/AccountList and StartScreen/Username pairs are served. Any
        // other screen and control fails the request.
        CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {

            ReqGetControlDataObtainCondition obtainCondition = requestBody.getObtainCondition();
            final int start = obtainCondition.getStart();
            final int length = obtainCondition.getLength();
            final String searchText = obtainCondition.getKeyword();
            final String screenId = obtainCondition.getScreen().getID();
            final String controlId = obtainCondition.getControl().getID();
            logger.debug("{}getControlData: screenId={}, controlId={}, searchText={}, start={}, length={}", getDebugPrefix(), screenId, controlId, searchText, start, length);

            CmTypeSelectionData selectionData;
            // The device's start is 1-based. Example: start=21, length=20 gives offset 20 and
            // items 20..39.
            int offset = start - 1;
            if ("AccountSelection".equals(screenId) && "AccountList".equals(controlId)) {
                // All matching account names are fetched so the total reflects the search text,
                // and then paged in memory.
                List<String> accountNames = deviceSession.getAccountNames(searchText, 0, 0);
                // Example: 45 matching names, start 21, length 20 give totalAccounts 45 and a page
                // holding names 20 to 39.
                final int totalAccounts = accountNames.size();
                accountNames = ListUtils.applyOffsetAndLimit(accountNames, offset, length);
                selectionData = getSelectionData(start, length, totalAccounts, offset, accountNames);
            } else if ("StartScreen".equals(screenId) && "Username".equals(controlId)) {
                // Users are paged by the session itself. The count is taken separately and ignores
                // any search text.
                final int totalUsers = deviceSession.getUserCount();
                // The zero-based offset goes to the session and also to getSelectionData, so item
                // IDs match the positions the session paged from.
                List<String> userNames = deviceSession.getUserNames(offset, length);
                selectionData = getSelectionData(start, length, totalUsers, offset, userNames);
            } else {
                throw new ServiceException(deviceSession.getDisplayName() + "invalid screen control: " + screenId + "/" + controlId);
            }
            responseBody.value.setSelectionData(selectionData);
            return null;
        });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Shared by the account and user lists, so totalAccounts and accountNames may hold users.
     */
    CmTypeSelectionData getSelectionData(final int start, final int length, final int totalAccounts, final int offset, final List<String> accountNames) {
        CmTypeSelectionData selectionData = new CmTypeSelectionData();
        TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();
        // Counts items on this page. Added to offset it gives each item's ID, so offset 20 gives
        // IDs 20, 21 and so on.
        int index = 0;
        for (String accountName : accountNames) {
            // Item IDs are zero-based positions across the full list, not within the page.
            final int id = offset + index++;
            TypeSelectionDataSelection selectionItem = ApiUtils.createSelectionDataItem(accountName, id);
            selectionList.getSelection().add(selectionItem);
        }
        // arraySize is the number of items on this page, while totalItem below is the count across
        // all pages.
        selectionList.setArraySize((short) selectionList.getSelection().size());
        selectionData.setSelectionList(selectionList);
        selectionData.setTotalItem(BigInteger.valueOf(totalAccounts));
        // 2 while more items remain past this page, 1 on the last page. Example: total 45, start
        // 21, length 20 gives 45 > 40, so 2. Start 41 gives 1.
        selectionData.setEndFlag(totalAccounts > start - 1 + length ? END_FLAG_MORE : END_FLAG_LAST);
        return selectionData;
    }

    @Override
    @WebMethod(operationName = "DevReqExtConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConnect")
    public void devReqExtConnect(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                 TypeHeaderDevReq requestHeader,
                                 @WebParam(name = "DevReqExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                 final TypeDevReqExtConnect requestBody,
                                 @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                 Holder<TypeHeaderDevRes> responseHeader,
                                 @WebParam(name = "DevResExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                 final Holder<TypeDevResExtConnect> responseBody) {
        initIfRequired();
        logger.debug("{}connect", getDebugPrefix());

        // Captured once so the same object is both tested for the application type and echoed in
        // the response, even when the session call fails.
        final CmTypeFunctionVersion functionVersion = requestBody.getFunctionVersion();
        responseBody.value = new TypeDevResExtConnect();
        // Needs the device's current panel user session. A session ID is set only for pull-print,
        // browser pull-print and browser scan applications.
        CmTypeResult result = withCurrentUserSession(requestBody.getApplicationRegistration().getNode(), userSession -> {
            CmTypeSession session = new CmTypeSession();
            if ((functionVersion.getApplicationType() == OpenApiMessageSpec.ApplicationType.PULL_PRINT.getValue()) ||
                    (functionVersion.getApplicationType() == OpenApiMessageSpec.ApplicationType.BROWSER_PULL_PRINT.getValue())) {
                // Each connect for a pull-print type starts a new pull-print session. Its ID is
                // what later pull-print requests send back as their session ID.
                PullPrintSession pullPrintSession = userSession.startPullPrintSession();
                session.setID(pullPrintSession.getSessionID());
            } else if (functionVersion.getApplicationType() == OpenApiMessageSpec.ApplicationType.BROWSER_SCAN.getValue()) {
                // Browser scan starts a scan session instead, and its ID is returned to the device
                // in the same field.
                ScanSession scanSession = userSession.startScanSession();
                session.setID(scanSession.getSessionID());
            }
            // Other application types receive a session with no ID.
            responseBody.value.setSession(session);
        });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(functionVersion);
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetApplicationConfiguration", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetApplicationConfiguration")
    public void devReqExtGetApplicationConfiguration(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                                     TypeHeaderDevReq requestHeader,
                                                     @WebParam(name = "DevReqExtGetApplicationConfiguration", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                                     final TypeDevReqExtGetApplicationConfiguration requestBody,
                                                     @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                                     Holder<TypeHeaderDevRes> responseHeader,
                                                     @WebParam(name = "DevResExtGetApplicationConfiguration", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                                     final Holder<TypeDevResExtGetApplicationConfiguration> responseBody) {
        initIfRequired();
        logger.debug("{}getApplicationConfiguration", getDebugPrefix());

        responseBody.value = new TypeDevResExtGetApplicationConfiguration();
        // Looks up the pull-print session by the ID the device echoes from the devReqExtConnect
        // response.
        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(), pullPrintSession -> {
            // Called for its effect on the session. The print setting below does not use what it
            // returns.
            pullPrintSession.getApplicationConfiguration();

            CmTypePrintSetting printSetting = new CmTypePrintSetting();
            // Entry 2 is sent for the print setting on every successful call.
            printSetting.setEntry((short) 2);
            responseBody.value.setPrintSetting(printSetting);
        });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtSetPrintLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetPrintLimitation")
    public void devReqExtSetPrintLimitation(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                            TypeHeaderDevReq requestHeader,
                                            @WebParam(name = "DevReqExtSetPrintLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                            final TypeDevReqExtSetPrintLimitation requestBody,
                                            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                            Holder<TypeHeaderDevRes> responseHeader,
                                            @WebParam(name = "DevResExtSetPrintLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                            final Holder<TypeDevResExtSetPrintLimitation> responseBody) {
        initIfRequired();
        logger.debug("{}setPrintLimitation", getDebugPrefix());

        responseBody.value = new TypeDevResExtSetPrintLimitation();
        // The black-and-white and colour limits go to the session as received. No response fields
        // beyond the version and result are filled.
        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(),
                requestBody.getSession().getID(), pullPrintSession ->
                        pullPrintSession.setPrintLimitation(requestBody.getPrintLimitation().getBwPrint(),
                                requestBody.getPrintLimitation().getColorPrint()));
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetScreen", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetScreen")
    public void devReqExtGetScreen(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                   TypeHeaderDevReq requestHeader,
                                   @WebParam(name = "DevReqExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                   final TypeDevReqExtGetScreen requestBody,
                                   @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                   Holder<TypeHeaderDevRes> responseHeader,
                                   @WebParam(name = "DevResExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                   final Holder<TypeDevResExtGetScreen> responseBody) {
        initIfRequired();
        // Only the application type is compared, not the version numbers. Any other type leaves
        // both response holders unset.
        if (requestBody.getFunctionVersion().getApplicationType() == getAuthVersion().getApplicationType()) {
            logger.debug("{}getScreen - auth", getDebugPrefix());
            responseBody.value = new TypeDevResExtGetScreen();
            // Auth screens need only the device, not a pull-print session, so no session ID is
            // read on this branch.
            CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {
                // Read inside the callback, so a request without event info becomes an error
                // result rather than an exception.
                final int eventType = requestBody.getEventInfo().getType();
                final String sourceId = requestBody.getEventInfo().getSource().getID();
                logger.debug("{}eventType={}, sourceId={}", getDebugPrefix(), eventType, sourceId);
                // Cancel on the auth screens returns to StartScreen. The About button is accepted
                // with any event type.
                if (eventType == 0 && "CancelButton".equals(sourceId)) {
                    // Screen type 2 with StartScreen returns the device to the first auth screen,
                    // whose ID the authenticate switch accepts.
                    CmTypeScreen screen = ApiUtils.createScreen((short) 2, "StartScreen", null, null);
                    responseBody.value.setScreen(screen);
                } else if ("AboutButton".equals(sourceId)) {
                    // About screen
                    CmTypeScreen screen = ApiUtils.createScreen((short) 3, "AboutScreen", Messages.getString(MESSAGES_CLASS, deviceSession.getDeviceConfigLocale(), "about"), null);
                    // The AboutScreen ID leads the device's next getData request to
                    // getAboutScreenData, which matches IDs starting with "AboutScreen".
                    responseBody.value.setScreen(screen);
                } else {
                    throw new ServiceException(deviceSession.getDisplayName() + "invalid event type/source ID: " + eventType + "/" + sourceId);
                }
                return null;
            });
            responseHeader.value = ApiUtils.getResponseHeader();
            responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
            responseBody.value.setResult(result);
        } else if (requestBody.getFunctionVersion().getApplicationType() == getPullPrintVersion().getApplicationType()) {
            logger.debug("{}getScreen - pullPrint", getDebugPrefix());
            responseBody.value = new TypeDevResExtGetScreen();
            // Pull-print screens are served through the session named in the request, the one
            // created by devReqExtConnect.
            CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(), pullPrintSession -> {
                final int eventType = requestBody.getEventInfo().getType();
                final String sourceId = requestBody.getEventInfo().getSource().getID();
                logger.debug("{}eventType={}, sourceId={}", getDebugPrefix(), eventType, sourceId);
                // Event type 1 opens the app. The job list is refreshed here, so later getData
                // paging sees the same list.
                if (eventType == 1) {
                    // first screen for PP
                    pullPrintSession.updateJobList();
                    // Screen type 8 with the job-list title. The jobs themselves are not sent here
                    // but fetched by getData with screen ID JobListScreen.
                    CmTypeScreen screen = ApiUtils.createScreen((short) 8, "JobListScreen", pullPrintSession.getJobListTitle(), null);
                    TypeScreenFileList fileList = new TypeScreenFileList();
                    fileList.setListType((short) 1);

                    TypeScreenDeleteButton deleteButton = new TypeScreenDeleteButton();
                    // Delete, select-all and file-link buttons are all given entry 2. Only the
                    // ServerStatus dynamic link button uses entry 1.
                    deleteButton.setEntry((short) 2);
                    fileList.setDeleteButton(deleteButton);

                    TypeSelectAllButton selectAllButton = new TypeSelectAllButton();
                    selectAllButton.setEntry((short) 2);
                    fileList.setSelectAllButton(selectAllButton);

                    TypeFileLinkButton fileLinkButton = new TypeFileLinkButton();
                    fileLinkButton.setEntry((short) 2);
                    fileList.setFileLinkButton(fileLinkButton);

                    CmTypeLinkButton dynamicLinkButton = new CmTypeLinkButton();
                    dynamicLinkButton.setEntry((short) 1);
                    dynamicLinkButton.setName("ServerStatus");
                    dynamicLinkButton.setID("ServerStatus");
                    fileList.setDynamicLinkButton(dynamicLinkButton);

                    Msg1TypeCustomSetting customSetting = new Msg1TypeCustomSetting();
                    customSetting.setType((short) 1);
                    customSetting.setID("Custom");
                    customSetting.setName("Custom");
                    fileList.setCustomSetting(customSetting);
                    screen.setFileList(fileList);

                    responseBody.value.setScreen(screen);
                } else if (eventType == 0 &&
                        sourceId.startsWith("JobDetail")) {
                    // The screen ID is the source ID, "JobDetail" plus the job ID.
                    // getPullPrintScreenData parses the job back from it.
                    CmTypeScreen screen = ApiUtils.createScreen((short) 3, sourceId, pullPrintSession.getJobDetailsTitle(), null);
                    responseBody.value.setScreen(screen);
                } else {
                    throw new ServiceException(pullPrintSession.getDisplayName() + "invalid event type/source ID: " + eventType + "/" + sourceId);
                }
            });
            responseHeader.value = ApiUtils.getResponseHeader();
            responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
            responseBody.value.setResult(result);
        }
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetData")
    public void devReqExtGetData(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                 TypeHeaderDevReq requestHeader,
                                 @WebParam(name = "DevReqExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                 final TypeDevReqExtGetData requestBody,
                                 @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                 Holder<TypeHeaderDevRes> responseHeader,
                                 @WebParam(name = "DevResExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                 final Holder<TypeDevResExtGetData> responseBody) {
        initIfRequired();
        logger.debug("{}getData", getDebugPrefix());

        responseBody.value = new TypeDevResExtGetData();
        // Read outside the callbacks, so a request without a screen block throws from this method.
        final String screenId = requestBody.getScreen().getID();
        final CmTypeResult result;
        // Only screen IDs starting with "AboutScreen" avoid the pull-print session. Every other
        // screen needs a valid session ID.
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
     * Needs only the device, for its locale. Builds the application name and version plus a
     * localised connector line, wrapped at 40 columns and sent as data type 3.
     */
    CmTypeResult getAboutScreenData(final TypeDevReqExtGetData requestBody, final Holder<TypeDevResExtGetData> responseBody, final String screenId) {
        return withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {
            logger.debug("{}getData: screenId={}", getDebugPrefix(), screenId);
            final String appInfo = ApplicationInfo.getInstance().getApplicationName() + " " + ApplicationInfo.getInstance().getVersion();
            final String connectorInfo = Messages.getString(MESSAGES_CLASS, deviceSession.getDeviceConfigLocale(),
                    "footer.connector", ConnectorInfo.getInstance().getVersion());
            responseBody.value.setType((short) 3);
            responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(Arrays.asList(appInfo, connectorInfo), 40)));
            return null;
        });
    }

    /**
     * Serves the job list and job detail screens. The screen ID is read again inside the callback
     * rather than passed in.
     */
    CmTypeResult getPullPrintScreenData(final TypeDevReqExtGetData requestBody, final Holder<TypeDevResExtGetData> responseBody) {
        return withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(), pullPrintSession -> {
            final String screenId = requestBody.getScreen().getID();
            if (screenId.equals("JobListScreen")) {
                // Example: start 1, length 10 asks getJobIDs for offset 0 and up to 10 IDs. With
                // 25 jobs the end flag is then 2.
                int start = requestBody.getObtainCondition().getStart();
                int length = requestBody.getObtainCondition().getLength();
                logger.debug("{}getData: screenId={}, start={}, length={}", getDebugPrefix(), screenId, start, length);
                // Data type 7 carries print objects. The detail branch below uses type 3 with a
                // message instead.
                responseBody.value.setType((short) 7);

                final int totalCount = pullPrintSession.getJobCount();
                final List<Integer> jobIDs = pullPrintSession.getJobIDs(start - 1, length);
                ResGetDataPrintObjectData printObjectData = new ResGetDataPrintObjectData();
                // Same end-flag rule as getSelectionData. Start is 1-based, so start-1 is the
                // offset passed to getJobIDs.
                printObjectData.setEndFlag(totalCount > (start - 1 + length) ? END_FLAG_MORE : END_FLAG_LAST);
                printObjectData.setTotalItem(new BigInteger(String.valueOf(totalCount)));
                ResGetDataPrintObjectList printObjectList = new ResGetDataPrintObjectList();
                for (Integer jobID : jobIDs) {
                    ResGetDataPrintObject printObject = new ResGetDataPrintObject();
                    // The name is the job's one-line summary, while the detail screen shows the
                    // fuller text from getJobDisplayDetails.
                    printObject.setName(pullPrintSession.getJobDisplaySummary(jobID));
                    // Object and link IDs use the "JobDetail" prefix that getPrintObjectId and the
                    // job detail screen strip off again.
                    printObject.setID("JobDetail" + jobID);
                    // The link button carries the same ID as its print object, so following it
                    // brings a getScreen event whose source starts with "JobDetail".
                    ResGetDataLinkButton linkButton = new ResGetDataLinkButton();
                    linkButton.setID("JobDetail" + jobID);
                    linkButton.setName(pullPrintSession.getJobDetailsLink());
                    printObject.setLinkButton(linkButton);
                    printObjectList.getPrintObject().add(printObject);
                }
                printObjectList.setArraySize((short) printObjectList.getPrintObject().size());
                printObjectData.setPrintObjectList(printObjectList);
                responseBody.value.setPrintObjectData(printObjectData);
            } else if (screenId.startsWith("JobDetail")) {
                // Example: "JobDetail42" gives job 42. A non-numeric suffix fails the request.
                final int jobID = Optional.ofNullable(Ints.tryParse(screenId.substring("JobDetail".length()))).orElseThrow(
                        () -> new ServiceException(pullPrintSession.getDisplayName() + "no numeric job id: " + screenId)
                );
                logger.debug("{}getData: screenId={}, jobID={}", getDebugPrefix(), screenId, jobID);
                responseBody.value.setType((short) 3);
                // The detail text is wrapped at 40 columns, like the About text and the print
                // messages.
                responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(pullPrintSession.getJobDisplayDetails(jobID), 40)));
            } else {
                throw new ServiceException(pullPrintSession.getDisplayName() + "unknown screen ID: " + screenId);
            }
        });
    }

    @Override
    @WebMethod(operationName = "DevReqExtStartJob", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtStartJob")
    public void devReqExtStartJob(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                  TypeHeaderDevReq requestHeader,
                                  @WebParam(name = "DevReqExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                  final TypeDevReqExtStartJob requestBody,
                                  @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                  Holder<TypeHeaderDevRes> responseHeader,
                                  @WebParam(name = "DevResExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                  final Holder<TypeDevResExtStartJob> responseBody) {
        initIfRequired();
        logger.debug("{}startJob", getDebugPrefix());

        responseBody.value = new TypeDevResExtStartJob();
        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(), pullPrintSession -> {
            // Read inside the callback, so a missing print-object setting becomes an error result.
            final short printObjectType = requestBody.getPrintObjectSetting().getPrintObjectType();
            logger.debug("{}startJob: printObjectType={}", getDebugPrefix(), printObjectType);

            // Type 2 means the listed jobs and type 1 means all jobs. Any other value fails the
            // request.
            if (printObjectType == 2) {
                // Keeps the request's order of print objects when the IDs are handed to printJobs.
                final List<Integer> jobIDs = new LinkedList<>();
                // a list of jobs to print
                for (ReqStartJobPrintObject printObject : requestBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {
                    // Every ID is parsed before printJobs runs, so one malformed ID fails the
                    // request with nothing printed.
                    jobIDs.add(getPrintObjectId(pullPrintSession, printObject.getID()));
                }
                // The text printJobs returns becomes the message on the device panel, wrapped at
                // 40 columns.
                responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(pullPrintSession.printJobs(jobIDs), 40)));
            } else if (printObjectType == 1) {
                // Printing every job takes no IDs from the request. The message text again comes
                // from the session.
                responseBody.value.setMessage(ApiUtils.createMessage(ApiUtils.formatMultiline(pullPrintSession.printAllJobs(), 40)));
            } else {
                throw new ServiceException(pullPrintSession.getDisplayName() + "Invalid print object type: " + printObjectType);
            }
        });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Accepts only "JobDetail" followed by an integer. The prefix alone or any other form throws.
     */
    Integer getPrintObjectId(final PullPrintSession pullPrintSession, final String printObjectID) throws ServiceException {
        // Example: "JobDetail42" gives 42, and "JobDetail-3" gives -3 because Ints.tryParse
        // accepts a leading minus.
        if (printObjectID.startsWith("JobDetail"))
            return Optional.ofNullable(Ints.tryParse(printObjectID.substring("JobDetail".length()))).orElseThrow(
                    () -> new ServiceException(pullPrintSession.getDisplayName() + "invalid print object id: " + printObjectID)
            );
        else
            throw new ServiceException(pullPrintSession.getDisplayName() + "invalid print object id: " + printObjectID);
    }

    @Override
    @WebMethod(operationName = "DevReqExtDeleteObject", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtDeleteObject")
    public void devReqExtDeleteObject(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                      TypeHeaderDevReq requestHeader,
                                      @WebParam(name = "DevReqExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                      final TypeDevReqExtDeleteObject requestBody,
                                      @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                      Holder<TypeHeaderDevRes> responseHeader,
                                      @WebParam(name = "DevResExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                      Holder<TypeDevResExtDeleteObject> responseBody) {
        initIfRequired();
        logger.debug("{}deleteObject", getDebugPrefix());

        responseBody.value = new TypeDevResExtDeleteObject();
        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(), pullPrintSession -> {
            final short printObjectType = requestBody.getPrintObjectSetting().getPrintObjectType();
            logger.debug("{}deleteObject: printObjectType={}", getDebugPrefix(), printObjectType);

            if (printObjectType == 2) {
                final List<Integer> jobIDs = new LinkedList<>();
                // a list of jobs to delete
                for (ReqDeleteObjectPrintObject printObject : requestBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {
                    jobIDs.add(getPrintObjectId(pullPrintSession, printObject.getID()));
                }
                // As with printing, all IDs are parsed first, so a malformed ID deletes nothing.
                pullPrintSession.deleteJobs(jobIDs);
            } else if (printObjectType == 1) {
                // Deletes every job in the session without reading IDs. Unlike the start-job
                // method, no message is set for deletes.
                pullPrintSession.deleteAllJobs();
            } else {
                throw new ServiceException(pullPrintSession.getDisplayName() + "Invalid print object type: " + printObjectType);
            }
        });
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetAccountMap", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetAccountMap")
    public void devReqExtGetAccountMap(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true)
                                       final TypeHeaderDevReq requestHeader,
                                       @WebParam(name = "DevReqExtGetAccountMap", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
                                       final TypeDevReqExtGetAccountMap requestBody,
                                       @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true)
                                       final Holder<TypeHeaderDevRes> responseHeader,
                                       @WebParam(name = "DevResExtGetAccountMap", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
                                       final Holder<TypeDevResExtGetAccountMap> responseBody) {
        // Logged before initIfRequired, unlike the other annotated request methods. The prefix
        // does not need the manager, because it was fixed in the constructor.
        logger.debug("{}getAccountMap", getDebugPrefix());
        initIfRequired();

        responseBody.value = new TypeDevResExtGetAccountMap();
        // Every response field except the version and result is filled by
        // AccountMapResponseBuilder from the request and the session.
        final CmTypeResult result = withUserSession(
                requestBody.getApplicationRegistration().getNode(),
                requestBody.getUser().getID(),
                userSession -> AccountMapResponseBuilder.buildResponse(requestBody, responseBody, userSession)
        );
        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Looks up the device manager once from the web application context of the current request.
     * Synchronized so concurrent first calls on this instance don't both assign it.
     */
    protected synchronized void initIfRequired() {
        // Checked under the instance lock, so only the first call does the lookup and later calls
        // return at once.
        if (deviceManager == null) {
            // Reads the servlet context from the message context of the call in progress. The
            // constructor's call through getDisplayName depends on this too.
            final MessageContext msgCtx = _wsContext.getMessageContext();
            final ApplicationContext ctx = WebApplicationContextUtils.getWebApplicationContext((ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT));
            // The bean named by getDeviceManagerName is cast to KMDeviceManager before being kept
            // for all later requests.
            deviceManager = (KMDeviceManager) ctx.getBean(getDeviceManagerName());
        }
    }

    /**
     * Bean name of the device manager. Subclasses may return another name.
     */
    protected String getDeviceManagerName() {
        return "konicaDeviceManager";
    }

    /**
     * Runs the call inside a transaction and never lets it throw. Any exception becomes result 2
     * with error code 1, and success gives result 1.
     */
    private CmTypeResult handleResult(final String nodeName, final ServiceCall call) {
        // The cast selects the InTxnRunnable overload, so the CmTypeResult built inside the
        // transaction is what runInTransaction returns.
        return transactionHelper.runInTransaction((TransactionHelper.InTxnRunnable<CmTypeResult>) () -> {
            CmTypeResult result = new CmTypeResult();
            try {
                // RESULT_OK is set only after the call returns. A response body partly filled
                // before an exception therefore still goes out with RESULT_ERROR.
                call.run();
                result.setResultInfo(RESULT_OK);
            } catch (Exception ex) {
                TypeResultErrorInfo errorInfo = new TypeResultErrorInfo();
                // Every failure uses error code 1. The kind of failure shows only in the
                // description text.
                errorInfo.setCode((short) 1);
                String message = "";
                // Only a ServiceException can carry a user-facing message. Every other exception
                // takes the system-error path.
                if (ex instanceof ServiceException) {
                    // A ServiceException with a blank user message falls through to the
                    // system-error text below, like any other exception.
                    message = ((ServiceException) ex).getUserMessage();
                }
                // The system-error text uses the root cause's message, wrapped at 68 columns.
                if (StringUtils.isBlank(message)) {
                    // If no message, wrap system error with exception
                    List<String> messageLines = Collections.singletonList(
                            Messages.getString(MESSAGES_CLASS, getDeviceLocale(nodeName), "system-error",
                                    MoreObjects.firstNonNull(Throwables.getRootCause(ex), ex).getLocalizedMessage()));
                    // Messages cannot have newline characters in them so we replace them with the line separator '\'
                    errorInfo.setDescription(ApiUtils.formatMultiline(messageLines, 68).replace('\n', '\\'));
                } else {
                    // If there is a message, it's already user-presentable
                    errorInfo.setDescription(ApiUtils.wordWrap(message.replace('\\', '/'), 40, "\\"));
                }
                result.setErrorInfo(errorInfo);
                result.setResultInfo(RESULT_ERROR);
                // Every failure is logged here, including those whose result the caller discards.
                logger.error(ex.toString(), ex);
            }
            return result;
        });
    }

    /**
     * Returns null when the node name or device can't be resolved. The error text is then built
     * with a null locale.
     */
    @Nullable
    private Locale getDeviceLocale(final String nodeName) {
        // Used only while building error text, so lookup failures give a null locale instead of
        // raising a second error.
        try {
            return deviceManager.withDevice(getDeviceIdFromNodeName(nodeName), DeviceSession::getDeviceConfigLocale);
        } catch (ServiceException e) {
            return null;
        }
    }

    /**
     * mustExist defaults to true and trackID to null.
     */
    private CmTypeResult withUserSession(final String nodeName, final String userID, final UserSessionWrapper wrapper) {
        return withUserSession(nodeName, userID, wrapper, true);
    }

    private CmTypeResult withUserSession(final String nodeName, final String userID, final UserSessionWrapper wrapper, final boolean mustExist) {
        return withUserSession(nodeName, userID, null, wrapper, mustExist);
    }

    /**
     * The user ID is parsed inside handleResult, so a non-numeric ID comes back as an error
     * result, not an exception.
     */
    private CmTypeResult withUserSession(final String nodeName, final String userID, @Nullable final Integer trackID, final UserSessionWrapper wrapper, final boolean mustExist) {
        // Example: user ID "17" parses to 17, while "abc" or an empty string throws this
        // ServiceException, and the device gets an error result.
        return handleResult(nodeName, () -> deviceManager.withUserSession(getDeviceIdFromNodeName(nodeName),
                Optional.ofNullable(Ints.tryParse(userID)).orElseThrow(() -> new ServiceException("user id must be a number: " + userID)),
                trackID, wrapper, mustExist));
    }

    private CmTypeResult withCurrentUserSession(final String nodeName, final UserSessionWrapper wrapper) {
        // No user ID is passed. Which session the wrapper runs against is decided by
        // deviceManager.withCurrentUserSession.
        return handleResult(nodeName, () -> deviceManager.withCurrentUserSession(getDeviceIdFromNodeName(nodeName), wrapper));
    }

    private CmTypeResult withPullPrintSession(final String nodeName, final String sessionID, final PullPrintSessionWrapper wrapper) {
        return handleResult(nodeName, () -> deviceManager.withPullPrintSession(getDeviceIdFromNodeName(nodeName), sessionID, wrapper));
    }

    private CmTypeResult withScanSession(final String nodeName, final String sessionID, final ScanSessionWrapper wrapper) {
        // Called from devRptExtDisconnect for session IDs starting with "SS".
        return handleResult(nodeName, () -> deviceManager.withScanSession(getDeviceIdFromNodeName(nodeName), sessionID, wrapper));
    }

    protected CmTypeResult withDevice(final String nodeName, final DeviceWrapper<Void> wrapper) {
        // Protected so a subclass can run its own device work through the same transaction and
        // error-result handling.
        return handleResult(nodeName, () -> deviceManager.withDevice(getDeviceIdFromNodeName(nodeName), wrapper));
    }

    /**
     * Node names are "PPCT" followed by the device ID. Example: "PPCT1234" gives 1234, and "PPCT"
     * alone or "PPCTx" throws.
     */
    private long getDeviceIdFromNodeName(String nodeName) throws ServiceException {
        // Inside handleResult, a NullPointerException from a null node name is also turned into an
        // error result.
        if (!nodeName.startsWith("PPCT")) {
            throw new ServiceException("invalid node name prefix: " + nodeName);
        }
        // Example: "PPCT-5" gives -5, because Longs.tryParse accepts a leading minus.
        return Optional.ofNullable(Longs.tryParse(nodeName.substring("PPCT".length()))).orElseThrow(
                () -> new ServiceException("invalid number format: " + nodeName)
        );
    }

    private CmTypeFunctionVersion getAuthVersion() {
        // devReqExtGetScreen compares only the application type of this value, so the other two
        // arguments play no part in routing.
        return ApiUtils.getFunctionVersion(OpenApiMessageSpec.ApplicationType.AUTHENTICATION.getValue(), 2L, 0L);
    }

    private CmTypeFunctionVersion getPullPrintVersion() {
        return ApiUtils.getFunctionVersion(OpenApiMessageSpec.ApplicationType.PULL_PRINT.getValue(), 2L, 0L);
    }

    /**
     * Work run by handleResult. Any exception it throws becomes an error result.
     */
    interface ServiceCall {
        /**
         * Declared with ServiceException, but handleResult catches any Exception, so runtime
         * failures are reported the same way.
         */
        void run() throws ServiceException;
    }

    @Override
    public void devReqExtCloseScreen(TypeHeaderDevReq devReqExtCloseScreenHeader, TypeDevReqExtCloseScreen devReqExtCloseScreenBody, Holder<TypeHeaderDevRes> devResExtCloseScreenHeader, Holder<TypeDevResExtCloseScreen> devResExtCloseScreenBody) {
        logger.debug("{}closeScreen", getDebugPrefix());
        initIfRequired();
        // The handleResult outcome is dropped. A failure is only logged, and the response below is
        // built anyway.
        withDevice(devReqExtCloseScreenBody.getApplicationRegistration().getNode(), deviceSession -> {
            deviceSession.handleScreenCloseRequest(
                    OpenApiMessageSpec.ApplicationType.valueOf(devReqExtCloseScreenBody.getFunctionVersion().getApplicationType()),
                    devReqExtCloseScreenBody.getSession().getID(),
                    OpenApiMessageSpec.ScreenType.valueOf(devReqExtCloseScreenBody.getScreen().getType())
            );
            return null;
        });
        // The response body is derived from the request alone, whatever happened in the close
        // handling above.
        DevReqExtCloseScreenHelper closeScreenHelper = new DevReqExtCloseScreenHelper();
        devResExtCloseScreenHeader.value = ApiUtils.getResponseHeader();
        devResExtCloseScreenBody.value = closeScreenHelper.prepareBody(devReqExtCloseScreenBody);
    }

    @Override
    public void devReqExtGetUserConfiguration(TypeHeaderDevReq devReqExtGetUserConfigurationHeader, TypeDevReqExtGetUserConfiguration devReqExtGetUserConfigurationBody, Holder<TypeHeaderDevRes> devResExtGetUserConfigurationHeader, Holder<TypeDevResExtGetUserConfiguration> devResExtGetUserConfigurationBody) {
        logger.debug("{}getUserConfiguration", getDebugPrefix());
        initIfRequired();
        // The header and version are set before the device lookup, so they go out even if the
        // lookup fails.
        devResExtGetUserConfigurationHeader.value = ApiUtils.getResponseHeader();
        devResExtGetUserConfigurationBody.value = new TypeDevResExtGetUserConfiguration();
        devResExtGetUserConfigurationBody.value.setFunctionVersion(devReqExtGetUserConfigurationBody.getFunctionVersion());
        boolean startScanApp = false;
        Locale locale = null;
        String advanceConfigAppName = null;
        short shortCutListSize = 0;
        boolean customizeMyPanel = false;
        ShortCutList defaultShortCutList = new ShortCutList();
        // If the device can't be resolved, the defaults above stand: no scan start, no panel
        // customisation, and the device's own default app.
        try {
            String node = devReqExtGetUserConfigurationBody.getApplicationRegistration().getNode();
            long deviceId = getDeviceIdFromNodeName(node);
            // Called directly rather than through withDevice, so no transaction or error result
            // wraps these configuration reads.
            DeviceSession deviceSession = deviceManager.getDeviceSession(deviceId);
            customizeMyPanel = deviceSession.getDeviceConfig().isCustomMyPanel();
            DeviceSessionWorkflow deviceSessionWorkflow = deviceSession.getDeviceSessionWorkflow();
            // Only the SCAN workflow makes the scan app the default. Any other workflow keeps the
            // device's own setting.
            startScanApp = DeviceSessionWorkflow.SCAN.equals(deviceSessionWorkflow);
            locale = deviceSession.getDeviceConfig().getLocale();
            advanceConfigAppName = deviceSession.getDeviceConfig().getAppScanTitle();
            // May be null or hold a null list. Both cases are checked before the shortcut loop
            // below.
            defaultShortCutList = deviceSession.getDevice().getDefaultShortCutList();
        } catch (ServiceException e) {
            logger.info("Failed to get information whether the user has access to scan...");
        }
        // Starts from the device's own setting. Only the scan workflow replaces it with the scan
        // app.
        DefaultApplicationInfo defaultAppInfo = new DefaultApplicationInfo();
        defaultAppInfo.setEnable(OpenApiMessageSpec.DefaultApplicationInfoEnable.MFP_SETTING.getValue());
        if (startScanApp) {
            logger.debug("Setting scan app as default app");
            // The scan app name is built from the configured title, the device locale and a label
            // key. The same name is registered as a shortcut when panel customisation is on.
            String appName = ApplicationRegistrationHelper.createAppName(advanceConfigAppName, locale, "scan-button-label");
            DefaultAppInfoApplicationRegisteration defaultAppInfoAppReg = new DefaultAppInfoApplicationRegisteration();
            defaultAppInfoAppReg.setName(appName);
            defaultAppInfo.setApplicationRegistration(defaultAppInfoAppReg);
            defaultAppInfo.setEnable(OpenApiMessageSpec.DefaultApplicationInfoEnable.START_APP.getValue());
        }
        CmTypeResult cmTypeResult = new CmTypeResult();
        // Acknowledged even when the device lookup failed.
        cmTypeResult.setResultInfo(OpenApiMessageSpec.UserConfigResultInfo.ACK.getValue());
        // Release and scan shortcuts always come first, followed by the device defaults except
        // those of type NO_SETTINGS.
        if (customizeMyPanel) {
            MyPanelInfo myPanelInfo = new MyPanelInfo();
            ShortCutList shortCutList = new ShortCutList();

            // The release app is registered first, so it is the first shortcut. Both app names use
            // the same title and locale.
            String releaseAppName = ApplicationRegistrationHelper.createAppName(advanceConfigAppName, locale, "release-button-label");
            registerOpenApiShortcut(shortCutList, releaseAppName);
            shortCutListSize++;

            String scanAppName = ApplicationRegistrationHelper.createAppName(advanceConfigAppName, locale, "scan-button-label");
            registerOpenApiShortcut(shortCutList, scanAppName);
            shortCutListSize++;

            if (defaultShortCutList != null && defaultShortCutList.getShortCut() != null) {
                for (ShortCut shortCut : defaultShortCutList.getShortCut()) {
                    // Null entries and NO_SETTINGS shortcuts are skipped and not counted toward
                    // the array size.
                    if (shortCut != null && shortCut.getShortCutType() != OpenApiMessageSpec.ShortCutType.NO_SETTINGS.getValue()) {
                        shortCutList.getShortCut().add(shortCut);
                        shortCutListSize++;
                    }
                }
            } else {
                logger.debug("default shortcut is null");
            }
            // The array size must equal the entries added, which is why shortCutListSize is bumped
            // after each add.
            shortCutList.setArraySize(shortCutListSize);
            // The panel opens on the shortcut screen, in the device's default language setting.
            myPanelInfo.setInitialScreen(OpenApiMessageSpec.MyPanelInitialScreen.SHORTCUT_SCREEN.getValue());
            myPanelInfo.setShortCutList(shortCutList);
            myPanelInfo.setPanelLanguage(OpenApiMessageSpec.PanelLanguage.DEFAULT_SETTING.getValue());
            devResExtGetUserConfigurationBody.value.setMyPanelInfo(myPanelInfo);
        }
        // Set whether or not panel customisation is on, and whether or not the device lookup
        // succeeded.
        devResExtGetUserConfigurationBody.value.setDefaultApplicationInfo(defaultAppInfo);
        devResExtGetUserConfigurationBody.value.setResult(cmTypeResult);
    }

    /**
     * Adds an OpenAPI-application shortcut that names the app only by its registered name.
     */
    private void registerOpenApiShortcut(ShortCutList shortCutList, String appName) {
        // Added to the list before it is filled in. The list holds the reference, so the
        // application set afterwards still reaches the response.
        ShortCut app = new ShortCut();
        app.setShortCutType(OpenApiMessageSpec.ShortCutType.OPEN_API_APPLICATION.getValue());
        shortCutList.getShortCut().add(app);
        OpenAPIApplication openAPIApplication = new OpenAPIApplication();
        CmTypeApplicationRegistration cmTypeApplicationRegistration = new CmTypeApplicationRegistration();
        cmTypeApplicationRegistration.setName(appName);
        openAPIApplication.setApplicationRegistration(cmTypeApplicationRegistration);
        app.setOpenAPIApplication(openAPIApplication);
    }

    @Override
    public void devReqExtNotifyLogout(TypeHeaderDevReq devReqExtNotifyLogoutHeader, TypeDevReqExtNotifyLogout devReqExtNotifyLogoutBody, Holder<TypeHeaderDevRes> devResExtNotifyLogoutHeader, Holder<TypeDevResExtNotifyLogout> devResExtNotifyLogoutBody) {
        logger.debug("{}notifyLogout", getDebugPrefix());
        initIfRequired();
        devResExtNotifyLogoutBody.value = new TypeDevResExtNotifyLogout();
        // Logout is acknowledged without touching any session.
        CmTypeResult result = new CmTypeResult();
        result.setResultInfo(RESULT_OK);
        devResExtNotifyLogoutHeader.value = ApiUtils.getResponseHeader();
        devResExtNotifyLogoutBody.value.setFunctionVersion(devReqExtNotifyLogoutBody.getFunctionVersion());
        devResExtNotifyLogoutBody.value.setResult(result);
    }

    @Override
    public void devReqExtSetDefaultApplication(TypeHeaderDevReq devReqExtSetDefaultApplicationHeader, TypeDevReqExtSetDefaultApplication devReqExtSetDefaultApplicationBody, Holder<TypeHeaderDevRes> devResExtSetDefaultApplicationHeader, Holder<TypeDevResExtSetDefaultApplication> devResExtSetDefaultApplicationBody) {
        logger.debug("{}setDefaultApplication", getDebugPrefix());
        initIfRequired();
    }

    @Override
    public void devReqExtSetMyPanelInfo(TypeHeaderDevReq devReqExtSetMyPanelInfoHeader, TypeDevReqExtSetMyPanelInfo devReqExtSetMyPanelInfoBody, Holder<TypeHeaderDevRes> devResExtSetMyPanelInfoHeader, Holder<TypeDevResExtSetMyPanelInfo> devResExtSetMyPanelInfoBody) {
        logger.debug("{}setMyPanelInfo", getDebugPrefix());
        initIfRequired();
    }

    @Override
    public void devRptExtNotifyCloseScreen(TypeHeaderDevReq devRptExtNotifyCloseScreenHeader, TypeDevRptExtNotifyCloseScreen devRptExtNotifyCloseScreenBody) {
        logger.debug("{}notifyCloseScreen", getDebugPrefix());
        initIfRequired();
    }

    @Override
    public void devRptExtDisconnect(TypeHeaderDevReq header, TypeDevRptExtDisconnect requestBody) {
        logger.debug("{}disconnect", getDebugPrefix());
        initIfRequired();

        String node = requestBody.getApplicationRegistration().getNode();
        // Read outside any handleResult, so a report without a session block throws from this
        // handler.
        String sessionID = requestBody.getSession().getID();
        logger.debug("{}node: {}, sessionID: {}", getDebugPrefix(), node, sessionID);
        // The session ID prefix picks the session kind: "PS" for pull print and "SS" for scan.
        // Other prefixes are ignored.
        if (sessionID.startsWith("PS")) {
            try {
                // The wrapper already turns failures into a result, which is discarded here. The
                // catch only covers exceptions that escape the wrapper itself.
                withPullPrintSession(node, sessionID, PullPrintSession::disconnect);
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
    public void devRptExtJobStatus(TypeHeaderDevReq devRptExtJobStatusHeader, TypeDevRptExtJobStatus devRptExtJobStatusBody) {
        logger.debug("{}jobStatus", getDebugPrefix());
        initIfRequired();
        // Status reports have no response, so the result is only logged on failure.
        withDevice(devRptExtJobStatusBody.getApplicationRegistration().getNode(), deviceSession -> {
            // All three values are converted from the report inside the callback, so a failed enum
            // conversion ends up as a logged error result.
            deviceSession.handleJobStatusRequest(
                    OpenApiMessageSpec.ApplicationType.valueOf(devRptExtJobStatusBody.getFunctionVersion().getApplicationType()),
                    devRptExtJobStatusBody.getSession().getID(),
                    OpenApiMessageSpec.JobInformationConfigurationStatus.valueOf(devRptExtJobStatusBody.getJobInformation().getConfiguration().getStatus())
            );
            return null;
        });
    }

    @Override
    public void devReqExtConfirmStartJob(TypeHeaderDevReq devReqExtConfirmStartJobHeader, TypeDevReqExtConfirmStartJob devReqExtConfirmStartJobBody, Holder<TypeHeaderDevRes> devResExtConfirmStartJobHeader, Holder<TypeDevResExtConfirmStartJob> devResExtConfirmStartJobBody) {
        logger.debug("{}confirmStartJob", getDebugPrefix());
        initIfRequired();
        // The response is built before the device call, so the device receives it even if the
        // hard-key handling fails.
        DevResExtConfirmStartJobHelper closeScreenHelper = new DevResExtConfirmStartJobHelper();
        devResExtConfirmStartJobHeader.value = ApiUtils.getResponseHeader();
        devResExtConfirmStartJobBody.value = closeScreenHelper.prepareBody(devReqExtConfirmStartJobBody);
        // Its result is discarded, so a failure in the hard-key handling is only logged by
        // handleResult.
        withDevice(devReqExtConfirmStartJobBody.getApplicationRegistration().getNode(), deviceSession -> {
            deviceSession.handleStartScanJobHardKey(
                    OpenApiMessageSpec.ApplicationType.valueOf(devReqExtConfirmStartJobBody.getFunctionVersion().getApplicationType()),
                    devReqExtConfirmStartJobBody.getSession().getID()
            );
            return null;
        });
    }

    @Override
    public void devReqExtNotifyCustomData(TypeHeaderDevReq devReqExtNotifyCustomDataHeader, TypeDevReqExtNotifyCustomData devReqExtNotifyCustomDataBody, Holder<TypeHeaderDevRes> devResExtNotifyCustomDataHeader, Holder<TypeDevResExtNotifyCustomData> devResExtNotifyCustomDataBody) {
        logger.debug("{}notifyCustomData", getDebugPrefix());
        initIfRequired();
    }

    /**
     * Uses the attachment bytes set for this thread. The card type must map to a KMCardType.
     */
    protected String decodeCard(final DeviceSession deviceSession, final ReqAuthenticateAuthenticationDevice authDevice) throws ServiceException {
        logger.debug("{}Authentication via external device", getDebugPrefix());
        // The attachment bytes come from attachmentData for this thread, or are null if
        // setAttachmentData was not called with bytes.
        return deviceSession.decodeCard(
                authDevice.getManufacturer(),
                authDevice.getProduct(),
                KMCardType.valueOf(authDevice.getCardType()).getNumericKey(),
                attachmentData.get());
    }

    /**
     * @param authData - Auth values received from the device.
     * @return Pre-auth state
     */
    PreAuthResult handleExternalAuthentication(final DeviceSession deviceSession, final KMAuthData authData) throws ServiceException {
        // An empty custom ID is accepted without checking credentials and treated as
        // re-authentication of an existing session.
        if (StringUtils.isEmpty(authData.getId())) {
            logger.debug("{}Authentication without screen - re-authentication expected", getDebugPrefix());
            return PreAuthResult.ok;
        }
        logger.debug("{}Authentication without screen via custom ID '{}' - external login", getDebugPrefix(), authData.getId());
        // Only username and password reach preAuthenticateExternalUser. The custom ID just selects
        // this path and appears in the log.
        return deviceSession.preAuthenticateExternalUser(authData.get("Username"), authData.get("Password"));
    }

}
