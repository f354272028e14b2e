/*
 * Event that carries the job whose scan ended unexpectedly, along with an optional exception.
 * Equality and hashing use the inherited deviceId and job plus the exception.
 */
package com.brarorex.device.web.scan;

import java.util.Objects;
import java.util.Optional;

/**
 * Event for when a scan job ends unexpectedly.
 *
 */
public class ScanJobAbortedEvent<T extends CommonScanJob<?>>
    extends ScanJobEvent<T> {

  private static final long serialVersionUID = -3035013953369358400L;

  private final Exception exception;

  public ScanJobAbortedEvent(final T job, final Exception exception) {
    super(job);
    this.exception = exception;
  }

  /**
   * With no exception, getException returns an empty Optional.
   */
  public ScanJobAbortedEvent(final T job) {
    this(job, null);
  }


  public Optional<Exception> getException() {
    return Optional.ofNullable(exception);
  }


  @Override
  public int hashCode() {
    // Hashes exactly the fields compared in equals, so equal events hash alike.
    return Objects.hash(deviceId, job, exception);
  }

  @Override
  public boolean equals(Object obj) {
    if (this == obj) {
      return true;
    }
    if (obj == null || getClass() != obj.getClass()) {
      return false;
    }
    ScanJobAbortedEvent<?> other = (ScanJobAbortedEvent<?>) obj;
    if (deviceId != other.deviceId) {
      return false;
    }
    if (!Objects.equals(this.job, other.job)) {
      return false;
    }
    // Throwable does not override equals, so two events are equal only if they hold the same
    // exception instance or both hold none.
    return Objects.equals(this.exception, other.exception);
  }

  @Override
  public String toString() {
    // deviceId is left out of this text even though it takes part in equality.
    return getClass().getSimpleName() + "{job=" + job + ", exception=" + exception + '}';
  }
}
