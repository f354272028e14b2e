/* Stands in for the host application server: the kinds of job the host charges for. */
package com.brarorex.server.lang;

public enum PrintJobType {
    PRINT,
    COPY,
    SCAN,
    FAX
}
