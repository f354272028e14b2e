/* Stands in for the host application server: the kinds of integrated scan action (names as the host stores them). */
package com.brarorex.server.lang.scan;

public enum ScanActionType {
    email,
    folder,
    fax_fixed,
    fax_manual
}
