/*
 * Drives authorization-agent registration for one device through HpAuthorizationAdminClient. With
 * the flag set, setup registers the agent at serverBaseUrl plus the atz path and keeps the
 * returned app permission details. With the flag cleared, setup unregisters instead. cleanup
 * unregisters regardless of the flag.
 */
package com.brarorex.device.web.hp.auth;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceAppDetails;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

import java.util.ArrayList;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpAuthorizationRegistration extends HpDeviceRegistrationBase {

    public static final String AUTHORIZATION_AGENT_PATH
            = "/device-web/hp-ws/atz";
    /**
     * Only ever appended to, so each registering setup call adds the device's full permission list
     * again.
     */
    private final List<HpDeviceAppDetails> appDetailsList 
                                                = new ArrayList<HpDeviceAppDetails>();
    private final HpAuthorizationAdminClient authorizationAdminClient;
    private final String whitelistAppNames;
    private final String guestWhitelistAppNames;
    private final boolean registerAuthorization;
    private static final Logger logger 
                                            = LoggerFactory.getLogger(HpAuthorizationRegistration.class);

    public HpAuthorizationRegistration(final long deviceId,
            final OXPdDiscoveryTree discoveryTree,
            final String serverBaseUrl,
            final HpAuthorizationAdminClient authorizationAdminClient,
            final String whitelistAppNames, 
            String guestWhitelistAppNames,
            final boolean registerAuthorization) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.authorizationAdminClient = authorizationAdminClient;
        this.whitelistAppNames = whitelistAppNames;
        this.guestWhitelistAppNames = guestWhitelistAppNames;
        this.registerAuthorization = registerAuthorization;
    }

    /**
     * Plain concatenation with no separator handling: a base X gives X/device-web/hp-ws/atz.
     */
    private String getAuthorizationAgentServiceUrl(final String serverBaseUrl) {
        return serverBaseUrl + AUTHORIZATION_AGENT_PATH;
    }

    @Override
    public void setup(){
        if(registerAuthorization){
            String atzAgentUri = getAuthorizationAgentServiceUrl(serverBaseUrl);
            // Both whitelist strings must be non-null here, because the admin client trims and
            // splits them.
            List<HpDeviceAppDetails> newAppDetailsList
                        = authorizationAdminClient.registerAuthorizationAgent(atzAgentUri, 
                                                                        whitelistAppNames,
                                                                        guestWhitelistAppNames);
            appDetailsList.addAll(newAppDetailsList);
        }
        else{
            logger.debug("Unregistering AuthorizationAgent as registerAuthorization = false");
            authorizationAdminClient.unregisterAuthorizationAgent();
        }
    }

    @Override
    public void cleanup() {
        authorizationAdminClient.unregisterAuthorizationAgent();
    }

    /**
     * Returns the live list rather than a copy, so callers see later additions and their own
     * changes affect this object.
     */
    public List<HpDeviceAppDetails> getAppDetailsList() {
        return appDetailsList;
    }
}
