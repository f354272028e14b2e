package com.brarorex.device.web.konica;

/**
 * Thrown whenever a problem communicating with the device occurs.
 */
public class ConnectionException extends Exception {

    /**
     * A fixed ID keeps serialized instances readable for as long as the class shape stays
     * compatible.
     */
    private static final long serialVersionUID = 4453566175020592816L;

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
