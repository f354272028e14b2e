/*
 * Wraps each task in a new, unstarted platform thread with the given name; the caller starts it.
 */
package com.brarorex.device.web.sharposan2.monitor;

import org.jetbrains.annotations.NotNull;
import org.springframework.stereotype.Service;

@Service
public class SharpOsaN2MonitorThreadFactoryImpl implements SharpOsaN2MonitorThreadFactory {

    @Override
    public @NotNull SharpOsaN2MonitorThread create(@NotNull final Runnable runnable, @NotNull final String threadName) {
        return new SharpOsaN2MonitorThreadImpl(runnable, threadName);
    }
}
