package com.brarorex.device.web.scan;

import com.brarorex.server.lang.scan.FileTypeEnum;

import java.io.Serializable;

/**
 * Abstract identifying details of ongoing scan job.
 *
 * @param <T> type of scan job
 */
public abstract class ScanJob<T extends Serializable> implements CommonScanJob<T>, Serializable {

  /**
   * Fixed so that serialized jobs stay readable after compatible changes to this class.
   */
  private static final long serialVersionUID = -869404823743090833L;

  /**
   * Host ID (of a Device)
   */
  protected final long deviceId;

  /**
   * ID of this job in Device's system
   */
  protected final T id;

  /**
   * Name of user who owns job
   */
  protected final String username;

  /**
   * ID of this job in Server's system
   */
  protected final String serverJobId;

  /**
   * Source of scan input
   */
  protected final ScanInputSource inputSource;

  /**
   * File type (PDF, JPG, etc.) for the scan.
   */
  protected final FileTypeEnum fileType;

  /**
   * accounting of completed pages
   */
  protected int pagesCompleted;

  /**
   * pagesCompleted starts at 0. Per the interface, id and serverJobId may be null before the job
   * is accepted.
   */
  protected ScanJob(final long deviceId,
      final T id, final String username,
      final String serverJobId, final ScanInputSource inputSource, final FileTypeEnum fileType) {
    this.deviceId = deviceId;
    this.id = id;
    this.username = username;
    this.serverJobId = serverJobId;
    this.inputSource = inputSource;
    this.fileType = fileType;
  }

  @Override
  public String getUsername() {
    return username;
  }

  @Override
  public String getServerJobId() {
    return this.serverJobId;
  }

  @Override
  public T getId() {
    return this.id;
  }

  @Override
  public long getDeviceId() {
    return this.deviceId;
  }

  @Override
  public ScanInputSource getInputSource() {
    return inputSource;
  }

  @Override
  public FileTypeEnum getFileType() {
    return this.fileType;
  }

  @Override
  public int getPagesCompleted() {
    return pagesCompleted;
  }

  @Override
  public void setPagesCompleted(final int pages) {
    this.pagesCompleted = pages;
  }

  @Override
  public String toString() {
    return this.getClass().getSimpleName() + "{"
        + "deviceId=" + deviceId
        + ", id=" + id
        + ", username=" + username
        + ", serverJobId=" + serverJobId
        + ", inputSource=" + inputSource
        + ", fileType=" + fileType + "}";
  }

}
