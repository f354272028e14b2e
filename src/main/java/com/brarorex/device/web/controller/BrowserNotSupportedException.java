/*
 * Unchecked exception with a message; BaseController handles it with a browser-independent error
 * page.
 */
package com.brarorex.device.web.controller;

public class BrowserNotSupportedException extends RuntimeException {
    private static final long serialVersionUID = 1771222602618426346L;

    public BrowserNotSupportedException(final String message) {
        super(message);
    }
}
