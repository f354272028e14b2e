package com.brarorex.device.web.konica.session;

/**
 * Selects which workflow a device session offers to the user who starts it.
 */
public enum DeviceSessionWorkflow {
  /**
   * The user instantiating the device session has requested access to device functions, such as copy.
   */
  DEVICE_FUNCTIONS,
  /**
   * The user instantiating the device session is only permitted to perform a scan workflow.
   */
  SCAN
}
