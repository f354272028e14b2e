package com.brarorex.device.web.fujixerox;

import com.brarorex.device.web.security.SecurityProvider;
import com.brarorex.device.web.session.UserSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;

import java.time.Instant;
import java.util.Optional;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.ConcurrentMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.http.HttpMethod;
import org.springframework.stereotype.Component;

/**
 * Security provider for Fuji Xerox devices.
 * Restores previously saved session attributes when a GET request carries a session token.
 */
@FujiXerox
@Component
public class FujiXeroxSecurityProvider implements SecurityProvider {
	public static final String SESSION_TOKEN_PARAM = "session-token";
	private static final Logger LOGGER = LoggerFactory.getLogger(FujiXeroxSecurityProvider.class);
	private final UserSession userSession;
	private final ConcurrentMap<String, UserSession> loggedInSessions = new ConcurrentHashMap<>();

	@Autowired
	public FujiXeroxSecurityProvider(UserSession userSession) {
		this.userSession = userSession;
	}

	@Override
	public boolean handle(HttpServletRequest request, HttpServletResponse response) {
		// Only GET requests carrying the token restore a session. An unknown token throws out of
		// handle. Otherwise true is always returned, so the request continues whether or not a
		// session was restored.
		Optional.of(request)
				.filter(req -> HttpMethod.GET.matches(req.getMethod()))
				.map(req -> req.getParameter(SESSION_TOKEN_PARAM))
				.ifPresent(this::restoreSession);
		return true;
	}

	/**
	 * Stores a copy of the current session data in a separate, thread safe collection.
	 * <p>
	 * Any session previously saved for the same device is removed first, so only one
	 * session per device is kept. The stored session can be restored later, when another
	 * call comes from the same device with the returned token.
	 *
	 * @return the token under which the session was saved
	 */
	public String saveSession(UserSession authenticatedSession) {
		// Must run before the put, so at most one saved session per device remains and the new one
		// is not removed.
		clearDeviceSessions(authenticatedSession.getDeviceId());
		// Saves a copy so later changes to the live session do not alter the stored one.
		final UserSession replicatedSession = authenticatedSession.deepCopy();
		// Format "<deviceId>-<epochSeconds>-<uuid>", e.g. "42-<seconds>-<uuid>". The UUID keeps
		// tokens distinct for the same device within one second.
		String token = String.format("%d-%s-%s", authenticatedSession.getDeviceId(), Instant.now().getEpochSecond(), UUID.randomUUID());
		loggedInSessions.put(token, replicatedSession);
		LOGGER.debug("Saved session data for {} as: {}", replicatedSession.getUsername(), replicatedSession);
		return token;
	}

	private void restoreSession(String token) {
		UserSession previousSession = loggedInSessions.get(token);
		if (previousSession == null) {
			throw new IllegalArgumentException("Invalid token");
		}
		// Copies into the injected session instead of replacing it. The map entry is kept, so the
		// same token can restore again.
		userSession.deepCopyFrom(previousSession);
		LOGGER.debug("Restored session data for {} as: {}", previousSession.getUsername(), userSession);
	}

	public void clearReturnTo(String token) {
		// Unlike restoreSession, an unknown token is ignored.
		UserSession userSession = loggedInSessions.get(token);
		if (userSession!=null) {
			userSession.setReturnToAfterUnlock(null);
		}
	}

	public void clearDeviceSessions(long deviceId) {
		// Removing through the values view deletes the entries from the map itself. Each call
		// scans every stored session.
		loggedInSessions.values().removeIf(session -> session.getDeviceId() == deviceId);
	}

	public boolean hasDeviceSession(long deviceId) {
		return loggedInSessions.values().stream().anyMatch(session -> session.getDeviceId() == deviceId);
	}
}
