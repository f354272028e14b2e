/* Stands in for the host application server: the details of a user a device page shows. */
package com.brarorex.server.lang.ext.device;

import javax.annotation.Nullable;

public class BasicUserDetails {

    private final String fullName;

    public BasicUserDetails(String fullName) {
        this.fullName = fullName;
    }

    public String getFullName() {
        return fullName;
    }

    // --- members added for vendor modules ---
    // (the e-mail address and home folder: UserDetails gives them; null here)

    @Nullable
    public String getEmailAddress() {
        return null;
    }

    @Nullable
    public String getHomeDirectory() {
        return null;
    }

    // --- sharp ---
    /** The details with an e-mail address (as getEmailAddress above: not kept here). */
    public BasicUserDetails(String fullName, String emailAddress) {
        this(fullName);
    }
}
