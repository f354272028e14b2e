/*
 * Stands in for an HP printer (OXPd): its authentication service, in memory. Reserving an
 * authentication context starts a sign-in at the panel: the printer asks the registered agent.
 */
package com.brarorex.server.standin.hp;

import com.hp.www.oxpd.helpers.IAuthenticationProxy;
import com.hp.www.oxpd.helpers.OXPdFaultException;
import com.hp.www.schemas.imaging.OXPd.common.Binding;
import com.hp.www.schemas.imaging.OXPd.service.authentication.AuthenticationAgentRecord;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.AuthenticationInfo;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.IAuthenticationAgentService;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PostPromptResult;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PostPromptResultCode;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PrePromptResult;
import com.hp.www.schemas.imaging.OXPd.service.authenticationagent.PrePromptResultCode;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.Future;

/**
 * Registered authentication agents, reserved authentication contexts, and who is signed in at the
 * panel.
 */
public final class HpStandinAuthentication implements IAuthenticationProxy {

    private static final Logger logger = LoggerFactory.getLogger(HpStandinAuthentication.class);

    private final HpStandinPrinter printer;
    private final Map<String, AuthenticationAgentRecord> agents = new LinkedHashMap<>();
    private final Map<String, String> contexts = new LinkedHashMap<>();
    private String signedInUser;
    private String signedInContext;
    private String promptContext;
    private String lastFailureMessage;

    HpStandinAuthentication(final HpStandinPrinter printer) {
        this.printer = printer;
    }

    @Override
    public Binding[] GetSupportedAgentBindings() {
        return new Binding[] {Binding.PLAIN, Binding.SOAP_12};
    }

    @Override
    public synchronized AuthenticationAgentRecord[] GetAuthenticationAgentRecords() {
        return agents.values().toArray(new AuthenticationAgentRecord[0]);
    }

    @Override
    public synchronized void RegisterAuthenticationAgent(final AuthenticationAgentRecord record) throws OXPdFaultException {
        if (record == null || record.getId() == null || record.getAuthenticationAgent() == null) {
            throw HpStandinPrinter.invalidParameter("An authentication agent needs an id and an address");
        }
        agents.put(record.getId(), record);
    }

    @Override
    public synchronized void UnregisterAuthenticationAgent(final String authenticationAgentId) throws OXPdFaultException {
        if (agents.remove(authenticationAgentId) == null) {
            throw HpStandinPrinter.invalidParameter("No authentication agent " + authenticationAgentId);
        }
        contexts.values().removeIf(authenticationAgentId::equals);
    }

    @Override
    public synchronized String ReserveAuthenticationContext(final String authenticationAgentId) throws OXPdFaultException {
        if (!agents.containsKey(authenticationAgentId)) {
            throw HpStandinPrinter.invalidParameter("No authentication agent " + authenticationAgentId);
        }
        final String contextId = UUID.randomUUID().toString();
        contexts.put(contextId, authenticationAgentId);
        printer.callbacks.later("sign-in with context " + contextId, () -> prePrompt(contextId));
        return contextId;
    }

    @Override
    public synchronized void ReleaseAuthenticationContext(final String authenticationContextId) throws OXPdFaultException {
        if (contexts.remove(authenticationContextId) == null) {
            throw HpStandinPrinter.invalidParameter("No authentication context " + authenticationContextId);
        }
        if (authenticationContextId.equals(promptContext)) {
            promptContext = null;
        }
    }

    /** The user at the panel finished the sign-in page: the printer asks the agent for the result. */
    public Future<?> completePrompt() {
        final String contextId;
        synchronized (this) {
            contextId = promptContext;
        }
        if (contextId == null) {
            throw new IllegalStateException("No sign-in page is shown on " + printer);
        }
        return printer.callbacks.later("sign-in result of context " + contextId, () -> postPrompt(contextId));
    }

