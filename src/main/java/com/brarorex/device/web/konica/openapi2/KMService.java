/*
 * Serves the SOAP operations that a multifunction device calls for panel login and pull printing,
 * turning each request into work on a manager bean that is looked up on first use and building the
 * typed reply. A typical handler loads the manager if needed, creates an empty response body, runs
 * its work through one of four scoping helpers, then sets the header, function version and result.
 * Each helper resolves a device ID from the request's node name and converts any exception into an
 * error result. Login handlers work on a device or on a numeric user ID, while pull-print handlers
 * work on a session ID that devReqExtConnect hands out. Card bytes for login reach
 * devReqExtAuthenticate through a per-thread slot that must be filled beforehand on the same
 * thread.
 */
package com.brarorex.device.web.konica.openapi2;

import com.brarorex.device.web.konica.ServiceException;

import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.service.extopenapi.CmTypeFunctionLimitation;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeLinkButton;
import com.konicaminolta.service.extopenapi.CmTypeMessage;
import com.konicaminolta.service.extopenapi.CmTypePrintLimitation;
import com.konicaminolta.service.extopenapi.CmTypePrintSetting;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSelectionData;
import com.konicaminolta.service.extopenapi.CmTypeSession;
import com.konicaminolta.service.extopenapi.CmTypeUserInformation;
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
import com.konicaminolta.service.extopenapi.Msg1TypeIcon;
import com.konicaminolta.service.extopenapi.ReqAuthenticateAuthenticationDevice;
import com.konicaminolta.service.extopenapi.ReqDeleteObjectPrintObject;
import com.konicaminolta.service.extopenapi.ReqGetControlDataObtainCondition;
import com.konicaminolta.service.extopenapi.ReqGetCounterTicketReqestCounterInfo;
import com.konicaminolta.service.extopenapi.ReqStartJobPrintObject;
import com.konicaminolta.service.extopenapi.ResAuthenticateTrack;
import com.konicaminolta.service.extopenapi.ResAuthenticateUser;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketCounterTicket;
import com.konicaminolta.service.extopenapi.ResGetCounterTicketRental;
import com.konicaminolta.service.extopenapi.ResGetDataLinkButton;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObject;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectData;
import com.konicaminolta.service.extopenapi.ResGetDataPrintObjectList;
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
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationOutputLimitation;
import com.konicaminolta.service.extopenapi.TypeFunctionLimitationReferenceLevel;
import com.konicaminolta.service.extopenapi.TypePrintLimitationColor;
import com.konicaminolta.service.extopenapi.TypePrintLimitationMonochrome;
import com.konicaminolta.service.extopenapi.TypeResultErrorInfo;
import com.konicaminolta.service.extopenapi.TypeScreenDeleteButton;
import com.konicaminolta.service.extopenapi.TypeScreenFileList;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelection;
import com.konicaminolta.service.extopenapi.TypeSelectionDataSelectionList;
import com.konicaminolta.service.extopenapi.TypeUserInformationEmail;
import com.konicaminolta.service.extopenapi.TypeValueListListValueList;
import com.brarorex.device.web.konica.ApiUtils;

import jakarta.annotation.Resource;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.servlet.ServletContext;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.math.BigInteger;
import java.util.LinkedList;
import java.util.List;

import javax.annotation.Nullable;

import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.context.ApplicationContext;
import org.springframework.web.context.support.WebApplicationContextUtils;

/**
 * Implements the generated port interface, so each operation arrives as a method call whose OUT
 * parameters are Holders; the reply contains only what the handler assigns to each holder's value
 * before it returns.
 */
public class KMService implements DevicePortTypes, OpenAPIConstants, CustomizationConstants {
    private static final Logger logger = LoggerFactory.getLogger(KMService.class);

    /**
     * Per-thread slot holding raw bytes that devReqExtAuthenticate passes to card decoding. A
     * value set on a thread stays there until it is replaced or removed, so it must be set on the
     * same thread that then runs the handler.
     */
    private static final ThreadLocal<byte[]> attachmentData = new ThreadLocal<>();

    /**
     * Stores the bytes for the calling thread only. Passing null removes the entry instead of
     * storing null, so later reads on that thread return null until new bytes are set.
     */
    public static void setAttachmentData(@Nullable byte[] data) {
        if (data == null) {
            attachmentData.remove();
        } else {
            attachmentData.set(data);
        }
    }

    /**
     * Lets the scoping helpers take lambdas that throw the checked ServiceException, which a plain
     * Runnable cannot; handleResult is the only place these calls run.
     */
    interface ServiceCall {
        void run() throws ServiceException;
    }

    /**
     * Web service context supplied through the constructor. It is read only in initIfRequired, to
     * reach the servlet context of the request being handled.
     */
    @Resource
    private final WebServiceContext _wsContext;

    /**
     * Manager that does the actual device, user and session work. It stays null until the first
     * request runs initIfRequired, and every scoping helper calls into it after that.
     */
    private KMServiceManager _deviceManager;

    public KMService(final WebServiceContext wsContext) {
        _wsContext = wsContext;
    }

    @Override
    @WebMethod(operationName = "DevReqExtConfirmConnect",
            action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmConnect")
    public void devReqExtConfirmConnect(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtConfirmConnect requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtConfirmConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            Holder<TypeDevResExtConfirmConnect> responseBody) {

        // Loads the manager on first use, since the lookup needs the message context of a request
        // in progress.
        initIfRequired();

        logger.debug("confirmConnect");

        // The body is created before the call, so it exists even when the call fails and only the
        // result reports the error.
        responseBody.value = new TypeDevResExtConfirmConnect();

        // Passes the method reference as the per-device callback. Resolving the node name and any
        // failure inside the manager both end up in the returned result instead of propagating out
        // of the handler.
        CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), KMServiceManager.DeviceService::confirmConnect);

