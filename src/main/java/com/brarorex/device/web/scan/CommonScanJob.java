package com.brarorex.device.web.scan;

import com.brarorex.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

/**
 * List the common values regardless of provider
 *
 */
public interface CommonScanJob<T extends Serializable> extends Serializable {

  /**
   * Gets the ID of this device job. Can be null before job accepted.
   *
   * @return device job ID
   */
  T getId();

  /**
   * Gets the device host ID of this job
   *
   * @return device host ID
   */
  long getDeviceId();

  /**
   * Gets the username of the user who originated this job.
   *
   * @return username
   */
  String getUsername();

  /**
   * Gets the {@link ScanInputSource} of this job
   *
   * @return input source
   */
  ScanInputSource getInputSource();

  /**
   * Gets the file type of this job
   *
   * @return file type
   */
  FileTypeEnum getFileType();

  /**
   * Gets the server job ID for this job. Can be null if occurs before job is started or accepted
   * (confirmed) by server.
   *
   * @return server job ID
   */
  String getServerJobId();

  /**
   * Get the number of pages completed.
   *
   * @return int
   */
  int getPagesCompleted();

  /**
   * Set the number of pages completed.
   *
   * @param pages int
   */
  void setPagesCompleted(int pages);
}
