/*
 * Classifies a setup outcome and gives how long to wait after it: zero for OK, otherwise the error
 * or fatal period from the device config.
 */
package com.brarorex.device.web.konica;

public enum SetupEvent {
  OK,
  ERROR,
  FATAL;

  public int waitMillisForEvent(final KMExtDeviceConfig config) {
    if (this == ERROR) {
      return config.getErrorPeriod();
    } else if (this == FATAL) {
      return config.getFatalPeriod();
    } else {
      return 0;
    }
  }
}
