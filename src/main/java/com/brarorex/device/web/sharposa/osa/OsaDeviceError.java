/*
 * Device-side error conditions, each paired with the short lowercase code string that getValue
 * returns.
 */
package com.brarorex.device.web.sharposa.osa;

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
