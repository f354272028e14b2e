/*
 * Immutable pair of a device ID and its host name, with getters visible only inside this package;
 * toString renders both fields under hyphenated labels.
 */
package com.brarorex.device.web.sharposa;

import biz.papercut.pcng.util.ObjectUtils;

public class SharpOsaAdminDetails
{
  private final long deviceId;
  private final String deviceHostName;

  SharpOsaAdminDetails(final long deviceId, final String deviceHostname)
  {
    this.deviceId = deviceId;
    deviceHostName = deviceHostname;
  }

  long getDeviceId()
  {
    return deviceId;
  }

  String getDeviceHostName()
  {
    return deviceHostName;
  }

  @Override
  public String toString()
  {
    return ObjectUtils.createToStringBuilder(this)
        .append("device-id", deviceId)
        .append("device-host-name", deviceHostName)
        .toString();
  }

}
