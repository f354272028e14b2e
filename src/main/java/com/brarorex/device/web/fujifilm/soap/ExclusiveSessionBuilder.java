/*
 * Creates ExclusiveSession objects for a device, retrying while the device refuses the exclusive
 * lock. The setters configure expiry, job restriction and release on close. build then makes up to
 * loginTries attempts, sleeping loginTriesSleep seconds after each failed one.
 */
package com.brarorex.device.web.fujifilm.soap;

import com.google.common.util.concurrent.Uninterruptibles;

import java.util.concurrent.TimeUnit;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class ExclusiveSessionBuilder {

	private static final Logger LOGGER = LoggerFactory.getLogger(ExclusiveSessionBuilder.class);

	private static final int DEFAULT_EXCLUSIVE_LOCK_RETRIES = 10;
	private static final int DEFAULT_EXCLUSIVE_LOCK_RETRY_SLEEP = 5;

	/**
	 * These stay 0 and false unless set, while sessionReleaseRequired defaults to true in the
	 * constructor.
	 */
	private int expireSeconds;
	private boolean jobRestriction;
	private boolean sessionReleaseRequired;
	private final int loginTries;
	private final int loginTriesSleep;
	private final SoapOutbound device;

	public static ExclusiveSessionBuilder builder(final SoapOutbound device){
		return new ExclusiveSessionBuilder(device);
	}

	private ExclusiveSessionBuilder(final SoapOutbound device) {
		sessionReleaseRequired = true;
		loginTries = DEFAULT_EXCLUSIVE_LOCK_RETRIES;
		loginTriesSleep = DEFAULT_EXCLUSIVE_LOCK_RETRY_SLEEP;
		this.device = device;
	}

	public ExclusiveSessionBuilder expireSeconds(int expireSeconds) {
		this.expireSeconds = expireSeconds;
		return this;
	}

	public ExclusiveSessionBuilder jobRestriction(boolean jobRestriction) {
		this.jobRestriction = jobRestriction;
		return this;
	}

	public ExclusiveSessionBuilder setSessionReleaseRequired(boolean sessionReleaseRequired) {
		this.sessionReleaseRequired = sessionReleaseRequired;
		return this;
	}

	public ExclusiveSession build() throws SetupException {
		int i = 0;
		// Makes loginTries - 1 guarded attempts. With the defaults that is 9 attempts, each
		// followed by a 5-second sleep on failure, up to 45 seconds in all, before the tenth,
		// unguarded attempt below. Only SetupException is caught; any other exception ends the
		// loop at once.
		while(i < (loginTries - 1)) {
			try {
				ExclusiveSession session = new ExclusiveSession(expireSeconds, jobRestriction, sessionReleaseRequired, device);
				LOGGER.debug("Start exclusive session: {}", session);
				return session;
			} catch (SetupException ex) {
				LOGGER.debug("Device locked or not ready, sleep and try again {}/{}", i + 1, loginTries);
				Uninterruptibles.sleepUninterruptibly(loginTriesSleep, TimeUnit.SECONDS);
			}
			i++;
		}

		// One last try, allow exception to pass up
		return new ExclusiveSession(expireSeconds, jobRestriction, sessionReleaseRequired, device);
	}
}
