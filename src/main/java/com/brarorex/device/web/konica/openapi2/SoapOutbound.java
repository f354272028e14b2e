package com.brarorex.device.web.konica.openapi2;

import com.brarorex.device.web.konica.ServiceException;

import biz.papercut.pcng.util.ApplicationInfo;
import biz.papercut.pcng.util.Messages;

import com.konicaminolta.header.extopenapi.TypeHeaderReq;
import com.konicaminolta.header.extopenapi.TypeHeaderRes;
import com.konicaminolta.header.extopenapi.Version;
import com.konicaminolta.service.extopenapi.ClientService;
import com.konicaminolta.service.extopenapi.ClientServicePortTypes;
import com.konicaminolta.service.extopenapi.CmTypeControl;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeRegistrationType;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.CmTypeSslSetting;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.Msg1TypeCustomSetting;
import com.konicaminolta.service.extopenapi.MsgTypeControl;
import com.konicaminolta.service.extopenapi.ReqAppButton;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.ReqAuthenticationInformation;
import com.konicaminolta.service.extopenapi.ReqOperatorInfo;
import com.konicaminolta.service.extopenapi.ResApplicationRegistration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppReqExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppReqExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtConfirm;
import com.konicaminolta.service.extopenapi.TypeAppResExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetApplicationList;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogin;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationControlList;
import com.konicaminolta.service.extopenapi.TypeAuthenticationDevice;
import com.konicaminolta.service.extopenapi.TypeAuthenticationFunction;
import com.konicaminolta.service.extopenapi.TypeAuthenticationOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypeControlListButton;
import com.konicaminolta.service.extopenapi.TypeControlState;
import com.konicaminolta.service.extopenapi.TypeControlStateList;
import com.konicaminolta.service.extopenapi.TypeControlStringControl;
import com.konicaminolta.service.extopenapi.TypeControlStringSelectionControl;
import com.konicaminolta.service.extopenapi.TypeDisusedControlList;
import com.konicaminolta.service.extopenapi.TypeJobNotifySetting;
import com.konicaminolta.service.extopenapi.TypeMustControlList;
import com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypePrimarySetting;
import com.konicaminolta.service.extopenapi.TypePullFunction;
import com.konicaminolta.service.extopenapi.TypePullPrint;
import com.konicaminolta.service.extopenapi.TypeScreenLinkButtonList;
import com.konicaminolta.service.extopenapi.TypeScreenScreenAuthentication;
import com.konicaminolta.service.extopenapi.TypeSecondarySetting;
import com.konicaminolta.service.extopenapi.TypeState;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.KonicaMessagesPackage;
import com.brarorex.server.lang.ext.device.SOAPLogMessageHandler;
import com.brarorex.server.lang.helper.WsClientSslConfig;

import jakarta.xml.ws.BindingProvider;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;

import java.net.MalformedURLException;
import java.net.URL;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.xml.namespace.QName;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the device identity, the callback host and ports the device is told to call back on, and
 * one port object that every outbound request goes through; loginSetup hands out a SetupSession
 * for the calls that need an auth key.
 */
public class SoapOutbound implements OpenAPIConstants, CustomizationConstants {
    private static final Logger logger = LoggerFactory.getLogger(SoapOutbound.class);

    /**
     * Message bundle for the localized labels, instructions and the release button name sent to
     * the device.
     */
    private static final Class<KonicaMessagesPackage> MESSAGES_CLASS = CustomizationConstants.MESSAGES_CLASS;

    private static final String OPEN_API_PATH = "/OpenAPI";

    /**
     * Connect and read limits in milliseconds, put into the request context before each call; a
     * device that does not answer within 30 seconds ends in a WebServiceException, which becomes a
     * SetupException.
     */
    private static final int CONNECT_TIMEOUT = 30 * 1000;
    private static final int READ_TIMEOUT = 30 * 1000;

    /*
     * Timeout the device uses for its callbacks to this server; same as the read timeout.
     */
    private static final long CALLBACK_TIMEOUT = 30 * 1000;

    /**
     * Used in every log prefix and in the node string of both application registrations, so device
     * 42 registers node PPCT42.
     */
    private final long _deviceID;
    private final String _debugName;

    /**
     * Written into the callback settings sent to the device: the authentication application gets
     * the SSL port, while pull print and its job notification get the plain port.
     */
    private final String _callbackHostName;
    private final int _callbackPortPlain;

    private final int _callbackPortSSL;

    /**
     * One port per instance taken from the shared service; its request context is rewritten on
     * every call, which is why handleCallResult is synchronized.
     */
    private final ClientServicePortTypes _openApiPort;

    /**
     * Created once when the class loads, from the WSDL bundled beside the generated service class,
     * with the SOAP payload logger attached; shared by all instances.
     */
    private static ClientService CLIENT_SERVICE = SOAPLogMessageHandler.attachPayloadLogger(new ClientService(ClientService.class.getResource("ClientService.wsdl"),
            new QName("http://www.konicaminolta.com/service/ExtOpenAPI", "ClientService")), ClientService.class);

    /**
     * Only stores values and obtains a port; no network call happens until a request method runs.
     */
    SoapOutbound(long deviceID, String debugName, String callbackHostName, int callbackPortPlain, int callbackPortSSL) {
        _deviceID = deviceID;

        _debugName = debugName;

        _callbackHostName = callbackHostName;
        _callbackPortPlain = callbackPortPlain;
        _callbackPortSSL = callbackPortSSL;

        _openApiPort = CLIENT_SERVICE.getOpenApiPort();
    }

