/* Stands in for the host application server: a held print job that is gone (released, cancelled or never there). */
package com.brarorex.server.lang.service;

public class PrintJobMissingServiceException extends PrintJobServiceException {

    private static final long serialVersionUID = 1L;

    public PrintJobMissingServiceException(String message) {
        super(message);
    }
}
