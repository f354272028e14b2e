/*
 * A checked exception whose status, response code and message are fixed when it is built and can
 * only be read back through getters.
 */
package com.brarorex.device.api;

import com.brarorex.device.api.model.ApiResponseCode;

import org.springframework.http.HttpStatus;

/**
 * A failure of a Device API request that carries the HTTP status, the response code and the message
 * the client gets back. ControllerExceptionHandler turns it into the error body.
 */
public class DeviceApiException extends Exception {

    private static final long serialVersionUID = 1L;

    private final HttpStatus httpStatus;
    private final ApiResponseCode errorCode;
    private final String errorMessage;

    public DeviceApiException(final HttpStatus httpStatus, final ApiResponseCode errorCode,
                              final String errorMessage, final Throwable cause) {
        // The message is passed to the superclass as well, so getMessage() returns the same text
        // as getErrorMessage(), and the cause stays in the stack trace.
        super(errorMessage, cause);
        this.httpStatus = httpStatus;
        this.errorCode = errorCode;
        this.errorMessage = errorMessage;
    }

    public HttpStatus getHttpStatus() {
        return httpStatus;
    }

    public ApiResponseCode getErrorCode() {
        return errorCode;
    }

    public String getErrorMessage() {
        return errorMessage;
    }
}
