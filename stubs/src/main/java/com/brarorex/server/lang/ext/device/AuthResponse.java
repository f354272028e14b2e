/* Stands in for the host application server: the answer to a login attempt at a device. */
package com.brarorex.server.lang.ext.device;

import java.io.Serializable;

import javax.annotation.Nullable;

public class AuthResponse implements Serializable {

    private static final long serialVersionUID = 1L;

    private final boolean success;
    @Nullable
    private final String userName;
    @Nullable
    private final AuthStatus status;
    private final int autoReleasedJobs;

    /** autoReleasedJobs is -1 when the login released no jobs on its own. */
    public AuthResponse(boolean success, @Nullable String userName, @Nullable AuthStatus status, int autoReleasedJobs) {
        this.success = success;
        this.userName = userName;
        this.status = status;
        this.autoReleasedJobs = autoReleasedJobs;
    }

    public static AuthResponse failure(String description) {
        return new AuthResponse(false, null, () -> description, -1);
    }

    public boolean isSuccess() {
        return success;
    }

    @Nullable
    public String getUserName() {
        return userName;
    }

    @Nullable
    public AuthStatus getStatus() {
        return status;
    }

    public int getAutoReleasedJobs() {
        return autoReleasedJobs;
    }

    @Override
    public String toString() {
        return getClass().getSimpleName() + "{success=" + success + ", userName=" + userName
                + ", status=" + (status == null ? null : status.getDescription()) + '}';
    }
}
