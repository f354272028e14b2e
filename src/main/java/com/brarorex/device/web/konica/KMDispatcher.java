/*
 * Receives the device-side SOAP operations of the ExtOpenAPI port and forwards each one,
 * unchanged, to a handler built for that single call. For operations that exist in both protocol
 * generations, isKM3Service reads the request's function version: browser-type applications and
 * versions with major 2 or higher go to getKM3Service, all others go to getKM2Service. The
 * remaining operations always go through getKM3Service, which picks the browser or non-browser
 * handler from the application type alone. Handlers are built from the injected WebServiceContext
 * and, on the newer path, the TransactionHelper and the registration node, so both setters must
 * run before the first request. No handler is cached between calls, and responses travel back only
 * through the Holder parameters the handler fills.
 */
package com.brarorex.device.web.konica;

import com.konicaminolta.header.extopenapi.TypeHeaderDevReq;
import com.konicaminolta.header.extopenapi.TypeHeaderDevRes;
import com.konicaminolta.service.extopenapi.CmTypeFunctionVersion;
import com.konicaminolta.service.extopenapi.DevReqObjectFactory;
import com.konicaminolta.service.extopenapi.Fault;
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
import com.brarorex.device.web.konica.ioption.KonicaSoapInboundBrowser;
import com.brarorex.device.web.konica.openapi2.KMService;
import com.brarorex.server.lang.service.TransactionHelper;

import jakarta.annotation.Resource;
import jakarta.jws.Oneway;
import jakarta.jws.WebMethod;
import jakarta.jws.WebParam;
import jakarta.jws.WebParam.Mode;
import jakarta.jws.WebService;
import jakarta.jws.soap.SOAPBinding;
import jakarta.xml.bind.annotation.XmlSeeAlso;
import jakarta.xml.ws.Holder;
import jakarta.xml.ws.WebServiceContext;

import java.lang.reflect.InvocationHandler;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.lang.reflect.Proxy;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

