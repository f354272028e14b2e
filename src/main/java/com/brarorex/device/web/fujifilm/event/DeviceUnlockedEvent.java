/*
 * An event saying a device was unlocked. It carries the session token plus an optional shared
 * account id, comment and invoiced flag. The two-argument constructor leaves all three optional
 * values null, and their getters wrap them in Optional so a missing value shows as empty. Equality
 * and hash use only the device id and the session token. Two events for the same login therefore
 * compare equal even if their account details differ.
 */
package com.brarorex.device.web.fujifilm.event;

import com.brarorex.device.web.event.CommonDeviceEvent;

import java.util.Optional;

import javax.annotation.Nullable;

import org.apache.commons.lang.builder.EqualsBuilder;
import org.apache.commons.lang.builder.HashCodeBuilder;

/**
 * Event containing the details of a successfully unlocked (authenticated) device.
 */
public class DeviceUnlockedEvent extends CommonDeviceEvent {

	private static final long serialVersionUID = -8571314715727298145L;

	private final String sessionToken;
	private final Long sharedAccountId;
	private final String comment;
	/**
	 * Boxed so the short constructor can leave it null. The long constructor autoboxes a
	 * primitive, so it is never null there.
	 */
	private final Boolean invoiced;

	public DeviceUnlockedEvent(final long deviceId, final String sessionToken, @Nullable final Long sharedAccountId,
							   final String comment, final boolean invoiced) {
		super(deviceId);
		this.sessionToken = sessionToken;
		this.sharedAccountId = sharedAccountId;
		this.comment = comment;
		this.invoiced = invoiced;
	}

	public DeviceUnlockedEvent(final long deviceId, final String sessionToken) {
		super(deviceId);
		this.sessionToken = sessionToken;
		this.sharedAccountId = null;
		this.comment = null;
		this.invoiced = null;
	}

	@Override
	public int hashCode() {
		return new HashCodeBuilder()
				.append(getDeviceId())
				.append(getSessionToken())
				.hashCode();
	}

	@Override
	public boolean equals(final Object obj) {

		if (obj instanceof DeviceUnlockedEvent) {
			final DeviceUnlockedEvent other = (DeviceUnlockedEvent) obj;

			if (this == obj) {
				return true;
			}

			return new EqualsBuilder()
					.append(getDeviceId(), other.getDeviceId())
					.append(getSessionToken(), other.getSessionToken())
					.isEquals();
		}

		return false;
	}

	public String getSessionToken() {
		return sessionToken;
	}

	public Optional<Long> getAccountId() {
		return Optional.ofNullable(sharedAccountId);
	}

	/**
	 * Empty for events built with the two-argument constructor.
	 */
	public Optional<Boolean> isInvoiced() {
		return Optional.ofNullable(invoiced);
	}

	public Optional<String> getComment() {
		return Optional.ofNullable(comment);
	}
}
