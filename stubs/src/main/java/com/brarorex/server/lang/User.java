/* Stands in for the host application server: a user as the user manager hands it out. */
package com.brarorex.server.lang;

public final class User {

    private final String username;
    private final String email;

    public User(String username, String email) {
        this.username = username;
        this.email = email;
    }

    public String getEmail() {
        return email;
    }

    @Override
    public String toString() {
        return username;
    }
}
