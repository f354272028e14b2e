/*
 * Registers and configures the authentication, print release and scan applications on a device
 * through its OpenAPI SOAP interface. Each request goes through the shared outbound connection's
 * handleCall and carries one operator info holding this session's auth key. The constructor builds
 * the three application detail objects once and reads the device's default shortcut list, and
 * subclasses then fill in screens and details through the abstract hooks. Each setup method
 * deletes an installed app, registers a new one through a fallback chain of solution keys and
 * writes the device-assigned number back to the outbound registration. Wrappers named with a try
 * prefix turn failures into null or false, so optional steps do not stop setup.
 */
package com.brarorex.device.web.konica;

import biz.papercut.pcng.util.ApplicationInfo;
import biz.papercut.pcng.util.NetworkUtils;

import com.google.common.base.MoreObjects;
import com.google.common.base.Preconditions;
import com.google.common.base.Throwables;
import com.google.common.collect.Iterables;
import com.konicaminolta.service.extopenapi.AccountMapConfiguration;
import com.konicaminolta.service.extopenapi.CmTypeDetailSetting;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeLinkButton;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.CmTypeScreen;
import com.konicaminolta.service.extopenapi.DocumentSize;
import com.konicaminolta.service.extopenapi.DocumentSizeList;
import com.konicaminolta.service.extopenapi.MsgTypeIcon;
import com.konicaminolta.service.extopenapi.PrintConfiguration;
import com.konicaminolta.service.extopenapi.PrintWithoutAuthSetting;
import com.konicaminolta.service.extopenapi.ReqAppButton;
import com.konicaminolta.service.extopenapi.ReqApplicationLogoIcon;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.ReqAuthenticationInformation;
import com.konicaminolta.service.extopenapi.ReqBoxProcessing;
import com.konicaminolta.service.extopenapi.ReqOperatorInfo;
import com.konicaminolta.service.extopenapi.ReqUser;
import com.konicaminolta.service.extopenapi.ResApplicationRegistration;
import com.konicaminolta.service.extopenapi.ScanConfiguration;
import com.konicaminolta.service.extopenapi.ScreenPartsList;
import com.konicaminolta.service.extopenapi.SpecialAddressList;
import com.konicaminolta.service.extopenapi.TypeAppReqExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppReqExtClearUserProperties;
import com.konicaminolta.service.extopenapi.TypeAppReqExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtGetDeviceSetting;
import com.konicaminolta.service.extopenapi.TypeAppReqExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetAccountMapConfiguration;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetDeviceSetting;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetIcon;
import com.konicaminolta.service.extopenapi.TypeAppResExtChangeAuthenticationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtClearUserProperties;
import com.konicaminolta.service.extopenapi.TypeAppResExtDeleteApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtGetDeviceSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtLogout;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetAccountMapConfiguration;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetApplicationDetails;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetCustomApplicationSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetDeviceSetting;
import com.konicaminolta.service.extopenapi.TypeAppResExtSetIcon;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationControlList;
import com.konicaminolta.service.extopenapi.TypeAuthenticationFunction;
import com.konicaminolta.service.extopenapi.TypeControlStateList;
import com.konicaminolta.service.extopenapi.TypePullPrint;
import com.konicaminolta.service.extopenapi.TypeScan;
import com.konicaminolta.service.extopenapi.TypeScreenLinkButtonList;
import com.konicaminolta.service.extopenapi.TypeScreenScreenAuthentication;
import com.brarorex.device.web.konica.setup.ApplicationRegistrationHelper;
import com.brarorex.device.web.konica.standard.ui.ScreenAccountSelection;
import com.brarorex.device.web.konica.standard.ui.ScreenPinEntry;
import com.brarorex.device.web.konica.standard.ui.ScreenSelfAssociation;
import com.brarorex.device.web.konica.standard.ui.ScreenStart;
import com.brarorex.server.lang.PaperSizeEnum;
import com.brarorex.server.lang.ext.device.AuthenticationOptions;

import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceException;

import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.time.LocalDateTime;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.Currency;
import java.util.EnumSet;
import java.util.List;
import java.util.Locale;
import java.util.Set;

import javax.annotation.Nullable;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang.StringUtils;
import org.apache.commons.lang.WordUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Abstract base holding one setup session's state: the outbound connection, the operator info and
 * the detail objects that subclasses fill in before they are sent. Subclasses supply the
 * auth-screen, pull-print and scan detail steps, and this class supplies the shared request
 * plumbing.
 */
public abstract class SetupSession {
    private static final Logger logger = LoggerFactory.getLogger(SetupSession.class);

    /**
     * Cap on custom controls the auth screens may use. buildAuthScreens adds the self-association
     * screen only when at least two of these slots are still free.
     */
    private static final int MAX_FIELDS = 6;
    /**
     * Wrap width in characters for the generated welcome prompt on the start screen.
     */
    private static final int MAX_CHARS_PER_LINE = 40;

    private final KonicaSoapOutbound soapOutbound;
    /**
     * Sent with every request so the device ties each call to the same auth key. debugInfoPrefix
     * also reads it, so it must be set before any logging call.
     */
    private final ReqOperatorInfo operator;
    /**
     * Defaults to true. It is read only by setAccountMapConfiguration, which returns without
     * sending a request when it is false.
     */
    private boolean useAccountMap = true;

    /**
     * Built once in the constructor. The auth screen builders later replace its screen, control,
     * screen-parts and control-state lists in place.
     */
    protected final TypeAuthentication authDetail;
    /**
     * The pull-print and scan details share one callback host, one port and one SSL flag, all
     * chosen in the constructor.
     */
    protected final TypePullPrint pullPrintDetail;
    protected final TypeScan scanDetail;

    /**
     * Status callback passed in by the device manager and exposed to subclasses.
     */
    protected final KMDeviceManager.StatusCallback statusCallback;

    /**
     * Factory for the registration, detail, function and request bodies built throughout this
     * session.
     */
    private final ApplicationRegistrationHelper regHelper = new ApplicationRegistrationHelper();

