package com.brarorex.device.web.konica.ioption;

import com.google.common.util.concurrent.ThreadFactoryBuilder;
import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.service.extopenapi.AuthenticationState;
import com.konicaminolta.service.extopenapi.CmTypeResult;
import com.konicaminolta.service.extopenapi.Fault;
import com.konicaminolta.service.extopenapi.TypeDevReqExtAuthenticate;
import com.konicaminolta.service.extopenapi.TypeDevResExtAuthenticate;
import com.brarorex.device.web.konica.KMService;
import com.brarorex.device.web.konica.OpenAPIConstants;
import com.brarorex.device.web.konica.OpenApiMessageSpec;
import com.brarorex.device.web.konica.PreAuthResult;
import com.brarorex.device.web.konica.ServiceException;
import com.brarorex.device.web.konica.service.DeviceSession;
import com.brarorex.device.web.konica.session.UserSession;

import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import javax.jws.WebMethod;
import javax.jws.WebParam;
import javax.xml.ws.Holder;
import javax.xml.ws.WebServiceContext;

import org.apache.commons.lang.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * The SOAP EventListener.
 */
public final class KMBrowserService extends KMService {
	private static final Logger logger = LoggerFactory.getLogger(KMBrowserService.class);

		private final ScheduledExecutorService _cardReaderExecutor;
		public KMBrowserService(WebServiceContext wsContext, String nodeName) {
			super(wsContext, nodeName);
			_cardReaderExecutor = Executors.newSingleThreadScheduledExecutor(new ThreadFactoryBuilder().setNameFormat("km-card-reader-%d").build());
		}

