/*
 * Builds the request object graphs sent to register applications and authentication settings with
 * a device through its external OpenAPI types. A registration record made by one of the
 * registration builders is wrapped with operator info, a registration type and a solution key by
 * createBody. The authentication, pull-print and scan builders each assemble callback-server
 * settings from a host, port and timeout, and log them at debug level under a per-device prefix.
 * Apart from its static logger the class keeps no state, so its methods can be called in any
 * order. Each method returns newly built objects, except that createBody modifies the registration
 * passed to it.
 */
package com.brarorex.device.web.konica.setup;

import com.konicaminolta.service.extopenapi.AccountMapNotifyTiming;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.CmTypeRegistrationType;
import com.konicaminolta.service.extopenapi.CmTypeSslSetting;
import com.konicaminolta.service.extopenapi.CounterLimitSetting;
import com.konicaminolta.service.extopenapi.CounterManagementSetting;
import com.konicaminolta.service.extopenapi.DefaultApplication;
import com.konicaminolta.service.extopenapi.JobDelete;
import com.konicaminolta.service.extopenapi.MyPanel;
import com.konicaminolta.service.extopenapi.ReqApplicationRegistration;
import com.konicaminolta.service.extopenapi.ReqOperatorInfo;
import com.konicaminolta.service.extopenapi.TypeAppReqExtSetApplication;
import com.konicaminolta.service.extopenapi.TypeAuthentication;
import com.konicaminolta.service.extopenapi.TypeAuthenticationFunction;
import com.konicaminolta.service.extopenapi.TypeAuthenticationOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypeJobNotifySetting;
import com.konicaminolta.service.extopenapi.TypeOpenAPIProtocolSetting;
import com.konicaminolta.service.extopenapi.TypePrimarySetting;
import com.konicaminolta.service.extopenapi.TypePullFunction;
import com.konicaminolta.service.extopenapi.TypePullPrint;
import com.konicaminolta.service.extopenapi.TypeScan;
import com.konicaminolta.service.extopenapi.TypeScanTypeDFunction;
import com.konicaminolta.service.extopenapi.TypeSecondarySetting;
import com.konicaminolta.service.extopenapi.TypeTypeD;
import com.konicaminolta.service.extopenapi.UserConfiguration;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.KMExtDeviceConfig;
import com.brarorex.device.web.konica.KonicaSoapOutbound;
import com.brarorex.device.web.konica.Messages;
import com.brarorex.device.web.konica.OpenApiMessageSpec;