    /**
     * Sends a confirm request with the setup function version and item code 3; nothing is
     * returned, so success simply means no SetupException was thrown.
     */
    void confirm(String hostname, int port) throws SetupException {
        final TypeAppReqExtConfirm requestBody = new TypeAppReqExtConfirm();
        requestBody.setFunctionVersion(getSetupVersion());
        requestBody.setItem((short)3);

        final Holder<TypeAppResExtConfirm> responseBody = new Holder<>();

        // The callback fills the holder and returns its result so handleCallResult can check it;
        // every request method below uses this pattern.
        handleCall(hostname, port, "confirm", new ClientCall() {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                client.appReqExtConfirm(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                return responseBody.value.getResult();
            }
        });
    }

    /**
     * Returns a fixed-size list of 20 slots indexed by application number minus one, with null in
     * each slot the device did not report.
     */
    List<String> getApplicationList(String hostname, int port) throws SetupException {
        final TypeAppReqExtGetApplicationList requestBody = new TypeAppReqExtGetApplicationList();
        requestBody.setFunctionVersion(getSetupVersion());

        final Holder<TypeAppResExtGetApplicationList> responseBody = new Holder<>();

        handleCall(hostname, port, "getApplicationList", new ClientCall() {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                client.appReqExtGetApplicationList(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                return responseBody.value.getResult();
            }
        });

        // Numbers outside 1..20 are dropped; entries No 2 "A" and No 25 "B" give a list whose
        // index 1 is "A" and all other slots null, and a repeated number keeps the last name seen.
        int maxAppNo = 20;
        // Arrays.asList over a new array, so callers may replace slots but cannot add or remove
        // them.
        List<String> names = Arrays.asList(new String[maxAppNo]);
        // Reached only after handleCall returned without throwing, so the response holder is
        // filled here.
        for (ResApplicationRegistration app : responseBody.value.getApplicationRegistrationList().getApplicationRegistration()) {
            debug("-- " + app.getNo() + "=" + app.getName());
            if (app.getNo() >= 1 && app.getNo() <= maxAppNo) {
                names.set(app.getNo() - 1, app.getName());
            }
        }
        return names;
    }

    /**
     * Logs in with the operator name and password and wraps the returned auth key in a
     * SetupSession for the same host and port; every session call depends on this step.
     */
    SetupSession loginSetup(String hostname, int port, String username, String password) throws SetupException {
        final TypeAppReqExtLogin requestBody = new TypeAppReqExtLogin();
        requestBody.setFunctionVersion(getSetupVersion());
        requestBody.setDeviceLock((short)1);
        ReqOperatorInfo operator = new ReqOperatorInfo();
        operator.setUserName(username);
        operator.setUserPassword(password);
        requestBody.setOperatorInfo(operator);

        final Holder<TypeAppResExtLogin> responseBody = new Holder<>();

        handleCall(hostname, port, "login", new ClientCall() {
            @Override
            public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                // Only the user name reaches the log; the password is written as a placeholder.
                debug("-- setup/username=" + requestBody.getOperatorInfo().getUserName()
                        + ",password=<not logged>");
                client.appReqExtLogin(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                return responseBody.value.getResult();
            }
        });

        // The auth key is the only value carried from the login response into the session, and it
        // is not logged either.
        String authKey = responseBody.value.getOperatorInfo().getAuthKey();
        debug("--> authKey=<not logged>");
        return new SetupSession(hostname, port, authKey);
    }

    /**
     * Inner class so it can use the outer port, callback settings, version helpers and
     * handleCallResult; each of its calls targets the host and port given at login.
     */
    class SetupSession {
        private final String _hostname;
        private final int _port;
        /**
         * One operator object that holds only the auth key, reused as the operator info of every
         * session request, logout included.
         */
        private final ReqOperatorInfo _operator;

        private SetupSession(String hostname, int port, String authKey) {
            _hostname = hostname;
            _port = port;

            _operator = new ReqOperatorInfo();
            _operator.setAuthKey(authKey);
        }

        /**
         * Registers the authentication application at slot appNo; when tentative is true a failed
         * call returns false instead of throwing.
         */
        boolean setAuthApplication(short appNo, boolean tentative) throws SetupException {
            final ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setFunctionVersion(getAuthVersion());
            registration.setName("PaperCut Authentication");
            registration.setID("PAPERCUT");
            registration.setNo(appNo);
            // Both registrations use the same ID and node and differ only in name, function
            // version and slot.
            registration.setNode("PPCT" + _deviceID);

            return setApplication(registration, tentative);
        }

        boolean setPullPrintApplication(short appNo, boolean tentative) throws SetupException {
            final ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setFunctionVersion(getPullPrintVersion());
            // Looks up the release button label without a locale argument, unlike the detail
            // screens, which take the caller's locale.
            registration.setName("PaperCut - "
                    + Messages.getString(MESSAGES_CLASS, "release-button-label")); /*$NON-NLS-1$*/
            registration.setID("PAPERCUT");
            registration.setNo(appNo);
            registration.setNode("PPCT" + _deviceID);

            return setApplication(registration, tentative);
        }

