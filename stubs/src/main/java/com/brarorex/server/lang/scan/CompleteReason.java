/* Stands in for the host application server: how an integrated scan job ended. */
package com.brarorex.server.lang.scan;

public enum CompleteReason {
    SUCCESS,
    CANCELLED,
    ERROR;

    public String getName() {
        return name();
    }
}
