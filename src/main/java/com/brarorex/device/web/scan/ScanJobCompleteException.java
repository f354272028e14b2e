/*
 * Checked exception that bundles a CompleteReason and a message into a JobCompleteRequest, which
 * is available through getReason.
 */
package com.brarorex.device.web.scan;

import com.brarorex.server.lang.scan.CompleteReason;
import com.brarorex.server.lang.scan.JobCompleteRequest;

/**
 * Exception for when a scan job is being finished for any reason.
 *
 */
public class ScanJobCompleteException extends Exception {

  private static final long serialVersionUID = 5439854530458901791L;

  private final JobCompleteRequest reason;

  public ScanJobCompleteException(final CompleteReason reason, final String msg) {
    super(msg);
    this.reason = new JobCompleteRequest(reason, msg);
  }

  /**
   * ex must be non-null because getMessage is called on it. Its message, possibly null, becomes
   * the request's message.
   */
  public ScanJobCompleteException(final CompleteReason reason, final Throwable ex) {
    super(ex);
    this.reason = new JobCompleteRequest(reason, ex.getMessage());
  }

  public JobCompleteRequest getReason() {
    return reason;
  }

  @Override
  public String toString() {
    // Shows only the reason request, not the cause or stack.
    return "ScanJobCompleteException{reason=" + reason + '}';
  }
}
