package com.brarorex.device.web.scan;

/**
 * Where the device is reading input scan data from.
 *
 */
public enum ScanInputSource {

  /**
   * Document feeder.
   */
  FEEDER,
  /**
   * Scanner glass.
   */
  PLATEN,
  /**
   * Try to detect.
   */
  AUTO
}
