/* Stands in for the host application server: a failure of a call on held print jobs. */
package com.brarorex.server.lang.service;

public class PrintJobServiceException extends ServiceException {

    private static final long serialVersionUID = 1L;

    public PrintJobServiceException(String message) {
        super(message);
    }
}
