/*
 * Checked exception that wraps a message, a cause, or both; callers must catch it or declare it.
 */
package com.brarorex.device.web.konica.openapi2;

public class ConnectionException extends Exception {

    private static final long serialVersionUID = 7122765788073374621L;

    public ConnectionException(String message) {
        super(message);
    }

    public ConnectionException(Throwable ex) {
        super(ex);
    }

    public ConnectionException(String message, Throwable ex) {
        super(message, ex);
    }
}