        /**
         * Shared by both register methods: the outer request carries the setup function version,
         * the registration inside carries the application's own version, and registration type
         * code 3 is always sent.
         */
        private boolean setApplication(
                final ReqApplicationRegistration registration,
                boolean tentative) throws SetupException {
            final TypeAppReqExtSetApplication requestBody = new TypeAppReqExtSetApplication();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            requestBody.setApplicationRegistration(registration);

            CmTypeRegistrationType regType = new CmTypeRegistrationType();
            regType.setType((short)3);

            requestBody.setRegistrationType(regType);

            final Holder<TypeAppResExtSetApplication> responseBody = new Holder<>();

            boolean success = true;

            try {
                // The session overload supplies the login host and port.
                handleCall("setApplication", new ClientCall() {
                    @Override
                    public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                        debug("-- no=" + registration.getNo()
                                + ",name=" + registration.getName()
                                + ",appType=" + registration.getFunctionVersion().getApplicationType());
                        client.appReqExtSetApplication(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                        return responseBody.value.getResult();
                    }
                });
            } catch (SetupException ex) {
                // With tentative false every failure propagates unchanged; with tentative true it
                // becomes a false return. An error result leaves a filled response whose code and
                // description are logged, while a fault or transport error does not.
                if (!tentative) {
                    throw ex;
                }
                success = false;

                // No response body when the call itself failed
                if (responseBody.value != null) {
                    CmTypeResult result = responseBody.value.getResult();
                    debug("--> error=" + result.getErrorInfo().getCode() + ", message=" + result.getErrorInfo().getDescription());
                }
            }
            return success;
        }

        /**
         * Clears slot appNo with a registration that carries only the number; tentative works as
         * in setApplication.
         */
        boolean deleteApplication(short appNo, boolean tentative) throws SetupException {
            final TypeAppReqExtDeleteApplication requestBody = new TypeAppReqExtDeleteApplication();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setNo(appNo);
            requestBody.setApplicationRegistration(registration);

            final Holder<TypeAppResExtDeleteApplication> responseBody = new Holder<>();

            boolean success = true;

            try {
                handleCall("deleteApplication", new ClientCall() {
                    @Override
                    public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                        debug("-- no=" + requestBody.getApplicationRegistration().getNo());
                        client.appReqExtDeleteApplication(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                        return responseBody.value.getResult();
                    }
                });
            } catch (SetupException ex) {
                if (!tentative) {
                    throw ex;
                }
                success = false;

                // No response body when the call itself failed
                if (responseBody.value != null) {
                    CmTypeResult result = responseBody.value.getResult();
                    debug("--> error=" + result.getErrorInfo().getCode() + ", message=" + result.getErrorInfo().getDescription());
                }
            }
            return success;
        }

