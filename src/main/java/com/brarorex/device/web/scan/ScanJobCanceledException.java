package com.brarorex.device.web.scan;

/**
 * Exception for when a scan job was canceled for any reason.
 *
 */
public class ScanJobCanceledException extends Exception {

  private static final long serialVersionUID = -6614724121692276894L;

  public ScanJobCanceledException(final String msg) {
    super(msg);
  }

  /**
   * With no message of its own, getMessage returns the cause's toString.
   */
  public ScanJobCanceledException(final Exception ex) {
    super(ex);
  }
}
