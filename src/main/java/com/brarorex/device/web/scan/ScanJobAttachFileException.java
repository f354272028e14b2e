package com.brarorex.device.web.scan;

import com.brarorex.server.lang.scan.IntegratedScanResponse;

/**
 * Runtime exception for when a scanner was unable to add a file as an attachment to the job.
 *
 */
public class ScanJobAttachFileException extends RuntimeException {

  private static final long serialVersionUID = 1628222340583979909L;

  public ScanJobAttachFileException(final IntegratedScanResponse response) {
    // The message reads "<status name>: <status message>". The response and its status must be
    // non-null.
    super(response.getStatus().name() + ": " + response.getStatusMessage());
  }
}
