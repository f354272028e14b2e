/*
 * Event recording that a device left a mode; the base event holds the device id and this class
 * holds the integrated scan server id.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ObjectUtils;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaModeExitedEvent extends OsaEventBase {

  private final String integratedScanServerId;

  public OsaModeExitedEvent(final String sharpDeviceId, final String integratedScanServerId) {
    super(sharpDeviceId);
    this.integratedScanServerId = integratedScanServerId;
  }

  public String getIntegratedScanServerId() {
    return integratedScanServerId;
  }

  @Override
  public String toString() {
    final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);

    // The base event's fields come first in the text, followed by the server id.
    builder.appendSuper(super.toString());
    builder.append("integratedScanServerId", this.integratedScanServerId);

    return builder.toString();
  }
}