@Service
@WebService(name = "DevicePortTypes",
		targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI")
@SOAPBinding(parameterStyle = SOAPBinding.ParameterStyle.BARE)
@XmlSeeAlso({ DevReqObjectFactory.class,
		com.konicaminolta.header.extopenapi.DevReqObjectFactory.class })

public class KMDispatcher implements DevicePortTypes {
	// Shared static logger. Its debug level also decides, in getKM3Service, whether each new
	// handler gets wrapped in a logging proxy, so turning debug on changes the object the calls go
	// through.
	private static final Logger logger = LoggerFactory
			.getLogger(KMDispatcher.class);
	
	// Context of the current SOAP exchange, injected by the JAX-WS container. Each handler that
	// either factory builds receives it, so it must be set before any operation is dispatched.
	private WebServiceContext wsContext;
	// Set by Spring and passed to every newer-generation handler built in getKM3Service. The older
	// KMService path never receives it.
	private TransactionHelper transactionHelper;

	// Excluded from the WSDL so that the container injection point does not turn into a SOAP
	// operation of the port.
	@Resource
	@WebMethod(exclude = true)
	public void setWsContext(WebServiceContext wsContext) {
		this.wsContext = wsContext;
	}
	
	// Excluded from the WSDL like setWsContext. If it has not been called before a request reaches
	// getKM3Service, the handler is constructed with a null helper.
	@Autowired
	@WebMethod(exclude = true)
	public void setTransactionHelper(TransactionHelper transactionHelper) {
		this.transactionHelper = transactionHelper;
	}

	// Dual-path operation. With a non-browser application type and function version major 1, the
	// request goes to KMService; otherwise it goes to the newer handler for the registration's
	// node.
	@WebMethod(operationName = "DevReqExtConfirmConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmConnect")
	@Override
	public void devReqExtConfirmConnect(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtConfirmConnect",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") TypeDevReqExtConfirmConnect requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtConfirmConnect",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") Holder<TypeDevResExtConfirmConnect> responseBody) throws Fault {
		
		// isKM3Service dereferences the function version, so a request whose function version is
		// null throws NullPointerException here, before any handler sees it.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			// The node name comes from the application registration. The dispatcher reads the
			// registration only on this branch, so a request without one fails here but not on the
			// older branch.
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtConfirmConnect(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			// The older branch passes neither a node name nor the transaction helper. KMService is
			// built from the web-service context alone.
			getKM2Service().
				devReqExtConfirmConnect(requestHeader, requestBody, responseHeader, responseBody);
		};
	}

	// Same two-way choice as devReqExtConfirmConnect. The handler, not the dispatcher, fills
	// responseHeader and responseBody, and any Fault it throws reaches the client unchanged,
	// including through the debug proxy.
	@WebMethod(operationName = "DevReqExtAuthenticate", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtAuthenticate")
	@Override
	public void devReqExtAuthenticate(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtAuthenticate",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtAuthenticate requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtAuthenticate",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtAuthenticate> responseBody) throws Fault {
		
		// Example: a non-browser application with major 2 gives true, so KonicaSoapInbound
		// answers. The same application with major 1 gives false, and KMService answers instead.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
			devReqExtAuthenticate(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			// The holders are passed through as received, so whatever KMService sets in them is
			// exactly what the SOAP runtime serializes back.
			getKM2Service().
			devReqExtAuthenticate(requestHeader, requestBody, responseHeader, responseBody);

		};

	}

	// Routed by the same function-version test. The choice is made for each request, so successive
	// requests reach different handler generations whenever their function versions differ.
	@WebMethod(operationName = "DevReqExtGetFunctionLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetFunctionLimitation")
	@Override
	public void devReqExtGetFunctionLimitation(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtGetFunctionLimitation",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtGetFunctionLimitation requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtGetFunctionLimitation",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtGetFunctionLimitation> responseBody) throws Fault {
		
		// A fresh handler is constructed on each call, so nothing a handler keeps in its own
		// fields carries over to the next request through this class.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtGetFunctionLimitation(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
				devReqExtGetFunctionLimitation(requestHeader, requestBody, responseHeader, responseBody);
		};
	}

	// Counter notifications follow the same version split. The dispatcher neither reads the
	// counter data nor writes the response itself.
	@WebMethod(operationName = "DevReqExtNotifyCounter", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCounter")
	@Override
	public void devReqExtNotifyCounter(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtNotifyCounter",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtNotifyCounter requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtNotifyCounter",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") Holder<TypeDevResExtNotifyCounter> responseBody) throws Fault {
		
		// Only the function version and the registration node are read from the body. The counter
		// payload goes to the handler untouched.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtNotifyCounter(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtNotifyCounter(requestHeader, requestBody, responseHeader, responseBody);
		};

	}

	// Dual-path operation. The request header is forwarded untouched; the dispatcher never
	// inspects it, only the body's function version and registration.
	@WebMethod(operationName = "DevReqExtGetCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetCounterTicket")
	@Override
	public void devReqExtGetCounterTicket(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtGetCounterTicket",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtGetCounterTicket requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtGetCounterTicket",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtGetCounterTicket> responseBody) throws Fault {
		
		// If the newer handler is chosen, a debug-level run wraps it in a proxy, but the ticket
		// result still arrives through the same responseBody holder.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtGetCounterTicket(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtGetCounterTicket(requestHeader, requestBody, responseHeader, responseBody);
		};
	}

	// Uses the same version split as devReqExtGetCounterTicket, but decides it anew for this
	// request. The two calls reach the same handler generation only when both carry the same
	// function version.
	@WebMethod(operationName = "DevReqExtReturnCounterTicket", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtReturnCounterTicket")
	@Override
	public void devReqExtReturnCounterTicket(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtReturnCounterTicket",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtReturnCounterTicket requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtReturnCounterTicket",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") Holder<TypeDevResExtReturnCounterTicket> responseBody) throws Fault {
		
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtReturnCounterTicket(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtReturnCounterTicket(requestHeader, requestBody, responseHeader, responseBody);
		};

	}

	// Dual-path operation routed by isKM3Service. Only the body's function version and node name
	// influence the choice; the response holders start unset here.
	@WebMethod(operationName = "DevReqExtGetControlData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetControlData")
	@Override
	public void devReqExtGetControlData(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtGetControlData",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtGetControlData requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtGetControlData",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtGetControlData> responseBody) throws Fault {
		
		// A browser-type application always takes this branch, whatever its major version, because
		// isKM3Service checks the application type first.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtGetControlData(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtGetControlData(requestHeader, requestBody, responseHeader, responseBody);
		};
	}

	// The connect request is split on the function version like devReqExtConfirmConnect. The
	// registration node read on the newer branch becomes the node name the handler is constructed
	// with.
	@WebMethod(operationName = "DevReqExtConnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConnect")
	@Override
	public void devReqExtConnect(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtConnect",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtConnect requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtConnect",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtConnect> responseBody) throws Fault {
		
		// Example: a browser-type application with major 1 still gives true here, and
		// getKM3Service then builds KonicaSoapInboundBrowser rather than KonicaSoapInbound.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtConnect(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtConnect(requestHeader, requestBody, responseHeader, responseBody);
		};
	}

	// Dual-path operation. The configuration returned to the device is produced entirely by the
	// chosen handler and placed in responseBody.
	@WebMethod(operationName = "DevReqExtGetApplicationConfiguration", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetApplicationConfiguration")
	@Override
	public void devReqExtGetApplicationConfiguration(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtGetApplicationConfiguration",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtGetApplicationConfiguration requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtGetApplicationConfiguration",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtGetApplicationConfiguration> responseBody) throws Fault {
		
		// The function version is read twice on this branch, once for the test and once to pick
		// and log the handler, so both readings see the same request object.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtGetApplicationConfiguration(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtGetApplicationConfiguration(requestHeader, requestBody, responseHeader, responseBody);
		};
		
	}

	// Dual-path operation. Print limits are set by whichever handler the version test selects; the
	// dispatcher adds no checks of its own.
	@WebMethod(operationName = "DevReqExtSetPrintLimitation", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetPrintLimitation")
	@Override
	public void devReqExtSetPrintLimitation(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtSetPrintLimitation",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtSetPrintLimitation requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtSetPrintLimitation",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtSetPrintLimitation> responseBody) throws Fault {
		
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtSetPrintLimitation(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtSetPrintLimitation(requestHeader, requestBody, responseHeader, responseBody);
		};
	}

	// Screen requests are dual-path here, while the related devReqExtCloseScreen has no older
	// branch and always goes to a newer handler.
	@WebMethod(operationName = "DevReqExtGetScreen", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetScreen")
	@Override
	public void devReqExtGetScreen(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtGetScreen",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtGetScreen requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtGetScreen",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtGetScreen> responseBody) throws Fault {
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtGetScreen(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtGetScreen(requestHeader, requestBody, responseHeader, responseBody);
		};
		
	}

	// Dual-path operation. Exceptions other than Fault also propagate out of the handler
	// unchanged, because the dispatcher has no catch of its own.
	@WebMethod(operationName = "DevReqExtGetData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetData")
	@Override
	public void devReqExtGetData(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtGetData",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtGetData requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtGetData",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtGetData> responseBody) throws Fault {
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtGetData(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtGetData(requestHeader, requestBody, responseHeader, responseBody);
		};
		
	}

	// Dual-path operation, unlike devReqExtConfirmStartJob and the job status report, which only
	// reach the newer handlers.
	@WebMethod(operationName = "DevReqExtStartJob", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtStartJob")
	@Override
	public void devReqExtStartJob(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtStartJob",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") final TypeDevReqExtStartJob requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtStartJob",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") final Holder<TypeDevResExtStartJob> responseBody) throws Fault {
		
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtStartJob(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtStartJob(requestHeader, requestBody, responseHeader, responseBody);
		};
		
	}

	// Dual-path operation. The object to delete is named in the request body and is only ever
	// interpreted by the chosen handler.
	@WebMethod(operationName = "DevReqExtDeleteObject", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtDeleteObject")
	@Override
	public void devReqExtDeleteObject(
			@WebParam(name = "DevReqHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtDeleteObject",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "body") final TypeDevReqExtDeleteObject requestBody,
			@WebParam(name = "DevResHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "header",
				header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtDeleteObject",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "body") Holder<TypeDevResExtDeleteObject> responseBody) throws Fault {
		
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devReqExtDeleteObject(requestHeader, requestBody, responseHeader, responseBody);
		} else {
			getKM2Service().
			devReqExtDeleteObject(requestHeader, requestBody, responseHeader, responseBody);
		};

	}

	// Newer-path only: there is no isKM3Service check, so even a non-browser request with major 1
	// is handled by KonicaSoapInbound rather than KMService.
	@WebMethod(operationName = "DevReqExtCloseScreen", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtCloseScreen")
	@Override
	public void devReqExtCloseScreen(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtCloseScreen",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") TypeDevReqExtCloseScreen requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtCloseScreen",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") Holder<TypeDevResExtCloseScreen> responseBody) 
							throws Fault {
		// getKM3Service picks the handler type from the application type alone, so the major
		// version never affects which handler answers here.
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devReqExtCloseScreen(requestHeader, requestBody, responseHeader, responseBody);
	}

	// Newer-path only. The registration node is always read, so every request to this operation
	// must carry an application registration.
	@WebMethod(operationName = "DevReqExtGetAccountMap", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetAccountMap")
	@Override
	public void devReqExtGetAccountMap(
				@WebParam(name = "DevReqHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) final TypeHeaderDevReq requestHeader,
				@WebParam(name = "DevReqExtGetAccountMap",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "body") final TypeDevReqExtGetAccountMap requestBody,
				@WebParam(name = "DevResHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "header",
				header = true) final Holder<TypeHeaderDevRes> responseHeader,
				@WebParam(name = "DevResExtGetAccountMap",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "body") final Holder<TypeDevResExtGetAccountMap> responseBody)
						throws Fault {
		// A non-browser application gets KonicaSoapInbound here; a browser-type application gets
		// KonicaSoapInboundBrowser.
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devReqExtGetAccountMap(requestHeader, requestBody, responseHeader, responseBody);

	}

	// Newer-path only. The request is handled by a handler built for the node named in its
	// application registration.
	@WebMethod(operationName = "DevReqExtGetUserConfiguration", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtGetUserConfiguration")
	@Override
	public void devReqExtGetUserConfiguration(
			@WebParam(name = "DevReqHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					partName = "header",
					header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtGetUserConfiguration",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					partName = "body") TypeDevReqExtGetUserConfiguration requestBody,
			@WebParam(name = "DevResHeader",
					targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "header",
					header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtGetUserConfiguration",
					targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
					mode = Mode.OUT,
					partName = "body") Holder<TypeDevResExtGetUserConfiguration> responseBody)
					throws Fault {
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devReqExtGetUserConfiguration(requestHeader, requestBody, responseHeader, responseBody);

	}

	// Newer-path only. The logout notice is passed to a freshly built handler, so it cannot be
	// matched against state kept in an earlier handler object.
	@WebMethod(operationName = "DevReqExtNotifyLogout", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyLogout")
	@Override
	public void devReqExtNotifyLogout(
			@WebParam(name = "DevReqHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtNotifyLogout",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "body") TypeDevReqExtNotifyLogout requestBody,
			@WebParam(name = "DevResHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "header",
				header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtNotifyLogout",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "body") Holder<TypeDevResExtNotifyLogout> responseBody)
						throws Fault {
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devReqExtNotifyLogout(requestHeader, requestBody, responseHeader, responseBody);

	}

	// Newer-path only. The handler is chosen by application type and bound to the registration's
	// node before the request is forwarded.
	@WebMethod(operationName = "DevReqExtSetDefaultApplication", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetDefaultApplication")
	@Override
	public void devReqExtSetDefaultApplication(
				@WebParam(name = "DevReqHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
				@WebParam(name = "DevReqExtSetDefaultApplication",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI", 
				partName = "body") TypeDevReqExtSetDefaultApplication requestBody,
				@WebParam(name = "DevResHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "header",
				header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtSetDefaultApplication",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "body") Holder<TypeDevResExtSetDefaultApplication> responseBody)
						throws Fault {
		getKM3Service(requestBody.getApplicationRegistration().getNode(),requestBody.getFunctionVersion()).
		devReqExtSetDefaultApplication(requestHeader, requestBody, responseHeader, responseBody);

	}

	// Newer-path only. The dispatcher forwards the panel information as received and writes
	// nothing into the response holders itself.
	@WebMethod(operationName = "DevReqExtSetMyPanelInfo", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtSetMyPanelInfo")
	@Override
	public void devReqExtSetMyPanelInfo(
				@WebParam(name = "DevReqHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
				@WebParam(name = "DevReqExtSetMyPanelInfo",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "body") TypeDevReqExtSetMyPanelInfo requestBody,
				@WebParam(name = "DevResHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "header",
				header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtSetMyPanelInfo",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "body") Holder<TypeDevResExtSetMyPanelInfo> responseBody)
						throws Fault {
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devReqExtSetMyPanelInfo(requestHeader, requestBody, responseHeader, responseBody);

	}

	// One-way report: there are no response holders and no declared Fault. Nothing is returned to
	// the device, but an unchecked exception from the handler still leaves this method.
	@WebMethod(operationName = "DevRptExtNotifyCloseScreen", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevRptExtNotifyCloseScreen")
	@Oneway
	@Override
	public void devRptExtNotifyCloseScreen(
			@WebParam(name = "DevRptHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevRptExtNotifyCloseScreen",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "responseBody.value") TypeDevRptExtNotifyCloseScreen requestBody) {
					// Newer-path only. Even a non-browser report with major 1 is routed to
					// KonicaSoapInbound.
					getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
					devRptExtNotifyCloseScreen(requestHeader, requestBody);
	}

	// The only one-way report with an older branch: non-browser disconnects with major 1 go to
	// KMService, and all other disconnects go to the newer handlers.
	@WebMethod(operationName = "DevRptExtDisconnect", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevRptExtDisconnect")
	@Oneway
	@Override
	public void devRptExtDisconnect(
				@WebParam(name = "DevRptHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevRptExtDisconnect",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "responseBody.value") TypeDevRptExtDisconnect requestBody) {
		
		// As in the request operations, a null function version fails in isKM3Service before
		// routing.
		if (isKM3Service(requestBody.getFunctionVersion())) {
			getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
				devRptExtDisconnect(requestHeader, requestBody);
		} else {
			getKM2Service().
				devRptExtDisconnect(requestHeader, requestBody);
		};
	}

	// One-way and newer-path only. Job status reports never reach KMService, even when
	// devReqExtStartJob for the same job was routed there by its version.
	@WebMethod(operationName = "DevRptExtJobStatus", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevRptExtJobStatus")
	@Oneway
	@Override
	public void devRptExtJobStatus(
			@WebParam(name = "DevRptHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevRptExtJobStatus",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "responseBody.value") TypeDevRptExtJobStatus requestBody) {
		// The report goes to a new handler bound to the registration's node; this dispatcher does
		// not tie it to any earlier start-job call.
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devRptExtJobStatus(requestHeader, requestBody);
	}

	// Newer-path only, while devReqExtStartJob is dual-path. The confirmation step therefore
	// always reaches a newer handler.
	@WebMethod(operationName = "DevReqExtConfirmStartJob", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtConfirmStartJob")
	@Override
	public void devReqExtConfirmStartJob(
				@WebParam(name = "DevReqHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
			@WebParam(name = "DevReqExtConfirmStartJob",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "body") TypeDevReqExtConfirmStartJob requestBody,
			@WebParam(name = "DevResHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "header",
				header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtConfirmStartJob",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "body") Holder<TypeDevResExtConfirmStartJob> responseBody)
						throws Fault {
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devReqExtConfirmStartJob(requestHeader, requestBody, responseHeader, responseBody);

	}

	// Newer-path only. The custom data passes through the dispatcher uninspected to the handler
	// chosen by application type.
	@WebMethod(operationName = "DevReqExtNotifyCustomData", action = "http://www.konicaminolta.com/service/ExtOpenAPI#DevReqExtNotifyCustomData")
	@Override
	public void devReqExtNotifyCustomData(
				@WebParam(name = "DevReqHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI", 
				partName = "header",
				header = true) TypeHeaderDevReq requestHeader,
				@WebParam(name = "DevReqExtNotifyCustomData",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				partName = "body") TypeDevReqExtNotifyCustomData requestBody,
				@WebParam(name = "DevResHeader",
				targetNamespace = "http://www.konicaminolta.com/Header/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "header",
				header = true) Holder<TypeHeaderDevRes> responseHeader,
			@WebParam(name = "DevResExtNotifyCustomData",
				targetNamespace = "http://www.konicaminolta.com/service/ExtOpenAPI",
				mode = Mode.OUT,
				partName = "body") Holder<TypeDevResExtNotifyCustomData> responseBody)
						throws Fault {
		getKM3Service(requestBody.getApplicationRegistration().getNode(), requestBody.getFunctionVersion()).
		devReqExtNotifyCustomData(requestHeader, requestBody, responseHeader, responseBody);

	}

	// Returns true when the application type is a browser type or the major version is at least 2.
	// Example: browser type with major 1 gives true; non-browser with major 2 gives true;
	// non-browser with major 1 gives false, and the caller falls back to KMService.
	private static boolean isKM3Service(final CmTypeFunctionVersion functionVersion) {
		return OpenApiMessageSpec.ApplicationType.isBrowserType(functionVersion.getApplicationType())
				|| functionVersion.getMajor() >= 2;
	}
	
	// Builds a new handler bound to the given node: KonicaSoapInboundBrowser for browser-type
	// applications, otherwise KonicaSoapInbound. Both share the dispatcher's context and
	// transaction helper. The version numbers here only feed the debug log.
	private DevicePortTypes getKM3Service(final String nodeName, final CmTypeFunctionVersion functionVersion) {
		DevicePortTypes service = 
				OpenApiMessageSpec.ApplicationType.isBrowserType(functionVersion.getApplicationType())
				? new KonicaSoapInboundBrowser(wsContext, transactionHelper, nodeName)
				: new KonicaSoapInbound(wsContext, transactionHelper, nodeName);

		// The debug level is checked once per factory call, so the proxy is built only when debug
		// logging is on, and the direct handler is used otherwise.
		if (KMDispatcher.logger.isDebugEnabled()) {
			// JDK dynamic proxy over the DevicePortTypes interface. Each interface method called
			// on it is forwarded to the same handler instance after one debug line.
			return (DevicePortTypes) Proxy.newProxyInstance(DevicePortTypes.class.getClassLoader(), new Class[] { DevicePortTypes.class },
					new InvocationHandler() {

						// Called for every method invoked on the proxy. The dispatcher calls
						// exactly one of them per request.
						@Override
						public Object invoke(Object proxy, Method method,
								Object[] args) throws Throwable {
							try {
								// Logs the node, application type, major and minor version,
								// handler and method name. ApplicationType.valueOf is called only
								// here, so it runs only while debug logging is on.
								logger.debug("dispatching {}/{}/{}.{} request to {}#{}", nodeName,
										OpenApiMessageSpec.ApplicationType.valueOf(functionVersion.getApplicationType()), 
										functionVersion.getMajor(), functionVersion.getMinor(),
										service, method.getName());
								// Reflection wraps any exception the handler throws in
								// InvocationTargetException, which the catch below unwraps.
								return method.invoke(service, args);
							} catch (InvocationTargetException ex) {

								// Logs the failed dispatch with its stack trace, then rethrows the
								// exception the handler itself raised.
								logger.debug("dispatch to {}#{} failed", service, method, ex);
								// Rethrowing the target keeps the proxy transparent. A Fault
								// declared on the interface method passes through as itself;
								// throwing the wrapper, a checked exception the interface does not
								// declare, would surface as UndeclaredThrowableException.
								throw ex.getTargetException();
							}
						}
					});
		} else {
			// Without debug logging, the plain handler is returned and calls reach it directly.
			return service;
		}
	}

	// Builds the older-generation handler for requests that isKM3Service rejects. It receives only
	// the web-service context, with no node name or transaction helper.
	private KMService getKM2Service() {
		// Logged on every call to this factory. The message carries no request details, unlike the
		// proxy's log line on the newer path.
		logger.debug("dispatching request to old KMService");
		// A new KMService for each request, as with the newer handlers, so no handler object is
		// shared between two calls through this dispatcher.
		return new KMService(wsContext);
	}
}