        /**
         * Builds the whole authentication detail setting from the flags and labels and sends it
         * for slot appNo through setApplicationDetails. The locale picks the language of the texts
         * looked up here, while the username, password and ID button labels are used exactly as
         * passed.
         */
        void setAuthApplicationDetails(
                Locale locale,
                short appNo,

                // Tracking
                boolean showUsernameAndPassword,
                boolean showUserList,
                boolean showID,
                boolean maskID,
                boolean requireIdPin,
                boolean showAccount,
                boolean showAccountList,
                boolean allowBlankAccount,

                // Cards
                boolean acceptCard,
                boolean requireCardPin,
                boolean loginConfirmation,

                String authScreenTitle,
                String welcomeOverride1,
                String welcomeOverride2,

                String usernameButtonLabel,
                String passwordButtonLabel,
                String idNumberButtonLabel) throws SetupException {

            CmTypeDetailSetting detail = new CmTypeDetailSetting();
            TypeAuthentication authDetail = new TypeAuthentication();
            {
                // Primary and secondary callback settings are identical: both point at the
                // callback host's SSL port, share one SSL setting object and use the callback
                // timeout.
                TypeAuthenticationOpenAPIProtocolSetting apiSetting = new TypeAuthenticationOpenAPIProtocolSetting();
                CmTypeSslSetting sslSetting = new CmTypeSslSetting();
                sslSetting.setEnable((short)2);

                // Callback destination: the address/ports of the PaperCut server.
                {
                    TypePrimarySetting primaryServer = new TypePrimarySetting();
                    primaryServer.setAddress(_callbackHostName);
                    primaryServer.setPortNo(Long.valueOf(_callbackPortSSL));
                    primaryServer.setSslSetting(sslSetting);
                    primaryServer.setTimeOut(CALLBACK_TIMEOUT);

                    apiSetting.setPrimarySetting(primaryServer);
                }
                {
                    TypeSecondarySetting secondaryServer = new TypeSecondarySetting();
                    secondaryServer.setAddress(_callbackHostName);
                    secondaryServer.setPortNo(Long.valueOf(_callbackPortSSL));
                    secondaryServer.setSslSetting(sslSetting);
                    secondaryServer.setTimeOut(CALLBACK_TIMEOUT);

                    apiSetting.setSecondarySetting(secondaryServer);
                }
                authDetail.setAuthenticationOpenAPIProtocolSetting(apiSetting);
            }

            {
                // All function switches are fixed codes except the confirmation screen, which gets
                // 2 when loginConfirmation is set and 1 otherwise.
                TypeAuthenticationFunction function = new TypeAuthenticationFunction();
                function.setAuthentication((short)2);
                function.setConfirmationScreen((loginConfirmation ? (short)2 : (short)1));

                function.setCounterLimit((short)2);
                function.setCounterManagement((short)2);
                function.setDownloadType((short)2);
                function.setFunctionLimit((short)2);
                function.setUserAddress((short)1);
                function.setUserBox((short)1);
                function.setUserDefault((short)1);

                authDetail.setAuthenticationFunction(function);

            }
            /*
             * "controlList"
             * The controls the user can fill in on the authentication screen.
             */
            {
                // Controls are added in a fixed order, Account, Username, Password, ID, PIN, each
                // only when its flag asks for it; the array size is taken from the final count.
                TypeAuthenticationControlList controlList = new TypeAuthenticationControlList();
                if (showAccount) {
                    CmTypeControl control = new CmTypeControl();
                    control.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "account")); /*$NON-NLS-1$*/
                    control.setMessage(Messages.getString(MESSAGES_CLASS, locale, "account-instructions")); /*$NON-NLS-1$*/
                    control.setID("Account"); //$NON-NLS-1$
                    control.setMeaningType((short)1);
                    control.setUsageType((short)2);
                    // Allowing a blank account gives edit type 1, otherwise 3; the other controls
                    // below use the same 1 or 3 choice driven by other flags.
                    control.setEditType(allowBlankAccount ? (short)1 : (short)3);

                    // Type 9 goes with a string selection control that has a list button, and type
                    // 1 with a plain string control; both cap input at 0..64 characters.
                    if (showAccountList) {
                        control.setType((short)9);
                        TypeControlStringSelectionControl stringSelection = new TypeControlStringSelectionControl();
                        stringSelection.setValue(""); //$NON-NLS-1$
                        stringSelection.setListType((short)1);
                        {
                            TypeControlListButton listButton = new TypeControlListButton();
                            listButton.setID("AccountList"); //$NON-NLS-1$
                            listButton.setName(Messages.getString(MESSAGES_CLASS, locale, "account-list")); /*$NON-NLS-1$*/
                            stringSelection.setListButton(listButton);
                        }
                        stringSelection.setKeyBoardType((short)1);
                        stringSelection.setMin((short)0);
                        stringSelection.setMax((short)64);
                        control.setStringSelectionControl(stringSelection);

                    } else {
                        control.setType((short)1);
                        TypeControlStringControl stringControl = new TypeControlStringControl();
                        stringControl.setValue(""); //$NON-NLS-1$
                        stringControl.setDisplayType((short)1);
                        stringControl.setKeyBoardType((short)1);
                        stringControl.setMin((short)0);
                        stringControl.setMax((short)64);
                        control.setStringControl(stringControl);
                    }
                    controlList.getControl().add(control);
                }
                if (showUsernameAndPassword) {
                    {
                        CmTypeControl control = new CmTypeControl();
                        control.setCustomName(usernameButtonLabel);
                        control.setMessage(Messages.getString(MESSAGES_CLASS, locale, "username-instructions")); /*$NON-NLS-1$*/
                        control.setID("Username"); //$NON-NLS-1$
                        control.setMeaningType((short)2);
                        control.setUsageType((short)1);
                        // Username and password take their edit type from showID, while ID and PIN
                        // below take theirs from showUsernameAndPassword.
                        control.setEditType(showID ? (short)1 : (short)3);
                        // This could be string type or string selection type.

                        if (showUserList) {
                            control.setType((short)9);
                            TypeControlStringSelectionControl stringSelection = new TypeControlStringSelectionControl();
                            stringSelection.setValue(""); //$NON-NLS-1$
                            stringSelection.setListType((short)1);
                            {
                                TypeControlListButton listButton = new TypeControlListButton();
                                listButton.setID("UserList"); //$NON-NLS-1$
                                listButton.setName(Messages.getString(MESSAGES_CLASS, locale, "user-list")); /*$NON-NLS-1$*/
                                stringSelection.setListButton(listButton);
                            }
                            stringSelection.setKeyBoardType((short)1);
                            stringSelection.setMin((short)0);
                            stringSelection.setMax((short)64);

                            control.setStringSelectionControl(stringSelection);
                        } else {
                            control.setType((short)1);
                            TypeControlStringControl stringControl = new TypeControlStringControl();
                            stringControl.setValue(""); //$NON-NLS-1$
                            stringControl.setDisplayType((short)1);
                            stringControl.setKeyBoardType((short)1);
                            stringControl.setMin((short)0);
                            stringControl.setMax((short)64);
                            control.setStringControl(stringControl);
                        }
                        controlList.getControl().add(control);

                    }
                    {
                        CmTypeControl control = new CmTypeControl();
                        control.setCustomName(passwordButtonLabel);
                        control.setMessage(Messages.getString(MESSAGES_CLASS, locale, "password-instructions")); /*$NON-NLS-1$*/
                        control.setID("Password"); //$NON-NLS-1$
                        control.setMeaningType((short)3);
                        control.setUsageType((short)1);
                        control.setEditType(showID ? (short)1 : (short)3);
                        control.setType((short)1);
                        TypeControlStringControl stringControl = new TypeControlStringControl();
                        stringControl.setValue(""); //$NON-NLS-1$
                        // Display and keyboard codes of 2 are used for the password, the PIN and a
                        // masked ID; plain fields use 1.
                        stringControl.setDisplayType((short)2);
                        stringControl.setKeyBoardType((short)2);
                        stringControl.setMin((short)0);
                        stringControl.setMax((short)64);
                        control.setStringControl(stringControl);
                        controlList.getControl().add(control);
                    }
                }

