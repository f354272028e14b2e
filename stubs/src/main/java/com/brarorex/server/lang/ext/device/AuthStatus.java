/* Stands in for the host application server: the outcome of a login attempt, with a text for the user. */
package com.brarorex.server.lang.ext.device;

public interface AuthStatus {

    String getDescription();
}
