/*
 * Describes a user logging out from a device by pairing the device id, held in the inherited
 * field, with a username. Equality and hashing both use exactly these two values, so equal events
 * always hash alike.
 */
package com.brarorex.device.web.session;

import com.brarorex.device.web.event.CommonDeviceEvent;

import java.util.Objects;

/**
 * Event representing a user logout.
 *
 */
public class UserLogoutEvent extends CommonDeviceEvent {

    private static final long serialVersionUID = -8826361118559744745L;

    /**
     * May be null, since the constructor does not check it; equals and hashCode go through
     * Objects, which accepts null.
     */
    private final String username;

    /**
     * Constructor.
     *
     * @param deviceId device ID making the logout request
     * @param username username of the user logging out
     */
    public UserLogoutEvent(final long deviceId, final String username) {
        super(deviceId);
        this.username = username;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        int hash = 5;
        // Mixes in each field in turn by multiplying the running value by 97 before adding, so the
        // order of the fields changes the hash.
        hash = 97 * hash + Long.hashCode(deviceId);
        hash = 97 * hash + Objects.hashCode(username);
        return hash;
    }

    @Override
    public boolean equals(final Object obj) {
        if (this == obj) {
            return true;
        } else if (obj == null) {
            return false;
        }
        // Requires the exact same runtime class, so a subclass instance never equals a plain
        // UserLogoutEvent.
        if (getClass() != obj.getClass()) {
            return false;
        }

        final UserLogoutEvent other = (UserLogoutEvent) obj;
        if (deviceId != other.deviceId) {
            return false;
        }
        return Objects.equals(username, other.username);
    }

    @Override
    public String toString() {
        return "UserLogoutEvent{" + "deviceId=" + deviceId + ", username=" + username + '}';
    }

}