                if (showID) {
                    {
                        CmTypeControl control = new CmTypeControl();
                        control.setCustomName(idNumberButtonLabel);
                        control.setMessage(Messages.getString(MESSAGES_CLASS, locale, "id-instructions")); /*$NON-NLS-1$*/
                        control.setID("ID"); //$NON-NLS-1$
                        control.setMeaningType((short)1);
                        control.setUsageType((short)2);
                        control.setEditType(showUsernameAndPassword ? (short)1 : (short)3);
                        control.setType((short)1);
                        TypeControlStringControl stringControl = new TypeControlStringControl();
                        stringControl.setValue(""); //$NON-NLS-1$
                        // maskID switches the display code and the keyboard code together.
                        stringControl.setDisplayType(maskID ? (short)2 : (short)1);
                        stringControl.setKeyBoardType(maskID ? (short)2 : (short)1);
                        stringControl.setMin((short)0);
                        stringControl.setMax((short)64);
                        control.setStringControl(stringControl);
                        controlList.getControl().add(control);
                    }
                }

                // A single PIN control covers both cases and is added when either the ID entry or
                // the card needs a PIN.
                if (requireIdPin || requireCardPin) {
                    {
                        CmTypeControl control = new CmTypeControl();
                        control.setCustomName(Messages.getString(MESSAGES_CLASS, locale, "pin")); /*$NON-NLS-1$*/
                        control.setMessage(Messages.getString(MESSAGES_CLASS, locale, "pin-instructions")); /*$NON-NLS-1$*/
                        control.setID("PIN"); //$NON-NLS-1$
                        control.setMeaningType((short)3);
                        control.setUsageType((short)2);
                        control.setEditType(showUsernameAndPassword ? (short)1 : (short)3);
                        control.setType((short)1);
                        TypeControlStringControl stringControl = new TypeControlStringControl();
                        stringControl.setValue(""); //$NON-NLS-1$
                        stringControl.setDisplayType((short)2);
                        stringControl.setKeyBoardType((short)2);
                        stringControl.setMin((short)0);
                        stringControl.setMax((short)64);
                        control.setStringControl(stringControl);
                        controlList.getControl().add(control);
                    }
                }
                // Example: showAccount and showID true, showUsernameAndPassword false and
                // requireCardPin true give Account, ID and PIN, so the array size is 3.
                controlList.setArraySize((short)controlList.getControl().size());
                authDetail.setControlList(controlList);
            }

            /*
             * "controlStateList"
             * The card reader and which controls are not used when a card is presented.
             */
            {
                // A single control state is sent, for a card reader whose identity strings are
                // fixed values.
                TypeControlStateList stateList = new TypeControlStateList();

                {
                    TypeControlState state = new TypeControlState();

                    {
                        TypeAuthenticationDevice cardReader = new TypeAuthenticationDevice();
                        cardReader.setProduct("HR330CS"); //$NON-NLS-1$
                        cardReader.setManufacturer("SAXA,Inc."); //$NON-NLS-1$
                        cardReader.setSerialNum("0000000000000000"); //$NON-NLS-1$
                        cardReader.setFwVersion("00000000"); //$NON-NLS-1$

                        state.setAuthenticationDevice(cardReader);
                    }

                    {
                        TypeState cardState = new TypeState();

                        {
                            // Username, Password and ID are always listed; PIN is added when no
                            // card PIN is required, and Account when an account is shown and may
                            // not be blank. With requireCardPin false, showAccount true and
                            // allowBlankAccount false the list holds five IDs and size 5, whether
                            // or not those controls were added above.
                            TypeDisusedControlList disusedControls = new TypeDisusedControlList();

                            {
                                MsgTypeControl control = new MsgTypeControl();
                                control.setID("Username"); //$NON-NLS-1$
                                disusedControls.getControl().add(control);
                            }
                            {
                                MsgTypeControl control = new MsgTypeControl();
                                control.setID("Password"); //$NON-NLS-1$
                                disusedControls.getControl().add(control);
                            }
                            {
                                MsgTypeControl control = new MsgTypeControl();
                                control.setID("ID"); //$NON-NLS-1$
                                disusedControls.getControl().add(control);
                            }
                            if (!requireCardPin) {
                                MsgTypeControl control = new MsgTypeControl();
                                control.setID("PIN"); //$NON-NLS-1$
                                disusedControls.getControl().add(control);
                            }
                            if (showAccount && !allowBlankAccount) {
                                MsgTypeControl control = new MsgTypeControl();
                                control.setID("Account"); //$NON-NLS-1$
                                disusedControls.getControl().add(control);
                            }
                            disusedControls.setArraySize((short)disusedControls.getControl().size());
                            cardState.setDisusedControlList(disusedControls);
                        }

                        {
                            // No "must have" controls.
                            TypeMustControlList mustHaveControls = new TypeMustControlList();
                            mustHaveControls.setArraySize((short)0);
                            cardState.setMustControlList(mustHaveControls);
                        }

                        state.setState(cardState);
                    }
                    stateList.getControlState().add(state);
                }

                /*
                 * State count.
                 * This must be equal to the number of ControlState's in the ControlStateList
                 */
                stateList.setArraySize((short)stateList.getControlState().size());
                authDetail.setControlStateList(stateList);
            }
            authDetail.setLangcode((short)2);

