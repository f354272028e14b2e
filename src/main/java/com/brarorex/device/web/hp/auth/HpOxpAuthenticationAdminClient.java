/*
 * Handles the authentication agent registration on an HP OXPd device and the authentication
 * contexts for a device login. All device calls go through an authentication proxy that the
 * constructor builds once from the discovery tree and admin details. Registration first looks for
 * an agent that is already registered and unregisters it when its URI differs or a forced
 * unregister is requested. It then registers a new record built with the device's preferred
 * binding. Starting a login releases any context ID stored for the device in the shared
 * HpAuthenticationState, then reserves a new one and stores it there. Remote calls are wrapped in
 * HpOxpUtils helpers that are given a failure message naming the device.
 */
package com.brarorex.device.web.hp.auth;

import biz.papercut.pcng.util.ApplicationInfo;

import com.hp.www.oxpd.helpers.IAuthenticationProxy;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.BrowserTargetCommon;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResource;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.authentication.AuthenticationAgentRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpAction;
import com.brarorex.device.web.hp.soap.HpOxpUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;

import java.util.Date;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client used to register or unregister the authentication agent and to start the
 * login process, using calls from the ATN api
 */
public class HpOxpAuthenticationAdminClient {

    private static final Logger logger = LoggerFactory.getLogger(HpOxpAuthenticationAdminClient.class);

    public static final String AUTHENTICATION_SERVICE_NAME = "atn";
    /**
     * This fixed agent ID is used for registering, unregistering and reserving contexts, so all of
     * these calls refer to the same agent record on the device.
     */
    static final String AUTHENTICATION_AGENT_ID = "afbb6868-074b-4af2-b127-be639fe4fb68";
    /**
     * Read once when the class loads. It serves as both the agent name and the English localized
     * name of the record.
     */
    private static final String AUTHENTICATION_AGENT_NAME = ApplicationInfo.getInstance().getApplicationName();

    private final IAuthenticationProxy atnProxy;
    /**
     * Shared per-device state that holds the reserved authentication context ID, which the agent
     * service side also writes.
     */
    private final HpAuthenticationState authState;
    private final HpDeviceAdminDetails adminDetails;
    private final HpOxpUtils oxpdUtils;

    public HpOxpAuthenticationAdminClient(final HpDeviceAdminDetails adminDetails,
            final HpAuthenticationState authState, final OXPdDiscoveryTree discoveryTree, final HpOxpUtils oxpdUtils) {
        this.oxpdUtils = oxpdUtils;
        atnProxy = this.oxpdUtils.createAuthenticationProxy(discoveryTree, adminDetails);
        this.adminDetails = adminDetails;
        this.authState = authState;
        logger.trace("HpOxpAuthenticationAdminClient created for {}", adminDetails);
    }

    public void registerAuthenticationAgent(
            final String agentUri, final String loginPageUri, long deviceId, boolean forceAuthUnregister) {
        logger.debug("Registering authentication agent with ID {} at {} and login page {} ",
                AUTHENTICATION_AGENT_ID, agentUri, loginPageUri);
        /*
         * Get the existing Auth Agent uri. It will be used to check
         * 1. If there exists any Authentication agent registered. If false, null will be returned.
         * 2. Is the existing agent registered with Different uri. If true, unregister the auth agent
         * 3. Is forceAuthUnregister flag set? If true, unregister the auth agent
         */
        String existingAuthenticationAgentUri = getExistingAuthenticationAgentUri();
        // With no agent found, the lookup returns null and registration goes straight ahead. When
        // the URIs match and no force is requested, the existing agent is left alone, but
        // registration below is still attempted.
        if (existingAuthenticationAgentUri != null) {
            // equals is called on the existing URI, so a null agentUri counts as different and
            // triggers an unregister.
            if (!existingAuthenticationAgentUri.equals(agentUri)) {
                logger.debug("Authentication Agent is registered with different uri. Unregistering: {}", existingAuthenticationAgentUri);
                unregisterAuthenticationAgent();
            } else if (forceAuthUnregister) {
                logger.debug("Force Authentication Unregister is TRUE. Unregistering: {}", existingAuthenticationAgentUri);
                unregisterAuthenticationAgent();
            }
        }
        // The record is built after any unregister. Building it also calls the device once to get
        // its supported bindings.
        AuthenticationAgentRecord authAgentRecord = createAuthenticationAgentRecord(agentUri, loginPageUri, deviceId);
        HpOxpUtils.executeOxpdAction(
                "Could not register Authentication Agent for deviceId: "
                + adminDetails.getDeviceId(), () -> atnProxy.RegisterAuthenticationAgent(authAgentRecord));
    }