	/**
	 * {@inheritDoc}
	 * We override the default implementation in case we are processing an externally supported authentication type
	 * (an authentication device with a manufacturer), otherwise the default implementation will be invoked.
	 * If a fast login is possible the user is authenticated directly and the response carries the user details,
	 * otherwise a network card read is scheduled and the response reports that authentication is proceeding.
	 *
	 * @param requestHeader the device request header
	 * @param requestBody the device request body
	 * @param responseHeader the response header
	 * @param responseBody the response body
	 * @throws Fault if fails to authenticate or an unexpected error occurs.
	 */
	@Override
	@WebMethod(
		operationName = "DevReqExtAuthenticate",
		action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate"
	)
	public void devReqExtAuthenticate(
		/** The header element in the XML. */
		@WebParam(
			name = "DevReqHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", partName = "header", header = true
		)
		TypeHeaderDevReq requestHeader,
		/** The request body element in the XML. */
		@WebParam(
			name = "DevReqExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", partName = "body"
		)
		TypeDevReqExtAuthenticate requestBody,
		/** The response header element in the XML. */
		@WebParam(
			name = "DevResHeader", targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "header", header = true
		)
		Holder<TypeHeaderDevRes> responseHeader,
		/** The response body element in the XML. */
		@WebParam(
			name = "DevResExtAuthenticate", targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", mode = WebParam.Mode.OUT, partName = "body"
		)
		Holder<TypeDevResExtAuthenticate> responseBody
	) throws Fault
	{
		// This runs before both branches, so the default path and the external-device path see the
		// same initialisation.
		initIfRequired();
		logger.debug(getDebugPrefix() + "authenticate");
		// External handling needs an authentication device with a non-empty manufacturer. A
		// missing device, or a null or empty manufacturer, falls through to the default
		// implementation.
		boolean externalDeviceAuth = requestBody.getAuthenticationDevice() != null && !StringUtils.isEmpty(requestBody.getAuthenticationDevice().getManufacturer());
		if (!externalDeviceAuth) {
			super.devReqExtAuthenticate(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			// We are supporting an external source for authentication
			responseBody.value = new TypeDevResExtAuthenticate();
			// The lambda itself returns null. The result placed in the response is whatever
			// withDevice returns.
			CmTypeResult result = withDevice(requestBody.getApplicationRegistration().getNode(), deviceSession -> {
				String cardNumber = decodeCard(deviceSession, requestBody.getAuthenticationDevice());
				if (canPerformExpressLogin(deviceSession, cardNumber)) {
					deviceSession.authenticate();
					OpenApiMessageSpec.ApplicationType appType = OpenApiMessageSpec.ApplicationType.valueOf(requestBody.getFunctionVersion().getApplicationType());
					UserSession userSession = deviceSession.getCurrentPanelOrHostBasedUserSession("");
					// There is nothing more to do other than set the response objects based on the current session details
					responseBody.value.setUser(OpenAPIConstants.ApiUtils.createAuthenticatedUser(userSession));
					// Only authentication application types get user information, track, user data
					// and auth parameters; other types receive just the user.
					if (appType.isAuthentication()) {
						responseBody.value.setUserInformation(OpenAPIConstants.ApiUtils.createUserInformation(userSession));
						responseBody.value.setTrack(OpenAPIConstants.ApiUtils.createUserTrack(userSession));
						responseBody.value.setUserDataInfo(OpenAPIConstants.ApiUtils.createUserData(userSession));
						responseBody.value.setAuthParameterList(OpenAPIConstants.ApiUtils.makeAuthParams(userSession));
					}
				} else {
					logger.debug(getDebugPrefix() + "Schedule card swipe to be processed shortly for card: {}", cardNumber);
					// The card read is deferred to another thread, so this response is built
					// without waiting for the read to finish.
					initiateCardSwipe(deviceSession, cardNumber);
					AuthenticationState authState = new AuthenticationState();
					// State 2 is sent whenever the read is deferred instead of a fast login.
					authState.setState((short) 2);
					responseBody.value.setAuthenticationState(authState);
				}
				return null;
			});
			responseHeader.value = OpenAPIConstants.ApiUtils.getResponseHeader();
			responseBody.value.setFunctionVersion(requestBody.getFunctionVersion());
			responseBody.value.setResult(result);
		}
	}

	/**
	 * Returns true only when the fast login flow is enabled, pre-authentication returns ok, and
	 * none of these apply: home screen, print release on login, login confirmation.
	 * Pre-authentication is called only when the flow is enabled.
	 */
	private boolean canPerformExpressLogin(DeviceSession deviceSession, String cardNumber) throws ServiceException {
		boolean showPrintRelease = false;
		boolean accountConfirmation = false;
		boolean showHomeScreen = false;
		boolean cardSwipeRequiresAdditionalSteps = false;
		boolean browserFastLoginFlowEnabled = deviceSession.getDeviceConfig().isBrowserFastLoginFlowEnabled();
		PreAuthResult ar = null;
		if (browserFastLoginFlowEnabled) {
			ar = deviceSession.preAuthenticate(null, null, null, cardNumber);
			cardSwipeRequiresAdditionalSteps = ar != PreAuthResult.ok;
		}
		if (!cardSwipeRequiresAdditionalSteps & browserFastLoginFlowEnabled) {
			// The user name is read only after pre-authentication returned ok.
			String userName = deviceSession.getLoginContext().getUsername();
			showPrintRelease = deviceSession.isPrintReleaseOnLogin(userName, 0);
			accountConfirmation = deviceSession.getDeviceConfig().isLoginConfirmation();
			// No fast login when the user would be shown the home screen (print release or integrated scanning)
			showHomeScreen = deviceSession.isHomeScreenMandatory() && deviceSession.isReleaseStation() && deviceSession.getDeviceConfig().isShowRelease() ||
				deviceSession.hasIntegratedScanning(userName);
		}
		boolean canPerformExpressLogin = browserFastLoginFlowEnabled && !cardSwipeRequiresAdditionalSteps && !showHomeScreen && !showPrintRelease && !accountConfirmation;
		if (browserFastLoginFlowEnabled) {
			// ar is non-null here because pre-authentication always runs when the flow is enabled.
			logger.debug("Fast login flow enabled. Perform fast login: {}, moreCardSwipeSteps: {}, showHomeScreen: {}, hasJobsToRelease: {}, accountConfirmationEnabled: {}, autoReleasedJobs: {}",
				canPerformExpressLogin, cardSwipeRequiresAdditionalSteps, showHomeScreen, showPrintRelease, accountConfirmation, ar.getReleasedJobs());
		} else {
			logger.debug("Fast login flow disabled");
		}
		return canPerformExpressLogin;
	}

	/**
	 * Each call creates its own single-thread executor and schedules the read 100 ms later. It
	 * then calls shutdown at once. Shutdown still lets an already scheduled delayed task run, and
	 * the thread ends after it.
	 */
	private void initiateCardSwipe(DeviceSession deviceSession, String cardNumber) {
		ScheduledExecutorService cardReaderExecutor = Executors.newSingleThreadScheduledExecutor(
			new ThreadFactoryBuilder().setNameFormat("km-card-reader-%d").build()
		);
		cardReaderExecutor.schedule(() -> {
			try {
				logger.debug(getDebugPrefix() + "Initiate card swipe from application for card: {}", cardNumber);
				deviceSession.networkCardRead(cardNumber);
			} catch (ServiceException e) {
				// A ServiceException is only logged with the card number. The authentication
				// response was built without waiting for this task.
				logger.error("Failed to process card read: {}", cardNumber);
			}
		}, 100, TimeUnit.MILLISECONDS);
		cardReaderExecutor.shutdown();
	}

	@Override
	protected String getDeviceManagerName() {
		return "konicaMinoltaDeviceManager3";
	}

}