    /**
     * Order matters here. operator must carry the auth key before any detail builder or device
     * call runs, because debugInfoPrefix reads it and tryGetDeviceSetting sends it to the device.
     */
    protected SetupSession(KonicaSoapOutbound soapOutbound, final String authKey,
            final KMDeviceManager.StatusCallback statusCallback) {
        this.soapOutbound = soapOutbound;
        this.operator = new ReqOperatorInfo();
        operator.setAuthKey(authKey);

        // The auth details always use the SSL callback port, whatever the app SSL setting says.
        // The timeout argument 30L is passed the same way to all three helpers.
        authDetail =
                regHelper.createAuthDetails(
                        soapOutbound.getConfig(),
                        getAuthenticationFunction(soapOutbound.getConfig().isAccountConfirmation(), soapOutbound.getConfig().isCustomMyPanel()),
                        soapOutbound.getCallbackHostName(),
                        soapOutbound.getCallbackPortSSL(),
                        30L,
                        debugInfoPrefix());

        // Flag value 2 goes with the SSL port and value 1 with the plain port. Both change
        // together in the branch below, so flag and port always match.
        short sslEnabled = 2;
        int portToUse = soapOutbound.getCallbackPortSSL();
        if (!soapOutbound.getConfig().getUseSslForApps()) {
            sslEnabled = 1;
            portToUse = soapOutbound.getCallbackPortPlain();
        }

        pullPrintDetail =
                regHelper.createPullPrintDetails(
                        soapOutbound.getCallbackHostName(),
                        portToUse,
                        30L,
                        debugInfoPrefix(),
                        sslEnabled);

        scanDetail =
                regHelper.createScanDetails(
                        soapOutbound.getCallbackHostName(),
                        portToUse,
                        30L,
                        debugInfoPrefix(),
                        sslEnabled);

        this.statusCallback = statusCallback;

        // populate the settings shortcut menu based on what's already on the device
        TypeAppResExtGetDeviceSetting typeAppResExtGetDeviceSetting =
                tryGetDeviceSetting((short) 3);
        // Each level is null-checked because the read returns null on failure, and the device
        // response may omit the panel setting or its shortcut list. In those cases the outbound
        // connection keeps whatever list it already had.
        if (typeAppResExtGetDeviceSetting != null
                && typeAppResExtGetDeviceSetting.getDefaultPanelSetting() != null
                && typeAppResExtGetDeviceSetting.getDefaultPanelSetting().getShortCutList()
                        != null) {
            // Stores the device's current shortcut list on the outbound connection, shared with
            // whatever later builds the settings shortcut menu.
            soapOutbound.setDefaultShortCutList(
                    typeAppResExtGetDeviceSetting.getDefaultPanelSetting().getShortCutList());
        }
    }

    protected KonicaSoapOutbound getDevice() {
        return soapOutbound;
    }

    protected ReqOperatorInfo getOperator() {
        return operator;
    }

    private boolean isUseAccountMap() {
        return useAccountMap;
    }

    /**
     * Takes effect only if called before setAccountMapConfiguration, which is the only reader.
     */
    protected void setUseAccountMap(boolean useAccountMap) {
        this.useAccountMap = useAccountMap;
    }

    /**
     * Registers the app and returns the number the device assigned. At API levels of 35 and above
     * it tries the global key first, then each vendor key, then each regional key. It moves on
     * only when the device reports a solution-key error; any other SetupException stops the chain
     * at once.
     */
    private short trySetApplication(final ReqApplicationRegistration registration)
            throws SetupException {
        // Some newer models require a "solution key" to be set in setApplication
        int version =
                Integer.parseInt(
                        String.valueOf(
                                String.valueOf(registration.getFunctionVersion().getMajor())
                                        + String.valueOf(registration.getFunctionVersion().getMinor())));
        // Major and minor are joined as digit strings, not added. Major 3 with minor 5 gives "35"
        // and needs a key, while 3.4 gives 34 and registers with no key.
        if (version >= 35) {
            logger.debug(
                    "{}solution key file is required for OpenAPI version level: {}",
                    debugInfoPrefix(),
                    resolveFunctionVersion(registration.getFunctionVersion()));

            try {
                return setApplication(
                        registration, getDevice().loadSolutionKey("SolKey_PaperCut.Global.slk"));
            } catch (SetupException ex) {
                // Only a solution-key error falls through to the vendor keys; the catch re-throws
                // anything else.
                if (!ApiUtils.isSolutionKeyError(ex)) {
                    throw ex;
                }
            }

            try {
                logger.debug(
                        "Registration using KM global solution key failed. Attempting registration using vendor solution keys");
                // An empty vendor list makes the precondition throw IllegalStateException. The
                // SetupException catch below does not intercept it, so the regional keys are not
                // reached in that case.
                return registerApplicationWithAnySolutionKey(
                        registration, soapOutbound.getVendorSolutionKeyFileNames());
            } catch (SetupException ex) {
                if (!ApiUtils.isSolutionKeyError(ex)) {
                    throw ex;
                }
            }

            logger.debug(
                    "Registration using vendor solution keys failed. Attempting registration using regional solution keys");
            // Last stage: any failure here, whether a key error or not, reaches the caller.
            return registerApplicationWithAnySolutionKey(
                    registration, soapOutbound.getRegionalSolutionKeyFileNames());
        }

        return setApplication(registration, null);
    }

    /**
     * Uses Locale.ROOT so the digits stay ASCII. Major 3 with minor 5 gives "3.5".
     */
    String resolveFunctionVersion(CmTypeFunctionVersion functionVersion) {
        return String.format(
                Locale.ROOT, "%d.%d", functionVersion.getMajor(), functionVersion.getMinor());
    }

    /**
     * Tries the keys in list order and returns the first number the device accepts. A non-key
     * error aborts the loop at once. If every key fails with a key error, the last of those errors
     * is thrown.
     */
    private short registerApplicationWithAnySolutionKey(
            final ReqApplicationRegistration registration, final List<String> solutionKeys)
            throws SetupException {
        // Guards the final throw: with no keys, propagateError would stay null and throwing it
        // would raise a NullPointerException.
        Preconditions.checkState(!solutionKeys.isEmpty(), "No solution keys available");
        SetupException propagateError = null;

        for (String solutionKey : solutionKeys) {
            logger.debug("{}Registering KM with solution key: {}", debugInfoPrefix(), solutionKey);
            try {
                return setApplication(registration, getDevice().loadSolutionKey(solutionKey));
            } catch (SetupException ex) {
                if (!ApiUtils.isSolutionKeyError(ex)) {
                    throw ex;
                }
                propagateError = ex;
            }
        }

        // Reached only after every key failed with a key error, so propagateError holds the last
        // one.
        throw propagateError;
    }

