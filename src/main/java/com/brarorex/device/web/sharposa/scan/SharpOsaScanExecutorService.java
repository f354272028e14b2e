package com.brarorex.device.web.sharposa.scan;

/**
 * Provides an {@link java.util.concurrent.ExecutorService} for Sharp OSA scanning tasks.
 */
public interface SharpOsaScanExecutorService {

    /**
     * Executes a task immediately or queues it up to execute next.
     * See {@link java.util.concurrent.ExecutorService#execute(Runnable)} for further details.
     *
     * @param task The task to be executed asynchronously
     */
    void execute(Runnable task);
}
