/* Stands in for the host application server: the functions of a device the host tracks and charges. */
package com.brarorex.server.lang.ext.device;

import java.util.Locale;

public enum ExtDeviceFunction {
    COPIER,
    FAX,
    RELEASE,
    SCANNER;

    /** The function of a name, in any case; IllegalArgumentException for an unknown name. */
    public static ExtDeviceFunction getEnum(String name) {
        return valueOf(name.trim().toUpperCase(Locale.ROOT));
    }

    // --- members added for vendor modules ---
}
