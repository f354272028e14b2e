/*
 * The monitor base calls create only when it has no live thread, and then calls start itself.
 */
package com.brarorex.device.web.sharposa.monitor;

import org.springframework.stereotype.Service;

@Service
public class SharpOsaMonitorThreadFactoryImpl implements SharpOsaMonitorThreadFactory {

  @Override
  public SharpOsaMonitorThread create(final Runnable runnable, final String name) {
    return new SharpOsaMonitorThreadImpl(runnable, name);
  }

}
