package com.brarorex.device.web.sharposan2.session;

/**
 * This enum contains various attributes about a {@link DeviceJobState}
 */
public enum DeviceJobStateAttributes {
    /**
     * Flags combined per DeviceJobState constant; a state may have none.
     */
    IS_CANCELLABLE,
    IS_CLOSEABLE,
    IS_COMPLETED,
    CHARGEABLE_PRINT_COPY_JOB,
    IS_RECOVERABLE_ERROR
}
