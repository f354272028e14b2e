/*
 * Answers the device's OXPd authorization agent SOAP calls. authorizeUser finds the
 * HpOxpdExtDevice named by serverContextId (tag "atz") and returns a permission set holding the
 * permission id of every app configured on that device, so every authorized user gets the same
 * set. changeNotification only logs. Construction applies the same JVM-wide endpoint settings as
 * HpAuthenticationAgentService.
 */
package com.brarorex.device.web.hp.auth;

import biz.papercut.pcng.util.NetworkUtils;

import com.hp.www.schemas.imaging.OXPd.domain.security.PermissionSet;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.ChangeNotificationEventData;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.IAuthorizationAgentService;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.UserAuthorizationData;
import com.hp.www.schemas.imaging.OXPd.service.authorizationagent.UserAuthorizationResult;
import com.brarorex.device.web.hp.HpOxpdExtDevice;
import com.brarorex.device.web.hp.soap.HpServerContextId;
import com.brarorex.server.lang.ext.device.ExtDeviceAPI;

import java.util.List;

import javax.jws.WebService;
import javax.xml.ws.BindingType;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.stereotype.Service;

/**
 * Implementation of the SOAP interface {@link IAuthorizationAgentService}.
 */

@Service
@WebService(targetNamespace = "http://www.hp.com/schemas/imaging/OXPd/service/authorizationagent/2013/03/01",
        endpointInterface = "com.hp.www.schemas.imaging.OXPd.service.authorizationagent.IAuthorizationAgentService")
@BindingType(value = "http://java.sun.com/xml/ns/jaxws/2003/05/soap/bindings/HTTP/")
public class HpAuthorizationAgentService
        implements IAuthorizationAgentService {

    private static final Logger logger = LoggerFactory.getLogger(HpAuthorizationAgentService.class);

    private final ExtDeviceAPI extDeviceAPI;

    @Autowired
    public HpAuthorizationAgentService(final ExtDeviceAPI extDeviceAPI) {
        this.extDeviceAPI = extDeviceAPI;

        // The system property is JVM-wide and HpAuthenticationAgentService sets the same value, so
        // the order in which the two services are built does not change it.
        configureEndpoint();

        logger.debug("HP (FutureSmart 4+) IAuthorizationAgentService endpoint initialized");
    }

    private void configureEndpoint() {
        // Ensure meaningful SOAP error messages even if stack-traces scarce.
        System.setProperty("com.sun.xml.ws.fault.SOAPFaultBuilder.disableCaptureStackTrace", "false");

        // Ensure that any HTTPS calls made will trust all certificates
        // and disable the hostname checker.
        NetworkUtils.safelySetupHTTPSToIgnoreHostnameAndTrustErrors();
    }

    @Override
    public void changeNotification(final ChangeNotificationEventData changeNotificationEventData,
                                   final String serverContextId) {

        // Change events are logged and otherwise ignored.
        logger.debug("changeNotification called with changeNotificationEventData: {}, serverContextId: {}",
                changeNotificationEventData, serverContextId);
    }


    @Override
    public UserAuthorizationResult authorizeUser(final UserAuthorizationData userAuthorizationData,
                                                 final String serverContextId) {

        logger.debug("authorizeUser called with userAuthorizationData: {}, serverContextId: {}",
                userAuthorizationData, serverContextId);

        UserAuthorizationResult uaResult = new UserAuthorizationResult();
        // No user overrides are sent; only the permission set is filled in.
        uaResult.setAuthorizedUserOverrides(null);
        PermissionSet userPermissionSet = new PermissionSet();

        // Ids are added to this list and the code treats it as the set's own contents, since the
        // set is attached afterwards without any setter for the ids.
        List<String> permissionIds = userPermissionSet.getPermissionId();

        // Grant the user access to each app configured on the device.
        long deviceId = HpServerContextId.from(serverContextId, "atz").deviceId;
        // An unknown device id ends in IllegalArgumentException, which propagates to the SOAP
        // caller.
        HpOxpdExtDevice device = extDeviceAPI
                .findDevice(deviceId, HpOxpdExtDevice.class)
                .orElseThrow(() -> new IllegalArgumentException("Device " + deviceId + " not found"));

        // A device with no apps yields an empty permission set. Apps sharing a permission id add
        // it once per app.
        device.getAppDetailsList().forEach(appDetails -> {
            logger.trace("Enabling permission for ID = {} Name = {}",
                    appDetails.getAppPermissionId(), appDetails.getAppName());
            permissionIds.add(appDetails.getAppPermissionId());
        });

        // Assumes the request carries authenticated user info; a null value here throws before any
        // result is returned.
        logger.debug("Giving permission to user: {} to apps: {}",
                userAuthorizationData.getAuthenticatedUserInfo().getDisplayName(), permissionIds);

        uaResult.setUserPermissionSet(userPermissionSet);
        return uaResult;
    }
}
