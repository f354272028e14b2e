package com.brarorex.device.web.sharposa.session;

/**
 * Enum to represent the attributes of a device job state
 * 
 */
public enum DeviceJobStateAttributes {

    /**
     * Job is eligible for cancellation
     */
    IS_CANCELLABLE,

    /**
     * Job is eligible for closure
     */
    IS_CLOSEABLE,

    /**
     * Job has completed execution
     */
    IS_COMPLETED,

    /**
     * A print or copy job in this state is to be charged
     */
    CHARGEABLE_PRINT_COPY_JOB,

    /**
     * Job reported errors, none of them fatal
     */
    IS_RECOVERABLE_ERROR,
}