    /** Ends the signed-in user's session at the panel; the agent is told when it asked to be. */
    Future<?> signOut() {
        final String contextId;
        final AuthenticationAgentRecord agent;
        synchronized (this) {
            contextId = signedInContext;
            agent = contextId == null ? null : agents.get(contexts.get(contextId));
            signedInUser = null;
            signedInContext = null;
        }
        if (agent == null || !agent.isEnableSignOutNotification()) {
            return null;
        }
        return printer.callbacks.later("sign-out of context " + contextId, () -> agentOf(agent)
                .signOutNotification(contextId, agent.getServerContextId()));
    }

    private void prePrompt(final String contextId) {
        final AuthenticationAgentRecord agent = agentFor(contextId);
        if (agent == null) {
            return;
        }
        final PrePromptResult result = agent.isEnablePrePromptCheck()
                ? agentOf(agent).getPrePromptResult(contextId, "en-US", agent.getServerContextId()) : null;
        if (result == null || result.getResultCode() == PrePromptResultCode.CONTINUED) {
            promptShown(contextId);
            if (printer.panel.show(promptUri(agent), contextId)) {
                postPrompt(contextId);
            }
        } else if (result.getResultCode() == PrePromptResultCode.SUCCEEDED) {
            signedIn(contextId, result.getAuthenticationInfo());
        } else {
            failed(result.getFailureMessage());
        }
    }

    private void postPrompt(final String contextId) {
        final AuthenticationAgentRecord agent = agentFor(contextId);
        if (agent == null) {
            return;
        }
        final PostPromptResult result = agentOf(agent).getPostPromptResult(contextId, "en-US", agent.getServerContextId());
        synchronized (this) {
            promptContext = null;
        }
        if (result.getResultCode() == PostPromptResultCode.SUCCEEDED) {
            signedIn(contextId, result.getAuthenticationInfo());
        } else if (result.getResultCode() == PostPromptResultCode.FAILED) {
            failed(result.getFailureMessage());
        }
    }

    /** The agent's sign-in page with the query its record names. */
    private static String promptUri(final AuthenticationAgentRecord agent) {
        final String uri = agent.getUserPromptTarget().getWebApplication().getUri();
        final String query = agent.getUserPromptTarget().getQueryString();
        return query == null || query.isBlank() ? uri : uri + (uri.contains("?") ? "&" : "?") + query;
    }

    private synchronized AuthenticationAgentRecord agentFor(final String contextId) {
        final String agentId = contexts.get(contextId);
        return agentId == null ? null : agents.get(agentId);
    }

    private static IAuthenticationAgentService agentOf(final AuthenticationAgentRecord agent) {
        return HpStandinCallbacks.client(IAuthenticationAgentService.class, agent.getAuthenticationAgent().getUri());
    }

    private synchronized void promptShown(final String contextId) {
        promptContext = contextId;
    }

    private synchronized void signedIn(final String contextId, final AuthenticationInfo info) {
        signedInContext = contextId;
        signedInUser = info == null || info.getAuthenticatedUserInfo() == null ? null
                : info.getAuthenticatedUserInfo().getUserName();
        logger.info("Stand-in printer: {} signed in at the panel", signedInUser);
    }

    private synchronized void failed(final String message) {
        lastFailureMessage = message;
    }

    /** Registered authentication agents, by id. */
    public synchronized Map<String, AuthenticationAgentRecord> getAgents() {
        return new LinkedHashMap<>(agents);
    }

    /** Reserved authentication contexts (id to agent id). */
    public synchronized Map<String, String> getContexts() {
        return new LinkedHashMap<>(contexts);
    }

    /** The user signed in at the panel, or null. */
    public synchronized String getSignedInUser() {
        return signedInUser;
    }

    /** True while the agent's sign-in page is shown on the panel. */
    public synchronized boolean isPromptShown() {
        return promptContext != null;
    }

    public synchronized String getLastFailureMessage() {
        return lastFailureMessage;
    }
}
