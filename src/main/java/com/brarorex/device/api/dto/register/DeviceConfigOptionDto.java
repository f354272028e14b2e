/*
 * Holds one configuration option as a string key and two flags, all marked @NotNull so Bean
 * Validation rejects any unset field.
 */
package com.brarorex.device.api.dto.register;

import jakarta.validation.constraints.NotNull;

public class DeviceConfigOptionDto {
    @NotNull
    private String key;
    @NotNull
    private Boolean safeToCopy;
    @NotNull
    private Boolean safeToPropagate;

    public String getKey() {
        return key;
    }

    public void setKey(final String key) {
        this.key = key;
    }

    /**
     * The flag is unboxed on return, so calling this before its setter has run throws
     * NullPointerException.
     */
    public boolean isSafeToCopy() {
        return safeToCopy;
    }

    public void setSafeToCopy(final boolean safeToCopy) {
        this.safeToCopy = safeToCopy;
    }

    public boolean isSafeToPropagate() {
        return safeToPropagate;
    }

    public void setSafeToPropagate(final boolean safeToPropagate) {
        this.safeToPropagate = safeToPropagate;
    }
}