    /**
     * Sends one setApplication request. A null solution key is passed through to the body builder,
     * which is the path for levels below 35. handleCall judges success from the result the lambda
     * returns and reports failure as SetupException, which the catch below logs.
     */
    private short setApplication(
            final ReqApplicationRegistration registration, @Nullable final String solutionKey)
            throws SetupException {
        TypeAppReqExtSetApplication requestBody =
                regHelper.createBody(
                        soapOutbound.getSetupVersion(),
                        operator,
                        registration,
                        solutionKey,
                        soapOutbound.getConfig().isAutoRegistering());

        // The SOAP client fills this Holder, so it is declared outside the lambda. That lets the
        // code read it both after success and in the catch.
        Holder<TypeAppResExtSetApplication> responseBody = new Holder<TypeAppResExtSetApplication>();
        try {
            soapOutbound.handleCall(
                    "setApplication",
                    client -> {
                        // A null requested number logs as <AUTO>. The number actually used is read
                        // from the response afterwards.
                        logger.debug(
                                "{}-- no={},name={},appType={},functionVersion={}.{}",
                                debugInfoPrefix(),
                                (registration.getNo() == null ? "<AUTO>" : registration.getNo()),
                                registration.getName(),
                                OpenApiMessageSpec.ApplicationType.valueOf(
                                        registration.getFunctionVersion().getApplicationType()),
                                registration.getFunctionVersion().getMajor(),
                                registration.getFunctionVersion().getMinor());
                        client.appReqExtSetApplication(
                                KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                                requestBody,
                                soapOutbound.getResponseHeader(),
                                responseBody);
                        // Hands the device result back to handleCall, which decides from it
                        // whether the call failed.
                        return responseBody.value.getResult();
                    });
            // Returns the device-assigned number, which the setup methods compare with the number
            // they requested.
            return responseBody.value.getApplicationRegistration().getNo();
        } catch (SetupException ex) {
            // Logs the device's error code and description, then re-throws the same exception
            // unchanged.
            CmTypeResult result = responseBody.value.getResult();
            logger.debug(
                    "{}--> error={}, message={}",
                    debugInfoPrefix(),
                    result.getErrorInfo().getCode(),
                    result.getErrorInfo().getDescription());
            throw ex;
        }
    }

    /**
     * Removes the registration for appNo. With tentative true, a device-reported failure is logged
     * and false is returned, but a WebServiceException cause is still thrown. With tentative
     * false, every SetupException propagates to the caller.
     */
    boolean deleteApplication(short appNo, boolean tentative) throws SetupException {
        TypeAppReqExtDeleteApplication requestBody = new TypeAppReqExtDeleteApplication();
        requestBody.setFunctionVersion(soapOutbound.getSetupVersion());
        requestBody.setOperatorInfo(operator);
        // Looks up the stored registration for this number on the outbound connection and sends it
        // as the target.
        ReqApplicationRegistration registration =
                soapOutbound.getApplicationRegistration(Short.valueOf(appNo));
        requestBody.setApplicationRegistration(registration);

        Holder<TypeAppResExtDeleteApplication> responseBody =
                new Holder<TypeAppResExtDeleteApplication>();
        boolean success;
        try {
            soapOutbound.handleCall(
                    "deleteApplication",
                    client -> {
                        logger.debug(
                                "{}-- no={}",
                                debugInfoPrefix(),
                                requestBody.getApplicationRegistration().getNo());
                        client.appReqExtDeleteApplication(
                                KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                                requestBody,
                                soapOutbound.getResponseHeader(),
                                responseBody);
                        return responseBody.value.getResult();
                    });
            // Set only when handleCall returns without throwing.
            success = true;
        } catch (SetupException ex) {
            if (tentative) {
                success = false;
                if (ex.getCause() != null) {
                    // throwIfInstanceOf throws the cause itself, unwrapped, when it is a
                    // WebServiceException. Any other cause falls through to the logging below.
                    Throwables.throwIfInstanceOf(ex.getCause(), WebServiceException.class);
                }

                CmTypeResult result = responseBody.value.getResult();
                logger.debug(
                        "{}--> error={}, message={}",
                        debugInfoPrefix(),
                        result.getErrorInfo().getCode(),
                        result.getErrorInfo().getDescription());
            } else {
                throw ex;
            }
        }

        return success;
    }

    /**
     * Hook for subclasses to build and send the auth app's screens and details. It returns the
     * pre-auth results the built screens can handle.
     */
    protected abstract Set<PreAuthResult> setAuthApplicationDetails(
            final Locale locale,
            final AuthenticationOptions options,
            final KMExtDeviceConfig config,
            final boolean adaptiveKeyboard)
            throws SetupException;

