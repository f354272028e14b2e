/*
 * A mutable pair of counts; both start at zero, so an instance that is never set reports no held
 * jobs and no pages.
 */
package com.brarorex.device.api.dto.print;

/**
 * Number of held jobs and their total pages.
 */
public class PrintSummaryDto {

  private int jobs;
  private int pages;

  public int getJobs() {
    return jobs;
  }

  public void setJobs(int jobs) {
    this.jobs = jobs;
  }

  public int getPages() {
    return pages;
  }

  public void setPages(int pages) {
    this.pages = pages;
  }
}
