package com.brarorex.device.web.fujifilm.scan;

public enum ExceptionHandlerCatchExceptionName {

    /**
     * This error means that the disk is full.
     */
    DiskFull,
    /**
     * This error indicates that the template was not valid.
     */
    InvalidTemplate,
    /**
     * This error means that there was a failure in the hardware.
     */
    HardwareFailure,
    /**
     * Sub-sequence canceled.
     */
    SubSequenceCanceled,
    /**
     * Sub-sequence aborted.
     */
    SubSequenceAborted,
    /**
     * Memory exhausted.
     */
    MemoryExhausted;

    /**
     * The constant name is the emitted value, so renaming a constant changes the output.
     */
    public String value() {
        return name();
    }
}
