/*
 * Manages this server's authentication agent on an HP OXPd device through a proxy built from the
 * discovery tree and admin details. It also reserves and releases per-device authentication
 * contexts and records them in HpAuthenticationState. Registration first removes any existing
 * agent and then registers a new record. That record's server context id combines the "atn"
 * service name and the device id, which is how later lookups recognise it. A login releases any
 * previous context before reserving a new one.
 */
package com.brarorex.device.web.hp.auth;

import com.hp.www.oxpd.helpers.IAuthenticationProxy;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.common.BrowserTargetCommon;
import com.hp.www.schemas.imaging.OXPd.common.LocalizedStrings;
import com.hp.www.schemas.imaging.OXPd.common.WebResource;
import com.hp.www.schemas.imaging.OXPd.common.WebResourceWithTimeout;
import com.hp.www.schemas.imaging.OXPd.domain.servicediscovery.OXPdDiscoveryTree;
import com.hp.www.schemas.imaging.OXPd.service.authentication.AuthenticationAgentRecord;
import com.brarorex.device.web.hp.HpDeviceAdminDetails;
import com.brarorex.device.web.hp.soap.HpOxpdAction;
import com.brarorex.device.web.hp.soap.HpOxpdUtils;
import com.brarorex.device.web.hp.soap.HpServerContextId;

import java.util.Date;
import java.util.Optional;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

@SuppressWarnings("PMD")
public class HpAuthenticationAdminClient {

  private static final Logger logger = LoggerFactory.getLogger(HpAuthenticationAdminClient.class);

  public static final String AUTHENTICATION_SERVICE_NAME = "atn";
  static final String AUTHENTICATION_AGENT_ID = "afbb6868-074b-4af2-b127-be639fe4fb68";
  private static final String AUTHENTICATION_AGENT_NAME = "PaperCut";

  /**
   * Built once in the constructor. Every device call in this class goes through it.
   */
  private final IAuthenticationProxy atnProxy;
  private final HpAuthenticationState authState;
  private final HpDeviceAdminDetails adminDetails;
  private final HpOxpdUtils oxpdUtils;

  public HpAuthenticationAdminClient(final HpDeviceAdminDetails adminDetails,
                                     final HpAuthenticationState authState,
                                     final OXPdDiscoveryTree discoveryTree,
                                     final HpOxpdUtils oxpdUtils) {
    this.oxpdUtils = oxpdUtils;
    this.atnProxy = this.oxpdUtils.createAuthenticationProxy(discoveryTree, adminDetails);
    this.adminDetails = adminDetails;
    this.authState = authState;
    logger.trace("HpAuthorizationAdminClient created for {}", adminDetails);
  }

  /**
   * @param agentUri          the uri of the agent
   * @param loginPageUri      the uri of the login page
   * @param deviceId          The DeviceId
   */
  public void registerAuthenticationAgent(final String agentUri, final String loginPageUri,
                                          final long deviceId) {
    logger.debug("Registering authentication agent with ID {} at {} and login page {} ",
        AUTHENTICATION_AGENT_ID, agentUri, loginPageUri);

    // When any agent of this service already exists, it is unregistered by the fixed agent id
    // before the new record is registered. The uri that was found is only logged.
    Optional.ofNullable(getExistingAuthenticationAgentUri()).ifPresent(uri -> {
      logger.debug("Authentication Agent is already registered at {}", uri);
      unregisterAuthenticationAgent();
    });

    final AuthenticationAgentRecord authAgentRecord =
        createAuthenticationAgentRecord(agentUri, loginPageUri, deviceId);

    HpOxpdUtils.executeOxpdAction("Could not register Authentication Agent",
        () -> atnProxy.RegisterAuthenticationAgent(authAgentRecord)
    );
  }

