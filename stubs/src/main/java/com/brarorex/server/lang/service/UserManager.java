/* Stands in for the host application server: the users of the host, from the host data file. */
package com.brarorex.server.lang.service;

import com.brarorex.server.host.HostData;
import com.brarorex.server.lang.User;

import javax.annotation.Nullable;

public class UserManager {

    private final HostData data;

    public UserManager(HostData data) {
        this.data = data;
    }

    @Nullable
    public User getUser(String username) {
        HostData.UserData user = data.findUser(username);
        return user == null ? null : new User(user.username, user.email);
    }
}
