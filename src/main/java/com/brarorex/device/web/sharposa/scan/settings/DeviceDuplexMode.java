package com.brarorex.device.web.sharposa.scan.settings;

/**
 * Possible duplex modes (for a scan job) that a user can select on their device's touchscreen panel.
 */
public enum DeviceDuplexMode {
    /**
     * ENABLED maps to DUPLEX, and anything else, including null, maps to SIMPLEX.
     */
    DUPLEX, SIMPLEX
}