            /*
             * "Screen"
             * The message and title of the authentication screen.
             */
            {
                CmTypeScreen screen = new CmTypeScreen();
                screen.setID("AuthScreen"); //$NON-NLS-1$
                // The default message is built only when both overrides are null; if either is
                // set, the overrides are used and a null one becomes empty, so override1 "Hi" with
                // override2 null gives "Hi\n".
                if (welcomeOverride1 == null && welcomeOverride2 == null) {
                    String appInfo = ApplicationInfo.getInstance().getApplicationName() + " " + ApplicationInfo.getInstance().getVersion();
                    String accountMessage = "";
                    if (showAccount && !allowBlankAccount) {
                        if (showAccountList) {
                            accountMessage = Messages.getString(MESSAGES_CLASS, locale, "select-account"); /*$NON-NLS-1$*/
                        } else {
                            accountMessage = Messages.getString(MESSAGES_CLASS, locale, "select-account-0", "0"); /*$NON-NLS-1$*/
                        }
                    }
                    String authMessage = null;
                    // The first matching branch wins, so requireIdPin changes the text only when
                    // showID is also set; a card PIN is handled separately below.
                    if (showUsernameAndPassword && showID && requireIdPin) {
                        authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-username-id-pin"); //$NON-NLS-1$
                    } else if (showUsernameAndPassword && showID) {
                        authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-username-id"); //$NON-NLS-1$
                    } else if (showUsernameAndPassword) {
                        authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-username"); //$NON-NLS-1$
                    } else if (showID && requireIdPin) {
                        authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-id-pin"); //$NON-NLS-1$
                    } else if (showID) {
                        authMessage = Messages.getString(MESSAGES_CLASS, locale, "input-id"); //$NON-NLS-1$
                    }

                    // With no typed-entry text, the card or login-button text stands alone;
                    // otherwise the card alternative is appended after a space.
                    if (authMessage == null) {
                        if (acceptCard) {
                            if (requireCardPin) {
                                authMessage = Messages.getString(MESSAGES_CLASS, locale, "pin-and-swipe"); /*$NON-NLS-1$*/
                            } else {
                                authMessage = Messages.getString(MESSAGES_CLASS, locale, "swipe-card"); /*$NON-NLS-1$*/
                            }
                        } else {
                            authMessage = Messages.getString(MESSAGES_CLASS, locale, "press-login"); /*$NON-NLS-1$*/
                        }
                    } else if (acceptCard) {
                        if (requireCardPin) {
                            authMessage += " " + Messages.getString(MESSAGES_CLASS, locale, "or-pin-and-swipe"); /*$NON-NLS-1$*/
                        } else {
                            authMessage += " " + Messages.getString(MESSAGES_CLASS, locale, "or-swipe"); /*$NON-NLS-1$*/
                        }
                    }
                    // Example: username shown, no ID, a card accepted without PIN and no account
                    // give the app name and version, a line break, then the username text, a
                    // space, the swipe alternative and this period.
                    authMessage += ".";
                    screen.setMessage(appInfo + "\n" //$NON-NLS-1$
                            + accountMessage + (StringUtils.isEmpty(accountMessage) ? "" : " ")
                            + authMessage);
                } else {
                    screen.setMessage((welcomeOverride1 == null ? "" : welcomeOverride1 + "\n")
                            + (welcomeOverride2 == null ? "" : welcomeOverride2));
                }

                // Screen type and custom setting type are fixed codes, and the link button list is
                // sent empty with size 0.
                screen.setType((short)2);

                {
                    TypeScreenLinkButtonList linkList = new TypeScreenLinkButtonList();
                    linkList.setArraySize((short)0);
                    screen.setLinkButtonList(linkList);
                }
                {
                    TypeScreenScreenAuthentication screenAuth = new TypeScreenScreenAuthentication();
                    screenAuth.setTitle(authScreenTitle);

                    {
                        Msg1TypeCustomSetting customMsg = new Msg1TypeCustomSetting();
                        customMsg.setType((short)1);

                        screenAuth.setCustomSetting(customMsg);
                    }
                    screen.setAuthentication(screenAuth);
                }

                authDetail.setScreen(screen);
            }
            detail.setAuthentication(authDetail);

