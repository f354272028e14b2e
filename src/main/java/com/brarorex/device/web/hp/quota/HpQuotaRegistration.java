/*
 * Connects quota agent registration to the device registration lifecycle. setup derives the agent
 * URL and the user prompt URL from the server base URL and the device id, then registers them.
 * cleanup unregisters the agent. serverBaseUrl and deviceId are inherited fields set by the
 * superclass constructor.
 */
package com.brarorex.device.web.hp.quota;

import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.brarorex.device.web.hp.HpDeviceRegistrationBase;

public class HpQuotaRegistration extends HpDeviceRegistrationBase {

    public static final String QUOTA_SERVICE_PATH = "/device-web/hp-ws/quota";

    private final HpQuotaAdminClient quotaAdminClient;

    public HpQuotaRegistration(final long deviceId, final OXPdDiscoveryTree discoveryTree,
                               final String serverBaseUrl, final HpQuotaAdminClient quotaAdminClient) {

        super(deviceId, discoveryTree, serverBaseUrl);
        this.quotaAdminClient = quotaAdminClient;
    }

    @Override
    public void setup() {
        String quotaAgentUri = getQuotaServiceUrl(serverBaseUrl);
        // Example: base B and device 42 give a prompt URL of B/device-web/hp/42 and an agent URL
        // of B/device-web/hp-ws/quota.
        String quotaUserPromptUri = serverBaseUrl + "/device-web/hp/" + deviceId;
        quotaAdminClient.registerQuotaAgent(quotaAgentUri, quotaUserPromptUri);
    }

    @Override
    public void cleanup() {
        quotaAdminClient.unregisterQuotaAgent();
    }

    private String getQuotaServiceUrl(final String serverBaseUrl) {
        return serverBaseUrl + QUOTA_SERVICE_PATH;
    }
}