    /**
     * Sets the start screen on authDetail: a welcome message, a single About link button and the
     * auth title.
     */
    protected void buildMainAuthScreen(
            TypeAuthentication authDetail,
            AuthenticationOptions options,
            Locale locale,
            String authScreenTitle,
            @Nullable String welcomeOverride1,
            @Nullable String welcomeOverride2) {
        logger.debug(
                "buildMainAuthScreen: authScreenTitle={}, welcomeOverride1={}, welcomeOverride2={}",
                authScreenTitle,
                welcomeOverride1,
                welcomeOverride2);
        String authMessage = null;

        // The override branch is chosen when either override is non-empty. Inside it,
        // whitespace-only overrides are then dropped by isBlank.
        if (StringUtils.isEmpty(welcomeOverride1) && StringUtils.isEmpty(welcomeOverride2)) {
            String appInfo =
                    ApplicationInfo.getInstance().getApplicationName()
                            + " "
                            + ApplicationInfo.getInstance().getVersion();

            // Picks one prompt key from the typed login methods: username and ID together,
            // username only, or ID only. authMessage stays null when neither is allowed.
            if (options.isAllowLoginByUsernamePassword() && options.isAllowLoginById()) {
                authMessage = Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, locale, "input-username-id");
            } else if (options.isAllowLoginByUsernamePassword()) {
                authMessage = Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, locale, "input-username");
            } else if (options.isAllowLoginById()) {
                authMessage = Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, locale, "input-id");
            }

            // With no typed login, card login gives the swipe prompt and every other case gives
            // the press-login prompt. With a typed login, card login appends the or-swipe phrase,
            // for example the username prompt followed by the or-swipe phrase.
            if (authMessage == null) {
                if (options.isAllowLoginByCard()) {
                    authMessage = Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, locale, "swipe-card");
                } else {
                    authMessage = Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, locale, "press-login");
                }
            } else {
                if (options.isAllowLoginByCard()) {
                    authMessage =
                            authMessage
                                    + " "
                                    + Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, locale, "or-swipe");
                }
            }
            // Adds the final period and wraps at MAX_CHARS_PER_LINE with newlines, never splitting
            // a long word. The application name and version go on the line above, so a
            // 55-character prompt becomes two lines under the name line.
            authMessage =
                    appInfo + "\n" + WordUtils.wrap(authMessage + ".", MAX_CHARS_PER_LINE, "\n", false);
        } else {
            // Blank overrides are skipped, and override1 is followed by a newline only when
            // present. "A" and "B" give "A\nB", while only "B" gives "B".
            authMessage =
                    (StringUtils.isBlank(welcomeOverride1) ? "" : welcomeOverride1 + "\n")
                            + (StringUtils.isBlank(welcomeOverride2) ? "" : welcomeOverride2);
        }

        TypeScreenLinkButtonList linkList = new TypeScreenLinkButtonList();
        // The array size must match the one button added below.
        linkList.setArraySize((short) 1);
        CmTypeLinkButton aboutButton =
                ApiUtils.createDynamicLinkButton(
                        "AboutButton", Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, locale, "about"));
        linkList.getLinkButton().add(aboutButton);

        // Screen type 2 and the name StartScreen are fixed values. The auth title goes into a
        // separate authentication part attached to the screen.
        CmTypeScreen screen = ApiUtils.createScreen((short) 2, "StartScreen", authMessage, linkList);
        TypeScreenScreenAuthentication screenAuth = ApiUtils.createAuthScreen(authScreenTitle);
        screen.setAuthentication(screenAuth);
        authDetail.setScreen(screen);
    }

    /**
     * Rebuilds the auth screens from scratch and returns the pre-auth results the device can
     * report with them. ok and accountRequired are always included; pinRequired and
     * selfAssocRequired are added only when their screens are.
     */
    private EnumSet<PreAuthResult> buildAuthScreens(
            TypeAuthentication authDetail,
            AuthenticationOptions options,
            Locale locale,
            boolean showUserList,
            boolean showAccountCode,
            boolean showAccountSearch,
            boolean allowAccountList,
            boolean allowHostBasedLogin,
            String usernameButtonLabel,
            String passwordButtonLabel,
            String idNumberButtonLabel,
            boolean adaptiveKeyboard,
            boolean usernameMandatory) {
        logger.debug(
                "buildAuthScreens: showUserList={}, showAccountCode={}, showAccountSearch={}, "
                        + "allowAccountList={}, allowHostBasedLogin={}, userNameButtonLabel={}, passwordButtonLabel={}, "
                        + "idNumberButtonLabel={}, adaptiveKeyboard={}",
                showUserList,
                showAccountCode,
                showAccountSearch,
                allowAccountList,
                allowHostBasedLogin,
                usernameButtonLabel,
                passwordButtonLabel,
                idNumberButtonLabel,
                adaptiveKeyboard);
        // Fresh lists discard controls from any earlier build, so the free-slot count below counts
        // only controls added in this call.
        authDetail.setControlList(new TypeAuthenticationControlList());
        authDetail.setScreenPartsList(new ScreenPartsList());
        authDetail.setControlStateList(new TypeControlStateList());

        EnumSet<PreAuthResult> authScreens = EnumSet.of(PreAuthResult.ok);
        authScreens.add(PreAuthResult.accountRequired);

        // The start and account selection screens go first, because the later screens depend on
        // how many controls these used.
        ScreenStart.setup(
                authDetail,
                locale,
                options.isAllowLoginByUsernamePassword(),
                showUserList,
                usernameButtonLabel,
                passwordButtonLabel,
                idNumberButtonLabel,
                options.isAllowLoginById(),
                options.isMaskIdNumber(),
                adaptiveKeyboard);

        ScreenAccountSelection.setup(
                authDetail,
                locale,
                showAccountCode,
                showAccountSearch,
                allowAccountList,
                allowHostBasedLogin);

        // A PIN screen is needed when card or ID login is both allowed and set to require a PIN.
        // For example, card login with a card PIN adds it even when ID login is off.
        boolean usePinAuth =
                (options.isAllowLoginByCard() && options.isPinRequiredForCard())
                        || (options.isAllowLoginById() && options.isPinRequiredForId());

        if (usePinAuth) {
            ScreenPinEntry.setup(authDetail, locale, adaptiveKeyboard);
            authScreens.add(PreAuthResult.pinRequired);
            logger.debug("Add custom PIN screen");
        }

        // Self-association needs two control slots. With 4 controls used, 6 - 4 = 2 and the screen
        // can be added; with 5 used, only 1 is left and it is skipped with a debug log.
        int usedControls = authDetail.getControlList().getControl().size();

        if ((MAX_FIELDS - usedControls) >= 2) {
            if (options.isAllowSelfAssociationWithCard()) {
                ScreenSelfAssociation.setup(
                        authDetail,
                        locale,
                        true,
                        showUserList,
                        usernameButtonLabel,
                        passwordButtonLabel,
                        adaptiveKeyboard,
                        usernameMandatory);
                authScreens.add(PreAuthResult.selfAssocRequired);
                logger.debug("Add custom self-association screen");
            }
        } else {
            logger.debug(
                    "Not enough custom controls spots left for additional screens: {}",
                    (MAX_FIELDS - usedControls));
        }

        // Array sizes are set last so they match every control, part and state added by all the
        // setup calls above. The short cast matches the field type.
        authDetail.getControlList().setArraySize((short) authDetail.getControlList().getControl().size());
        authDetail
                .getScreenPartsList()
                .setArraySize((short) authDetail.getScreenPartsList().getScreenParts().size());
        authDetail
                .getControlStateList()
                .setArraySize((short) authDetail.getControlStateList().getControlState().size());

        return authScreens;
    }

    // Must be called after registering the app
    void setAccountMapConfiguration() throws SetupException {
        // Sends a fixed account map configuration for the auth app number held by the outbound
        // connection. When useAccountMap is false, nothing is sent.
        short appNo = soapOutbound.getAuthAppNo();
        if (!isUseAccountMap()) {
            logger.debug("{}Skip account map config for app: {}", debugInfoPrefix(), appNo);
            return;
        }

        TypeAppReqExtSetAccountMapConfiguration requestBody =
                new TypeAppReqExtSetAccountMapConfiguration();
        requestBody.setFunctionVersion(soapOutbound.getSetupVersion());
        requestBody.setOperatorInfo(operator);
        ReqApplicationRegistration registration =
                soapOutbound.getApplicationRegistration(Short.valueOf(appNo));
        requestBody.setApplicationRegistration(registration);

        /* Add settings for ColorAccounting / Scan To PaperCut */
        AccountMapConfiguration accountConfig = new AccountMapConfiguration();

        /* Add settings for Print */
        PrintConfiguration printConfig = new PrintConfiguration();

        SpecialAddressList printSpecialAddresses = new SpecialAddressList();
        // Empty lists with size zero are still set, so both the print and scan configurations are
        // present in the request.
        printSpecialAddresses.setArraySize((short) 0); // not used
        printConfig.setSpecialAddressList(printSpecialAddresses);
        accountConfig.setPrintConfiguration(printConfig);

        /* Add settings for Scan */
        ScanConfiguration scanConfig = new ScanConfiguration();

        SpecialAddressList scanSpecialAddresses = new SpecialAddressList();
        scanSpecialAddresses.setArraySize((short) 0); // not used
        scanConfig.setSpecialAddressList(scanSpecialAddresses);
        accountConfig.setScanConfiguration(scanConfig);

        requestBody.setConfiguration(accountConfig);

        /* Not used except default fields */
        Currency currency =
                Currency.getInstance(
                        StringUtils.isBlank(Locale.getDefault().getCountry())
                                ? Locale.US
                                : Locale.getDefault());
        // The currency follows the JVM default locale, and a default with no country falls back to
        // Locale.US, giving USD. Currency.getInstance throws IllegalArgumentException for a
        // country it does not support.
        String currencyCode = currency.getCurrencyCode();
        requestBody.setCurrencyUnit(currencyCode);

        // Configure a suitable document size range for a top accounting user interface
        // with properly configured account selection for the Top Copy and Top Scan functions
        int belowA4Cm =
                (int) (Math.round(PaperSizeEnum.A5.getHeightMM() + PaperSizeEnum.A4.getHeightMM()) / 2L);
        // Each boundary is the midpoint of two paper heights in millimetres: the sum is rounded,
        // then halved with integer division. With ISO heights of 210 and 297 mm, the sum 507
        // halves to 253.
        DocumentSizeList documentSizes = new DocumentSizeList();
        DocumentSize belowA4Size = new DocumentSize();
        belowA4Size.setSize(BigInteger.valueOf(belowA4Cm));
        documentSizes.getDocumentSize().add(belowA4Size);

        // Same midpoint for the A4 and A3 heights: 297 plus 420 is 717, which halves to 358.
        int aboveA4Cm =
                (int) (Math.round(PaperSizeEnum.A4.getHeightMM() + PaperSizeEnum.A3.getHeightMM()) / 2L);
        DocumentSize aboveA4Size = new DocumentSize();
        aboveA4Size.setSize(BigInteger.valueOf(aboveA4Cm));
        documentSizes.getDocumentSize().add(aboveA4Size);

        // Set after both entries are added, giving an array size of 2.
        documentSizes.setArraySize((short) documentSizes.getDocumentSize().size());
        requestBody.setDocumentSizeList(documentSizes);

        /* If Form */
        final short IF_NODE = 1;
        // Fixed scan account form and unit size values, sent as they stand.
        requestBody.setScanAccountForm(IF_NODE);

        /* If Form Node */
        final short NODE17 = 2;
        requestBody.setUnitSize(NODE17);

        Holder<TypeAppResExtSetAccountMapConfiguration> responseBody =
                new Holder<TypeAppResExtSetAccountMapConfiguration>();
        // Nothing from the response is kept. A failed result surfaces from handleCall as
        // SetupException.
        soapOutbound.handleCall(
                "setAccountMapConfiguration",
                client -> {
                    logger.debug("{}-- appNo={}", debugInfoPrefix(), appNo);
                    client.appReqExtSetAccountMapConfiguration(
                            KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                            requestBody,
                            soapOutbound.getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                });
    }

    /**
     * Builds the authentication function flags. Only loginConfirmation and customMyPanel vary; all
     * the others are fixed here. The constructor calls this method before subclass fields are
     * initialised, so an override must not depend on them.
     */
    protected TypeAuthenticationFunction getAuthenticationFunction(
            boolean loginConfirmation, boolean customMyPanel) {
        boolean buttonFunction = true;
        boolean lockButtonUse = true;
        boolean displayGridNumber = true;
        boolean displayPanelMessage = true;
        boolean displayResult = true;
        boolean usePassword = false;
        boolean sessionManagement = false;
        boolean lockMode = false;
        boolean freeTimer = true;
        // createAuthFunction takes eleven positional booleans, so the argument order here must
        // match its parameter order exactly.
        return regHelper.createAuthFunction(
                buttonFunction,
                loginConfirmation,
                customMyPanel,
                lockButtonUse,
                displayGridNumber,
                displayPanelMessage,
                displayResult,
                usePassword,
                sessionManagement,
                lockMode,
                freeTimer);
    }

    /**
     * Takes every screen option from the device config and builds the screens into this session's
     * shared authDetail.
     */
    protected EnumSet<PreAuthResult> buildAuthScreens(Locale locale, AuthenticationOptions options,
                                                      KMExtDeviceConfig config, boolean adaptiveKeyboard) {
        return buildAuthScreens(
                authDetail,
                options,
                locale,
                config.isShowUserList(),
                config.isShowAccountCode(),
                config.isShowAccountSearch(),
                config.isAllowAccountList(),
                config.isAllowHostBasedLogin(),
                config.getUsernameButtonLabel(),
                config.getPasswordButtonLabel(),
                config.getIdNumberButtonLabel(),
                adaptiveKeyboard,
                config.isUsernameFieldMandatory());
    }

    /**
     * Subclass hooks that fill in and send the pull-print and scan details.
     */
    protected abstract void setPullPrintApplicationDetails() throws SetupException;

    protected abstract void setScanApplicationDetails() throws SetupException;

    /**
     * Sends a detail setting for the registered app appNo, then logs the registration number the
     * device echoes back.
     */
    protected void setApplicationDetails(
        short appNo, CmTypeDetailSetting detail) throws SetupException {
        TypeAppReqExtSetApplicationDetails requestBody =
                new TypeAppReqExtSetApplicationDetails();
        requestBody.setFunctionVersion(soapOutbound.getSetupVersion());
        requestBody.setOperatorInfo(operator);
        ReqApplicationRegistration registration =
                soapOutbound.getApplicationRegistration(Short.valueOf(appNo));
        requestBody.setApplicationRegistration(registration);
        requestBody.setDetailSetting(detail);

        Holder<TypeAppResExtSetApplicationDetails> responseBody =
                new Holder<TypeAppResExtSetApplicationDetails>();
        soapOutbound.handleCall(
                "setApplicationDetails",
                client -> {
                    logger.debug(
                            "{}-- no={}", debugInfoPrefix(), requestBody.getApplicationRegistration().getNo());
                    client.appReqExtSetApplicationDetails(
                            KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                            requestBody,
                            soapOutbound.getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                });
        // Reads the response after handleCall returns, when the call has succeeded and the Holder
        // is filled.
        logger.debug(
                "{}--> no={}",
                debugInfoPrefix(), responseBody.value.getApplicationRegistration().getNo());
    }

    /**
     * Sets a custom application button by name. No app number is sent, only the button name.
     */
    void setCustomApplicationSetting(String buttonName) throws SetupException {
        TypeAppReqExtSetCustomApplicationSetting requestBody =
                new TypeAppReqExtSetCustomApplicationSetting();
        requestBody.setFunctionVersion(soapOutbound.getSetupVersion());
        requestBody.setOperatorInfo(operator);
        ReqAppButton appButton = new ReqAppButton();
        appButton.setName(buttonName);
        requestBody.setAppButton(appButton);

        Holder<TypeAppResExtSetCustomApplicationSetting> responseBody =
                new Holder<TypeAppResExtSetCustomApplicationSetting>();
        soapOutbound.handleCall(
                "setCustomApplicationSetting",
                client -> {
                    logger.debug(
                            "{}-- buttonName={}",
                            debugInfoPrefix(),
                            requestBody.getAppButton().getName());
                    client.appReqExtSetCustomApplicationSetting(
                            KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                            requestBody,
                            soapOutbound.getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                });
    }

    void changeAuthenticationSetting(boolean on, String authPublicSetting)
            throws SetupException {
        TypeAppReqExtChangeAuthenticationSetting requestBody =
                new TypeAppReqExtChangeAuthenticationSetting();

        // Use the version of an installed app of type 'Auth', if there is one
        List<ResApplicationRegistration> applicationList = soapOutbound.getApplicationList();
        // Finds the first non-null entry whose application type is an authentication type, or -1
        // when the list holds none.
        int index =
                Iterables.indexOf(
                        applicationList,
                        input ->
                                input != null
                                        && OpenApiMessageSpec.ApplicationType.valueOf(
                                        input.getFunctionVersion().getApplicationType())
                                        .isAuthentication());

        // Reuses that app's function version so the request matches the installed auth app. With
        // no such app, the outbound auth version is used.
        requestBody.setFunctionVersion(
                ((index >= 0 && applicationList.get(index) != null)
                        ? applicationList.get(index).getFunctionVersion()
                        : soapOutbound.getAuthVersion()));

        requestBody.setOperatorInfo(operator);
        ReqAuthenticationInformation authentication = new ReqAuthenticationInformation();

        // Turning on sends auth setting 4 and turning off sends 1. Box admin is always sent as 2.
        authentication.setAuthSetting(on ? (short) 4 : (short) 1);

        authentication.setBoxAdmin((short) 2);

        OpenApiMessageSpec.AuthInfoPublicSetting authInfoPublicSetting;
        // Any failure to parse the name, such as an unknown constant or a null value, logs an
        // error and falls back to RESTRICT.
        try {
            authInfoPublicSetting = OpenApiMessageSpec.AuthInfoPublicSetting.valueOf(authPublicSetting);
        } catch (Exception e) {
            logger.error(
                    "{} Invalid config key for auth.public-setting. Falling back to default", debugInfoPrefix());
            authInfoPublicSetting = OpenApiMessageSpec.AuthInfoPublicSetting.RESTRICT;
        }
        authentication.setPublicSetting(authInfoPublicSetting.getValue());
        requestBody.setAuthenticationInformation(authentication);
        Holder<TypeAppResExtChangeAuthenticationSetting> responseBody =
                new Holder<TypeAppResExtChangeAuthenticationSetting>();
        soapOutbound.handleCall(
                "changeAuthenticationSetting",
                client -> {
                    logger.debug(
                            "{}-- setting={}",
                            debugInfoPrefix(),
                            requestBody.getAuthenticationInformation().getAuthSetting());
                    client.appReqExtChangeAuthenticationSetting(
                            KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                            requestBody,
                            soapOutbound.getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                });
    }

    /**
     * Reads one setting group from the device and returns the whole response body. Failures
     * surface as SetupException from handleCall.
     */
    private TypeAppResExtGetDeviceSetting getDeviceSetting(final short settingType)
            throws SetupException {
        TypeAppReqExtGetDeviceSetting requestBody = new TypeAppReqExtGetDeviceSetting();
        requestBody.setFunctionVersion(getDevice().getSetupVersion());
        requestBody.setOperatorInfo(getOperator());
        requestBody.setSettingType(settingType);

        Holder<TypeAppResExtGetDeviceSetting> responseBody =
                new Holder<TypeAppResExtGetDeviceSetting>();
        getDevice()
                .handleCall(
                        "getDeviceSetting",
                        client -> {
                            logger.debug("{}-- settingType={}", debugInfoPrefix(), settingType);
                            client.appReqExtGetDeviceSetting(
                                    KonicaSoapOutbound.getRequestHeader(getDevice().getConfig()),
                                    requestBody,
                                    getDevice().getResponseHeader(),
                                    responseBody);
                            return responseBody.value.getResult();
                        });

        return responseBody.value;
    }

    /**
     * Catches a SetupException and returns null, so callers must null-check the result. Unchecked
     * exceptions still propagate.
     */
    @Nullable
    TypeAppResExtGetDeviceSetting tryGetDeviceSetting(final short settingType) {
        try {
            return getDeviceSetting(settingType);
        } catch (SetupException e) {
            // Only try once, and carry on.
            return null;
        }
    }

    /**
     * Copies the eight sub-settings of a get response into a set request. This lets a value read
     * by getDeviceSetting be changed and written back. Sub-settings left null in setting are sent
     * as null.
     */
    private void setDeviceSetting(
        final short settingType, final TypeAppResExtGetDeviceSetting setting)
        throws SetupException {
        TypeAppReqExtSetDeviceSetting requestBody = new TypeAppReqExtSetDeviceSetting();
        requestBody.setFunctionVersion(getDevice().getSetupVersion());
        requestBody.setOperatorInfo(getOperator());
        requestBody.setSettingType(settingType);

        requestBody.setDefaultPanelSetting(setting.getDefaultPanelSetting());
        requestBody.setLogoutSetting(setting.getLogoutSetting());
        requestBody.setFaxSetting(setting.getFaxSetting());
        requestBody.setFunctionLimitation(setting.getFunctionLimitation());
        requestBody.setJobLog(setting.getJobLog());
        requestBody.setPreviewSetting(setting.getPreviewSetting());
        requestBody.setPrintWithoutAuthSetting(setting.getPrintWithoutAuthSetting());
        requestBody.setScreenSaverSetting(setting.getScreenSaverSetting());

        Holder<TypeAppResExtSetDeviceSetting> responseBody =
                new Holder<TypeAppResExtSetDeviceSetting>();
        getDevice()
                .handleCall(
                        "setDeviceSetting",
                        client -> {
                            logger.debug("{}-- settingType={}", debugInfoPrefix(), settingType);
                            client.appReqExtSetDeviceSetting(
                                    KonicaSoapOutbound.getRequestHeader(getDevice().getConfig()),
                                    requestBody,
                                    getDevice().getResponseHeader(),
                                    responseBody);
                            return responseBody.value.getResult();
                        });
    }

    /**
     * Returns true with no request when setting is null. It returns false only when the write
     * throws SetupException.
     */
    boolean trySetDeviceSetting(
            final short settingType, @Nullable final TypeAppResExtGetDeviceSetting setting) {
        try {
            if (setting != null) {
                setDeviceSetting(settingType, setting);
            }
            return true;
        } catch (SetupException e) {
            return false;
        }
    }

    /**
     * Loads a classpath resource relative to this class's package, or from the root with a leading
     * slash, and returns its bytes. A missing resource or a read error becomes SetupException.
     */
    protected byte[] getIcon(final String iconResource) throws SetupException {
        InputStream in = SetupSession.class.getResourceAsStream(iconResource);
        try {
            if (in == null) {
                throw new SetupException(
                        "Failed to load default application icon, resource not found: " + iconResource);
            }
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new SetupException("Failed to load default application icon", e);
        } finally {
            // closeQuietly ignores null, so this also covers the missing-resource path.
            IOUtils.closeQuietly(in);
        }
    }

    /**
     * Logs and returns false on SetupException so a failed icon upload does not stop setup. The
     * error is logged in its string form, without a stack trace.
     */
    boolean trySetIcon(final short appNo, final String iconResource) {
        // Just catch and log any SetupExceptions and return 'false' as this operation is not
        // considered critical
        try {
            setIcon(appNo, iconResource);
            return true;
        } catch (SetupException e) {
            logger.error("Failed to set application icon: {}", String.valueOf(e));
            return false;
        }
    }

    /**
     * Uploads the icon as a SOAP attachment. The body describes a 48 by 48 icon with fixed tone,
     * palette and type values, and the handler carries the raw bytes and the file name.
     */
    private void setIcon(final short appNo, final String iconResource) throws SetupException {
        byte[] iconData = getIcon(iconResource);

        TypeAppReqExtSetIcon requestBody = new TypeAppReqExtSetIcon();
        requestBody.setOperatorInfo(getOperator());
        requestBody.setFunctionVersion(soapOutbound.getSetupVersion());
        ReqApplicationRegistration registration =
                soapOutbound.getApplicationRegistration(Short.valueOf(appNo));
        requestBody.setApplicationRegistration(registration);
        requestBody.setIconType((short) 1);

        ReqApplicationLogoIcon applicationIcon = new ReqApplicationLogoIcon();
        MsgTypeIcon icon = new MsgTypeIcon();
        icon.setColorTone((byte) 8);
        icon.setPaletteNo((byte) 1);
        icon.setWidth((short) 48);
        icon.setHeight((short) 48);
        applicationIcon.setIcon(icon);
        requestBody.setApplicationLogoIcon(applicationIcon);
        requestBody.setFileName(iconResource);

        // Computed once and read back from the body, so the body and the attachment handler carry
        // the same signed-form string. Calling getSignedForm twice could give two different times.
        requestBody.setTheSignedForm(getSignedForm(LocalDateTime.now(), NetworkUtils.getIpAddress()));

        KonicaSoapAttachmentHandler soapAttachmentHandler =
                new KonicaSoapAttachmentHandler(
                        iconData,
                        requestBody.getFileName(),
                        requestBody.getTheSignedForm(),
                        true,
                        "AppReqExtSetIcon");
        Holder<TypeAppResExtSetIcon> responseBody = new Holder<TypeAppResExtSetIcon>();
        // Uses the handleCall overload that takes attachment handlers, passing the one handler as
        // a single-element list.
        soapOutbound.handleCall(
                "setIcon",
                client -> {
                    logger.debug(
                            "{}-- appNo={}, type={}",
                            debugInfoPrefix(),
                            appNo,
                            requestBody.getIconType());
                    client.appReqExtSetIcon(
                            KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                            requestBody,
                            soapOutbound.getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                },
                Collections.singletonList(soapAttachmentHandler));
    }

    protected String getSignedForm(LocalDateTime localDateTime, @Nullable String ipAddress) {
        return String.format(
                Locale.ROOT,
                "cid:%s.%s@[%s]",
                DateTimeFormatter.ofPattern("hhmmss").withLocale(Locale.ROOT).format(localDateTime),
                "0001",
                ipAddress);
    }

    /**
     * Clears all properties for userId. If the device rejects the request with a message naming
     * BoxProcessing.Type, it retries once with the box processing type set. Any other error, or a
     * failed retry, propagates to the caller.
     */
    void clearUserProperties(final int userId) throws SetupException {
        try {
            clearUserProperties(userId, false);
        } catch (SetupException e) {
            // The only test is a match on the message text. Newlines are stripped from the logged
            // message to keep it on one log line.
            if (e.getMessage().contains("AppReqExtClearUserProperties->BoxProcessing.Type")) {
                logger.error(
                        "BoxProcessing.Type error occurred when trying to delete user sessions ({}),"
                                + " retrying with BoxProcessing.Type explicitly set.",
                        e.getMessage().replace("\n", ""));
                clearUserProperties(userId, true);
            } else {
                throw e;
            }
        }
    }

    /**
     * Sends the clear request built by one of the two overloads, with clear-all flag 1 in both
     * cases.
     */
    private void clearUserProperties(final int userId, boolean sendBoxType) throws SetupException {
        TypeAppReqExtClearUserProperties requestBody;
        if (sendBoxType) {
            requestBody =
                    createReqClearUserProperties(
                            (short) 1,
                            userId,
                            (short) 2);
        } else {
            requestBody =
                    createReqClearUserProperties((short) 1, userId);
        }

        Holder<TypeAppResExtClearUserProperties> responseBody =
                new Holder<TypeAppResExtClearUserProperties>();
        soapOutbound.handleCall(
                "clearUserProperties",
                client -> {
                    logger.debug("{}-- id={}", debugInfoPrefix(), userId);
                    client.appReqExtClearUserProperties(
                            KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                            requestBody,
                            soapOutbound.getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                });
    }

    /**
     * Uses the auth version instead of the setup version used by most other requests. The user ID
     * is sent as its decimal string, so 42 becomes "42".
     */
    private TypeAppReqExtClearUserProperties createReqClearUserProperties(
        final short clearAllProps, final int userId) {
        TypeAppReqExtClearUserProperties requestBody;
        requestBody = new TypeAppReqExtClearUserProperties();
        requestBody.setOperatorInfo(operator);
        requestBody.setFunctionVersion(soapOutbound.getAuthVersion());
        requestBody.setClearAllProperties(clearAllProps);
        ReqUser user = new ReqUser();
        user.setID(String.valueOf(userId));
        user.setAuthenticationServerType(
                (short) OpenAPIConstants.AuthServerType.NOT_SET.getNumericKey());
        requestBody.setUser(user);
        return requestBody;
    }

    /**
     * Adds the box processing type to the base request. Only the retry path uses this overload,
     * with type 2.
     */
    private TypeAppReqExtClearUserProperties createReqClearUserProperties(
            final short clearAllProps, final int userId, final short boxProcessingType) {
        TypeAppReqExtClearUserProperties requestBody =
                createReqClearUserProperties(clearAllProps, userId);
        ReqBoxProcessing boxProcessing = new ReqBoxProcessing();
        boxProcessing.setType(boxProcessingType);
        requestBody.setBoxProcessing(boxProcessing);
        return requestBody;
    }

    /**
     * Sends a logout carrying this session's operator info. Nothing in the response is read beyond
     * the result handleCall checks.
     */
    public void logout() throws SetupException {
        TypeAppReqExtLogout requestBody = new TypeAppReqExtLogout();
        requestBody.setFunctionVersion(soapOutbound.getSetupVersion());
        requestBody.setOperatorInfo(operator);

        Holder<TypeAppResExtLogout> responseBody = new Holder<TypeAppResExtLogout>();
        soapOutbound.handleCall(
                "logout",
                client -> {
                    client.appReqExtLogout(
                            KonicaSoapOutbound.getRequestHeader(soapOutbound.getConfig()),
                            requestBody,
                            soapOutbound.getResponseHeader(),
                            responseBody);
                    return responseBody.value.getResult();
                });
    }

    /**
     * Prefix for the debug logs: the device's own prefix followed by "(setup/", the auth key and
     * "): ".
     */
    private String debugInfoPrefix() {
        return soapOutbound.debugInfoPrefix() + "(setup/" + operator.getAuthKey() + "): ";
    }

    /**
     * Shows only the device name.
     */
    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("name", soapOutbound.getDeviceName()).toString();
    }

    /**
     * Deletes any installed auth app, registers a new one and returns the number the device
     * assigned. If that number differs from the one requested, the stored auth registration is
     * updated, and then it gets the app type and version.
     */
    short setupAuthApplication() throws SetupException {
        // delete existing app if it's already registered
        if (soapOutbound.isAuthAppInstalled()) {
            logger.debug("Delete auth app before registering...");
            deleteAuthApp();
        }

        ReqApplicationRegistration registration =
                regHelper.createAuthAppReg(
                        soapOutbound.getAuthAppNo(), soapOutbound.getDeviceID(), soapOutbound.getAuthVersion());

        short assignedAppNo = trySetApplication(registration);
        // Compares with the number used for the request, so a number the device chose replaces it.
        if (soapOutbound.getAuthAppNo() != assignedAppNo) {
            soapOutbound.getAuthApplicationRegistration().setAppNo(assignedAppNo);
        }

        Application application =
                new Application(
                        OpenApiMessageSpec.ApplicationType.valueOf(soapOutbound.getAuthApplicationType()),
                        soapOutbound.getVersionMajor(),
                        soapOutbound.getVersionMinor());
        soapOutbound.getAuthApplicationRegistration().setApplication(application);

        return assignedAppNo;
    }

    /**
     * Turns authentication off first, then removes the app tentatively. If either step throws, a
     * strict delete is tried and the original error is re-thrown. A tentative delete that returns
     * false triggers neither.
     */
    void deleteAuthApp() throws SetupException {
        try {
            changeAuthenticationSetting(
                    false,
                    getDevice().getConfig().getAuthPublicSetting());

            // A device-reported failure here returns false and is not caught below.
            deleteApplication(soapOutbound.getAuthAppNo(), true);
        } catch (SetupException e) {
            logger.error("An error occurred when trying to delete Auth app: ", e);

            // If this strict delete fails too, its error propagates in place of the original one.
            deleteApplication(soapOutbound.getAuthAppNo(), false);

            // Rethrow to indicate failure
            throw e;
        }
    }

    /**
     * Same pattern as the auth app: a tentative delete of the installed app, then registration
     * under the given name, which may be null. The stored number is updated if the device chose
     * another, and then the app type and version are recorded.
     */
    short setupPullPrintApplication(@Nullable final String pullPrintName) throws SetupException {
        // Captured before registration, so the delete targets the previously stored number.
        short appNo = soapOutbound.getPullPrintAppNo();

        // delete existing app if it's already registered
        if (soapOutbound.isPullPrintAppInstalled()) {
            logger.debug("Delete print release app before registering...");
            deleteApplication(appNo, true);
        }

        ReqApplicationRegistration registration =
                regHelper.createAppReg(
                        soapOutbound.getPullPrintAppNo(),
                        pullPrintName,
                        soapOutbound.getDeviceID(),
                        soapOutbound.getPullPrintVersion());

        short assignedAppNo = trySetApplication(registration);
        if (soapOutbound.getPullPrintAppNo() != assignedAppNo) {
            soapOutbound.getPullPrintApplicationRegistration().setAppNo(assignedAppNo);
        }

        Application application =
                new Application(
                        OpenApiMessageSpec.ApplicationType.valueOf(
                                soapOutbound.getPullPrintApplicationType()),
                        soapOutbound.getVersionMajor(),
                        soapOutbound.getVersionMinor());
        soapOutbound.getPullPrintApplicationRegistration().setApplication(application);

        return assignedAppNo;
    }

    /**
     * Mirrors the pull-print setup for the scan app, including the tentative delete and the number
     * update.
     */
    short setupScanApplication(@Nullable final String scanAppName) throws SetupException {
        short appNo = soapOutbound.getScanAppNo();

        // delete existing app if it's already registered
        if (soapOutbound.isScanAppInstalled()) {
            logger.debug("Delete scan app before registering...");
            deleteApplication(appNo, true);
        }

        ReqApplicationRegistration registration =
                regHelper.createAppReg(
                        soapOutbound.getScanAppNo(),
                        scanAppName,
                        soapOutbound.getDeviceID(),
                        soapOutbound.getScanVersion());

        short assignedAppNo = trySetApplication(registration);
        if (soapOutbound.getScanAppNo() != assignedAppNo) {
            soapOutbound.getScanApplicationRegistration().setAppNo(assignedAppNo);
        }

        Application application =
                new Application(
                        OpenApiMessageSpec.ApplicationType.valueOf(
                                soapOutbound.getScanApplicationType()),
                        soapOutbound.getVersionMajor(),
                        soapOutbound.getVersionMinor());
        soapOutbound.getScanApplicationRegistration().setApplication(application);

        return assignedAppNo;
    }

    /**
     * Writes only the print-without-auth part of setting type 8; the other sub-settings in the
     * request are null. The boolean from trySetDeviceSetting is not checked, so a failed write
     * passes silently here.
     */
    void setPrintWithoutAuthentication(final boolean enabled) {
        logger.debug("setPrintWithoutAuthentication: enabled={}", enabled);
        TypeAppResExtGetDeviceSetting setting = new TypeAppResExtGetDeviceSetting();
        PrintWithoutAuthSetting printSetting = new PrintWithoutAuthSetting();
        printSetting.setPrintWithoutAuth(ApiUtils.deviceBoolean(enabled));
        setting.setPrintWithoutAuthSetting(printSetting);
        trySetDeviceSetting((short) 8, setting);
    }
}
