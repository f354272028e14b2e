/*
 * Fixed set of error codes for the device API, each carrying a short human-readable description
 * that getDescription exposes alongside the constant name.
 */
package com.brarorex.device.api.model;

public enum ApiResponseCode {
    ERROR("Generic error"),
    INVALID_SESSION("Session expired or doesn't exists"),
    INVALID_REQUEST("Invalid argument or missing parameter"),
    INVALID_REQUEST_ENDPOINT("No handler found for the request endpoint"),
    INVALID_DATA_FORMAT("Invalid JSON data format"),
    ILLEGAL_STATE_EXCEPTION("Illegal state exception"),
    ILLEGAL_ARGUMENT_EXCEPTION("Illegal argument exception");

    /**
     * Set once per constant by the constructor and never changed.
     */
    private final String description;

    ApiResponseCode(String description) {
        this.description = description;
    }

    public String getDescription() {
        return description;
    }
}
