/*
 * Holds a device user's numeric id together with the time the object was created, and uses the id
 * alone for equality, hashing and ordering, so two instances built at different moments for the
 * same id still match and sort together.
 */
package com.brarorex.device.web.konica.session.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

/**
 * Serializable device user identifier, compared and matched by its numeric id only.
 */
public class DeviceUserId implements Serializable, Comparable<DeviceUserId> {

    private static final long serialVersionUID = -4890980093488071111L;

    private final int id;

    /**
     * Set once from the system clock when the instance is built, in milliseconds since the epoch;
     * Java deserialization restores the stored value instead of rereading the clock.
     */
    private final long lastUsed = System.currentTimeMillis();

    public DeviceUserId(final int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    @Override
    public int compareTo(final DeviceUserId id) {
        // Orders by id only, so ids 3 and 7 give a negative result whatever their lastUsed values
        // are.
        return ComparisonChain.start().compare(this.id, id.id).result();
    }

    @Override
    public String toString() {
        return MoreObjects.toStringHelper(this).add("id", id).add("lastUsed", new Date(lastUsed)).toString();
    }

    @Override
    public boolean equals(final Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof DeviceUserId) {
            final DeviceUserId other = (DeviceUserId) o;
            return this.id == other.id;
        } else {
            return false;
        }
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