  /**
   * Asks the device for its supported bindings and picks the preferred one for the agent endpoint.
   * The login page always uses PLAIN. The description embeds the current time, so each
   * registration gets a different text.
   */
  AuthenticationAgentRecord createAuthenticationAgentRecord(
          final String agentUri, final String loginPageUri, final long deviceId) {
    final boolean enablePrePromptCheck = true;
    final boolean enableSignOutNotification = true;
    final LocalizedStrings atnNames = oxpdUtils.createLocalizedString(AUTHENTICATION_AGENT_NAME);
    final LocalizedStrings atnDesc = oxpdUtils.createLocalizedString(
            "PaperCut Authentication for OXPd at " + new Date().toString());
    final Binding[] supportedBindings = atnProxy.GetSupportedAgentBindings();
    final Binding agentBinding = oxpdUtils.getPreferredBinding(supportedBindings);

    final WebResourceWithTimeout authenticationAgent = new WebResourceWithTimeout(
        agentUri,
        agentBinding,
        null,
        60,
        5
    );

    final WebResource webApplication = new WebResource(
            loginPageUri,
            Binding.PLAIN,
        null
    );

    final BrowserTargetCommon userPromptTarget = new BrowserTargetCommon(
        null,
            webApplication
    );

    return new AuthenticationAgentRecord(
            AUTHENTICATION_AGENT_ID, AUTHENTICATION_AGENT_NAME, atnNames, atnDesc,
            authenticationAgent,
            enablePrePromptCheck, userPromptTarget,
            enableSignOutNotification,
            2, 4, new HpServerContextId(AUTHENTICATION_SERVICE_NAME, deviceId).value()
            );
  }

  /**
   * Returns the agent uri of the first record whose server context id contains "atn" as a
   * substring, or null when no record matches.
   */
  String getExistingAuthenticationAgentUri() {
    return HpOxpdUtils.oxpdResult("Could not get Authentication Agent Records", () -> {
      final AuthenticationAgentRecord[] authenticationAgentRecords =
          atnProxy.GetAuthenticationAgentRecords();
      for (final AuthenticationAgentRecord agentRecord : authenticationAgentRecords) {
        if (agentRecord.getServerContextId().contains(AUTHENTICATION_SERVICE_NAME)) {
          return agentRecord.getAuthenticationAgent().getUri();
        }
      }
      return null;
    });
  }

  public void unregisterAuthenticationAgent() {
    logger.debug("Unregistering authentication agent with ID {}", AUTHENTICATION_AGENT_ID);
    HpOxpdUtils.executeOxpdAction("Could not unregister Authentication Agent",
            () -> atnProxy.UnregisterAuthenticationAgent(AUTHENTICATION_AGENT_ID)
    );
  }

  public void startLoginProcess() {
    logger.debug("Starting login process on {}", adminDetails);

    // Any context left over from an earlier attempt on this device is released first, and a
    // release failure is only logged, so it does not block the new login.
    releasePreviousAuthContext(true);

    final String authContextId = reserveAuthContext();

    // Only a non-null id is stored. Since the previous id was already cleared, a null result
    // leaves the device with no context id.
    if (authContextId != null) {
      authState.setAuthContextIdPerDevice(adminDetails.getDeviceId(), authContextId);
    }
  }

  /**
   * Releases auth context for the device.
   *
   * @param gracefully when set to true, a failure to release the authentication context
   *                   is only logged
   */
  public void releasePreviousAuthContext(final boolean gracefully) {
    final long deviceId = adminDetails.getDeviceId();
    final String prevAuthContextId = authState.getAuthContextIdPerDevice(deviceId);

    if (prevAuthContextId != null) {
      logger.debug(
              "There is an existing authContextId={}, we are probably on login screen. Releasing it.",
              prevAuthContextId);

      final HpOxpdAction releaseAuthContext = () -> atnProxy.ReleaseAuthenticationContext(prevAuthContextId);
      // The graceful path logs failures at debug level. The other path passes a message to
      // executeOxpdAction.
      if (gracefully) {
        HpOxpdUtils
            .executeOxpdAction(
                    releaseAuthContext,
                e -> logger.debug("Failed to releaseAuthenticationContext for authenticationAgentId {}: {}", AUTHENTICATION_AGENT_ID, e.getMessage()));
      } else {
        HpOxpdUtils.executeOxpdAction("Failed to ReserveAuthenticationContext on login screen for swipe card", releaseAuthContext);
      }

      // Clearing follows the release call in both branches, so the stored id is dropped once the
      // release has been attempted.
      authState.clearAuthContextIdPerDevice(deviceId);
    }
  }

  /**
   * Reserves a context under the fixed agent id and returns whatever id the device gives back.
   */
  String reserveAuthContext() {
    return HpOxpdUtils.oxpdResult("Failed to ReserveAuthenticationContext for swipe card", () -> {
      final String authContextId = atnProxy.ReserveAuthenticationContext(AUTHENTICATION_AGENT_ID);
      logger.debug("Reserved Authentication Context with Id: {}", authContextId);
      return authContextId;
    });
  }
}