        // Header, function version and result are set after the call, so they are present whether
        // the call succeeded or failed.
        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getAuthVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtAuthenticate", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate")
    public void devReqExtAuthenticate(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtAuthenticate requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtAuthenticate> responseBody) {

        initIfRequired();

        logger.debug("authenticate");

        // Created first because the lambda below writes message, user information, track and user
        // into it; if login fails, these fields stay unset.
        responseBody.value = new TypeDevResExtAuthenticate();

        // Device-scoped call. The lambda collects credentials from the request, lets the device
        // service decode an optional card, asks it to log in, and copies the login result into the
        // response.
        CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceService -> {

            // All six credentials start as null and stay null unless a matching value list or card
            // supplies them; authenticate receives nulls for anything not sent.
            String username = null;
            String password = null;
            String idNumber = null;
            String pin = null;
            String account = null;
            String card = null;

            // Credentials are accepted only from the value set with ID "AuthScreen", compared
            // case-sensitively; any other ID fails the request before any value is read.
            if (!requestBody.getCustomAuthValue().getID().equals("AuthScreen")) {
                throw new ServiceException("invalid auth value id: " + requestBody.getCustomAuthValue().getID());
            }

            // Walks the declared number of value lists. The ID of each list picks the credential
            // it fills: Username, Password, ID, PIN or Account. Other IDs are ignored, and if an
            // ID repeats, the later list wins.
            for (int i = 0, c = requestBody.getCustomAuthValue().getValueListList().getArraySize(); i < c; ++i) {
                TypeValueListListValueList valueList = requestBody.getCustomAuthValue().getValueListList().getValueList().get(i);
                // Each list must hold exactly one value; a list of size 0 or 2 fails the whole
                // request with an error naming its index and ID.
                if (valueList.getArraySize() != 1) {
                    throw new ServiceException("index=" + i + "/id=" + valueList.getID() + "invalid value list size: " + valueList.getArraySize());
                }
                if (valueList.getArraySize() == 1) {
                    if (valueList.getID().equals("Username")) {
                        username = valueList.getValue().getFirst();
                    }
                    if (valueList.getID().equals("Password")) {
                        password = valueList.getValue().getFirst();
                    }
                    if (valueList.getID().equals("ID")) {
                        idNumber = valueList.getValue().getFirst();
                    }
                    if (valueList.getID().equals("PIN")) {
                        pin = valueList.getValue().getFirst();
                    }
                    if (valueList.getID().equals("Account")) {
                        account = valueList.getValue().getFirst();
                    }
                }
            }

            // Card decoding runs only when an authentication device element is present with a
            // non-empty manufacturer; otherwise card stays null. The bytes come from this thread's
            // attachment slot and are null if nothing was set on this thread.
            if (requestBody.getAuthenticationDevice() != null && !StringUtils.isEmpty(requestBody.getAuthenticationDevice().getManufacturer())) {
                final ReqAuthenticateAuthenticationDevice devReq = requestBody.getAuthenticationDevice();
                // The card type is narrowed to short before it is handed to the decoder together
                // with manufacturer and product.
                card = deviceService.decodeCard(devReq.getManufacturer(), devReq.getProduct(), devReq.getCardType().shortValue(), attachmentData.get());
            }

            // All credentials go to the device service in one call. If it throws, the lambda ends
            // here and the response keeps no message or user data, only the error result.
            KMServiceManager.UserSession loginResult = deviceService.authenticate(username, password, idNumber, pin, account, card);

            CmTypeMessage message = new CmTypeMessage();
            // Each login message line is wrapped at 68 characters with newline separators, for
            // example a 100-character line becomes two lines.
            message.setValue(formatMultiline(loginResult.getLoginMessage(), 68));
            responseBody.value.setMessage(message);

            CmTypeUserInformation userInformation = new CmTypeUserInformation();
            TypeUserInformationEmail email = new TypeUserInformationEmail();
            // The email address is always sent as an empty string.
            email.setAddress("");
            userInformation.setEmail(email);
            responseBody.value.setUserInformation(userInformation);

            ResAuthenticateTrack track = new ResAuthenticateTrack();
            // The track ID is fixed at 1 and the track is named after the account from the login
            // result.
            track.setID(BigInteger.ONE);
            track.setName(loginResult.getAccountName());
            responseBody.value.setTrack(track);

            final ResAuthenticateUser user = new ResAuthenticateUser();
            // The numeric login ID goes back as text. Later user-scoped requests send it back as
            // the user ID, and withUserSession parses it with Integer.parseInt, so it must stay a
            // plain int.
            user.setID(String.valueOf(loginResult.getId()));
            user.setName(loginResult.getExternalUsername());
            // The user name is the login result's external username, and the server name is a
            // fixed literal.
            user.setServerName("papercut");
            responseBody.value.setUser(user);
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getAuthVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetFunctionLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetFunctionLimitation")
    public void devReqExtGetFunctionLimitation(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtGetFunctionLimitation requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtGetFunctionLimitation", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtGetFunctionLimitation> responseBody) {

        initIfRequired();

        logger.debug("getFunctionLimitation");

        responseBody.value = new TypeDevResExtGetFunctionLimitation();

        // Kept in a local because the lambda needs the node name again, to resolve the device ID
        // for the copy permission check.
        final String deviceNodeName = requestBody.getApplicationRegistration().getNode();

        // User-scoped call: the user ID in the request is the one devReqExtAuthenticate returned,
        // parsed as an int before the manager runs the lambda.
        CmTypeResult result = withUserSession(deviceNodeName, requestBody.getUser().getID(), userSession -> {
            userSession.getFunctionLimitation();

            final CmTypeFunctionLimitation limitation = new CmTypeFunctionLimitation();

            // Every limitation field is a constant except copy, which depends on the copy
            // permission for this device and user.
            limitation.setAddressManualInput((short)2);
            limitation.setBox((short)2);
            limitation.setFax((short)2);
            // Copy gets 2 when allowCopying returns true for the parsed device ID and the
            // session's external username, and 1 otherwise. The node name is already known to
            // parse here, because withUserSession resolved it before running the lambda.
            limitation.setCopy(_deviceManager.getExtDeviceAPI().allowCopying(getDeviceIdFromNodeName(deviceNodeName), userSession
                    .getExternalUsername()) ? (short)2 : (short)1);
            limitation.setPrint((short)2);
            limitation.setPrintSend((short)2);
            limitation.setScan((short)2);
            limitation.setScanToUsb((short)2);

            final TypeFunctionLimitationReferenceLevel limitationReferenceLevel = new TypeFunctionLimitationReferenceLevel();
            // The reference level is fixed at 0, and the output limitation below carries constant
            // values for color print, color send and monochrome print.
            limitationReferenceLevel.setLevel((short)0);
            limitation.setReferenceLevel(limitationReferenceLevel);

            final TypeFunctionLimitationOutputLimitation outputLimitation = new TypeFunctionLimitationOutputLimitation();
            outputLimitation.setColorPrint((short)2);
            outputLimitation.setColorSend((short)2);
            outputLimitation.setMonochromePrint((short)2);
            limitation.setOutputLimitation(outputLimitation);

            responseBody.value.setFunctionLimitation(limitation);
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getAuthVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtNotifyCounter", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCounter")
    public void devReqExtNotifyCounter(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtNotifyCounter requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtNotifyCounter", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            Holder<TypeDevResExtNotifyCounter> responseBody) {

        initIfRequired();

        logger.debug("notifyCounter");

        responseBody.value = new TypeDevResExtNotifyCounter();

        // The arguments are positional, so their order must match the parameter order of
        // notifyCounter. Each counter is a BigInteger narrowed with intValue, which keeps only the
        // low 32 bits, so a count above Integer.MAX_VALUE arrives wrapped. The arguments are
        // evaluated inside the lambda, so a failure while reading them becomes an error result.
        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(), requestBody.getUser().getID(),
                userSession -> userSession.notifyCounter(requestBody.getCounter().getCopyTotal().intValue(), requestBody
                        .getCounter().getCopyTotalLarge().intValue(), requestBody.getCounter().getNumberOfPrints().intValue(),
                        requestBody.getCounter().getCopyBlack().intValue(), requestBody.getCounter().getCopyBlackLarge().intValue(),
                        requestBody.getCounter().getCopySingleColor().intValue(), requestBody.getCounter()
                                .getCopySingleColorLarge().intValue(), requestBody.getCounter().getCopy2Color().intValue(),
                        requestBody.getCounter().getCopy2ColorLarge().intValue(), requestBody.getCounter().getCopyFullColor()
                                .intValue(), requestBody.getCounter().getCopyFullColorLarge().intValue(), requestBody
                                .getCounter().getPrintBlack().intValue(), requestBody.getCounter().getPrintBlackLarge()
                                .intValue(), requestBody.getCounter().getPrint2Color().intValue(), requestBody
                                .getCounter().getPrint2ColorLarge().intValue(), requestBody.getCounter()
                                .getPrintFullColor().intValue(), requestBody.getCounter().getPrintFullColorLarge()
                                .intValue(), requestBody.getCounter().getScanFaxPrintBlack().intValue(), requestBody
                                .getCounter().getScanFaxPrintBlackLarge().intValue(), requestBody.getCounter()
                                .getScanFaxPrintFullColor().intValue(), requestBody.getCounter()
                                .getScanFaxPrintFullColorLarge().intValue(), requestBody.getCounter().getScanFaxScans()
                                .intValue(), requestBody.getCounter().getScanFaxScansLarge().intValue(), requestBody
                                .getCounter().getFaxTx().intValue()));

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getAuthVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetCounterTicket")
    public void devReqExtGetCounterTicket(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtGetCounterTicket requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtGetCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtGetCounterTicket> responseBody) {

        initIfRequired();

        logger.debug("getCounterTicket");

        // Created before the call so the lambda can attach the counter ticket it builds.
        responseBody.value = new TypeDevResExtGetCounterTicket();

        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(), requestBody.getUser().getID(), userSession -> {
            // Only request types 1 and 2 are accepted; any other value fails the request before
            // the user session is asked for a ticket. The type is checked but not passed on.
            final int counterTicketType = (int) requestBody.getReqestCounterInfo().getType();
            if (counterTicketType != 1 && counterTicketType != 2) {
                throw new ServiceException("invalid counter ticket type: " + counterTicketType);
            }
            final ReqGetCounterTicketReqestCounterInfo counterInfo = requestBody.getReqestCounterInfo();

            // Monochrome, color and total limits from the request are narrowed to int and handed
            // to the session, which returns the ticket whose limits are reported back.
            final KMServiceManager.UserSession.CounterTicket counterTicket =
                    userSession.getCounterTicket(counterInfo.getMonochrome().getLimit().intValue(), counterInfo.getColor().getLimit()
                            .intValue(), counterInfo.getTotal().getLimit().intValue());

            ResGetCounterTicketCounterTicket ticket = new ResGetCounterTicketCounterTicket();

            ResGetCounterTicketRental rental = new ResGetCounterTicketRental();

            CmTypePrintLimitation printLimitation = new CmTypePrintLimitation();

            final TypePrintLimitationMonochrome monochrome = new TypePrintLimitationMonochrome();
            // A negative monochrome limit is reported as entry 2 with limit 0. Zero or more gives
            // entry 1 with the limit itself, for example -1 gives 2/0 and 500 gives 1/500. The
            // clamp keeps the BigInteger non-negative.
            monochrome.setEntry(counterTicket.getMonochromeLimit() >= 0 ? (short)1 : (short)2);
            monochrome.setLimit(BigInteger.valueOf(Math.max(0, counterTicket.getMonochromeLimit())));
            printLimitation.setMonochrome(monochrome);

            final TypePrintLimitationColor color = new TypePrintLimitationColor();
            // Color uses the same mapping as monochrome: entry 1 with the limit when it is not
            // negative, else entry 2 with limit 0.
            color.setEntry(counterTicket.getColorLimit() >= 0 ? (short)1 : (short)2);
            color.setLimit(BigInteger.valueOf(Math.max(0, counterTicket.getColorLimit())));
            printLimitation.setColor(color);

            // Only monochrome and color limits go into the response, no total limit is set, and
            // the print limitation type is fixed at 2.
            printLimitation.setType((short)2);

            rental.setPrintLimitation(printLimitation);
            ticket.setRental(rental);

            responseBody.value.setCounterTicket(ticket);
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getAuthVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtReturnCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtReturnCounterTicket")
    public void devReqExtReturnCounterTicket(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtReturnCounterTicket requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtReturnCounterTicket", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            Holder<TypeDevResExtReturnCounterTicket> responseBody) {

        initIfRequired();

        logger.debug("returnCounterTicket");

        responseBody.value = new TypeDevResExtReturnCounterTicket();

        // User-scoped like the other counter calls; the returned ticket is checked and handed
        // straight to the session.
        CmTypeResult result = withUserSession(requestBody.getApplicationRegistration().getNode(), requestBody.getUser().getID(), userSession -> {
            final CmTypePrintLimitation ticket = requestBody.getCounterTicket().getRental().getPrintLimitation();
            // The ticket type must be 1 or 2. Type 1 reaches returnCounterTicket as true and type
            // 2 as false, together with the monochrome, color and total limits narrowed to int.
            if (ticket.getType().shortValue() != (short)1 && ticket.getType().shortValue() != (short)2) {
                throw new ServiceException("invalid print limit type" + ticket.getType());
            }
            userSession.returnCounterTicket(ticket.getMonochrome().getLimit().intValue(), ticket.getColor().getLimit().intValue(), ticket
                    .getTotal().getLimit().intValue(), ticket.getType().shortValue() == (short)1);
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getAuthVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetControlData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetControlData")
    public void devReqExtGetControlData(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtGetControlData requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtGetControlData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtGetControlData> responseBody) {

        initIfRequired();

        logger.debug("getControlData");

        responseBody.value = new TypeDevResExtGetControlData();

        // Device-scoped call that serves one page of a selection list for the login screen.
        CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceService -> {

            final ReqGetControlDataObtainCondition condition = requestBody.getObtainCondition();
            // Paging values come straight from the request. start is treated as 1-based, so
            // start-1 is the zero-based offset passed to the device service.
            final int start = condition.getStart();
            final int length = condition.getLength();
            final String screenId = condition.getScreen().getID();
            final String controlId = condition.getControl().getID();

            // Only the Account and Username controls of the "AuthScreen" screen can be paged; any
            // other screen/control pair fails the request.
            if ("AuthScreen".equals(screenId) && "Account".equals(controlId)) {
                // The total is read separately from the page, so it can exceed the number of names
                // returned; it drives TotalItem and the end flag.
                final int total = deviceService.getAccountCount();
                final List<String> items = deviceService.getAccountNames(start - 1, length);

                CmTypeSelectionData selectionData = new CmTypeSelectionData();
                TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();
                int offset = 0;
                for (String name : items) {
                    TypeSelectionDataSelection selection = new TypeSelectionDataSelection();
                    // Each selection ID is its zero-based position in the full list, so IDs stay
                    // unique across pages; for example start=21 numbers the entries "20", "21" and
                    // so on.
                    selection.setID(String.valueOf((start - 1 + offset++)));
                    selection.setName(name);
                    selectionList.getSelection().add(selection);
                }
                // The array size is the number of entries actually added, so a short last page
                // reports fewer than length.
                selectionList.setArraySize((short) selectionList.getSelection().size());
                selectionData.setSelectionList(selectionList);
                selectionData.setTotalItem(BigInteger.valueOf(total));
                // The end flag is 2 while items remain after this page and 1 otherwise. With total
                // 25 and length 10, start 1 tests 25 > 10 and gives 2, and start 21 tests 25 > 30
                // and gives 1.
                selectionData.setEndFlag(total > (start - 1 + length) ? (short) 2 : (short) 1);
                responseBody.value.setSelectionData(selectionData);

            } else if ("AuthScreen".equals(screenId) && "Username".equals(controlId)) {
                // Same paging as the Account branch, but over user names. Selection IDs, array
                // size and end flag are computed the same way.
                final int total = deviceService.getUserCount();
                final List<String> items = deviceService.getUserNames(start - 1, length);

                CmTypeSelectionData selectionData = new CmTypeSelectionData();
                TypeSelectionDataSelectionList selectionList = new TypeSelectionDataSelectionList();
                int offset = 0;
                for (String name : items) {
                    TypeSelectionDataSelection selection = new TypeSelectionDataSelection();
                    selection.setID(String.valueOf((start - 1 + offset++)));
                    selection.setName(name);
                    selectionList.getSelection().add(selection);
                }
                selectionList.setArraySize((short) selectionList.getSelection().size());
                selectionData.setSelectionList(selectionList);
                selectionData.setTotalItem(BigInteger.valueOf(total));
                selectionData.setEndFlag(total > (start - 1 + length) ? (short) 2 : (short) 1);
                responseBody.value.setSelectionData(selectionData);

            } else {
                throw new ServiceException("invalid screen control: " + screenId + "/" + controlId);
            }
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getAuthVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConnect")
    public void devReqExtConnect(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtConnect requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtConnect", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtConnect> responseBody) {

        initIfRequired();

        logger.debug("connect");

        responseBody.value = new TypeDevResExtConnect();

        // Uses the device's current user session rather than a user ID from the request, and opens
        // a pull-print session on it. The returned session ID is the value that the pull-print
        // handlers below send back to find this session.
        CmTypeResult result = withCurrentUserSession(requestBody.getApplicationRegistration().getNode(), userSession -> {
            final KMServiceManager.PullPrintSession pullPrintSession = userSession.startPullPrintSession();
            final CmTypeSession session = new CmTypeSession();
            session.setID(pullPrintSession.getSessionID());
            responseBody.value.setSession(session);
        });

        responseHeader.value = getResponseHeader();
        // Pull-print handlers report the pull-print function version, while the login and counter
        // handlers report the auth version.
        responseBody.value.setFunctionVersion(getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetApplicationConfiguration",
            action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetApplicationConfiguration")
    public void devReqExtGetApplicationConfiguration(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtGetApplicationConfiguration",
                    targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
            final TypeDevReqExtGetApplicationConfiguration requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtGetApplicationConfiguration",
                    targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtGetApplicationConfiguration> responseBody) {

        initIfRequired();

        logger.debug("getApplicationConfiguration");

        responseBody.value = new TypeDevResExtGetApplicationConfiguration();

        // Session-scoped call: the device ID and the session ID from the request both go to the
        // manager, which runs the lambda with a pull-print session.
        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(),
                pullPrintSession -> {
                    pullPrintSession.getApplicationConfiguration();

                    final CmTypePrintSetting printSetting = new CmTypePrintSetting();
                    // The print setting entry is fixed at 2, whatever the session call returned.
                    printSetting.setEntry((short) 2);
                    responseBody.value.setPrintSetting(printSetting);
                });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtSetPrintLimitation",
            action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetPrintLimitation")
    public void devReqExtSetPrintLimitation(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtSetPrintLimitation",
                    targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body")
            final TypeDevReqExtSetPrintLimitation requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtSetPrintLimitation",
                    targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtSetPrintLimitation> responseBody) {

        initIfRequired();

        logger.debug("setPrintLimitation");

        responseBody.value = new TypeDevResExtSetPrintLimitation();

        // The black-and-white and color values from the request are passed to the session
        // unchanged.
        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(),
                pullPrintSession -> pullPrintSession.setPrintLimitation(requestBody.getPrintLimitation().getBwPrint(), requestBody
                        .getPrintLimitation().getColorPrint()));

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetScreen", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetScreen")
    public void devReqExtGetScreen(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtGetScreen requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtGetScreen", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtGetScreen> responseBody) {

        initIfRequired();

        logger.debug("getScreen");

        responseBody.value = new TypeDevResExtGetScreen();

        // Session-scoped; the screen to build is chosen from the event in the request, not from
        // state kept in this class.
        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(), pullPrintSession -> {

            // Type 1 builds the job list. Type 0 from a source whose ID starts with "JobDetail"
            // builds a detail screen. Any other combination fails the request.
            final int type = requestBody.getEventInfo().getType();
            final String eventScreenId = requestBody.getEventInfo().getSource().getID();

            if (type == 1) {
                // The job list is refreshed before the screen is built; devReqExtGetData does not
                // refresh it when it pages through jobs.
                pullPrintSession.updateJobList();

                final CmTypeScreen screen = new CmTypeScreen();

                // This ID must match the "JobListScreen" check in devReqExtGetData, which serves
                // the list contents for this screen.
                screen.setID("JobListScreen");
                screen.setMessage(pullPrintSession.getJobListTitle());
                screen.setType((short)8);

                final TypeScreenFileList fileList = new TypeScreenFileList();
                // List type, delete button entry, link button entry and custom setting type are
                // fixed values sent with every job list screen.
                fileList.setListType((short)1);

                final TypeScreenDeleteButton deleteButton = new TypeScreenDeleteButton();
                deleteButton.setEntry((short)2);
                fileList.setDeleteButton(deleteButton);

                final CmTypeLinkButton linkButton = new CmTypeLinkButton();
                linkButton.setEntry((short)1);
                fileList.setDynamicLinkButton(linkButton);

                final Msg1TypeCustomSetting customSetting = new Msg1TypeCustomSetting();
                customSetting.setType((short)1);
                fileList.setCustomSetting(customSetting);

                screen.setFileList(fileList);

                responseBody.value.setScreen(screen);

            } else if (type == 0 && eventScreenId.startsWith("JobDetail")) {

                final CmTypeScreen screen = new CmTypeScreen();
                // The detail screen reuses the source ID, for example "JobDetail17", so a data
                // request for this screen carries the job ID that devReqExtGetData parses from its
                // suffix.
                screen.setID(eventScreenId);
                screen.setMessage(pullPrintSession.getJobDetailsTitle());
                screen.setType((short)3);

                responseBody.value.setScreen(screen);

            } else {
                throw new ServiceException("invalid event type/source ID: " + type + "/" + eventScreenId);
            }
        });
        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtGetData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetData")
    public void devReqExtGetData(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtGetData requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtGetData", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtGetData> responseBody) {

        initIfRequired();

        logger.debug("getData");

        responseBody.value = new TypeDevResExtGetData();

        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(),
                pullPrintSession -> {

            final String screenId = requestBody.getScreen().getID();
            if (screenId.equals("JobListScreen")) {
                // start is 1-based as in devReqExtGetControlData, so job IDs are fetched from
                // zero-based offset start-1.
                final int start = requestBody.getObtainCondition().getStart();
                final int length = requestBody.getObtainCondition().getLength();

                responseBody.value.setType((short)7);
                final int total = pullPrintSession.getJobCount();
                final List<Integer> jobIds = pullPrintSession.getJobIDs(start - 1, length);

                final ResGetDataPrintObjectData printObjectData = new ResGetDataPrintObjectData();
                // The end flag follows the same rule as the selection lists: with 12 jobs and
                // length 10, start 1 gives 2 and start 11 gives 1.
                printObjectData.setEndFlag(total > (start - 1 + length) ? (short) 2 : (short) 1);
                // The total is converted through its decimal string, which gives the same value as
                // BigInteger.valueOf(total).
                printObjectData.setTotalItem(new BigInteger(String.valueOf(total)));

                final ResGetDataPrintObjectList printObjectList = new ResGetDataPrintObjectList();
                for (Integer jobId : jobIds) {
                    final ResGetDataPrintObject printObject = new ResGetDataPrintObject();
                    printObject.setName(pullPrintSession.getJobDisplaySummary(jobId));
                    // The object ID and its link button ID are both "JobDetail" plus the job ID,
                    // so job 17 gives "JobDetail17". The detail branch below, devReqExtGetScreen,
                    // devReqExtStartJob and devReqExtDeleteObject all rely on this form.
                    printObject.setID("JobDetail" + jobId);

                    Msg1TypeIcon icon = new Msg1TypeIcon();
                    icon.setNo((short) 1);
                    printObject.setIcon(icon);

                    ResGetDataLinkButton linkButton = new ResGetDataLinkButton();
                    linkButton.setID("JobDetail" + jobId);
                    linkButton.setName("Details");
                    printObject.setLinkButton(linkButton);

                    printObjectList.getPrintObject().add(printObject);
                }
                printObjectList.setArraySize((short)printObjectList.getPrintObject().size());

                printObjectData.setPrintObjectList(printObjectList);
                responseBody.value.setPrintObjectData(printObjectData);

            } else if (screenId.startsWith("JobDetail")) {
                int jobId;
                try {
                    // Everything after the prefix must parse as an int: "JobDetail17" gives 17,
                    // while "JobDetail" or "JobDetailX" fails with a ServiceException. A sign is
                    // accepted, so "JobDetail-3" gives -3.
                    jobId = Integer.parseInt(screenId.substring("JobDetail".length()));
                } catch (final NumberFormatException ex) {
                    throw new ServiceException("no numeric job id: " + screenId);
                }
                responseBody.value.setType((short)3);
                final CmTypeMessage message = new CmTypeMessage();
                // Detail lines are wrapped at 40 characters, narrower than the 68 used for the
                // login message.
                message.setValue(formatMultiline(pullPrintSession.getJobDisplayDetails(jobId), 40));
                responseBody.value.setMessage(message);
            } else {
                throw new ServiceException("unknown screen ID: " + screenId);
            }
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtStartJob", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtStartJob")
    public void devReqExtStartJob(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtStartJob requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtStartJob", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            final Holder<TypeDevResExtStartJob> responseBody) {

        initIfRequired();

        logger.debug("startJob");

        responseBody.value = new TypeDevResExtStartJob();

        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(),
                pullPrintSession -> {

            // Type 2 prints the listed objects and type 1 calls printAllJobs with no list. Any
            // other type fails before anything is sent to the session.
            final short type = requestBody.getPrintObjectSetting().getPrintObjectType();
            if (type == 2) {
                // IDs are collected in request order. All of them are parsed before printJobs
                // runs, so one malformed ID fails the request and printJobs is never called.
                final List<Integer> jobIds = new LinkedList<>();
                for (ReqStartJobPrintObject printObject : requestBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {
                    if (printObject.getID().startsWith("JobDetail")) {
                        try {
                            // Expects the "JobDetail<number>" form produced by devReqExtGetData; a
                            // missing prefix and a non-numeric suffix end in the same error.
                            jobIds.add(Integer.valueOf(printObject.getID().substring("JobDetail".length())));
                        } catch (final NumberFormatException ex) {
                            throw new ServiceException("invalid print object id: " + printObject.getID());
                        }
                    } else {
                        throw new ServiceException("invalid print object id: " + printObject.getID());
                    }
                }
                final CmTypeMessage message = new CmTypeMessage();
                // The session's messages are wrapped at 40 characters per line and joined with
                // newlines for the panel.
                final List<String> messages = pullPrintSession.printJobs(jobIds);
                message.setValue(formatMultiline(messages, 40));
                responseBody.value.setMessage(message);
            } else if (type == 1) {
                final CmTypeMessage message = new CmTypeMessage();
                final List<String> messages = pullPrintSession.printAllJobs();
                message.setValue(formatMultiline(messages, 40));
                responseBody.value.setMessage(message);

            } else {
                throw new ServiceException("Invalid print object type: " + type);
            }
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    @Override
    @WebMethod(operationName = "DevReqExtDeleteObject", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtDeleteObject")
    public void devReqExtDeleteObject(
            @WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
                    partName = "header", header = true)
            final TypeHeaderDevReq requestHeader,

            @WebParam(name = "DevReqExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    partName = "body")
            final TypeDevReqExtDeleteObject requestBody,

            @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT,
                    partName = "header", header = true)
            Holder<TypeHeaderDevRes> responseHeader,

            @WebParam(name = "DevResExtDeleteObject", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
                    mode = WebParam.Mode.OUT, partName = "body")
            Holder<TypeDevResExtDeleteObject> responseBody) {

        initIfRequired();

        logger.debug("deleteObject");

        responseBody.value = new TypeDevResExtDeleteObject();

        CmTypeResult result = withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(),
                pullPrintSession -> {

            // Same type rule as devReqExtStartJob: type 2 deletes the listed objects, type 1 calls
            // deleteAllJobs, and no message is returned.
            final short type = requestBody.getPrintObjectSetting().getPrintObjectType();
            if (type == 2) {
                // IDs are parsed with the same "JobDetail<number>" rule as when printing, in
                // request order.
                final List<Integer> jobIds = new LinkedList<>();
                for (ReqDeleteObjectPrintObject printObject : requestBody.getPrintObjectSetting().getPrintObjectList().getPrintObject()) {
                    if (printObject.getID().startsWith("JobDetail")) {
                        try {
                            jobIds.add(Integer.valueOf(printObject.getID().substring("JobDetail".length())));
                        } catch (final NumberFormatException ex) {
                            throw new ServiceException("invalid print object id: " + printObject.getID());
                        }
                    } else {
                        throw new ServiceException("invalid print object id: " + printObject.getID());
                    }
                }
                // Runs only after every ID has parsed, so one bad ID leaves deleteJobs uncalled.
                pullPrintSession.deleteJobs(jobIds);
            } else if (type == 1) {
                pullPrintSession.deleteAllJobs();
            } else {
                throw new ServiceException("Invalid print object type: " + type);
            }
        });

        responseHeader.value = getResponseHeader();
        responseBody.value.setFunctionVersion(getPullPrintVersion());
        responseBody.value.setResult(result);
    }

    /**
     * Synchronized so that concurrent first requests do not both run the lookup. Once set, the
     * manager is kept for the life of this object. The lookup needs the current request's message
     * context, so it can only run while a request is being handled.
     */
    private synchronized void initIfRequired() {
        if (_deviceManager == null) {
            final MessageContext msgCtx = _wsContext.getMessageContext();
            final ApplicationContext ctx =
                    WebApplicationContextUtils.getWebApplicationContext((ServletContext) msgCtx.get(MessageContext.SERVLET_CONTEXT));
            // Looks the manager up by bean name in the web application's Spring context; a missing
            // bean or a bean of another type throws here, before handleResult is involved.
            _deviceManager = (KMServiceManager) ctx.getBean("konicaMinoltaDeviceManager");
        }
    }

    /**
     * Returns result info 1 when the call returns normally, or 2 with error code 1 when it throws
     * any Exception. Only a ServiceException can supply user-facing text. Another exception, or a
     * blank user message, gets the generic text. Errors are not caught, and each caught exception
     * is logged with its stack trace.
     */
    private CmTypeResult handleResult(ServiceCall call) {
        CmTypeResult result = new CmTypeResult();
        try {
            call.run();
            result.setResultInfo((short)1);
        } catch (final Exception ex) {
            final TypeResultErrorInfo errorInfo = new TypeResultErrorInfo();
            errorInfo.setCode((short)1);

            String message = "";
            if (ex instanceof ServiceException) {
                message = ((ServiceException) ex).getUserMessage();
            }
            if (StringUtils.isBlank(message)) {
                // Wrapped at 40 with a backslash separator, this becomes "System error. Please
                // contact the system" (39 characters) followed by a backslash and
                // "administrator.".
                errorInfo.setDescription(wordWrap("System error. Please contact the system administrator.", 40, "\\"));
            } else {
                // Backslashes in the message become slashes before wrapping, so every backslash in
                // the description marks a line break.
                errorInfo.setDescription(wordWrap(message.replace('\\', '/'), 40, "\\"));
            }
            result.setErrorInfo(errorInfo);
            result.setResultInfo((short)2);
            logger.error(ex.toString(), ex);
        }
        return result;
    }

    private String wordWrap(String text, int maxLineLength, String lineSeparator) {
        // Uses commons-lang with wrapLongWords set to true, so a word longer than maxLineLength is
        // split; a 50-character word at 40 becomes 40 characters and then 10.
        return WordUtils.wrap(text, maxLineLength, lineSeparator, true);
    }

    /**
     * Each entry is wrapped on its own and followed by a newline, so entries never share a line
     * and the result ends with a newline; an empty list gives an empty string.
     */
    private String formatMultiline(List<String> list, int maxLineLength) {
        StringBuilder sb = new StringBuilder();
        for (String line : list) {
            sb.append(wordWrap(line, maxLineLength, "\n")).append('\n');
        }
        return sb.toString();
    }

    /**
     * The user ID arrives as text and must parse as an int: "12" gives 12, and "abc" becomes a
     * ServiceException. Parsing runs inside handleResult, so a bad ID produces an error result.
     */
    private CmTypeResult withUserSession(final String nodeName, final String id, final KMServiceManager.UserSessionWrapper wrapper) {
        return handleResult(() -> {
            int userId;
            try {
                userId = Integer.parseInt(id);
            } catch (NumberFormatException ex) {
                throw new ServiceException("user id must be a number: " + id);
            }
            // The device ID is resolved before the manager is called, so an invalid node name
            // stops the request before any user session work.
            _deviceManager.withUserSession(getDeviceIdFromNodeName(nodeName), userId, wrapper);
        });
    }

    /**
     * No user ID is taken here; the manager picks the current user session for the resolved
     * device.
     */
    private CmTypeResult withCurrentUserSession(final String nodeName, final KMServiceManager.UserSessionWrapper wrapper) {
        return handleResult(() -> _deviceManager.withCurrentUserSession(getDeviceIdFromNodeName(nodeName), wrapper));
    }

    /**
     * The session ID is passed on as text with no check here; only the node name is validated.
     */
    private CmTypeResult withPullPrintSession(final String nodeName, final String sessionID, final KMServiceManager.PullPrintSessionWrapper wrapper) {
        return handleResult(() -> _deviceManager.withPullPrintSession(getDeviceIdFromNodeName(nodeName), sessionID, wrapper));
    }

    /**
     * Device-scoped work. The node name check also runs inside handleResult, so a bad node name
     * gives an error result.
     */
    private CmTypeResult withDevice(final String nodeName, final KMServiceManager.DeviceWrapper wrapper) {
        return handleResult(() -> _deviceManager.withDevice(getDeviceIdFromNodeName(nodeName), wrapper));
    }

    /**
     * Node names must be "PPCT" followed by a long: "PPCT42" gives 42. "PPCT", "PPCTabc" and any
     * name without that exact prefix fail with a ServiceException. A sign is accepted, so "PPCT-5"
     * gives -5.
     */
    private long getDeviceIdFromNodeName(String nodeName) throws ServiceException {
        if (!nodeName.startsWith("PPCT")) {
            throw new ServiceException("invalid node name prefix: " + nodeName);
        }
        try {
            return Long.parseLong(nodeName.substring("PPCT".length()));
        } catch (NumberFormatException ex) {
            throw new ServiceException("invalid number format: " + nodeName);
        }
    }

    private TypeHeaderDevRes getResponseHeader() {
        // The header content comes entirely from ApiUtils; no handler here reads the incoming
        // request header.
        return ApiUtils.getResponseHeader();
    }

    private CmTypeFunctionVersion getAuthVersion() {
        // Login and counter operations report function type 5 with major and minor version 1.
        return getFunctionVersion(5, 1, 1);
    }

    private CmTypeFunctionVersion getPullPrintVersion() {
        // Pull-print operations report function type 3 with major and minor version 1.
        return getFunctionVersion(3, 1, 1);
    }

    private CmTypeFunctionVersion getFunctionVersion(int type, int majorVersion, int minorVersion) {
        return ApiUtils.getFunctionVersion(type, majorVersion, minorVersion);
    }

    @Override
    public void devReqExtCloseScreen(TypeHeaderDevReq devReqExtCloseScreenHeader,
                                     TypeDevReqExtCloseScreen devReqExtCloseScreenBody,
                                     Holder<TypeHeaderDevRes> devResExtCloseScreenHeader,
                                     Holder<TypeDevResExtCloseScreen> devResExtCloseScreenBody) {

    }

    @Override
    public void devReqExtGetAccountMap(TypeHeaderDevReq devReqExtGetAccountMapHeader,
                                         TypeDevReqExtGetAccountMap devReqExtGetAccountMapBody,
                                         Holder<TypeHeaderDevRes> devResExtGetAccountMapHeader,
                                         Holder<TypeDevResExtGetAccountMap> devResExtGetAccountMapBody) {

    }

    @Override
    public void devReqExtGetUserConfiguration(TypeHeaderDevReq devReqExtGetUserConfigurationHeader,
                                              TypeDevReqExtGetUserConfiguration devReqExtGetUserConfigurationBody,
                                              Holder<TypeHeaderDevRes> devResExtGetUserConfigurationHeader,
                                              Holder<TypeDevResExtGetUserConfiguration> devResExtGetUserConfigurationBody) {

    }

    @Override
    public void devReqExtNotifyLogout(TypeHeaderDevReq devReqExtNotifyLogoutHeader,
                                        TypeDevReqExtNotifyLogout devReqExtNotifyLogoutBody,
                                        Holder<TypeHeaderDevRes> devResExtNotifyLogoutHeader,
                                        Holder<TypeDevResExtNotifyLogout> devResExtNotifyLogoutBody) {

    }

    @Override
    public void devReqExtSetDefaultApplication(TypeHeaderDevReq devReqExtSetDefaultApplicationHeader,
                                                 TypeDevReqExtSetDefaultApplication devReqExtSetDefaultApplicationBody,
                                                 Holder<TypeHeaderDevRes> devResExtSetDefaultApplicationHeader,
                                                 Holder<TypeDevResExtSetDefaultApplication> devResExtSetDefaultApplicationBody) {

    }

    @Override
    public void devReqExtSetMyPanelInfo(TypeHeaderDevReq devReqExtSetMyPanelInfoHeader,
                                          TypeDevReqExtSetMyPanelInfo devReqExtSetMyPanelInfoBody,
                                          Holder<TypeHeaderDevRes> devResExtSetMyPanelInfoHeader,
                                          Holder<TypeDevResExtSetMyPanelInfo> devResExtSetMyPanelInfoBody) {

    }

    @Override
    public void devRptExtNotifyCloseScreen(TypeHeaderDevReq devRptExtNotifyCloseScreenHeader,
                                             TypeDevRptExtNotifyCloseScreen devRptExtNotifyCloseScreenBody) {

    }

    @Override
    public void devRptExtDisconnect(TypeHeaderDevReq header, TypeDevRptExtDisconnect requestBody) {

        // A one-way report with no response holder, so the result of withPullPrintSession is
        // dropped and a failure shows up only in the log written by handleResult.
        initIfRequired();

        logger.debug("disconnect");

        // Closes the pull-print session through its disconnect method, after the same device and
        // session ID resolution as the other pull-print handlers.
        withPullPrintSession(requestBody.getApplicationRegistration().getNode(), requestBody.getSession().getID(),
                KMServiceManager.PullPrintSession::disconnect);
    }

    @Override
    public void devRptExtJobStatus(TypeHeaderDevReq devRptExtJobStatusHeader, TypeDevRptExtJobStatus devRptExtJobStatusBody) {

    }

    @Override
    public void devReqExtConfirmStartJob(TypeHeaderDevReq devReqExtConfirmStartJobHeader,
                                           TypeDevReqExtConfirmStartJob devReqExtConfirmStartJobBody,
                                           Holder<TypeHeaderDevRes> devResExtConfirmStartJobHeader,
                                           Holder<TypeDevResExtConfirmStartJob> devResExtConfirmStartJobBody) {

    }

    @Override
    public void devReqExtNotifyCustomData(TypeHeaderDevReq devReqExtNotifyCustomDataHeader,
                                            TypeDevReqExtNotifyCustomData devReqExtNotifyCustomDataBody,
                                            Holder<TypeHeaderDevRes> devResExtNotifyCustomDataHeader,
                                            Holder<TypeDevResExtNotifyCustomData> devResExtNotifyCustomDataBody) {

    }
}
