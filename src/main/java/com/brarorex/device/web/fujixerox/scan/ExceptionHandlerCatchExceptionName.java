/*
 * Exception names a handler can catch; value() returns each constant's name exactly as declared.
 */
package com.brarorex.device.web.fujixerox.scan;

public enum ExceptionHandlerCatchExceptionName
{
    DiskFull,
    InvalidTemplate,
    HardwareFailure,
    SubSequenceCanceled,
    SubSequenceAborted,
    MemoryExhausted;

    public String value() {
        return name();
    }
}
