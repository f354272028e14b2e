/*
 * Enum of device error kinds, each paired with a fixed lowercase string that getValue returns.
 */
package com.brarorex.device.web.sharposan2.osa;

public enum OsaDeviceError {

    ORIGINAL_NOT_FOUND("no_source"),
    MULTIPLE_JOBS_FOUND("multiple_jobs"),
    INSUFFICIENT_CREDIT("insufficient_credit");

    private final String value;

    OsaDeviceError(final String value) {
        this.value = value;
    }

    public String getValue() {
        return value;
    }
}
