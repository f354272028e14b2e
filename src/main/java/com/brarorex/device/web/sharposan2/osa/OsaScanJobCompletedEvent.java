/*
 * Job event for a completed scan job that also records why the job completed, read from the device
 * job state. One constructor takes a page count and one does not, and toString appends the reason
 * after the base event's fields.
 */
package com.brarorex.device.web.sharposan2.osa;

import biz.papercut.pcng.util.ObjectUtils;

import com.brarorex.device.web.sharposan2.session.DeviceJobState;
import com.brarorex.server.lang.scan.CompleteReason;

import org.apache.commons.lang.builder.ToStringBuilder;

public class OsaScanJobCompletedEvent extends OsaJobEvent {

  private final CompleteReason completeReason;

  public OsaScanJobCompletedEvent(final String sharpDeviceId, final String sharpJobId, final DeviceJobState deviceJobState) {
    super(sharpDeviceId, sharpJobId);

    // The reason is read once here, so the event keeps the value the state held at construction.
    this.completeReason = deviceJobState.getCompleteReason();
  }

  public OsaScanJobCompletedEvent(final String sharpDeviceId, final String sharpJobId,
      final DeviceJobState deviceJobState, final int pageCount) {
    super(sharpDeviceId, sharpJobId, pageCount);

    this.completeReason = deviceJobState.getCompleteReason();
  }

  public CompleteReason getCompleteReason() {
    return this.completeReason;
  }

  @Override
  public String toString() {
    final ToStringBuilder builder = ObjectUtils.createToStringBuilder(this);

    builder.appendSuper(super.toString());
    builder.append("completeReason", this.completeReason);

    return builder.toString();
  }
}
