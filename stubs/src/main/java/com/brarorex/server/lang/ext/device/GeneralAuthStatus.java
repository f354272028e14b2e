/* Stands in for the host application server: the outcomes of a login that any login method can have. */
package com.brarorex.server.lang.ext.device;

public enum GeneralAuthStatus implements AuthStatus {
    SUCCESS("Login succeeded"),
    FAILED("Login failed"),
    USER_DISABLED("The user is disabled"),
    ACCESS_DENIED("The user may not use this device"),
    NOT_LICENSED("The device is not licensed for logins");

    private final String description;

    GeneralAuthStatus(String description) {
        this.description = description;
    }

    @Override
    public String getDescription() {
        return description;
    }
}
