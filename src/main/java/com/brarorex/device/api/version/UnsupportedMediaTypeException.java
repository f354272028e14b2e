/*
 * Unchecked exception the media type version condition throws when a request's vendor media type
 * is missing, malformed or outside the handler's range.
 */
package com.brarorex.device.api.version;

public class UnsupportedMediaTypeException extends RuntimeException {

    private static final long serialVersionUID = 5661341235657189069L;

    UnsupportedMediaTypeException(String message) {
        super(message);
    }

    UnsupportedMediaTypeException(String message, Throwable cause) {
        super(message, cause);
    }
}
