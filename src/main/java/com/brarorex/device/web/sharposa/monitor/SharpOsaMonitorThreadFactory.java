/*
 * Creates an unstarted monitor thread that runs the given task.
 */
package com.brarorex.device.web.sharposa.monitor;

public interface SharpOsaMonitorThreadFactory {

  SharpOsaMonitorThread create(Runnable runnable, String name);

}
