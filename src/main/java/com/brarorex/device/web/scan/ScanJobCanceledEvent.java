/*
 * Event for a canceled scan job, adding an interactive flag to the job and device id kept by the
 * base event; equality and hashing cover all three, computed here rather than through the base.
 */
package com.brarorex.device.web.scan;

import java.util.Objects;

public class ScanJobCanceledEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T>{
  private static final long serialVersionUID = -7779368148934853355L;
  private final boolean interactive;

  public ScanJobCanceledEvent(T job, boolean interactive) {
    super(job);
    this.interactive = interactive;
  }

  public boolean isInteractive() {
    return interactive;
  }

  @Override
  public int hashCode() {
    // Hashes the same three values equals compares, multiplier 97, so equal events hash alike.
    int hash = 7;
    hash = 97 * hash + Objects.hashCode(this.job);
    hash = 97 * hash + Long.hashCode(this.deviceId);
    hash = 97 * hash + (this.interactive ? 1 : 0);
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
    // Exact class match: never equal to a base or other subclass event.
    if (getClass() != obj.getClass()) {
			return false;
		}
    final ScanJobCanceledEvent<?> other = (ScanJobCanceledEvent<?>) obj;
    if (this.deviceId != other.deviceId) {
			return false;
		}
    if (this.interactive != other.interactive) {
			return false;
		}
    return Objects.equals(this.job, other.job);
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{" +
						"deviceId=" + deviceId +
						", job=" + job +
						", interactive=" + interactive +
						'}';
  }
}
