package com.brarorex.device.web.sharposa.monitor;

import com.brarorex.device.web.sharposa.session.Job;

/**
 * SharpOsaAuthorizedNativeJobMonitor monitors native jobs submitted to authorized Sharp devices for completion
 * so that escrow transactions can be completed on behalf of their corresponding jobs.
 */
public interface SharpOsaAuthorizedNativeJobMonitor {

  /**
   * Monitor the <code>job</code> for completion on the device with ID
   * <code>sharpDeviceId</code> and complete the job's escrow transaction when it is
   * deemed complete.
   * <p>
   * The job must not have an integrated scan.
   *
   * @param sharpDeviceId
   *                      The ID of the Sharp device which the job is running on.
   * @param job
   *                      The Job to monitor.
   * @throws IllegalArgumentException
   *                                  If the <code>job</code> argument has an integrated scan server ID.
   */
  void monitorJob(String sharpDeviceId, Job job);

}
