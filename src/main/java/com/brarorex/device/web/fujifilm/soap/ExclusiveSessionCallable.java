/*
 * Callback type for work done inside an exclusive device session, whose return value is passed
 * back to the caller.
 */
package com.brarorex.device.web.fujifilm.soap;

/**
 * Work run while an exclusive context on the device is held (see SoapOutbound.withExclusiveSession).
 */
@FunctionalInterface
public interface ExclusiveSessionCallable<T> {
    /**
     * Runs with the open session and may fail with SetupException.
     */
    T call(ExclusiveSession session) throws SetupException;
}
