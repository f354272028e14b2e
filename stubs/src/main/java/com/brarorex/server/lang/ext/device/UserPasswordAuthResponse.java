/* Stands in for the host application server: the answer to a login with username and password. */
package com.brarorex.server.lang.ext.device;

import javax.annotation.Nullable;

public class UserPasswordAuthResponse extends AuthResponse {

    private static final long serialVersionUID = 1L;

    @Nullable
    private final String error;

    public UserPasswordAuthResponse(boolean success, @Nullable String userName, @Nullable String error) {
        super(success, userName, null, -1);
        this.error = error;
    }

    @Nullable
    public String getError() {
        return error;
    }

    // --- konica ---
    /** SUCCESS or FAILED, as the login went. */
    @Override
    public GeneralAuthStatus getStatus() {
        return isSuccess() ? GeneralAuthStatus.SUCCESS : GeneralAuthStatus.FAILED;
    }
}
