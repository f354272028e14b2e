/*
 * Registers this server as the authentication agent for one device and removes that registration
 * again. setup builds the agent SOAP endpoint URL from the server base URL plus
 * AUTHENTICATION_AGENT_PATH, and a per-device login page URL, then hands both to
 * HpAuthenticationAdminClient. cleanup unregisters the agent.
 */
package com.brarorex.device.web.hp.auth;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

public class HpAuthenticationRegistration extends HpDeviceRegistrationBase {

    /**
     * Path appended to the server base URL to form the agent endpoint the device calls.
     */
    public static final String AUTHENTICATION_AGENT_PATH = "/device-web/hp-ws/atn";
    private final HpAuthenticationAdminClient authenticationAdminClient;

    public HpAuthenticationRegistration(final long deviceId,
                                        final OXPdDiscoveryTree discoveryTree,
                                        final String serverBaseUrl,
                                        final HpAuthenticationAdminClient authenticationAdminClient) {

        super(deviceId, discoveryTree, serverBaseUrl);
        this.authenticationAdminClient = authenticationAdminClient;
    }

    @Override
    public void setup() {
        final String atnAgentUri = getAuthenticationAgentServiceUrl(serverBaseUrl);
        // The device id is embedded in the path. For example, base B and device 42 give
        // B/device-web/hp/42/login.
        final String loginPageUri = serverBaseUrl + "/device-web/hp/" + deviceId + "/login";
        authenticationAdminClient.registerAuthenticationAgent(atnAgentUri, loginPageUri, deviceId);
    }

    @Override
    public void cleanup() {
        authenticationAdminClient.unregisterAuthenticationAgent();
    }

    private String getAuthenticationAgentServiceUrl(String serverBaseUrl) {
        return serverBaseUrl + AUTHENTICATION_AGENT_PATH;
    }
}
