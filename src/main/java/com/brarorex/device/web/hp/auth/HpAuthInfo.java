/*
 * Holds one device's login outcome (username, login token and user details), plus an auto-released
 * job count that can only be read or reset to zero. The four public fields are final. Equality and
 * hashing cover every field, including the count.
 */
package com.brarorex.device.web.hp.auth;

import com.brarorex.server.lang.ext.device.UserDetails;

import java.util.Objects;

public class HpAuthInfo {
    
    public final long deviceId;
    
    /*
     * Username used when registering user (eg: automatic)
     */
    public final String username;

    /*
     * Login token value for represents auth success state (eg: external code
     * to use for all future authentication requests)
     */
    public final String loginToken;

    /*
     * UserDetails, if user was authenticated successfully
     */
    public final UserDetails userDetails;

    /*
     * To store count of auto released job.
     */
    private int autoReleasedJobCount;

    /**
     * The count is set only here and afterwards can only change by being reset to zero.
     */
    public HpAuthInfo(final long deviceId,
            final String username,
            final String loginToken,
            final UserDetails userDetails,
            final int autoReleasedJobCount) {
        this.deviceId = deviceId;
        this.username = username;
        this.loginToken = loginToken;
        this.userDetails = userDetails;
        this.autoReleasedJobCount = autoReleasedJobCount;
    }

    public int getAutoReleasedJobCount() {
        return autoReleasedJobCount;
    }

    public void resetAutoReleasedJobCount() {
        this.autoReleasedJobCount = 0;
    }

    /**
     * Each field is folded in as hash = 53 * hash + fieldHash, starting from 3. For example,
     * deviceId 1 gives 53 * 3 + 1 = 160 before the username is added. Because the count is
     * included, resetting a non-zero count changes the hash.
     */
    @Override
    public int hashCode() {
        int hash = 3;
        hash = 53 * hash + Long.hashCode(this.deviceId);
        hash = 53 * hash + Objects.hashCode(this.username);
        hash = 53 * hash + Objects.hashCode(this.loginToken);
        hash = 53 * hash + Objects.hashCode(this.userDetails);
        hash = 53 * hash + this.autoReleasedJobCount;
        return hash;
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (obj == null) {
            return false;
        }
        if (getClass() != obj.getClass()) {
            return false;
        }
        final HpAuthInfo other = (HpAuthInfo) obj;
        // Primitive fields are compared first, then the reference fields via Objects.equals, so
        // two null usernames, tokens or details count as equal.
        if (this.deviceId != other.deviceId) {
            return false;
        }
        if (this.autoReleasedJobCount != other.autoReleasedJobCount) {
            return false;
        }
        if (!Objects.equals(this.username, other.username)) {
            return false;
        }
        if (!Objects.equals(this.loginToken, other.loginToken)) {
            return false;
        }
        return Objects.equals(this.userDetails, other.userDetails);
    }

    @Override
    public String toString() {
        // Prints only deviceId, username and the count; the token and user details are left out of
        // the text.
        return "HpAuthInfo{"
                + "deviceId=" + deviceId
                + ", username=" + username
                + ", autoReleasedJobCount=" + autoReleasedJobCount
                + '}';
    }

}
