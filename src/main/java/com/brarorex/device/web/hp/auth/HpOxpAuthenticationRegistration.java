package com.brarorex.device.web.hp.auth;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

/**
 * Registers an MFP to PaperCut. This class has 'setup()' and 'cleanup()' methods which bind and unbind the two systems.
 */
public class HpOxpAuthenticationRegistration extends HpDeviceRegistrationBase {

    /**
     * Appended to the server base URL to form the agent URI. Registration compares that URI with
     * the one already registered, so changing this path causes an unregister and a fresh register.
     */
    public static final String AUTHENTICATION_AGENT_PATH = "/device-web/hp-ws/atn";

    private final HpOxpAuthenticationAdminClient authenticationAdminClient;
    private final boolean forceAuthUnregister;

    public HpOxpAuthenticationRegistration(
            final long deviceId,
            final OXPdDiscoveryTree discoveryTree,
            final String serverBaseUrl,
            final HpOxpAuthenticationAdminClient authenticationAdminClient,
            final boolean forceAuthUnregister) {
        super(deviceId, discoveryTree, serverBaseUrl);
        this.authenticationAdminClient = authenticationAdminClient;
        this.forceAuthUnregister = forceAuthUnregister;
    }

    // bind the HP authentication service to the devices UI element.
    public void setup() {
        // The force flag is passed through, so an agent with the same URI is still unregistered
        // first when it is set.
        authenticationAdminClient.registerAuthenticationAgent(
                getAuthenticationAgentServiceUrl(), getLoginPageUrl(), deviceId, forceAuthUnregister);
    }

    // release the binding.
    public void cleanup() {
        authenticationAdminClient.unregisterAuthenticationAgent();
    }

    protected String getAuthenticationAgentServiceUrl() {
        return serverBaseUrl + AUTHENTICATION_AGENT_PATH;
    }

    protected String getLoginPageUrl() {
        // For example, device 1001 gives the base URL followed by /device-web/hp/1001/login.
        return serverBaseUrl + "/device-web/hp/" + deviceId + "/login";
    }

}
