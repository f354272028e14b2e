/*
 * Thread operations the monitor loop calls, behind an interface so a factory can supply them.
 */
package com.brarorex.device.web.sharposan2.monitor;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public interface SharpOsaN2MonitorThread {

    boolean isAlive();

    boolean isContinueProcessing();

    void start();

    void sleep(@NotNull final Duration timeout) throws InterruptedException;

    void interrupt();

    boolean isInterrupted();
}
