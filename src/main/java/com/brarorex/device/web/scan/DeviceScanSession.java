package com.brarorex.device.web.scan;

/**
 * Device scan session, returning a specific Scan Provider's ScanJob object.
 * Provider-specific systems implement this interface.
 *
 * @param <T> Type of job created by the start method.
 */
public interface DeviceScanSession<T extends CommonScanJob<?>> {

  /**
   * Start a Scan Job for the user from the current user session and the settings specified.
   *
   * @param settings Configuration to use for the job
   * @return The job running, null for submitting to server
   */
  T start(ScanSettings settings) throws ScanJobStartFailedException, ScanJobCanceledException;

  /**
   * Clean up and end the session with the device.
   * Note: whether or not you want to include logging off the user from any
   * session as part of this default end() method depends on the vendor implementation
   * Some vendorSession object start the user session and also terminate user session
   * Some vendors terminate user session in logout, others don't
   */
  void end();
}
