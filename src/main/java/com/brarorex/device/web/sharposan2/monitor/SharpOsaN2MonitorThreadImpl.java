/*
 * Wraps one platform thread and forwards start, interrupt and state queries to it.
 */
package com.brarorex.device.web.sharposan2.monitor;

import java.time.Duration;

import org.jetbrains.annotations.NotNull;

public class SharpOsaN2MonitorThreadImpl implements SharpOsaN2MonitorThread {

    @NotNull
    private final Thread thread;

    public SharpOsaN2MonitorThreadImpl(@NotNull final Runnable runnable, @NotNull final String threadName) {
        thread = new Thread(runnable, threadName);
    }

    @Override
    public boolean isAlive() {
        return thread.isAlive();
    }

    @Override
    public boolean isContinueProcessing() {
        // Reading the flag with isInterrupted does not clear it, so repeated checks agree.
        return !thread.isInterrupted();
    }

    @Override
    public void start() {
        thread.start();
    }

    @Override
    public void sleep(@NotNull final Duration timeout) throws InterruptedException {
        // The static sleep pauses the calling thread, which in the monitor loop is the wrapped
        // one; sub-millisecond parts are dropped.
        Thread.sleep(timeout.toMillis());
    }

    @Override
    public void interrupt() {
        thread.interrupt();
    }

    @Override
    public boolean isInterrupted() {
        return thread.isInterrupted();
    }

    void join(@NotNull final Duration timeout) throws InterruptedException {
        // Waits up to the timeout in milliseconds; a zero duration waits until the thread ends.
        thread.join(timeout.toMillis());
    }
}
