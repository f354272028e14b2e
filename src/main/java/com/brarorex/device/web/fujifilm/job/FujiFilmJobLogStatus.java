package com.brarorex.device.web.fujifilm.job;

/**
 * Simple POJO to hold information about the state of the job logs from the last time they were collected.
 *
 */
public class FujiFilmJobLogStatus {
  private final String lastJobNo;
  private final int lastLogFileNumber;

  /**
   * State before any collection: no job number and log file number -1.
   */
  public FujiFilmJobLogStatus() {
    this.lastJobNo = null;
    this.lastLogFileNumber = -1;
  }

  public FujiFilmJobLogStatus(String lastJobNo, int lastLogFileNumber) {
    this.lastJobNo = lastJobNo;
    this.lastLogFileNumber = lastLogFileNumber;
  }

  public String getLastJobNo() {
    return lastJobNo;
  }

  public int getLastLogFileNumber() {
    return lastLogFileNumber;
  }

}
