/*
 * Wraps a single unstarted thread, created once per instance. Liveness, start and interrupt calls
 * act on that wrapped thread.
 */
package com.brarorex.device.web.sharposa.monitor;

import biz.papercut.pcng.util.concurrent.Threads;

import java.time.Duration;

public class SharpOsaMonitorThreadImpl implements SharpOsaMonitorThread {

  private final Thread thread;

  public SharpOsaMonitorThreadImpl(Runnable runnable, String name) {
    this.thread = Threads.unstarted(name, runnable);
  }

  @Override
  public boolean isAlive() {
    return thread.isAlive();
  }

  @Override
  public boolean isContinueProcessing() {
    // Processing continues until this thread's interrupt flag is set.
    return !thread.isInterrupted();
  }

  @Override
  public void start() {
    thread.start();
  }

  @Override
  public void sleep(Duration timeout) throws InterruptedException {
    // Thread.sleep always pauses the calling thread, whichever thread this wrapper holds.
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

  void join(Duration timeout) throws InterruptedException {
    thread.join(timeout.toMillis());
  }

}
