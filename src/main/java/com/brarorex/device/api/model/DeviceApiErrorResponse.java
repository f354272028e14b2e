/*
 * Immutable once built. The constructor that is called decides the form: one sets message and the
 * other fieldErrors, and the unused field is always null.
 */
package com.brarorex.device.api.model;

import com.fasterxml.jackson.annotation.JsonInclude;

import java.util.List;

/**
 * Error body of the Device API: the response code name and either a message or the field errors
 * of a request that failed validation. Whichever is not given is left out of the JSON.
 */
@JsonInclude(JsonInclude.Include.NON_NULL)
public class DeviceApiErrorResponse {

    private final String code;
    private final String message;
    private final List<DeviceApiFieldError> fieldErrors;

    public DeviceApiErrorResponse(final String code, final String message) {
        this.code = code;
        this.message = message;
        this.fieldErrors = null;
    }

    /**
     * The list is kept by reference, not copied. A null list leaves both message and fieldErrors
     * out, giving a body that holds only the code.
     */
    public DeviceApiErrorResponse(final String code, final List<DeviceApiFieldError> fieldErrors) {
        this.code = code;
        this.message = null;
        this.fieldErrors = fieldErrors;
    }

    public String getCode() {
        return code;
    }

    public String getMessage() {
        return message;
    }

    public List<DeviceApiFieldError> getFieldErrors() {
        return fieldErrors;
    }
}
