/*
 * An immutable triple set once in the constructor with no checks, so any of the three may be null;
 * DeviceApiErrorResponse carries a list of these.
 */
package com.brarorex.device.api.model;

/**
 * One field that failed validation: the object it belongs to, the field and the constraint's
 * message.
 */
public class DeviceApiFieldError {

    private final String objectName;
    private final String field;
    private final String message;

    public DeviceApiFieldError(final String objectName, final String field, final String message) {
        this.objectName = objectName;
        this.field = field;
        this.message = message;
    }

    public String getObjectName() {
        return objectName;
    }

    public String getField() {
        return field;
    }

    public String getMessage() {
        return message;
    }
}
