/*
 * Represents a scan session tied to one device session and one user session. It keeps no scan
 * state of its own, only a random 'SS'-prefixed id that appears in its logs and display name.
 * Disconnecting clears it from the user session under that session's lock.
 */
package com.brarorex.device.web.konica.session;

import com.google.common.base.MoreObjects;
import com.brarorex.device.web.konica.lang.RandomStringUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ScanSessionImpl implements ScanSession {
	private static final Logger logger = LoggerFactory
			.getLogger(ScanSessionImpl.class);

	/* External */
	private final DeviceSessionImpl deviceSession;
	private final UserSessionImpl userSession;
	private final String sessionID;

	public ScanSessionImpl(final DeviceSessionImpl deviceSession,
			final UserSessionImpl userSession) {
		this.deviceSession = deviceSession;
		this.userSession = userSession;
		sessionID = RandomStringUtils.randomNumeric("SS", 16);
		logger.debug("{}{}", getDebugPrefix(), this);
	}

	@Override
	public String getSessionID() {
		return sessionID;
	}

	@Override
	public void disconnect() {
		logger.debug("{}disconnect", getDebugPrefix());
		// Locks the user session, as the pull-print session does, so clearing this session cannot
		// interleave with other code synchronized on it.
		synchronized (userSession) {
			userSession.resetScanSession();
		}
	}

	private String getDebugPrefix() {
		return userSession.getDebugPrefix() + "(scan/" + sessionID + "): ";
	}

	@Override
	public String getDisplayName() {
		return deviceSession.getDisplayName() + sessionID + ":";
	}

	@Override
	public String toString() {
		return MoreObjects.toStringHelper(getClass()).add("sessionID", sessionID)
				.add("externalUsername", userSession.getExternalUsername())
				.add("deviceId", deviceSession.getDeviceID())
				.omitNullValues().toString();
	}
}
