/*
 * Holds the state of one Ricoh scan job: the fixed device, user and server job identity, plus the
 * file type copied from the scan settings. The device-assigned job ID and the completed-page count
 * start unset or at zero and are filled in later by whoever tracks the job.
 */
package com.brarorex.device.web.ricoh.scan;

import com.brarorex.device.web.scan.CommonScanJob;
import com.brarorex.device.web.scan.ScanInputSource;
import com.brarorex.device.web.scan.ScanSettings;
import com.brarorex.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

public class RicohScanJob implements CommonScanJob<String>, Serializable {
  private static final long serialVersionUID = 1L;

  private final long deviceId;
  private final String username;
  private final String serverJobId;
  private final FileTypeEnum fileType;

  private String jobId;
  /**
   * Starts at 0 and changes only through setPagesCompleted.
   */
  private int pagesCompleted = 0;

  public RicohScanJob(final long deviceId, final String username, final String serverJobId, final ScanSettings scanSettings) {
    this.deviceId = deviceId;
    this.username = username;
    this.serverJobId = serverJobId;

    this.fileType = scanSettings.getFileType();
  }

  @Override
  public String getId() {
    // Returns null until setJobId has been called. RicohScanSession calls it when the
    // job-initialised event arrives.
    return jobId;
  }

  public void setJobId(final String jobId) {
    this.jobId = jobId;
  }

  public long getDeviceId() {
    return deviceId;
  }

  public String getUsername() {
    return username;
  }

  public ScanInputSource getInputSource() {
    // The input source is always AUTO, whatever the scan settings request.
    return ScanInputSource.AUTO;
  }

  @Override
  public FileTypeEnum getFileType() {
    return fileType;
  }

  @Override
  public String getServerJobId() {
    return serverJobId;
  }

  public int getPagesCompleted() {
    return pagesCompleted;
  }

  @Override
  public void setPagesCompleted(final int pagesCompleted) {
    this.pagesCompleted = pagesCompleted;
  }
}
