/* Stands in for the host application server: a change to a held print job that the host refused. */
package com.brarorex.server.lang.service;

public class PrintJobUpdateFailedServiceException extends PrintJobServiceException {

    private static final long serialVersionUID = 1L;

    public PrintJobUpdateFailedServiceException(String message) {
        super(message);
    }
}
