/*
 * Event that pairs a job (passed to the superclass) with its replacement newJob. Equality and
 * hashing cover the inherited deviceId and job, plus newJob.
 */
package com.brarorex.device.web.scan;

import java.util.Objects;

/**
 * Event fire when a scan job's state changes.
 *
 */
public class ScanJobChangeEvent<T extends CommonScanJob<?>>
    extends ScanJobEvent<T> {

  private static final long serialVersionUID = -1596771032110344925L;
  private final T newJob;

  public ScanJobChangeEvent(final T job, final T newJob) {
    super(job);
    this.newJob = newJob;
  }

  public T getNewJob() {
    return this.newJob;
  }

  @Override
  public int hashCode() {
    // The result is ((7*23 + hash(job))*23 + hash(deviceId))*23 + hash(newJob). Null jobs hash as
    // 0, so an event with both jobs null and deviceId 0 gives 7*23*23*23 = 85169.
    int hash = 7;
    hash = 23 * hash + Objects.hashCode(this.job);
    hash = 23 * hash + Long.hashCode(this.deviceId);
    hash = 23 * hash + Objects.hashCode(this.newJob);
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
    ScanJobChangeEvent<?> other = (ScanJobChangeEvent<?>) obj;
    if (deviceId != other.deviceId) {
      return false;
    }
    if (!Objects.equals(this.job, other.job)) {
      return false;
    }
    // newJob is compared last, so two events for the same device and job differ only by their
    // replacement.
    return Objects.equals(this.newJob, other.newJob);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{deviceId=" + deviceId + ", job=" + job + ", newJob=" + newJob + '}';
  }
}
