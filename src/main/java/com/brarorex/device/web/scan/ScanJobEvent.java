/*
 * Base for scan job events: binds a job and takes the device id from it at construction, giving
 * equality, hashing and a text form over both that subclasses reuse or replace.
 */
package com.brarorex.device.web.scan;

import com.brarorex.device.web.event.CommonDeviceEvent;

import java.util.Objects;

public abstract class ScanJobEvent<T extends CommonScanJob<?>> extends CommonDeviceEvent {
  private static final long serialVersionUID = 4181806863684201291L;

  protected final T job;

  public ScanJobEvent(T job) {
    // Reads the device id from the job before storing it, so a null job throws
    // NullPointerException here.
    super(job.getDeviceId());
    this.job = job;
  }

  public T getJob() {
    return job;
  }

  @Override
  public int hashCode() {
    int hash = 7;
    hash = 71 * hash + Objects.hashCode(this.job);
    hash = 71 * hash + Long.hashCode(this.deviceId);
    return hash;
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
			return true;
		}
    if (obj == null) {
			return false;
		}
    if (getClass() != obj.getClass()) {
			return false;
		}
    final ScanJobEvent<?> other = (ScanJobEvent<?>) obj;
    if (this.deviceId != other.deviceId) {
			return false;
		}
    return Objects.equals(this.job, other.job);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{" +
						"job=" + job +
						", deviceId=" + deviceId +
						'}';
  }
}
