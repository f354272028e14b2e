/* Stands in for the host application server: the answer to choosing a new PIN. */
package com.brarorex.server.lang.ext.device;

import javax.annotation.Nullable;

public final class SetPINResponse {

    private final boolean success;
    @Nullable
    private final String errorMessage;

    public SetPINResponse(boolean success, @Nullable String errorMessage) {
        this.success = success;
        this.errorMessage = errorMessage;
    }

    public boolean isSuccess() {
        return success;
    }

    @Nullable
    public String getErrorMessage() {
        return errorMessage;
    }
}
