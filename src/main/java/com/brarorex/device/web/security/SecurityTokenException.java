/*
 * Unchecked exception carrying only a message, so callers need not declare it.
 */
package com.brarorex.device.web.security;

public class SecurityTokenException extends RuntimeException {
    private static final long serialVersionUID = -7122252562006493439L;

    public SecurityTokenException(String message) {
        super(message);
    }
}
