/*
 * Reports the result of a print release: a status with a message, how many jobs were released, the
 * printer ids concerned and a printer status. Each field is stored as given, with no checks.
 */
package com.brarorex.device.api.dto.print;

import java.util.List;

public class PrintReleaseStatusDataDto {

  private String status;
  private String statusMessage;
  /**
   * This is a primitive, so it reads 0 when never set.
   */
  private int jobsReleased;
  private List<String> printerIds;
  private String printerStatus;

  public String getStatus() {
    return status;
  }

  public void setStatus(String status) {
    this.status = status;
  }

  public String getStatusMessage() {
    return statusMessage;
  }

  public void setStatusMessage(String statusMessage) {
    this.statusMessage = statusMessage;
  }

  public int getJobsReleased() {
    return jobsReleased;
  }

  public void setJobsReleased(int jobsReleased) {
    this.jobsReleased = jobsReleased;
  }



  public List<String> getPrinterIds() {
    return printerIds;
  }

  /**
   * Keeps a reference to the caller's list, so later changes to that list show through
   * getPrinterIds.
   */
  public void setPrinterIds(List<String> printerIds) {
    this.printerIds = printerIds;
  }

  public String getPrinterStatus() {
    return printerStatus;
  }

  public void setPrinterStatus(String printerStatus) {
    this.printerStatus = printerStatus;
  }
}
