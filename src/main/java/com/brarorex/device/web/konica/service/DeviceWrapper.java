/*
 * Single-method callback that runs against a DeviceSession and may return null.
 */
package com.brarorex.device.web.konica.service;

import com.brarorex.device.web.konica.ServiceException;

import javax.annotation.Nullable;

/**
 * Get data from the device.
 */
public interface DeviceWrapper<T> {

  @Nullable
  T run(DeviceSession deviceSession) throws ServiceException;
}
