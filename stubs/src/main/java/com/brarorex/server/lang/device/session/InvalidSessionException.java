/* Stands in for the host application server: a device API session id the host does not know. */
package com.brarorex.server.lang.device.session;

public class InvalidSessionException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public InvalidSessionException(String message) {
        super(message);
    }
}
