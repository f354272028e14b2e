/*
 * Wraps an integer session number with the time the object was built; ordering, equality and
 * hashing use only the number, so two instances with the same number but different times are
 * equal.
 */
package com.brarorex.device.web.konica.session.model;

import com.google.common.base.MoreObjects;
import com.google.common.collect.ComparisonChain;

import java.io.Serializable;
import java.util.Date;
import java.util.Objects;

public class SessionId implements Serializable, Comparable<SessionId> {
    private static final long serialVersionUID = -4890980093488071110L;
    private final int id;
    /**
     * Set once at construction in epoch milliseconds and final.
     */
    private final long lastUsed = System.currentTimeMillis();

    public SessionId(int id) {
        this.id = id;
    }

    public int getId() {
        return id;
    }

    public long getLastUsed() {
        return lastUsed;
    }

    @Override
    public int compareTo(SessionId id) {
        // Ordering uses only the number, matching equals; for example, 3 against 7 gives a
        // negative result.
        return ComparisonChain.start().compare(this.id, id.id).result();
    }

    @Override
    public String toString() {
        // The milliseconds are wrapped in a Date so the output shows a readable time.
        return MoreObjects.toStringHelper(this).add("id", id).add("lastUsed", new Date(lastUsed)).toString();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o instanceof SessionId) {
            SessionId sessionId = (SessionId) o;
            return id == sessionId.id;
        }
        return false;
    }

    @Override
    public int hashCode() {
        return Objects.hash(id);
    }
}
