/*
 * Builds the two authentication URLs an OXPd registration needs by appending a fixed path to the
 * inherited server base URL; the constructor only passes its arguments to the parent.
 */
package com.brarorex.device.web.hp.pro.auth;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.auth.HpOxpAuthenticationAdminClient;
import com.brarorex.device.web.hp.auth.HpOxpAuthenticationRegistration;

public class HpProAuthenticationRegistration extends HpOxpAuthenticationRegistration {

    /**
     * Both constants hold the same path, so the agent service URL and the login page URL come out
     * identical.
     */
    private static final String AUTHENTICATION_AGENT_PATH = "/device-web/hp-ws/atn";
    private static final String AUTHENTICATION_WEBAPP_URI = "/device-web/hp-ws/atn";

    public HpProAuthenticationRegistration(long deviceId, OXPdDiscoveryTree discoveryTree, String serverBaseUrl,
                                           HpOxpAuthenticationAdminClient authenticationAdminClient,
                                           boolean forceAuthUnregister) {
        super(deviceId, discoveryTree, serverBaseUrl, authenticationAdminClient, forceAuthUnregister);
    }

    @Override
    protected String getAuthenticationAgentServiceUrl() {
        // Plain concatenation: a base ending in a slash gives a double slash, as "B/" becomes
        // "B//device-web/hp-ws/atn".
        return serverBaseUrl + AUTHENTICATION_AGENT_PATH;
    }

    @Override
    protected String getLoginPageUrl() {
        return serverBaseUrl + AUTHENTICATION_WEBAPP_URI;
    }
}
