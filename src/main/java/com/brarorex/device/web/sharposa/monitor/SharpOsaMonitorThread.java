/*
 * Hides a thread's lifecycle, sleep and interrupt flag behind calls the job monitor can use.
 */
package com.brarorex.device.web.sharposa.monitor;

import java.time.Duration;

public interface SharpOsaMonitorThread {

  boolean isAlive();

  boolean isContinueProcessing();

  void start();

  void sleep(Duration timeout) throws InterruptedException;

  void interrupt();

  boolean isInterrupted();
}
