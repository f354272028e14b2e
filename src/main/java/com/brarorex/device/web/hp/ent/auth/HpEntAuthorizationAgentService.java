/*
 * SOAP authorization-agent endpoint for HP Enterprise devices. User authorization requests go
 * straight to the OXP base implementation, which works with the external device API. Change
 * notifications are only logged and have no other effect. As with the other HP Enterprise
 * endpoints, construction sets the JVM-wide JAX-WS fault property.
 */
package com.brarorex.device.web.hp.ent.auth;

import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.ChangeNotificationEventData;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.IAuthorizationAgentService;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.UserAuthorizationData;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.UserAuthorizationResult;
import com.brarorex.device.web.hp.auth.HpOxpAuthorizationAgentService;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import jakarta.jws.WebService;
import jakarta.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * HP Enterprise IAuthorizationAgentService service implementation
 * <p/>
 *
 */
@Service
@WebService(endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.authorizationagent.IAuthorizationAgentService",
        targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/authorizationagent/2013/03/01")
@BindingType("http://www.w3.org/2003/05/soap/bindings/HTTP/")
public class HpEntAuthorizationAgentService extends HpOxpAuthorizationAgentService implements IAuthorizationAgentService {

    private static final Logger logger = LoggerFactory.getLogger(HpEntAuthorizationAgentService.class);

    @Autowired
    public HpEntAuthorizationAgentService(final ExtDeviceAPI extDeviceAPI) {
        super(extDeviceAPI);

        configureEndpoint();
        logger.debug("HP OXP IAuthorizationAgentService endpoint initialized");
    }

    /**
     * Process-wide setting shared with the accessories and authentication services; creating any
     * one of them applies it to the whole JVM.
     */
    private void configureEndpoint() {
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");
    }

    /**
     * Nothing is stored or forwarded, and the notification data appears only in the debug log.
     * Every caller gets the same empty response whatever it sends.
     */
    public void changeNotification(final ChangeNotificationEventData changeNotificationEventData, final String serverContextId) {
        logger.debug("changeNotification called with changeNotificationEventData: {}, serverContextId: {}",
                changeNotificationEventData, serverContextId);
    }

    /**
     * Overridden only to pass both arguments through unchanged; the result is the base class's
     * result as is.
     */
    @Override
    public UserAuthorizationResult authorizeUser(final UserAuthorizationData userAuthorizationData, final String serverContextId) {
        return super.authorizeUser(userAuthorizationData, serverContextId);
    }
}
