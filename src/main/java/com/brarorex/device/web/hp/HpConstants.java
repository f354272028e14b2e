/*
 * Holds the timeout, retry and value-marker constants shared across this package as public static
 * fields of a final class, so callers read them directly without creating an instance.
 */
package com.brarorex.device.web.hp;

/**
 * This class has all constants used in this package.
 */
public final class HpConstants {

    public static final int CONNECTION_TIMEOUT_SEC = 60;
    public static final int RESPONSE_TIMEOUT_SEC = 5;
    public static final int MAX_RETRIES = 2;
    public static final int RETRY_INTERVAL = 4;
    public static final int SCAN_RETRY_INTERVAL = 10;
    public static final int SCAN_RESPONSE_TIMEOUT_SEC = 120;

    public static final String VALUE_MARKER_DEFAULT = "DEFAULT";
    public static final String VALUE_MARKER_OVERRIDE = "OVERRIDE";

}