            setApplicationDetails(appNo, detail);
        }

        /**
         * Builds the pull print detail setting, pointing both the protocol callback and the job
         * notification callback at the callback host's plain port, then sends it through
         * setApplicationDetails.
         */
        void setPullPrintApplicationDetails(short appNo) throws SetupException {
            CmTypeDetailSetting detail = new CmTypeDetailSetting();

            {
                TypePullPrint pullPrintDetail = new TypePullPrint();

                {
                    TypeOpenAPIProtocolSetting details = new TypeOpenAPIProtocolSetting();

                    CmTypeSslSetting sslSetting = new CmTypeSslSetting();
                    // SSL code 1 goes with the plain port here, where the authentication setup
                    // pairs code 2 with the SSL port.
                    sslSetting.setEnable((short)1);

                    // Callback destination: the address/ports of the PaperCut server.
                    {
                        TypePrimarySetting primaryServer = new TypePrimarySetting();
                        primaryServer.setAddress(_callbackHostName);
                        primaryServer.setPortNo(Long.valueOf(_callbackPortPlain));
                        primaryServer.setSslSetting(sslSetting);
                        primaryServer.setTimeOut(CALLBACK_TIMEOUT);

                        details.setPrimarySetting(primaryServer);
                    }

                    pullPrintDetail.setOpenAPIProtocolSetting(details);
                }

                {
                    TypePullFunction functionDetail = new TypePullFunction();

                    // App node and authentication type are fixed values here, unlike the PPCT node
                    // sent at registration.
                    functionDetail.setAppNode("XXXX"); //$NON-NLS-1$

                    functionDetail.setAuthenticationType((short)2);

                    {
                        TypeJobNotifySetting jobNotify = new TypeJobNotifySetting();
                        jobNotify.setEntry((short)1);

                        // Job notification gets its own protocol setting and SSL setting objects,
                        // with the same host, port and timeout as the setting above.
                        TypeOpenAPIProtocolSetting details = new TypeOpenAPIProtocolSetting();

                        CmTypeSslSetting sslSetting = new CmTypeSslSetting();
                        sslSetting.setEnable((short)1);

                        // Callback destination: the address/ports of the PaperCut server.
                        {
                            TypePrimarySetting primaryServer = new TypePrimarySetting();
                            primaryServer.setAddress(_callbackHostName);
                            primaryServer.setPortNo(Long.valueOf(_callbackPortPlain));
                            primaryServer.setSslSetting(sslSetting);
                            primaryServer.setTimeOut(CALLBACK_TIMEOUT);

                            details.setPrimarySetting(primaryServer);
                        }
                        jobNotify.setOpenAPIProtocolSetting(details);

                        functionDetail.setJobNotifySetting(jobNotify);

                    }

                    pullPrintDetail.setPullFunction(functionDetail);
                }

                detail.setPullPrint(pullPrintDetail);
            }

            setApplicationDetails(appNo, detail);
        }

        /**
         * Common sender for both detail methods; the registration carries only the slot number.
         * The slot echoed in the response is logged, and the holder is filled whenever handleCall
         * returns normally.
         */
        void setApplicationDetails(short appNo, CmTypeDetailSetting detail) throws SetupException {
            final TypeAppReqExtSetApplicationDetails requestBody = new TypeAppReqExtSetApplicationDetails();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            ReqApplicationRegistration registration = new ReqApplicationRegistration();
            registration.setNo(appNo);
            requestBody.setApplicationRegistration(registration);
            requestBody.setDetailSetting(detail);

            final Holder<TypeAppResExtSetApplicationDetails> responseBody = new Holder<>();

            handleCall("setApplicationDetails", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    debug("-- no=" + requestBody.getApplicationRegistration().getNo());
                    client.appReqExtSetApplicationDetails(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
            debug("--> no=" + responseBody.value.getApplicationRegistration().getNo());
        }

        /**
         * setCustomApplicationSetting
         * @param buttonName
         * @throws SetupException 
         */
        void setCustomApplicationSetting(String buttonName) throws SetupException {
            // Sets the name of the custom application button; no slot number is sent with it.
            final TypeAppReqExtSetCustomApplicationSetting requestBody = new TypeAppReqExtSetCustomApplicationSetting();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);
            {
                ReqAppButton appButton = new ReqAppButton();
                appButton.setName(buttonName);
                requestBody.setAppButton(appButton);
            }

            final Holder<TypeAppResExtSetCustomApplicationSetting> responseBody = new Holder<>();

            handleCall("setCustomApplicationSetting", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    debug("-- buttonName=" + requestBody.getAppButton().getName());
                    client.appReqExtSetCustomApplicationSetting(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        /**
         * Turns device authentication on or off using the authentication function version rather
         * than the setup version; on sends setting code 4, off sends 1, and the other two codes
         * stay fixed.
         */
        void changeAuthenticationSetting(boolean on) throws SetupException {
            final TypeAppReqExtChangeAuthenticationSetting requestBody = new TypeAppReqExtChangeAuthenticationSetting();
            requestBody.setFunctionVersion(getAuthVersion());
            requestBody.setOperatorInfo(_operator);

            {
                ReqAuthenticationInformation authentication = new ReqAuthenticationInformation();
                authentication.setAuthSetting(on ? (short)4 : (short)1);

                authentication.setBoxAdmin((short)2);
                authentication.setPublicSetting((short)2);

                requestBody.setAuthenticationInformation(authentication);
            }

            final Holder<TypeAppResExtChangeAuthenticationSetting> responseBody = new Holder<>();

            handleCall("changeAuthenticationSetting", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    debug("-- setting=" + requestBody.getAuthenticationInformation().getAuthSetting());
                    client.appReqExtChangeAuthenticationSetting(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        void setIcon(short appNo) throws SetupException {
            // this is a no-op
        }

        /**
         * Sends the auth key one last time; no field of the session changes, so the object still
         * holds the key afterwards.
         */
        void logout() throws SetupException {
            final TypeAppReqExtLogout requestBody = new TypeAppReqExtLogout();
            requestBody.setFunctionVersion(getSetupVersion());
            requestBody.setOperatorInfo(_operator);

            final Holder<TypeAppResExtLogout> responseBody = new Holder<>();

            handleCall("logout", new ClientCall() {
                @Override
                public CmTypeResult run(ClientServicePortTypes client) throws Fault {
                    client.appReqExtLogout(getRequestHeader(), requestBody, getResponseHeader(), responseBody);
                    return responseBody.value.getResult();
                }
            });
        }

        /**
         * Same logging around the call as the outer handleCall, but with the login host and port
         * and the session's own log prefix.
         */
        private void handleCall(String methodName, ClientCall clientCall) throws SetupException {
            debug(methodName + "?");

            handleCallResult(_hostname, _port, methodName, clientCall);

            debug(methodName + " ok");
        }

        /**
         * Adds a setup prefix before the outer prefix, so with debug name dev and device 7 a line
         * reads (dev/7):(setup/mfp:50003): logout ok.
         */
        private void debug(String message) {
            SoapOutbound.this.debug("(setup/" + _hostname + ":" + _port + "): " + message);
        }
    }

    /**
     * Performs exactly one port request, filling the caller's response holder and returning its
     * result for handleCallResult to check.
     */
    interface ClientCall {
        CmTypeResult run(ClientServicePortTypes client) throws Fault;
    }

    /**
     * Logs the method name with a question mark before the call and with ok after it; the ok line
     * appears only when no SetupException was thrown.
     */
    private void handleCall(final String hostname, final int port, String methodName, ClientCall clientCall) throws SetupException {
        debug(methodName + "?");
        handleCallResult(hostname, port, methodName, clientCall);
        debug(methodName + " ok");
    }

    /**
     * Synchronized on this instance because the endpoint and timeouts live in the port's request
     * context; without it one thread could reset the address while another thread's request is
     * being sent. Every failure path leaves as SetupException.
     */
    private synchronized void handleCallResult(final String hostname, final int port, String methodName, ClientCall clientCall) throws SetupException {
        CmTypeResult result;
        try {
            WsClientSslConfig.configureNoTrustAndHostnameChecks((BindingProvider)_openApiPort);

            URL url = new URL("https", hostname, port, OPEN_API_PATH); //$NON-NLS-1$

            Map<String, Object> requestContext = ((BindingProvider)_openApiPort).getRequestContext();
            requestContext.put(BindingProvider.ENDPOINT_ADDRESS_PROPERTY, url.toString());
            requestContext.put(com.sun.xml.ws.developer.JAXWSProperties.CONNECT_TIMEOUT, CONNECT_TIMEOUT);
            requestContext.put(com.sun.xml.ws.developer.JAXWSProperties.REQUEST_TIMEOUT, READ_TIMEOUT);

            result = clientCall.run(_openApiPort);
        } catch (KeyManagementException | NoSuchAlgorithmException ex) {
            throw new SetupException(ex.getMessage(), ex);
        } catch (Fault fault) {
            // A SOAP fault is reported by its fault code and fault string.
            throw new SetupException(fault.getFaultInfo().getFaultcode() + " " + fault.getFaultInfo().getFaultstring(), fault);
        } catch (WebServiceException ex) {
            throw new SetupException(ex.getMessage(), ex);
        } catch (MalformedURLException ex) {
            throw new SetupException(ex.getMessage(), ex);
        }

        // A result info of 2 counts as a failed request and is reported with the device's error
        // code and description; the response holder is already filled then, which the tentative
        // handlers rely on.
        if (result.getResultInfo() == 2) {
            throw new SetupException(methodName + ": error=" + result.getErrorInfo().getCode() + ", message=" + result.getErrorInfo().getDescription());
        }
    }

    /**
     * Builds a new header for every request, with application ID 0, version 101.0 and empty user
     * name and password, so no header state is shared between calls.
     */
    private TypeHeaderReq getRequestHeader() {
        TypeHeaderReq requestHeader = new TypeHeaderReq();
        requestHeader.setApplicationID(0L);
        Version version = new Version();
        version.setMajor(101L);
        version.setMinor(0L);

        requestHeader.setVersion(version);
        requestHeader.setUserName("");
        requestHeader.setPassword("");
        return requestHeader;
    }

    /**
     * A fresh holder per call; the response header the port writes into it is never read.
     */
    private Holder<TypeHeaderRes> getResponseHeader() {
        return new Holder<>();
    }

    /**
     * The setup version goes on every setup-level request; the authentication and pull print
     * versions are used for their registrations, and the authentication version also for
     * changeAuthenticationSetting.
     */
    private CmTypeFunctionVersion getSetupVersion() {
        return getFunctionVersion(6, 1, 2);
    }

    private CmTypeFunctionVersion getAuthVersion() {
        return getFunctionVersion(5, 1, 1);
    }

    private CmTypeFunctionVersion getPullPrintVersion() {
        return getFunctionVersion(3, 1, 1);
    }

    /**
     * Passes type, major and minor straight to ApiUtils and returns a new object each time.
     */
    private CmTypeFunctionVersion getFunctionVersion(final int type, final int major, final int minor) {
        return ApiUtils.getFunctionVersion(type, major, minor);
    }

    /**
     * Prefixes every line with the debug name and device ID, so device 7 named dev logs
     * (dev/7):setApplication?, at debug level.
     */
    private void debug(String message) {
        logger.debug("(" + _debugName + "/" + _deviceID + "):" + message);
    }
}
