/*
 * Checked exception for a scan job that failed to start, built from a message, a cause, or both.
 */
package com.brarorex.device.web.scan;

public class ScanJobStartFailedException extends Exception {
    private static final long serialVersionUID = 7848959389238211639L;

    public ScanJobStartFailedException(final String message) {
        super(message);
    }

    public ScanJobStartFailedException(final Exception cause) {
        super(cause);
    }

    public ScanJobStartFailedException(final String message, final Exception cause) {
        super(message, cause);
    }
}
