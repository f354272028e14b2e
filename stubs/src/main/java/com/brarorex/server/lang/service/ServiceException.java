/* Stands in for the host application server: a failure of a host service call. */
package com.brarorex.server.lang.service;

public class ServiceException extends RuntimeException {

    private static final long serialVersionUID = 1L;

    public ServiceException(String message) {
        super(message);
    }
}
