/* Stands in for the host application server: the states of an integrated scan job, by name. */
package com.brarorex.server.lang.scan;

public enum ScanStatusEnum {
    NEW,
    IN_PROGRESS,
    COMPLETED,
    CANCELLED,
    FAILED;

    public String getName() {
        return name();
    }
}
