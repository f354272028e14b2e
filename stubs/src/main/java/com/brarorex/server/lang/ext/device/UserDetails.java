/* Stands in for the host application server: a user's details a device needs (name, e-mail, home folder). */
package com.brarorex.server.lang.ext.device;

import javax.annotation.Nullable;

public class UserDetails extends BasicUserDetails {

    @Nullable
    private final String emailAddress;
    @Nullable
    private final String homeDirectory;

    public UserDetails(String fullName, @Nullable String emailAddress, @Nullable String homeDirectory) {
        super(fullName);
        this.emailAddress = emailAddress;
        this.homeDirectory = homeDirectory;
    }

    @Override
    @Nullable
    public String getEmailAddress() {
        return emailAddress;
    }

    @Override
    @Nullable
    public String getHomeDirectory() {
        return homeDirectory;
    }
}
