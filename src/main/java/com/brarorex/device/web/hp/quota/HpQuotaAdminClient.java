/*
 * Builds a quota agent configuration and sends it to one device through an OXPd quota proxy, or
 * clears it again. The constructor creates the proxy once from the discovery tree and admin
 * details, and every later call uses that proxy. registerQuotaAgent assembles a ProxyConfiguration
 * through createProxyConfiguration and sends it with SetConfiguration, while unregisterQuotaAgent
 * sends null. Both run the remote call inside HpOxpUtils.executeOxpdAction and pass it an error
 * message that names the device id.
 */
package com.brarorex.device.web.hp.quota;

import com.hp.www.oxpd.helpers.IQuotaProxy;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.BrowserTargetCommon;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResource;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.quota.ProxyConfiguration;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class HpQuotaAdminClient {

    private static final Logger logger = LoggerFactory.getLogger(HpQuotaAdminClient.class);

    /**
     * Fixed agent identity passed as the first ProxyConfiguration argument, so every registration
     * from this class uses the same id.
     */
    private static final String QUOTA_AGENT_ID = "e2ddb745-5901-4684-9f39-adb9efc0495d";
    private static final String QUOTA_AGENT_NAME = "PaperCut";
    private static final String QUOTA_AGENT_DESC_PREFIX = "PaperCut app server ";

    private final IQuotaProxy quotaProxy;
    private final HpDeviceAdminDetails adminDetails;
    private final HpOxpUtils oxpdUtils;

    public HpQuotaAdminClient(final HpDeviceAdminDetails adminDetails, final OXPdDiscoveryTree discoveryTree,
        final HpOxpUtils oxpdUtils) {

        this.adminDetails = adminDetails;
        this.oxpdUtils = oxpdUtils;
        // The proxy is created here, before any register or unregister call can run. Creation goes
        // through oxpdUtils, so the field assignment on the line above has to come first.
        quotaProxy = this.oxpdUtils.createQuotaProxy(discoveryTree, adminDetails);
        logger.trace("HpQuotaAdminClient created for {}", adminDetails);

    }


    /**
     * Register the Quota Agent to control printing.
     * Registration is performed against the `quotaProxy`.
     *
     * @param agentUri The agent target URL
     * @param userPromptUri The user prompt target URL
     */
    void registerQuotaAgent(final String agentUri, final String userPromptUri) {

        logger.debug("Registering quota agent with ID {} at {} and user prompt {} deviceId: {}",
            QUOTA_AGENT_ID, agentUri, userPromptUri, adminDetails.getDeviceId());

        // Building the configuration already talks to the device, because createProxyConfiguration
        // calls GetSupportedAgentBindings on the proxy before SetConfiguration is sent.
        ProxyConfiguration proxy = createProxyConfiguration(agentUri, userPromptUri, adminDetails.getDeviceId());

        logger.debug("3. We are registering the quota service...");
        HpOxpUtils.executeOxpdAction("Could not register quota agent for deviceId: " + adminDetails.getDeviceId(),
            () -> quotaProxy.SetConfiguration(proxy));
    }

    void unregisterQuotaAgent() {
        logger.debug("Unregistering quota agent with ID {} deviceId: {}",
            QUOTA_AGENT_ID, adminDetails.getDeviceId());

        HpOxpUtils.executeOxpdAction("Could not unregister quota agent for deviceId: " + adminDetails.getDeviceId(),
            () -> quotaProxy.SetConfiguration(null)); // null parameter unregisters
    }

    /**
     * Asks the device for its supported agent bindings and picks one with getPreferredBinding,
     * then wraps agentUri with that binding. Both user prompt targets use a plain binding on
     * userPromptUri. Example: with userPromptUri U, the limit-reached prompt goes to U and the
     * start-job prompt goes to U/account-select?return=unlock. The last argument encodes
     * QUOTA_SERVICE_NAME and deviceId, and HpQuotaService decodes it on each callback.
     */
    ProxyConfiguration createProxyConfiguration(final String agentUri, final String userPromptUri,
            final long deviceId) {

        final LocalizedStrings localizedName = oxpdUtils.createEnglishOnlyLocalizedString(QUOTA_AGENT_NAME);
        // The description is the fixed prefix followed by the full agent URI, so it changes
        // whenever the server base URL changes.
        final LocalizedStrings localizedDescription =
                oxpdUtils.createEnglishOnlyLocalizedString(QUOTA_AGENT_DESC_PREFIX + agentUri);

        final Binding[] supportedBindings = quotaProxy.GetSupportedAgentBindings();
        final Binding agentBinding = oxpdUtils.getPreferredBinding(supportedBindings);
        final WebResourceWithTimeout quotaAgent =
                new WebResourceWithTimeout(agentUri, agentBinding, null, 60, 5);

        final BrowserTargetCommon limitReachedUserPromptTarget =
                new BrowserTargetCommon(
                    "quota-limit-reached",
                    new WebResource(userPromptUri, Binding.PLAIN, null));
        final BrowserTargetCommon startJobUserPromptTarget =
                new BrowserTargetCommon(
                    "login-token=$AUTHUSER_OPAQUEAUTHNTOKEN$",
                    new WebResource(userPromptUri + "/account-select?return=unlock", Binding.PLAIN, null));

        // Arguments are positional, so they must follow the ProxyConfiguration constructor order.
        // Note that the start-job target comes before the limit-reached target even though it was
        // built second.
        return new ProxyConfiguration(
                QUOTA_AGENT_ID,
                QUOTA_AGENT_NAME,
                localizedName,
                localizedDescription,
                quotaAgent,
                true,
                true,
                startJobUserPromptTarget,
                limitReachedUserPromptTarget,
                2,
                4,
                new HpServerContextId(HpQuotaService.QUOTA_SERVICE_NAME, deviceId).value());
    }

}
