/*
 * SOAP authentication-agent endpoint for HP Enterprise devices. Each of the three operations logs
 * its arguments with the current HTTP session ID, then delegates unchanged to the OXP base
 * implementation, which holds the authentication state and device API. The session ID comes from
 * the servlet request inside the injected web service context. It can therefore be read only while
 * a SOAP call is being served, and only after that context has been injected.
 */
package com.brarorex.device.web.hp.ent.auth;

import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.IAuthenticationAgentService;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PostPromptResult;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PrePromptResult;
import com.brarorex.device.web.hp.auth.HpAuthenticationState;
import com.brarorex.device.web.hp.auth.HpOxpAuthenticationAgentService;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.annotation.Resource;
import jakarta.jws.WebService;
import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpSession;
import jakarta.xml.ws.BindingType;
import jakarta.xml.ws.WebServiceContext;
import jakarta.xml.ws.handler.MessageContext;

import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * HP Enterprise IAuthenticationAgentService service implementation. Each call is logged with the HTTP session ID
 * and then handled by the OXP implementation.
 * <p/>
 *
 */
@Service
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/authenticationagent/2013/03/01",
        endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.authenticationagent.IAuthenticationAgentService")
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class HpEntAuthenticationAgentService extends HpOxpAuthenticationAgentService
        implements IAuthenticationAgentService {

    private static final Logger logger = LoggerFactory.getLogger(HpEntAuthenticationAgentService.class);

    // Used to extract the servlet request from the callback for the logging
    private WebServiceContext wsContext;

    @Autowired
    public HpEntAuthenticationAgentService(final HpAuthenticationState authState, final ExtDeviceAPI extDeviceAPI) {
        super(authState, extDeviceAPI);

        configureEndpoint();
        logger.debug("HP OXP IAuthenticationAgentService endpoint initialized");
    }

    @Resource
    public final void setWsContext(final WebServiceContext wsContext) {
        this.wsContext = wsContext;
    }

    /**
     * Same process-wide JAX-WS fault property as the accessories and authorization services set,
     * with the same value.
     */
    private void configureEndpoint() {
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
    }

    /**
     * The cast relies on the JAX-WS runtime exposing the servlet request under
     * MessageContext.SERVLET_REQUEST, which holds when the endpoint runs inside a servlet
     * container.
     */
    private HttpServletRequest getServletRequest() {
        final MessageContext msgCtx = wsContext.getMessageContext();
        return (HttpServletRequest)msgCtx.get(MessageContext.SERVLET_REQUEST);
    }

    /**
     * getSession(false) never creates a session, so a device call with no existing session logs
     * null instead of starting one. The result is used only for logging.
     */
    String getSessionId() {
        return Optional.ofNullable(getServletRequest().getSession(false)).map(HttpSession::getId).orElse(null);
    }

    @Override
    public PrePromptResult getPrePromptResult(
            final String authenticationContextId,
            final String languageCode,
            final String serverContextId) {
        // getSessionId runs before the delegate call, so this line is logged even if the base
        // class then throws.
        logger.debug("getPrePromptResult for authContextId={} languageCode={} serverContextId={} sessionId={}",
                authenticationContextId, languageCode, serverContextId, getSessionId());
        return super.getPrePromptResult(authenticationContextId, languageCode, serverContextId);
    }

    @Override
    public void signOutNotification(final String authenticationContextId, final String serverContextId) {
        // Logged before the base class handles the sign-out, so the session ID is captured while
        // the request is still being served.
        logger.debug("signOutNotification for authContextId={} serverContextId={} sessionId={}",
                authenticationContextId, serverContextId, getSessionId());
        super.signOutNotification(authenticationContextId, serverContextId);
    }

    @Override
    public PostPromptResult getPostPromptResult(
            final String authenticationContextId,
            final String languageCode,
            final String serverContextId) {
        logger.debug("getPostPromptResult for authContextId={} languageCode={} serverContextId={} sessionId={}",
                authenticationContextId, languageCode, serverContextId, getSessionId());
        return super.getPostPromptResult(authenticationContextId, languageCode, serverContextId);
    }
}
