/*
 * Mutable holder whose value field carries SharpOsaN2DeviceId, so validating an instance runs that
 * check on the id it holds.
 */
package com.brarorex.device.web.sharposan2;

import com.brarorex.device.web.validation.Wrapper;

/**
 * Carries a device id parameter of a {@code @SharpOsaN2Controller} method so that the
 * {@link SharpOsaN2DeviceId} check runs on it.
 */
public class SharpOsaN2DeviceIdWrapper implements Wrapper<Long> {

  @SharpOsaN2DeviceId
  private Long value;

  @Override
  public Long getValue() {
    return value;
  }

  @Override
  public void setValue(final Long value) {
    this.value = value;
  }
}