import java.util.Locale;
import java.util.Optional;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ApplicationRegistrationHelper {
    
    private static final Logger logger = LoggerFactory.getLogger(ApplicationRegistrationHelper.class);
    
    /**
     * Create a default Application object.
     *
     * @param appNo the application number
     * @return the default {@link ReqApplicationRegistration} object
     */
    private ReqApplicationRegistration createApplicationRegistration(final Short appNo) {
        final ReqApplicationRegistration registration = new ReqApplicationRegistration();
        // appNo is a boxed Short, which lets createBody later set it to null for automatic
        // numbering.
        registration.setNo(appNo);
        // Every registration built here carries this same fixed ID; the name and node set by the
        // public builders are what differ.
        registration.setID("PAPERCUT");
        return registration;
    }

    /**
     * Builds the authentication application's registration from the shared defaults, the caller's
     * function version, a fixed name and a node derived from deviceId.
     */
    public ReqApplicationRegistration createAuthAppReg(final short appNo, final long deviceId,
                                                        final CmTypeFunctionVersion functionVersion) {
        final ReqApplicationRegistration registration = createApplicationRegistration(appNo);
        registration.setFunctionVersion(functionVersion);
        registration.setName("PaperCut Authentication");
        // The node is a fixed prefix followed by the device id, so deviceId 42 gives "PPCT42".
        registration.setNode("PPCT" + deviceId);
        return registration;
    }

    /**
     * Creates an application registration.
     *
     * @param appNo       app number
     * @param appName     app name
     * @param deviceId    the papercut device id
     * @param functionVer app function version
     * @return the new application registration object
     */
    public ReqApplicationRegistration createAppReg(final short appNo, final String appName,
                                                    final long deviceId,
                                                    final CmTypeFunctionVersion functionVer) {
        final ReqApplicationRegistration registration = createApplicationRegistration(appNo);
        registration.setFunctionVersion(functionVer);
        // StringUtils.left keeps at most the first 64 characters and returns null for a null name,
        // so an overlong name is cut rather than rejected.
        registration.setName(StringUtils.left(appName, 64));
        registration.setNode("PPCT" + deviceId);

        return registration;

    }

    /**
     * Creates the request body for registering an application. With automatic registration the
     * application number is cleared from the registration.
     *
     * @param functionVer           functionVersion object
     * @param operatorInfo          operator info object
     * @param applicationRegistration  application registration
     * @param solutionKey           solution key
     * @param autoSysAssign         whether automatic registration is used
     * @return the request body
     */
    public TypeAppReqExtSetApplication createBody(final CmTypeFunctionVersion functionVer,
                                                   final ReqOperatorInfo operatorInfo,
                                                   final ReqApplicationRegistration applicationRegistration,
                                                   final String solutionKey,
                                                   final boolean autoSysAssign) {

        final TypeAppReqExtSetApplication requestBody = new TypeAppReqExtSetApplication();
        requestBody.setFunctionVersion(functionVer);
        requestBody.setOperatorInfo(operatorInfo);
        requestBody.setApplicationRegistration(applicationRegistration);

        CmTypeRegistrationType regType = new CmTypeRegistrationType();
        // When autoSysAssign is false, the number-specified, no-overwrite type is used, and the
        // number already on the registration stays in the request.
        regType.setType(autoSysAssign ? OpenApiMessageSpec.RegistrationType.AUTOMATIC.getValue()
                                : OpenApiMessageSpec.RegistrationType.NUMBER_SPECIFIED_NO_OVERWRITE.getValue());
        requestBody.setRegistrationType(regType);

        // The number is cleared on the same registration object already attached to requestBody,
        // so the caller's object is changed as well.
        if (regType.getType() == OpenApiMessageSpec.RegistrationType.AUTOMATIC.getValue()) {
            applicationRegistration.setNo(null);
        }

        // The solution key is copied as given, with no check for null or empty values.
        requestBody.setSolutionKey(solutionKey);
        return requestBody;
    }

    /**
     * Create the Type authentication object to send along to the mfp.
     *
     * @param deviceConfig          the {@link KMExtDeviceConfig} object
     * @param authenticationFunction  the {@link TypeAuthenticationFunction} object
     * @param callBackHostName      callback host name
     * @param callBackPort          callback port
     * @param timeout               time out
     * @param devicePrefix          debug string for the device
     * @return the newly created device type authentication object
     */
    public TypeAuthentication createAuthDetails(final KMExtDeviceConfig deviceConfig,
                                                 final TypeAuthenticationFunction authenticationFunction,
                                                 String callBackHostName,
                                                 long callBackPort,
                                                 long timeout,
                                                 String devicePrefix) {

        final TypeAuthentication authDetail = new TypeAuthentication();
        authDetail.setAuthenticationFunction(authenticationFunction);
        // The authentication callback's SSL flag is fixed inside the helper rather than taken from
        // a parameter, unlike the pull-print and scan builders.
        authDetail.setAuthenticationOpenAPIProtocolSetting(createAuthOpenAPIProtocolSettings(callBackHostName, callBackPort, timeout, devicePrefix));
        authDetail.setCounterManagementSetting(getCounterManagementSetting());
        // These two flags are the only values read from deviceConfig; counter management always
        // uses the fixed timing from getCounterManagementSetting.
        authDetail.setCounterLimitSetting(createCounterLimitSetting(deviceConfig.isDisplayBalance(),
                deviceConfig.isDeleteJobOnInsufficientCredit()));
        return authDetail;
    }

    /**
     * Create the Pull Print application details
     * @param callBackHostName  The server call back host name
     * @param callBackPort      The server call back port
     * @param timeout           callback time out
     * @param devicePrefix      debug string for the device
     * @param sslEnabledSetting ssl enabled value
     * @return Object that represents the pull print application
     */
    public TypePullPrint createPullPrintDetails(String callBackHostName, long callBackPort, long timeout,
                                                String devicePrefix, short sslEnabledSetting) {

        TypePullPrint pullPrintDetail = new TypePullPrint();
        TypeOpenAPIProtocolSetting callbackSetting = new TypeOpenAPIProtocolSetting();
        final CmTypeSslSetting sslSetting = new CmTypeSslSetting();
        // The caller's SSL value is applied unchanged to the primary server.
        sslSetting.setEnable(sslEnabledSetting);

        final TypePrimarySetting primaryServer = new TypePrimarySetting();
        primaryServer.setAddress(callBackHostName);
        primaryServer.setPortNo(callBackPort);
        primaryServer.setSslSetting(sslSetting);
        primaryServer.setTimeOut(timeout);
        // Only a primary server is configured for pull print; the secondary setting is never set
        // here.
        callbackSetting.setPrimarySetting(primaryServer);


        // The detail string is built before logger.debug runs, so this work happens even when
        // debug logging is off.
        String callbackDetails = ApiUtils.toString(callbackSetting.getPrimarySetting(),
                callbackSetting.getSecondarySetting());
        logger.debug("{}PullPrint application OpenAPI details: {}", devicePrefix, callbackDetails);
        pullPrintDetail.setOpenAPIProtocolSetting(callbackSetting);

        final TypePullFunction functionDetail = new TypePullFunction();
        // The app node, the authentication type and the relay flag are fixed values passed to the
        // device as they are.
        functionDetail.setAppNode("ABCDEF");
        functionDetail.setAuthenticationType(OpenApiMessageSpec.AuthenticationType.SILENT.getValue());
        functionDetail.setWithRelayServerAuthentication((short)1);
        TypeJobNotifySetting jobNotify = new TypeJobNotifySetting();
        jobNotify.setEntry((short)1);
        // The same callbackSetting instance is attached both to the pull-print detail and to its
        // job notification, so a later change to one shows in both.
        jobNotify.setOpenAPIProtocolSetting(callbackSetting);
        functionDetail.setJobNotifySetting(jobNotify);

        pullPrintDetail.setPullFunction(functionDetail);

        return pullPrintDetail;

    }
    
    /**
     * Create the Scan application details
     * @param callBackHostName  The server call back host name
     * @param callBackPort      The server call back port
     * @param timeout           callback time out
     * @param devicePrefix      debug string for the device
     * @param sslEnabledSetting ssl enabled value
     * @return Object that represents the scan application
    */

    public TypeScan createScanDetails(String callBackHostName, long callBackPort, long timeout,
                                        String devicePrefix, short sslEnabledSetting) {
        TypeScan scanType  = new TypeScan();
        TypeTypeD scanTypeD = new TypeTypeD();
        TypeOpenAPIProtocolSetting callbackSetting = new TypeOpenAPIProtocolSetting();
        final CmTypeSslSetting sslSetting = new CmTypeSslSetting();
        // Same callback construction as pull print, using only a primary server and the caller's
        // SSL value.
        sslSetting.setEnable(sslEnabledSetting);

        final TypePrimarySetting primaryServer = new TypePrimarySetting();
        primaryServer.setAddress(callBackHostName);
        primaryServer.setPortNo(callBackPort);
        primaryServer.setSslSetting(sslSetting);
        primaryServer.setTimeOut(timeout);
        callbackSetting.setPrimarySetting(primaryServer);


        String callbackDetails = ApiUtils.toString(callbackSetting.getPrimarySetting(),
                callbackSetting.getSecondarySetting());
        logger.debug("{}Scan application OpenAPI details: {}", devicePrefix, callbackDetails);
        // As in pull print, this settings object is shared between the type D scan detail and its
        // job notification below.
        scanTypeD.setOpenAPIProtocolSetting(callbackSetting);

        final TypeScanTypeDFunction functionDetail = new TypeScanTypeDFunction();
        functionDetail.setAuthenticationType(OpenApiMessageSpec.AuthenticationType.SILENT.getValue());
        TypeJobNotifySetting jobNotify = new TypeJobNotifySetting();
        jobNotify.setEntry((short)1);
        jobNotify.setOpenAPIProtocolSetting(callbackSetting);
        functionDetail.setJobNotifySetting(jobNotify);
        scanTypeD.setScanTypeDFunction(functionDetail);
        // The type D element, holding the scan function, is the only content set on the returned
        // TypeScan.
        scanType.setTypeD(scanTypeD);
        return scanType;
    }


    /**
     * Creates a CounterLimitSetting object
     *
     * @param displayBalance                 boolean indicating to display the balance
     * @param deleteJobOnInsufficientCredit when set to true, the job will cancel on insufficient credit
     * @return the new counter limit settings object
     */
    private CounterLimitSetting createCounterLimitSetting(boolean displayBalance,
                                                           boolean deleteJobOnInsufficientCredit) {

        CounterLimitSetting counterLimitSetting = new CounterLimitSetting();
        JobDelete jobdel = new JobDelete();
        // When deletion is not requested, the JobDelete is still attached, but its delete type
        // keeps whatever default the object has.
        if (deleteJobOnInsufficientCredit) {
            jobdel.setDeleteType((short) 2);
        }
        counterLimitSetting.setJobDelete(jobdel);
        // The limit type, the balance display type, the fax account-map timing and the off-hook
        // send type are fixed codes that do not depend on either parameter.
        counterLimitSetting.setLimitType((short) 2);
        // Besides job deletion, the balance display is the only value driven by a parameter.
        counterLimitSetting.setDisplayBalance(ApiUtils.deviceBoolean(displayBalance));
        counterLimitSetting.setDisplayBalanceType((short) 2);
        AccountMapNotifyTiming accMap = new AccountMapNotifyTiming();
        accMap.setFaxAccountMapNotifyTiming((short) 1);
        counterLimitSetting.setAccountMapNotifyTiming(accMap);
        counterLimitSetting.setOffHookQuickSendType((short) 1);
        return counterLimitSetting;
    }

    /**
     * @return counterManagementSetting object for the TypeAuthentication endpoint configuration.
     */
    private CounterManagementSetting getCounterManagementSetting() {
        final CounterManagementSetting counterManagementSetting = new CounterManagementSetting();
        // Always the same fixed timing; a new object is built on each call, so no two requests
        // share it.
        counterManagementSetting.setNotifyTiming((short) 2);
        return counterManagementSetting;
    }

    /**
     * Creates authentication functionality data object
     *
     * @return the new auth function object
     */
    public TypeAuthenticationFunction createAuthFunction(boolean authentication,
                                                          boolean confirmation,
                                                          boolean customMyPanel,
                                                          boolean counterLimit,
                                                          boolean counterManagement,
                                                          boolean downloadType,
                                                          boolean functionLimit,
                                                          boolean userAddress,
                                                          boolean userBox,
                                                          boolean userDefault,
                                                          boolean networkDevice) {

        TypeAuthenticationFunction function = new TypeAuthenticationFunction();
        // Each flag passes through ApiUtils.deviceBoolean before being set; confirmation feeds the
        // confirmation screen and networkDevice feeds network device authentication.
        function.setAuthentication(ApiUtils.deviceBoolean(authentication));
        function.setConfirmationScreen(ApiUtils.deviceBoolean(confirmation));
        function.setCounterLimit(ApiUtils.deviceBoolean(counterLimit));
        function.setCounterManagement(ApiUtils.deviceBoolean(counterManagement));
        function.setDownloadType(ApiUtils.deviceBoolean(downloadType));
        function.setFunctionLimit(ApiUtils.deviceBoolean(functionLimit));
        function.setUserAddress(ApiUtils.deviceBoolean(userAddress));
        function.setUserBox(ApiUtils.deviceBoolean(userBox));
        function.setUserDefault(ApiUtils.deviceBoolean(userDefault));
        function.setNetworkDeviceAuthentication(ApiUtils.deviceBoolean(networkDevice));
        // A user configuration is always attached, and its default application is always enabled,
        // with the change option set to the DISABLED value.
        final UserConfiguration userConfiguration = new UserConfiguration();
        function.setUserConfiguration(userConfiguration);
        final DefaultApplication defaultApplication = new DefaultApplication();
        defaultApplication.setEnable(OpenApiMessageSpec.EnableDefaultApplication.YES.getValue());
        defaultApplication.setChangeDefaultApplication(OpenApiMessageSpec.ChangeDefaultApplication.DISABLED.getValue());
        userConfiguration.setDefaultApplication(defaultApplication);
        // Without customMyPanel no MyPanel element is set at all, rather than one set to a
        // disabled value.
        if (customMyPanel) {
            final MyPanel panel = new MyPanel();
            panel.setEnable(OpenApiMessageSpec.MyPanelEnabled.YES.getValue());
            panel.setChangeMyPanel(OpenApiMessageSpec.ChangeMyPanelThroughMFP.YES.getValue());
            panel.setEntryProgramMemoryShortCut(OpenApiMessageSpec.EntryProgramMemoryShortCut.YES.getValue());
            userConfiguration.setMyPanel(panel);
        }

        return function;
    }

    /*
     * Creates the openApi settings for the authentication callback server, using the same host
     * as primary and secondary server.
     *
     * @param callBackHostName The server call back host name
     * @return an apiSetting object
     */
    private TypeAuthenticationOpenAPIProtocolSetting createAuthOpenAPIProtocolSettings(String callBackHostName,
                                                                                        long callBackPort,
                                                                                        long timeout,
                                                                                        String devicePrefix) {

        final TypeAuthenticationOpenAPIProtocolSetting apiSetting = new TypeAuthenticationOpenAPIProtocolSetting();

        CmTypeSslSetting sslSetting = new CmTypeSslSetting();
        // The SSL flag is a fixed code here, not a caller setting, and this one CmTypeSslSetting
        // instance is shared by both server entries.
        sslSetting.setEnable((short) 2);

        final TypePrimarySetting primaryServer = new TypePrimarySetting();
        primaryServer.setAddress(callBackHostName);
        primaryServer.setPortNo(callBackPort);
        primaryServer.setSslSetting(sslSetting);
        primaryServer.setTimeOut(timeout);
        apiSetting.setPrimarySetting(primaryServer);

        // The secondary entry repeats every primary value, so the device receives two identical
        // server entries for the same host and port.
        final TypeSecondarySetting secondaryServer = new TypeSecondarySetting();
        secondaryServer.setAddress(callBackHostName);
        secondaryServer.setPortNo(callBackPort);
        secondaryServer.setSslSetting(sslSetting);
        secondaryServer.setTimeOut(timeout);
        apiSetting.setSecondarySetting(secondaryServer);
        logger.debug("{}Authentication application OpenAPI details: {}", devicePrefix,
                ApiUtils.toString(apiSetting.getPrimarySetting(), apiSetting.getSecondarySetting()));
        return apiSetting;
    }
    
    /**
     * Returns appName, or the localized message stored under appNameId for the locale when appName
     * is null; either way the result is cut to at most 64 characters.
     */
    public static String createAppName(final String appName, final Locale locale, final String appNameId) {
        // Optional.orElse evaluates its argument eagerly, so the message lookup runs even when
        // appName is non-null.
        final String name = Optional.ofNullable(appName).orElse(Messages.getString(KonicaSoapOutbound.MESSAGES_CLASS, 
                locale, appNameId));
        return StringUtils.left(name, 64);
    }
}
