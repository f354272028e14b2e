/*
 * Handles authenticate calls from Konica browser devices. Requests not coming from an external
 * authentication device with a named manufacturer on an authentication application go to the base
 * class unchanged. For the rest, the card is decoded on the device session and
 * canPerformExpressLogin picks the path: either the session is authenticated at once and the
 * response carries the user's data, or the tentative username is removed, a network card read is
 * scheduled about 100 ms later on a separate thread, and the response reports authentication state
 * 2. The header, function version and result are set the same way on both paths.
 */
package com.brarorex.device.web.konica.ioption;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.service.extopenapi.AuthenticationState;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.TypeDevReqExtAuthenticate;
import com.konicaminolta.service.extopenapi.TypeDevResExtAuthenticate;
import com.brarorex.device.web.konica.ApiUtils;
import com.brarorex.device.web.konica.KonicaSoapInbound;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.session.UserSession;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public final class KonicaSoapInboundBrowser extends KonicaSoapInbound {

    private static final Logger logger = LoggerFactory.getLogger(KonicaSoapInboundBrowser.class);

    public KonicaSoapInboundBrowser(WebServiceContext wsContext, TransactionHelper transactionHelper, final String nodeName) {
        super(wsContext, transactionHelper, nodeName);
    }

    @Override
    @WebMethod(operationName = "DevReqExtAuthenticate", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate")
    public void devReqExtAuthenticate(@WebParam(name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true) TypeHeaderDevReq requestHeader,
                                                 @WebParam(name = "DevReqExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body") final TypeDevReqExtAuthenticate requestBody,
                                                 @WebParam(name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true) Holder<TypeHeaderDevRes> responseHeader,
                                                 @WebParam(name = "DevResExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body") final Holder<TypeDevResExtAuthenticate> responseBody) throws Fault {

        // Runs before the request body is examined.
        initIfRequired();

        logger.debug("{}authenticate", getDebugPrefix());

        // Short-circuit evaluation means the manufacturer and application type are only read when
        // an authentication device is present.
        final boolean externalDeviceAuth =
                requestBody.getAuthenticationDevice() != null
                        && !StringUtils.isEmpty(requestBody.getAuthenticationDevice().getManufacturer())
                        && OpenApiMessageSpec.ApplicationType.valueOf(requestBody.getFunctionVersion().getApplicationType()).isAuthentication();

        if (!externalDeviceAuth) {
            super.devReqExtAuthenticate(requestHeader, requestBody, responseHeader, responseBody);
            return;
        }

        // Created before withDevice so the callback can fill it; header, function version and
        // result are attached afterwards.
        responseBody.value = new TypeDevResExtAuthenticate();

        // withDevice finds the session by the node in the application registration; the callback
        // always returns null, and what withDevice yields is stored as the response result.
        CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {
            String cardNumber = decodeCard(deviceSession, requestBody.getAuthenticationDevice());

            // canPerformExpressLogin may call preAuthenticate, which sets up the login context
            // before authenticate runs.
            if (canPerformExpressLogin(deviceSession, cardNumber)) {
                deviceSession.authenticate();
                deviceSession.setInDeviceFunctions(true);

                OpenApiMessageSpec.ApplicationType appType = OpenApiMessageSpec.ApplicationType.valueOf(requestBody.getFunctionVersion().getApplicationType());

                UserSession userSession = deviceSession.getCurrentPanelOrHostBasedUserSession("");
                responseBody.value.setUser(ApiUtils.createAuthenticatedUser(userSession));
                // Same check that made externalDeviceAuth true, so on this path user information,
                // track, user data and auth parameters are always filled.
                if (appType.isAuthentication()) {
                    responseBody.value.setUserInformation(ApiUtils.createUserInformation(userSession));
                    responseBody.value.setTrack(ApiUtils.createUserTrack(userSession));
                    responseBody.value.setUserDataInfo(ApiUtils.createUserData(userSession));
                    responseBody.value.setAuthParameterList(ApiUtils.makeAuthParams(userSession));
                }
            } else {
                logger.debug("{}Schedule card swipe to be processed shortly for card: {}", getDebugPrefix(), cardNumber);
                deviceSession.removeTentativeUsername();

                // Returns at once; the card read runs on its own thread, so this response does not
                // wait for it.
                initiateCardSwipe(deviceSession, cardNumber);

                AuthenticationState authState = new AuthenticationState();
                authState.setState((short) 2);
                responseBody.value.setAuthenticationState(authState);
            }

            return null;
        });

        responseHeader.value = ApiUtils.getResponseHeader();
        responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
        responseBody.value.setResult(result);
    }

    /**
     * True only when the fast login flow is enabled, pre-authentication returns ok, no print
     * release screen, home screen or account confirmation is needed, and no jobs were
     * auto-released. E.g. enabled, ok with -1 released jobs and no screens gives true; the same
     * with 3 released jobs gives false.
     */
    private boolean canPerformExpressLogin(DeviceSession deviceSession, String cardNumber) throws ServiceException {
        boolean showPrintRelease = false;
        boolean accountConfirmation = false;
        boolean showHomeScreen = false;
        boolean cardSwipeRequiresAdditionalSteps = false;
        boolean browserFastLoginFlowEnabled = deviceSession.getDeviceConfig().isBrowserFastLoginFlowEnabled();
        int releasedJobs = 0;
        PreAuthResult ar = null;

        // Cleared first so a disabled fast login flow leaves null rather than a count from an
        // earlier login.
        deviceSession.setAutoReleasedJobsCount(null);
        if(browserFastLoginFlowEnabled) {
            // call preauth to init handler session (login context) before checking the rest
            logger.debug("Performing FastLoginFlow PreAuth.");
            // Must run before the checks below, which read the username from the login context it
            // sets up.
            ar = deviceSession.preAuthenticate("", "", "", cardNumber);
            // Any result other than ok counts as needing more steps; its released-jobs count is
            // still read and stored.
            cardSwipeRequiresAdditionalSteps = ar != PreAuthResult.ok;
            releasedJobs = ar.getReleasedJobs();
            if (releasedJobs < 0) {
                // a negative count means auto-release is disabled, as opposed to 0 jobs released
                logger.debug("Auto-Release is disabled.");
            } else {
                logger.debug("Auto-Released {} jobs during FastLoginFlow PreAuth.", releasedJobs);
            }
            deviceSession.setAutoReleasedJobsCount(releasedJobs);
        }

        // The screen lookups run only after a successful pre-authentication; otherwise the three
        // flags stay false and the result is already false.
        if (!cardSwipeRequiresAdditionalSteps && browserFastLoginFlowEnabled) {
            String userName = deviceSession.getLoginContext().getUsername();
            // Passes 0 as the released count rather than releasedJobs; auto-released jobs are
            // handled by the check below.
            showPrintRelease = deviceSession.isPrintReleaseOnLogin(userName, /*releasedJobsCount*/ 0);
            accountConfirmation = deviceSession.getDeviceConfig().isAccountConfirmation();
            showHomeScreen = deviceSession.isHomeScreenShouldBeShown(userName);
        }

        // releasedJobs <= 0 treats disabled auto-release (negative) like zero released jobs; any
        // positive count forces the card swipe path.
        boolean canPerformExpressLogin = browserFastLoginFlowEnabled && !cardSwipeRequiresAdditionalSteps && !showHomeScreen && !showPrintRelease
                && !accountConfirmation
                && (releasedJobs <= 0);
        if(browserFastLoginFlowEnabled) {
            logger.debug("{} Fast login flow enabled. Perform fast login: {}, moreCardSwipeSteps: {}, " +
                    "showHomeScreen: {}, showPrintRelease: {}, accountConfirmationEnabled: {}, autoReleasedJobs: {}",
                    getDebugPrefix(), canPerformExpressLogin, cardSwipeRequiresAdditionalSteps,
                    showHomeScreen, showPrintRelease, accountConfirmation, releasedJobs);
        } else {
            logger.debug("{} Fast login flow disabled",
                    getDebugPrefix());
        }
        return canPerformExpressLogin;
    }

    private void initiateCardSwipe(DeviceSession deviceSession, String cardNumber) {

        // A new single-thread executor per swipe, with threads named km-card-reader-0,
        // km-card-reader-1 and so on per executor.
        ScheduledExecutorService cardReaderExecutor = Executors.newSingleThreadScheduledExecutor(
                new ThreadFactoryBuilder().setNameFormat("km-card-reader-%d").build()
        );
        // Runs networkCardRead about 100 ms after scheduling, on the executor thread rather than
        // the request thread.
        cardReaderExecutor.schedule(() -> {
            try {
                logger.debug("{}Initiate card swipe from application for card: {}", getDebugPrefix(), cardNumber);
                deviceSession.networkCardRead(cardNumber);
            } catch (ServiceException e) {
                logger.error("Failed to process card read: {}", cardNumber);
            }
        }, 100, TimeUnit.MILLISECONDS);

        // With the default ScheduledThreadPoolExecutor policy, shutdown still runs the already
        // scheduled delayed task and then lets the thread end, so each executor serves one card
        // read.
        cardReaderExecutor.shutdown();
    }
}
