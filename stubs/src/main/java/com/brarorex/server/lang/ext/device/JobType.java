/* Stands in for the host application server: the kinds of job the host charges. */
package com.brarorex.server.lang.ext.device;

public enum JobType {
    COPY,
    SCAN,
    FAX
}
