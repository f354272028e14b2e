/*
 * Stands in for the host application server: whether the print queue of a device can take
 * released jobs, with the message a device page shows when it cannot.
 */
package com.brarorex.server.lang.ext.device;

import java.util.Locale;

public enum JobReleasePrinterStatus {
    OK("The printer is ready"),
    IN_ERROR("The printer is in error; released jobs wait until it is ready again"),
    NOT_FOUND("The device has no print queue the host knows");

    private final String message;

    JobReleasePrinterStatus(String message) {
        this.message = message;
    }

    /** The host's messages are in English only. */
    public String getLocalizedMessage(Locale locale) {
        return message;
    }
}
