/*
 * Wraps a list of held print jobs; the setter keeps the given list itself rather than a copy.
 */
package com.brarorex.device.api.dto.print;

import java.util.List;

public class HeldPrintJobsDto {

  private List<HeldPrintJobDto> jobs;

  public List<HeldPrintJobDto> getJobs() {
    return jobs;
  }

  public void setJobs(List<HeldPrintJobDto> jobs) {
    this.jobs = jobs;
  }
}
