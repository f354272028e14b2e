/*
 * Creates a named monitor thread that will run the given task.
 */
package com.brarorex.device.web.sharposan2.monitor;

import org.jetbrains.annotations.NotNull;

public interface SharpOsaN2MonitorThreadFactory {

    @NotNull
    SharpOsaN2MonitorThread create(@NotNull final Runnable runnable, @NotNull final String threadName);
}