    /**
     * The deviceId is encoded into the server context ID together with the "atn" service name. The
     * agent service later parses it back with HpServerContextId.from to find the device for each
     * callback.
     */
    AuthenticationAgentRecord createAuthenticationAgentRecord(String agentUri, String loginPageUri, long deviceId) {

        final boolean enablePrePromptCheck = true;
        final boolean enableSignOutNotification = true;
        final LocalizedStrings atnNames = this.oxpdUtils.createEnglishOnlyLocalizedString(
                AUTHENTICATION_AGENT_NAME);
        final LocalizedStrings atnDesc = this.oxpdUtils.createEnglishOnlyLocalizedString(
                "PaperCut Authentication for OXPd at " + new Date());
        final Binding[] supportedBindings = this.atnProxy.GetSupportedAgentBindings();
        // The agent endpoint uses the binding that oxpdUtils prefers among those the device
        // reports, while the login page below always uses Binding.PLAIN.
        final Binding agentBinding = this.oxpdUtils.getPreferredBinding(supportedBindings);

        final WebResourceWithTimeout authenticationAgent = new WebResourceWithTimeout(
                agentUri, agentBinding, null, 60, 5);
        final WebResource webApplication = new WebResource(loginPageUri, Binding.PLAIN, null);
        final BrowserTargetCommon userPromptTarget = new BrowserTargetCommon(null, webApplication);

        return new AuthenticationAgentRecord(
                AUTHENTICATION_AGENT_ID,
                AUTHENTICATION_AGENT_NAME,
                atnNames,
                atnDesc,
                authenticationAgent,
                enablePrePromptCheck,
                userPromptTarget,
                enableSignOutNotification,
                2,
                4,
                new HpServerContextId(AUTHENTICATION_SERVICE_NAME, deviceId).value()
        );
    }

    /**
     * Scans the device's agent records and returns the URI of the first one whose server context
     * ID contains "atn" as a substring. The agent ID is not compared. Returns null when no record
     * matches.
     */
    String getExistingAuthenticationAgentUri() {
        return HpOxpUtils.oxpdResult(
                "Could not get Authentication Agent Records for deviceId: "
                + adminDetails.getDeviceId(), () -> {
                    AuthenticationAgentRecord[] authenticationAgentRecords = atnProxy.GetAuthenticationAgentRecords();
                    for (AuthenticationAgentRecord agentRecord : authenticationAgentRecords) {
                        if (agentRecord.getServerContextId().contains(AUTHENTICATION_SERVICE_NAME)) {
                            return agentRecord.getAuthenticationAgent().getUri();
                        }
                    }
                    return null;
                });
    }

    /**
     * Unregisters by the fixed agent ID, so it removes this application's agent whatever URI it
     * was registered with.
     */
    public void unregisterAuthenticationAgent() {
        logger.debug("Unregistering authentication agent with ID {}", AUTHENTICATION_AGENT_ID);
        HpOxpUtils.executeOxpdAction(
                "Could not unregister Authentication Agent for deviceId: "
                + adminDetails.getDeviceId(),
                () -> atnProxy.UnregisterAuthenticationAgent(AUTHENTICATION_AGENT_ID));
    }

    /**
     * The graceful release means a failed release only gets logged and does not block the
     * reservation. Only a non-null reserved ID is stored. After a null result the device has no
     * stored ID, because the release step already cleared any earlier one.
     */
    public void startLoginProcess() {
        logger.debug("Starting login process on {}", adminDetails);
        releasePreviousAuthContext(true);
        String authContextId = reserveAuthContext();
        if (authContextId != null) {
            authState.setAuthContextIdPerDevice(adminDetails.getDeviceId(), authContextId);
        }
    }

    /**
     * Reads the context ID stored for this device. If there is one, it asks the device to release
     * it and then removes it from the shared state. With gracefully false, the message-taking
     * helper is used instead of a logging handler.
     */
    public void releasePreviousAuthContext(final boolean gracefully) {
        long deviceId = adminDetails.getDeviceId();
        String prevAuthContextId;
        prevAuthContextId = authState.getAuthContextIdPerDevice(deviceId);
        if (prevAuthContextId != null) {
            logger.debug("There is an existing authContextId={}, we are probably on login screen. Releasing it.", prevAuthContextId);
            HpOxpAction releaseAuthContext = () -> atnProxy.ReleaseAuthenticationContext(prevAuthContextId);
            // Gracefully release context, only logging a failure.
            if (gracefully) {
                HpOxpUtils.executeOxpdAction(releaseAuthContext, ex -> {
                    logger.debug(
                            "Failed to releaseAuthenticationContext for deviceId: {} authenticationAgentId {}",
                            deviceId,
                            AUTHENTICATION_AGENT_ID,
                            ex);
                });
            } else { // Let the exception cascade. If we are on login screen we can't proceed just yet!!
                HpOxpUtils.executeOxpdAction(
                        "Failed to ReserveAuthenticationContext on login screen for swipe card for deviceId: "
                        + deviceId, releaseAuthContext);
            }
            // In graceful mode the ID is cleared even when the release failed. If the non-graceful
            // helper throws, this line is not reached and the stored ID stays.
            authState.clearAuthContextIdPerDevice(deviceId);
        } else {
            logger.debug(
                    "There is no existing authContextId, PaperCut login screen is not open for deviceId: {}.",
                    deviceId);
        }
    }

    /**
     * Returns the context ID that the device issues for the fixed agent. The caller decides
     * whether to store it.
     */
    String reserveAuthContext() {
        return HpOxpUtils.oxpdResult(
                "Failed to ReserveAuthenticationContext for swipe card for deviceId: "
                + adminDetails.getDeviceId(), () -> {
                    String authContextId = atnProxy.ReserveAuthenticationContext(AUTHENTICATION_AGENT_ID);
                    logger.debug("Reserved Authentication Context with Id: {}", authContextId);
                    return authContextId;
                });
    }

}
