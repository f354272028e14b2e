/*
 * Non-instantiable holder of int limits taken from java.time durations and computed once, when the
 * class initialises.
 */
package com.brarorex.device.web.sharposan2;

import java.time.Duration;

/**
 * Upper bounds of the numeric configuration options of {@link SharpOsaN2ConfigOption}.
 */
public class SharpOsaN2ConfigConstants {
  /**
   * The private constructor prevents instances, so only the static fields are used.
   */
  private SharpOsaN2ConfigConstants() {
  }

  /**
   * 3600 seconds, which fits in an int, so the cast does not truncate.
   */
  public static final int MAX_PERIOD_SECONDS = (int) Duration.ofHours(1).getSeconds();
  /**
   * 300 seconds.
   */
  public static final int MAX_TIMEOUT_SECONDS = (int) Duration.ofMinutes(5).getSeconds();
  /**
   * 1440 minutes, one day.
   */
  public static final int MAX_INTERVAL_MINUTES = (int) Duration.ofDays(1).toMinutes();
}
