/*
 * Event for a completed scan job, adding two mutable flags, scanNewDocument and fromTimeout, both
 * false until set. Equality and hashing extend the base versions with both flags.
 */
package com.brarorex.device.web.scan;

public class ScanJobCompletedEvent<T extends CommonScanJob<?>> extends ScanJobEvent<T>{
  private static final long serialVersionUID = -1099474878890782536L;

  private boolean scanNewDocument;
  private boolean fromTimeout;

  public ScanJobCompletedEvent(T job) {
    super(job);
  }

  public boolean isScanNewDocument() {
    return scanNewDocument;
  }

  /**
   * Both setters change values used by equals and hashCode; changing one while the event sits in a
   * hash set or map key loses it.
   */
  public void setScanNewDocument(boolean scanNewDocument) {
    this.scanNewDocument = scanNewDocument;
  }

  public boolean isFromTimeout() {
    return fromTimeout;
  }

  public void setFromTimeout(boolean fromTimeout) {
    this.fromTimeout = fromTimeout;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (o == null || getClass() != o.getClass()) return false;
    // Base check already enforces same class, device id and job; only the flags remain.
    if (!super.equals(o)) return false;

    ScanJobCompletedEvent<?> that = (ScanJobCompletedEvent<?>) o;

    if (scanNewDocument != that.scanNewDocument) return false;
    return fromTimeout == that.fromTimeout;
  }

  @Override
  public int hashCode() {
    int result = super.hashCode();
    result = 31 * result + (scanNewDocument ? 1 : 0);
    result = 31 * result + (fromTimeout ? 1 : 0);
    return result;
  }

  @Override
  public String toString() {
    return "ScanJobCompletedEvent{" +
						"scanNewDocument=" + scanNewDocument +
						", fromTimeout=" + fromTimeout +
						", job=" + job +
						", deviceId=" + deviceId +
						'}';
  }
}
