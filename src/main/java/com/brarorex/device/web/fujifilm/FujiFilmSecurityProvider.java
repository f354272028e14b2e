/*
 * Keeps authenticated user sessions in memory under random tokens, so that a later GET request
 * carrying a token in its session-token parameter loads that saved state into the injected user
 * session. saveSession first drops other sessions saved for the same device, stores a deep copy
 * and returns the new token. handle restores on GET requests only, and the remaining methods look
 * up or prune the stored copies by token or device id.
 */
package com.brarorex.device.web.fujifilm;

import com.brarorex.device.web.security.SecurityProvider;
import com.brarorex.device.web.session.UserSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.security.SecureRandom;
import java.util.Base64;
import java.util.Optional;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

@FujiFilm
@Component
public class FujiFilmSecurityProvider implements SecurityProvider {

    public static final String SESSION_TOKEN_PARAM = "session-token";
    private static final Logger LOGGER = LoggerFactory.getLogger(FujiFilmSecurityProvider.class);
    private static final SecureRandom RANDOM = new SecureRandom();
    /**
     * Thirty-two random bytes encode to 43 URL-safe Base64 characters once padding is dropped.
     */
    private static final int TOKEN_BYTES = 32;

    /**
     * This is the session that restoreSession overwrites, copying field data from the saved copy
     * into it.
     */
    private final UserSession userSession;

    /**
     * Maps each issued token to its saved copy; entries leave only through clearDeviceSessions,
     * never on restore, so a token can be restored more than once.
     */
    private final ConcurrentMap<String, UserSession> loggedInSessions = new ConcurrentHashMap<>();

    @Autowired
    public FujiFilmSecurityProvider(final UserSession userSession) {
        this.userSession = userSession;
    }

    @Override
    public boolean handle(HttpServletRequest request,
                          HttpServletResponse response) {

        // On GET requests carrying a session token, restore the saved session for that token.
        Optional.of(request)
                .filter(req -> HttpMethod.GET.matches(req.getMethod()))
                .map(req -> req.getParameter(SESSION_TOKEN_PARAM))
                .ifPresent(this::restoreSession);

        // Returns true whenever no exception was thrown; an unknown token makes handle throw
        // IllegalArgumentException from restoreSession instead.
        return true;
    }

    public String saveSession(final UserSession authenticatedSession) {
        // Only one saved session is kept per device, so clear out all the other sessions for the same device.
        clearDeviceSessions(authenticatedSession.getDeviceId());

        // Deep copy the session so that later changes to the saved copy don't affect the master session.
        UserSession replicatedSession = authenticatedSession.deepCopy();

        // For device 7 the token looks like "7-" followed by the 43 random characters.
        String token = String.format("%d-%s", authenticatedSession.getDeviceId(), generateRandomToken());
        loggedInSessions.put(token, replicatedSession);

        LOGGER.debug("Saved session data for {} as: {}", replicatedSession.getUsername(), replicatedSession);
        return token;
    }

    private static String generateRandomToken() {
        byte[] bytes = new byte[TOKEN_BYTES];
        RANDOM.nextBytes(bytes);
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    private void restoreSession(final String token) {
        UserSession previousSession = loggedInSessions.get(token);
        if (previousSession == null) {
            throw new IllegalArgumentException("Invalid token");
        } else {
            userSession.deepCopyFrom(previousSession);
            LOGGER.debug("Restored session data for {} as: {}", previousSession.getUsername(), userSession);
        }
    }

    /**
     * Changes the stored copy in place, because the map holds the saved object itself; an unknown
     * token is silently ignored.
     */
    public void clearReturnTo(final String token) {
        UserSession userSession = loggedInSessions.get(token);
        if (userSession != null) {
            userSession.setReturnToAfterUnlock(null);
        }
    }

    public void clearDeviceSessions(final long deviceId) {
        // removeIf on the values view removes the matching token entries from the map itself.
        loggedInSessions.values()
                .removeIf(session -> session.getDeviceId() == deviceId);
    }

    public boolean hasDeviceSession(final long deviceId) {
        return loggedInSessions.values().stream()
                .anyMatch(session -> session.getDeviceId() == deviceId);
    }
}
