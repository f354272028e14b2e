/*
 * Entry point for handing an authorized native device job to a background monitor.
 */
package com.brarorex.device.web.sharposan2.monitor;

import com.brarorex.device.web.sharposan2.session.Job;

import org.jetbrains.annotations.NotNull;

public interface SharpOsaN2AuthorizedNativeJobMonitor {

    void monitorJob(@NotNull final String sharpDeviceId, @NotNull final Job job);
}
